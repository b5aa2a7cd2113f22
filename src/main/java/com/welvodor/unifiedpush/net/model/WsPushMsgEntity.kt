/*
 * Push message holding content, a title and two integer flags.
 */
package com.welvodor.unifiedpush.net.model

data class WsPushMsgEntity(
    var content: String,
    var title: String,
    var app_notice_switch: Int,
    var notice_type : Int
)
