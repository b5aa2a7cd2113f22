/*
 * Wires the vivo push client into the shared push base: initialization runs on the IO dispatcher
 * and reports its registration id later through a callback.
 */
package com.welvodor.unifiedpush.channel.vivo

import com.welvodor.unifiedpush.base.AbstractPush
import com.welvodor.unifiedpush.base.IPushOperation
import com.welvodor.unifiedpush.net.model.ResponseOnlineEntity
import com.welvodor.unifiedpush.utils.Utils
import com.welvodor.unifiedpush.utils.log
import com.vivo.push.PushClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VIVOPushImp : AbstractPush(), IPushOperation {

    init {
        // Marks this channel as one whose token comes back through asyncCallback rather than from
        // initPush's return value.
        isNeedAsyncInit = true //异步初始化
    }

    override suspend fun initPush(): String? = withContext(Dispatchers.IO) {
        PushClient.getInstance(Utils.application).initialize()
        PushClient.getInstance(Utils.application).turnOnPush {
            // State 0 counts as success and forwards the client's regId; any other code is sent to
            // initError inside the message text. With no asyncCallback set, both outcomes are
            // dropped.
            if (it == 0) {
                val regId = PushClient.getInstance(Utils.application).regId
                log("VIVO初始化推送成功：$regId")
                asyncCallback?.initSuccess(regId)
            } else {
                asyncCallback?.initError("VIVO初始化推送失败：$it")
            }
        }
        return@withContext null
    }

    override fun openPush() {
        PushClient.getInstance(Utils.application).turnOnPush {}
    }

    override fun closePush() {
        PushClient.getInstance(Utils.application).turnOffPush {}
    }

    override fun setTag(tag: String) {
        //自行实现
    }

    override fun setAlias(alias: String) {
        //自行实现
    }

    override suspend fun unRegister() {
        //自行实现
    }

    /**
     * Going offline and online is delegated unchanged to the base class.
     */
    override suspend fun offline(): Boolean {
        return this.deviceOffline()
    }

    override suspend fun online(token: String): ResponseOnlineEntity {
        return deviceOnline(token)
    }
}
