/*
 * Adapts the Xiaomi push client to the shared push operations. initPush registers for a token on
 * the IO dispatcher and hands the token to the inherited asyncCallback instead of returning it.
 * openPush resumes delivery and closePush pauses it. online and offline pass straight to the
 * inherited deviceOnline and deviceOffline. Alias, tag and unRegister have empty bodies.
 */
package com.welvodor.unifiedpush.channel.xiaomi

import com.welvodor.unifiedpush.base.AbstractPush
import com.welvodor.unifiedpush.base.IPushOperation
import com.welvodor.unifiedpush.net.model.ResponseOnlineEntity
import com.welvodor.unifiedpush.utils.Utils
import com.welvodor.unifiedpush.utils.log
import com.xiaomi.mipush.sdk.MiPushClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MiPushImp : AbstractPush(), IPushOperation {

    init {
        // Flags this channel as one whose init result arrives later through the callback, which is
        // why initPush returns null.
        isNeedAsyncInit = true
    }

    override suspend fun initPush(): String? {
        // The token arrives through the async callback; only the first result is reported
        var isInitFinish = false
        withContext(Dispatchers.IO) {
            MiPushClient.registerToken(Utils.application, Utils.getKey(), Utils.getSecret(), null) { data ->
                if (!isInitFinish) {
                    isInitFinish = true
                    asyncCallback?.initSuccess(data.token)
                    log("小米初始化token:${data.token}")
                }
            }
        }
        // Always null, because the token only reaches callers through asyncCallback.initSuccess.
        return null
    }

    override fun openPush() {
        MiPushClient.resumePush(Utils.application, null)
    }

    override fun closePush() {
        MiPushClient.pausePush(Utils.application, null)
    }

    override suspend fun offline(): Boolean {
        return deviceOffline()
    }

    override suspend fun online(token: String): ResponseOnlineEntity {
        return deviceOnline(token)
    }

    override suspend fun unRegister() {

    }

    override fun setAlias(alias: String) {
    }

    override fun setTag(tag: String) {
    }
}
