/*
 * Runs push delivery over a WebSocket kept in the bound WsService, driven through the Push AIDL
 * interface. initPush binds the service. Once it is connected, the proxy receives the callback and
 * an initWs call carrying the server URL and the notification style. The service answers through
 * callback.init, which sends a handshake signed with a seconds timestamp. handShakeOnReceive then
 * reports the reg_id or an error to asyncCallback, and incoming SERVER_TO_NOTIFICATION messages
 * are passed to notify.
 */
package com.welvodor.unifiedpush.channel.wss

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.welvodor.unifiedpush.IPushListener
import com.welvodor.unifiedpush.KICK_OFF
import com.welvodor.unifiedpush.Push
import com.welvodor.unifiedpush.SERVER_TO_NOTIFICATION
import com.welvodor.unifiedpush.UPush
import com.welvodor.unifiedpush.base.AbstractPush
import com.welvodor.unifiedpush.base.IPushOperation
import com.welvodor.unifiedpush.channel.wss.service.WsService
import com.welvodor.unifiedpush.net.model.ResponseOnlineEntity
import com.welvodor.unifiedpush.net.model.WsHandShakeEntity
import com.welvodor.unifiedpush.net.model.WsHandShakeReceiveEntity
import com.welvodor.unifiedpush.utils.Utils
import com.welvodor.unifiedpush.utils.getTimestampWithSeconds
import com.welvodor.unifiedpush.utils.log

class WSSPushImp : AbstractPush(), IPushOperation {
    /**
     * Set to true once the callback is registered and initWs has been sent, and cleared when the
     * service disconnects.
     */
    var aidlInit = false
    /**
     * Proxy to the service's Push binder. It is null before connection and after disconnect, and
     * every use goes through ?., so calls are silently skipped while it is null.
     */
    var aidlManager: Push? = null

    init {
        // The registration result is not returned by initPush; it arrives later through
        // asyncCallback, so the base class must wait for it.
        isNeedAsyncInit = true
    }

    override suspend fun initPush(): String? {
        // BIND_AUTO_CREATE starts the service if it is not running. The returned flag records
        // whether binding was accepted, and unRegister only unbinds when it is set.
        isBindService = Utils.application.bindService(
            Intent(Utils.application, WsService::class.java), connection, Context.BIND_AUTO_CREATE
        )
        // Null here because the reg_id is only known after the handshake reply.
        return null
    }

    override suspend fun unRegister() {
        if (isBindService) {
            Utils.application.unbindService(connection)
            // Cleared so a repeated unRegister does not unbind a second time.
            isBindService = false
        }
    }

    override fun openPush() {

    }

    override fun closePush() {

    }

    override fun setAlias(alias: String) {

    }


    override fun setTag(tag: String) {
    }

    override suspend fun online(token: String): ResponseOnlineEntity? {
        return null
    }

    override suspend fun offline(): Boolean {
        return deviceOffline()
    }

    private val connection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            log("onServiceConnected")
            aidlManager = Push.Stub.asInterface(service)
            // The callback is registered before initWs so that the service's init result can reach
            // it.
            aidlManager?.registerCallback(callback)
            aidlManager?.initWs(
                UPush.wsServerUrl,
                UPush.getPushStyle().channelID,
                UPush.getPushStyle().importance,
                UPush.getPushStyle().smallIconId
            )
            aidlInit = true

        }

        override fun onServiceDisconnected(name: ComponentName?) {
            log("onServiceDisconnected")
            aidlManager = null
            aidlInit = false
        }

        override fun onNullBinding(name: ComponentName?) {
            super.onNullBinding(name)
            log("onNullBinding")
            aidlManager?.initWs(
                UPush.wsServerUrl,
                UPush.getPushStyle().channelID,
                UPush.getPushStyle().importance,
                UPush.getPushStyle().smallIconId
            )
        }

        override fun onBindingDied(name: ComponentName?) {
            super.onBindingDied(name)
            log("onBindingDied挂掉${aidlManager == null}")

        }


    }

    val callback = object : IPushListener.Stub() {
        override fun init(initSuccess: Boolean, errorMsg: String?) {
            if (initSuccess) {
                aidlManager?.let {
                    // The same seconds value feeds both the timestamp field and getSecret, so the
                    // two sent values match.
                    val timestampSeconds = getTimestampWithSeconds()
                    val data = WsHandShakeEntity()
                    data.app_key = UPush.appKey
                    data.device_code = UPush.deviceToken
                    data.timestamp = timestampSeconds.toString()
                    data.secret = Utils.getSecret(timestampSeconds)
                    it.handShake(data)
                }
            } else {
                // A null errorMsg becomes the text "null" through toString().
                asyncCallback?.initError(errorMsg.toString())
            }

        }

        override fun onConnectionError(msg: String?) {
        }


        override fun onReceive(type: Int, msg: String?) {
            // A kick-off message is only logged; the connection state is not changed here.
            if (type == KICK_OFF) {
                log("服务端踢出消息${msg}")
            } else if (type == SERVER_TO_NOTIFICATION) {
                // Notification messages with a null body are dropped.
                msg?.let { notify(type, it) }
            }
            log("收到推送${msg}")
        }

        override fun handShakeOnReceive(isOk: Boolean, entity: WsHandShakeReceiveEntity?) {
            if (isOk) {
                // The server's reg_id from the handshake reply becomes the registration result
                // passed to asyncCallback.
                asyncCallback?.initSuccess(entity?.reg_id!!)
            } else {
                asyncCallback?.initError("")
            }
        }

        override fun sendSuccess(tag: Int, msg: String?) {
            log("ws发送消息成功:${tag},${msg}")
        }

        override fun sendFailed(tag: Int, msg: String?) {
            log("ws发送消息失败:${tag},${msg}")
        }


    }


}
