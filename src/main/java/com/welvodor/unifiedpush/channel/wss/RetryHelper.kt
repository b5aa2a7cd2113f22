/*
 * Watches activity resumes to restore the WSS push connection: bind supplies the retry action and
 * the push operation, and each later resume checks the connection and retries when it is gone.
 */
package com.welvodor.unifiedpush.channel.wss

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.welvodor.unifiedpush.base.IPushOperation
import com.welvodor.unifiedpush.utils.Utils
import com.welvodor.unifiedpush.utils.log

class RetryHelper : Application.ActivityLifecycleCallbacks {

    private var retryCallback: (() -> Unit)? = null
    private var operation: IPushOperation? = null

    /**
     * Registering in the constructor means each instance listens to the whole application as soon
     * as it is created.
     */
    init {
        Utils.application.registerActivityLifecycleCallbacks(this)
    }

    fun bind(retryCallback: () -> Unit, operation: IPushOperation?) {
        this.retryCallback = retryCallback
        this.operation = operation
    }


    override fun onActivityResumed(activity: Activity) {
        log("进入onActivityResumed方法")
        if (operation != null && operation is WSSPushImp) {
            log("WSSPushImp进入onActivityResumed方法")
            val binder = (operation as WSSPushImp).aidlManager
            // Only WSSPushImp is checked. A null aidlManager or one that is not alive triggers a
            // retry, and an existing socket is closed first. Before bind, operation is null and
            // nothing happens.
            if (binder == null || !binder.isAlive) {
                log("WSSPushImp进入onActivityResumed方法 开始重试")
                binder?.closeWs()
                retryCallback?.invoke()
            }
        }

    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

}
