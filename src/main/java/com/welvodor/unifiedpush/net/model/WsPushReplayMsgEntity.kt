/*
 * Reply record pairing an integer code with a msg string.
 */
package com.welvodor.unifiedpush.net.model

data class WsPushReplayMsgEntity(
    var code :Int,
    var msg:String
)
