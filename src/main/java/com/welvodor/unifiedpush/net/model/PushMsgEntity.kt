/*
 * Push message payload with title, content, notice type, switch flag and optional additional data.
 */
package com.welvodor.unifiedpush.net.model

data class PushMsgEntity(
    val additional: Any?,
    val app_notice_switch: Int,
    val content: String,
    val notice_type: Int,
    val title: String
)
