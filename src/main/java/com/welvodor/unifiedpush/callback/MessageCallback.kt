package com.welvodor.unifiedpush.callback

/**
 * description: 消息透传接收
 */
interface MessageCallback {

    /**
     * 接收推送消息
     */
    fun onReceive(type: Int, msg: Map<String, Any?>?)

    /**
     * 点击跳转
     */
    fun onJump(type: Int, value: String?, data: Map<String, Any?>?)


    /**
     * 华为，vivo里，前后台统一无法取消推送，需要客户端处理
     */
    fun onReceive()
}
