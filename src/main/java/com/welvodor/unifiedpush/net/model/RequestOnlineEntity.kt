/*
 * Request body holding device_code, third_reg_id and an integer channel_no.
 */
package com.welvodor.unifiedpush.net.model

data class RequestOnlineEntity(
    /**终端上次连接的唯一标识*/
    var device_code:String,
    /**第三方regid*/
    var third_reg_id:String,
    /**通道*/
    var channel_no:Int
)
