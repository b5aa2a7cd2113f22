package com.welvodor.unifiedpush.utils

import android.os.Build
import com.heytap.msp.push.HeytapPushManager
import com.vivo.push.PushClient
import com.xiaomi.mipush.sdk.MiPushClient

/**
 * Logging is a no-op, so log calls have no effect.
 */
fun log(content: String, tag: String = "UPush") {
    // Logging is disabled.
}

/**
 * Unmatched numbers, including XIAOMI's 2, become OTHERS.
 */
fun Int.toChannelNo(): PhoneBrand {
    return if (this == PhoneBrand.VIVO.channelNo) PhoneBrand.VIVO else if (this == PhoneBrand.OPPO.channelNo) PhoneBrand.OPPO else if (this == PhoneBrand.HUAWEI.channelNo) PhoneBrand.HUAWEI else if (this == PhoneBrand.OTHERS.channelNo) PhoneBrand.OTHERS else PhoneBrand.OTHERS
}

private val HWBrand = arrayOf("HONOR","huawei", "HUAWEI")

/**
 * The BRAND match is exact and case-sensitive. Otherwise any non-empty EMUI property counts.
 */
fun isHW(): Boolean {
    val manufacturer = Build.BRAND
    for (i in HWBrand)
        if (i == manufacturer)
            return true
    if (!Utils.getEmuiVersion().isNullOrEmpty())
        return true
    return false
}

private val MIBrand = arrayOf("xiaomi", "Xiaomi", "Redmi")

fun isMI(): Boolean {
    val manufacturer = Build.BRAND
    for (i in MIBrand)
        if (i == manufacturer)
            return true
    // Falls back to the MiPush SDK check, which needs Utils.application initialised.
    return MiPushClient.shouldUseMIUIPush(Utils.application)
}

internal fun getTimestampWithSeconds(): Long {
    // Whole seconds, truncated.
    return System.currentTimeMillis() / 1000
}

private const val OPPO = "OPPO"
private const val VIVO = "vivo"
private fun getPhoneBrand(): String {
    return Build.BRAND
}

/**
 * Order decides overlaps: a device matching several checks gets the first. The SDK checks need
 * Utils.init to have run.
 */
fun getPhoneBrandIndex(): PhoneBrand {
    if (isHW()) {
        return PhoneBrand.HUAWEI
    } else if (isMI()) {
        return PhoneBrand.XIAOMI
    } else if (getPhoneBrand() == OPPO || HeytapPushManager.isSupportPush(Utils.application)) {
        return PhoneBrand.OPPO
    } else if (getPhoneBrand() == VIVO || PushClient.getInstance(Utils.application)
            .isSupport
    ) {
        return PhoneBrand.VIVO
    } else {
        return PhoneBrand.OTHERS

    }
}
