package com.welvodor.unifiedpush.utils

import android.app.ActivityManager
import android.content.Context
import android.content.Intent

/**
 * Foreground check and bringing this app's task to the front.
 */
object TgSystem {
    fun isRunningForeground(context: Context): Boolean = Utils.isAppOnForeground(context)

    /**
     * Moves this app's task to the front, or starts its launch activity when it has none.
     */
    fun setTopApp(context: Context) {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.appTasks.firstOrNull()?.moveToFront()
            ?: context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
    }
}
