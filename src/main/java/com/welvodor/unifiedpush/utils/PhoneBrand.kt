/*
 * Lists the supported phone brands, each with a fixed integer channel number.
 */
package com.welvodor.unifiedpush.utils

enum class PhoneBrand(var channelNo: Int) {
    HUAWEI(1), XIAOMI(2),  OPPO(4), VIVO(3), OTHERS(8)
}
