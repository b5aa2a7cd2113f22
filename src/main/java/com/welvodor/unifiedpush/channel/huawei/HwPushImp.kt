/*
 * Obtains a Huawei push token for the unified push layer and switches delivery on or off through
 * HmsMessaging. initPush first asks HmsInstanceId for the token directly on the IO dispatcher. If
 * that is empty, it falls back to the value HwPushService stores from its onNewToken callback.
 * Device online and offline reporting is left to AbstractPush.
 */
package com.welvodor.unifiedpush.channel.huawei

import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.push.HmsMessaging
import com.welvodor.unifiedpush.base.AbstractPush
import com.welvodor.unifiedpush.base.IPushOperation
import com.welvodor.unifiedpush.net.model.ResponseOnlineEntity
import com.welvodor.unifiedpush.utils.Utils
import com.welvodor.unifiedpush.utils.log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
@description: 华为推送
 */
class HwPushImp : AbstractPush(), IPushOperation {
    /**
     * Gives null on any exception. When the direct token is empty it waits only once, for 100 ms,
     * so a callback arriving later still yields null: for example an empty getToken result and a
     * null service token give whatever HwPushService.token holds after the pause.
     */
    override suspend fun initPush(): String? = withContext(Dispatchers.IO) {
        try {
            val token = HmsInstanceId.getInstance(Utils.application)
                .getToken(Utils.getHwPushKey(), "HCM")
            //开启自启动api
            HmsMessaging.getInstance(Utils.application).isAutoInitEnabled = true
            //获取token是个异步操作
            val result = if (token.isNotEmpty()) token else {
                //通过监听获取
                if (HwPushService.token.isNullOrEmpty()) {
                    //等一下
                    delay(100)
                }
                HwPushService.token
            }
            log("华为渠道初始化:$result")
            return@withContext result
        } catch (e: Exception) {
            e.printStackTrace()
            // A failure looks the same to the caller as having no token.
            return@withContext null
        }
    }

    override suspend  fun unRegister() {
    }

    override fun setAlias(alias: String) {
    }

    override fun setTag(tag: String) {
    }

    override fun openPush() {
        // 打开推送
        HmsMessaging.getInstance(Utils.application).turnOnPush()
            .addOnCompleteListener { task ->

            }
    }

    override fun closePush() {
        // 关闭推送
        HmsMessaging.getInstance(Utils.application).turnOffPush()
            .addOnCompleteListener { task ->

            }
    }

    override suspend fun offline(): Boolean {
        return deviceOffline()
    }

    override suspend fun online(token: String): ResponseOnlineEntity? {
        return deviceOnline(token)
    }

}
