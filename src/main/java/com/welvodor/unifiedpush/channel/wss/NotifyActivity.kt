/*
 * Invisible trampoline for tapped pushes: reads the "additional" payload, passes it to UPush,
 * brings the app forward when needed and closes itself, on first creation and on each new intent.
 */
package com.welvodor.unifiedpush.channel.wss

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.welvodor.unifiedpush.R
import com.welvodor.unifiedpush.UPush
import com.welvodor.unifiedpush.utils.TgSystem
import com.welvodor.unifiedpush.utils.Utils
import com.welvodor.unifiedpush.utils.log

/**
 * 透传消息将打开一个空的activity，由系统自身打开一级最近一级的页面。
 * */
class NotifyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.notify_main)
        notifyData()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        log("执行到onNewIntent")
        notifyData()
    }

    private fun notifyData() {
        log("NotifyActivity:intent.data->${intent.data},timestamp:${System.currentTimeMillis()}")
        // Shrinks the window to 1x1 so the activity is practically invisible while it runs.
        val lp = window.attributes
        lp.height = 1
        lp.width = 1
        window.attributes = lp
        // Looks up the payload as a URI query parameter first, then as an extra with the same key;
        // it may remain null.
        var data = intent.data?.getQueryParameter("additional")
        if (data == null) {
            data = intent.extras?.getString("additional")
        }
        log("解析数值${data}")
        UPush.channelData = data
        UPush.notifyManufacturerLauncherData()
        log("在前台${Utils.taskActivityCounts.get()}")
        log("当前包名${this.packageName}")
        // App in the background: raise it. In the foreground with more than one tracked activity:
        // start nothing. Otherwise, e.g. a count of 1 where only this activity is open, start the
        // launcher activity.
        if (!TgSystem.isRunningForeground(this)) {
            TgSystem.setTopApp(this)
        } else if (TgSystem.isRunningForeground(this) && Utils.taskActivityCounts.get() > 1) {
            log("在前台")
        } else {
            val launchIntent = packageManager.getLaunchIntentForPackage(this.packageName)
            log("当前包名${launchIntent}")
            startActivity(launchIntent)
        }
        finish()
        log("notify finished,timestamp:${System.currentTimeMillis()}")
    }
}
