/*
 * Reports the outcome of push initialization: a token on success, or an error message.
 */
package com.welvodor.unifiedpush.callback

interface IPushInitCallback {

    /**
     * 推送初始化成功
     */
    fun initSuccess(token:String)

    /**
     * 推送初始化错误，业务上层可以根据错误，重新调用推送初始化接口
     *
     */
    fun initError(error:String)
}
