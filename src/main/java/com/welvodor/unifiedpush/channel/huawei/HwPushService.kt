/*
 * Receives HMS push callbacks: it logs pass-through message data and token errors, and keeps the
 * latest token for HwPushImp.initPush to read when the direct token request returns empty.
 */
package com.welvodor.unifiedpush.channel.huawei

import android.os.Bundle
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import com.welvodor.unifiedpush.utils.log

class HwPushService : HmsMessageService() {
    companion object {
        /**
         * Only the onNewToken overloads write this, so it stays null until the first callback, and
         * a token error leaves the previous value in place.
         */
        var token: String? = null
            private set
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        super.onMessageReceived(message)
        log("接收透传消息：${message?.data}")
    }


    /**
     * Both onNewToken overloads store the token the same way, so it is captured whichever one HMS
     * calls.
     */
    override fun onNewToken(newToken: String?, bundle: Bundle?) {
        super.onNewToken(newToken, bundle)
        log("接收token $newToken")
        token = newToken
    }

    override fun onNewToken(newToken: String?) {
        super.onNewToken(newToken)
        log("接收token $newToken")
        token = newToken
    }

    override fun onTokenError(e: Exception?) {
        super.onTokenError(e)
        log("token获取失败${e.toString()}")
    }

    override fun onTokenError(e: Exception?, bundle: Bundle?) {
        super.onTokenError(e, bundle)
        log("token获取失败${e.toString()}")
    }

    override fun onSendError(messageId: String?, e: Exception?) {
        super.onSendError(messageId, e)
    }

}
