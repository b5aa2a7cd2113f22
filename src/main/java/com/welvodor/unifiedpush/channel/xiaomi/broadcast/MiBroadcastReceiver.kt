/*
 * Receives callbacks from the Xiaomi push SDK, such as registration results, notification arrival
 * and click, pass-through and plain messages, command results and permission requests. Each
 * override first runs the PushMessageReceiver handling and then only logs.
 */
package com.welvodor.unifiedpush.channel.xiaomi.broadcast

import android.content.Context
import android.util.Log
import com.welvodor.unifiedpush.utils.log
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

class MiBroadcastReceiver : PushMessageReceiver() {
    override fun onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage?) {
        super.onReceiveRegisterResult(context, message)
        // Uses android.util.Log with the literal tag "TAG" rather than the shared log helper. The
        // safe calls print "null" when message is null.
        Log.d("TAG", "结果code:${message?.resultCode},参数:${message?.commandArguments},原因:${message?.reason}")
    }

    override fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) {
        super.onNotificationMessageClicked(context, message)
        Log.d("TAG", "内容:${message?.content}")
    }

    override fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?) {
        super.onNotificationMessageArrived(context, message)
        // Logs the message's passThrough flag, not its content.
        log("小米消息到达${message?.passThrough}")
    }

    override fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage?) {
        super.onReceivePassThroughMessage(context, message)
        log("onReceivePassThroughMessage")

    }

    override fun onReceiveMessage(context: Context?, message: MiPushMessage?) {
        super.onReceiveMessage(context, message)
        log("onReceiveMessage")
    }

    override fun onCommandResult(context: Context?, message: MiPushCommandMessage?) {
        super.onCommandResult(context, message)
        log("onCommandResult")
    }

    /**
     * The permissions array is passed to the superclass unchanged and not logged.
     */
    override fun onRequirePermissions(context: Context?, permissions: Array<out String>?) {
        super.onRequirePermissions(context, permissions)
        log("onRequirePermissions")
    }
}
