/*
 * Extracts the pass-through payload stored under the "additional" key from a notification-launch
 * intent, using each vendor push SDK's own layout. It tries vivo first if PushClient reports
 * support, then OPPO via HeytapPushManager, then a Huawei brand match, and finally the Xiaomi
 * MiPushMessage extras. If nothing is found it falls back to additionalString. The chosen value
 * goes into UPush.channelData, then UPush.notifyManufacturerLauncherData runs and additionalString
 * is cleared, so a stored value is delivered once.
 */
package com.welvodor.unifiedpush

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.heytap.msp.push.HeytapPushManager
import com.welvodor.unifiedpush.utils.PhoneBrand
import com.welvodor.unifiedpush.utils.Utils
import com.welvodor.unifiedpush.utils.getPhoneBrandIndex
import com.welvodor.unifiedpush.utils.log
import com.vivo.push.PushClient
import com.xiaomi.mipush.sdk.MiPushMessage

/**
 * 消息推送中间件
 *
 */
object MessageManager {
    // 消息类型
    const val MSG_TYPE = "type"

    const val APP_OTHER_SETTING = "app_other_setting"
    const val PUSH_KEY = "additional"

    // additional字段
    var additionalString: String? = null

    /**
     * 解析消息推送
     *
     */
    fun parseNotificationMsg(intent: Intent?) {
        if (intent == null) return
        log("intent.data->${intent.data}")
        // vivo is checked first, so on a device where PushClient reports support the other vendor
        // lookups never run.
        val substr = if (PushClient.getInstance(Utils.application).isSupport) {
            // vivo设备
            intent.extras?.let { bundle ->
                bundle.keySet().find { PUSH_KEY == it && !TextUtils.equals(it, "vivo_push_messageId") }
                    ?.let {
                        bundle.getString(it)
                    }
            }
        } else {
            var isSupportOppo: Boolean = false
            // When the OPPO SDK classes are absent at runtime, the NoClassDefFoundError is
            // swallowed and the device is treated as unsupported.
            try{ // 类不存在时视为不支持
                isSupportOppo = HeytapPushManager.isSupportPush(Utils.application)
            }catch (e: NoClassDefFoundError){}
            if(isSupportOppo){
                // OPPO设备
                intent.extras?.let { bundle ->
                    bundle.keySet().find { TextUtils.equals(it, PUSH_KEY) }?.let {
                        bundle.getString(it)
                    }
                }
            }else if(getPhoneBrandIndex() == PhoneBrand.HUAWEI){
                // 华为设备
                intent.extras?.let { bundle ->
                    bundle.keySet().find { PUSH_KEY == it }?.let {
                        bundle.getString(it)
                    }
                }
            }else {
                // 小米设备
                val miPushMessage = if(getPhoneBrandIndex() == PhoneBrand.XIAOMI) intent.getSerializableExtra("key_message") as MiPushMessage? else null
                miPushMessage?.extra?.let { it[PUSH_KEY] }
            }
        }
        log("推送透传值:${substr ?: additionalString}")
        // When both sources are null or empty, the method returns without touching channelData or
        // clearing additionalString.
        val isEmpty = substr.isNullOrEmpty() && (additionalString.isNullOrEmpty()) // 判断推送携带的信息是否为空
        if(isEmpty) return
        UPush.channelData = substr ?: additionalString
        if(UPush.channelData != null) UPush.notifyManufacturerLauncherData()
        additionalString = null // 消耗点之后马上置空
    }
}
