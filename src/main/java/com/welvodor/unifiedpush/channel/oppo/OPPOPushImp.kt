/*
 * Registers the device with HeytapPushManager, where the register ID arrives later in onRegister
 * instead of as a return value. initPush therefore always returns null and reports success or
 * failure through asyncCallback. The isNeedAsyncInit flag, set at construction, matches that
 * behaviour. openPush and closePush resume and pause delivery, and online and offline are passed
 * to AbstractPush.
 */
package com.welvodor.unifiedpush.channel.oppo

import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService
import com.welvodor.unifiedpush.base.AbstractPush
import com.welvodor.unifiedpush.base.IPushOperation
import com.welvodor.unifiedpush.net.model.ResponseOnlineEntity
import com.welvodor.unifiedpush.utils.Utils
import com.welvodor.unifiedpush.utils.log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OPPOPushImp : AbstractPush(), IPushOperation {

    /**
     * Set before any call, so it already holds when initPush runs.
     */
    init {
        isNeedAsyncInit = true
    }

    /**
     * withContext ends as soon as register has been called, not when onRegister fires, so the null
     * returned here never carries the ID.
     */
    override suspend fun initPush(): String? {
        withContext(Dispatchers.IO) {
            HeytapPushManager.requestNotificationPermission()
            HeytapPushManager.init(Utils.application, true)
            HeytapPushManager.register(
                Utils.application, Utils.getKey(),
                Utils.getSecret(),
                object : ICallBackResultService {
                    override fun onRegister(code: Int, registeredStr: String?) {
                        // The ID is handed back to HeytapPushManager before the code is checked,
                        // so a failed registration also stores its value, which may be null.
                        HeytapPushManager.setRegisterID(registeredStr)
                        // Only code 0 counts as success. Any other code produces a message
                        // combining it with the ID, for example code 5 and a null ID give
                        // "注册失败！5,null".
                        if (code == 0){
                            //注册成功，继续
                            log("OPPO推送初始化成功$registeredStr")
                            // toString turns a null ID into the text "null". If asyncCallback is
                            // unset, the result is dropped.
                            asyncCallback?.initSuccess(registeredStr.toString())
                        }else{
                            //注册失败
                            asyncCallback?.initError("注册失败！$code,$registeredStr")
                        }
                    }

                    override fun onUnRegister(code: Int) {
                        TODO("Not yet implemented")
                    }

                    override fun onSetPushTime(code: Int, setStr: String?) {
                        TODO("Not yet implemented")
                    }

                    override fun onGetPushStatus(code: Int, status: Int) {
                        TODO("Not yet implemented")
                    }

                    override fun onGetNotificationStatus(code: Int, status: Int) {
                        TODO("Not yet implemented")
                    }

                    override fun onError(code: Int, msg: String?) {
                        TODO("Not yet implemented")
                    }
                }
            )
        }
        return null
    }

    override suspend fun unRegister() {
    }

    override fun setAlias(alias: String) {
        TODO("Not yet implemented")
    }

    override fun setTag(tag: String) {
        TODO("Not yet implemented")
    }

    /**
     * Resumes delivery paused by closePush.
     */
    override fun openPush() {
        // 打开推送
        HeytapPushManager.resumePush()
    }

    override fun closePush() {
        // 关闭推送
        HeytapPushManager.pausePush()
    }

    override suspend fun offline(): Boolean {
        return deviceOffline()
    }

    override suspend fun online(token: String): ResponseOnlineEntity? {
        return deviceOnline(token)
    }
}
