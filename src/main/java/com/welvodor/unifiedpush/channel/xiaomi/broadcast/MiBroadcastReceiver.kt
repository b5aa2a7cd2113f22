package com.welvodor.unifiedpush.channel.xiaomi.broadcast

import android.content.Context
import android.util.Log
import com.welvodor.unifiedpush.utils.log
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

/**
 * Every override calls super first so the SDK base handling still runs, then logs. Parameters are
 * nullable and read with ?., so a missing message prints "null".
 */
class MiBroadcastReceiver : PushMessageReceiver() {
    override fun onReceiveRegisterResult(p0: Context?, p1: MiPushCommandMessage?) {
        super.onReceiveRegisterResult(p0, p1)
        Log.d("TAG", "结果code:${p1?.resultCode},参数:${p1?.commandArguments},原因:${p1?.reason}")
    }

    override fun onNotificationMessageClicked(p0: Context?, p1: MiPushMessage?) {
        super.onNotificationMessageClicked(p0, p1)
        Log.d("TAG", "内容:${p1?.content}")
    }

    override fun onNotificationMessageArrived(p0: Context?, p1: MiPushMessage?) {
        super.onNotificationMessageArrived(p0, p1)
        // Logs the passThrough value of the arrived message.
        log("小米消息到达${p1?.passThrough}")
    }

    override fun onReceivePassThroughMessage(p0: Context?, p1: MiPushMessage?) {
        super.onReceivePassThroughMessage(p0, p1)
        log("onReceivePassThroughMessage")

    }

    override fun onReceiveMessage(p0: Context?, p1: MiPushMessage?) {
        super.onReceiveMessage(p0, p1)
        log("onReceiveMessage")
    }

    override fun onCommandResult(p0: Context?, p1: MiPushCommandMessage?) {
        super.onCommandResult(p0, p1)
        log("onCommandResult")
    }

    override fun onRequirePermissions(p0: Context?, p1: Array<out String>?) {
        super.onRequirePermissions(p0, p1)
        log("onRequirePermissions")
    }
}
