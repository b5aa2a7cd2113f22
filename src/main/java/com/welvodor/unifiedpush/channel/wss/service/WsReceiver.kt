/*
 * Handles "push_notify" broadcasts: if the app is not in the foreground it is brought to the
 * front, then the "app_other_setting" extra, if present, is passed as text to AbstractPush.notify
 * with id -1.
 */
package com.welvodor.unifiedpush.channel.wss.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.welvodor.unifiedpush.base.AbstractPush
import com.welvodor.unifiedpush.utils.TgSystem
import com.welvodor.unifiedpush.utils.log

class WsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        log("收到广播了${intent?.action}")
        if (intent?.action == "push_notify") {
            if (!TgSystem.isRunningForeground(context)) {
                TgSystem.setTopApp(context)
            }
            intent.extras?.get("app_other_setting")?.let {
                AbstractPush.notify(-1, it.toString())
            }
        }
    }
}
