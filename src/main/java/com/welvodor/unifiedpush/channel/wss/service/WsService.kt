/*
 * Runs a bound service that gives each binding client a PushManager, which keeps one OkHttp
 * WebSocket to a push server and relays its binary frames to an IPushListener. A client registers
 * a callback and calls initWs to connect; onOpen reports init. It may then call handShake or
 * sendMsg, and the next decoded frame is treated as the reply to whichever of them set
 * startHandshake or messageTag. Other frames go to the callback while the app is in the
 * foreground, or are shown as notifications through ChannelProxy, and each decoded non-handshake
 * frame is acknowledged. Failures schedule a reconnect after five seconds on a single-thread
 * executor until closeWs or a KICK_OFF frame clears needRetryConnect.
 */
package com.welvodor.unifiedpush.channel.wss.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.gson.Gson
import com.welvodor.unifiedpush.CLIENT_REPLAY
import com.welvodor.unifiedpush.IPushListener
import com.welvodor.unifiedpush.KICK_OFF
import com.welvodor.unifiedpush.Push
import com.welvodor.unifiedpush.channel.ChannelProxy
import com.welvodor.unifiedpush.channel.wss.WsMessageFactory
import com.welvodor.unifiedpush.net.RetrofitClient
import com.welvodor.unifiedpush.net.model.WsHandShakeEntity
import com.welvodor.unifiedpush.net.model.WsHandShakeReceiveEntity
import com.welvodor.unifiedpush.net.model.WsPushMsgEntity
import com.welvodor.unifiedpush.net.model.WsPushReplayMsgEntity
import com.welvodor.unifiedpush.utils.TgSystem
import com.welvodor.unifiedpush.utils.log
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okio.ByteString
import okio.ByteString.Companion.toByteString

class WsService : Service() {

    var pushManage: Push.Stub? = null

    /**
     * Each bind builds a fresh PushManager and replaces the one held in pushManage.
     */
    override fun onBind(intent: Intent?): IBinder? {
        pushManage = PushManager(this@WsService)
        log("绑定了")
        return pushManage
    }

    /**
     * Unbinding closes the socket and turns off reconnects, so the connection does not outlive the
     * binding.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        pushManage?.closeWs()
        log("解绑")
        return super.onUnbind(intent)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        log("长链服务onLowMemory")
    }

    override fun onDestroy() {
        super.onDestroy()
        log("长链服务onDestroy")
    }

    class PushManager(var context: Context) : Push.Stub() {
        var callback: IPushListener? = null
        var client: WebSocket? = null
        var wsServerUrl: String? = null
        var channelID: String? = null
        var importance: Int = 0
        /**
         * Tag of the last sendMsg that is waiting for a reply; while it is non-null, the next
         * decoded frame goes to sendSuccess instead of onReceive.
         */
        var messageTag: Int? = null
        /**
         * True from handShake until the next decoded frame arrives, which is then taken as the
         * handshake answer.
         */
        var startHandshake: Boolean = false
        val gson: Gson = Gson()
        var smallIconId: Int = -1

        //socket断开，再连接时
        var retryConnectFuture: Future<*>? = null

        // 重连任务的执行器
        private var singleExecutor: ScheduledExecutorService? = null

        //是否需要重连标识
        private var needRetryConnect = true

        override fun registerCallback(callback: IPushListener?) {
            this.callback = callback
        }

        /***
         * @param wsServerUrl socket服务地址
         * @param channelID 频道id
         * @param importance 消息等级
         */
        override fun initWs(
            wsServerUrl: String,
            channelID: String,
            importance: Int,
            smallIconId: Int
        ) {
            // Cancels the previous socket and any pending retry before connecting again; this path
            // also runs on every scheduled reconnect.
            client?.cancel()
            retryConnectFuture?.cancel(true)
            // Turns reconnects back on after closeWs or a KICK_OFF frame turned them off.
            needRetryConnect = true
            this.importance = importance
            this.channelID = channelID
            this.smallIconId = smallIconId
            this.wsServerUrl = wsServerUrl
            // Stored in ChannelProxy so that notifications built later use this channel,
            // importance and icon.
            ChannelProxy.setChannelId(channelID)
            ChannelProxy.setImportance(importance)
            ChannelProxy.smallIcon = smallIconId
            ChannelProxy.setApplication(context.applicationContext)
            val request = Request.Builder().url(wsServerUrl).build()
            client = RetrofitClient.createWebSocketClient().newWebSocket(
                request,
                object : WebSocketListener() {
                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        super.onClosed(webSocket, code, reason)
                        log("长链关闭onClosed")
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        super.onClosing(webSocket, code, reason)
                        log("长链关闭onClosing")
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        super.onFailure(webSocket, t, response)
                        log("长链错误：${t.message} $needRetryConnect")
                        //重置定时器
                        retryConnectFuture?.cancel(true)
                        // With reconnects off, the handler stops after cancelling, so no retry
                        // stays pending.
                        if (!needRetryConnect) {
                            return
                        }
                        // Created on first failure and reused by later retries; closeWs shuts it
                        // down and sets it to null, so a later failure creates a new one.
                        singleExecutor = singleExecutor ?: Executors.newSingleThreadScheduledExecutor()
                        // Runs initWs again with the arguments of the call that built this
                        // listener, 5000 ms after the failure.
                        retryConnectFuture = singleExecutor?.schedule({
                            log("长链错误：开始执行重连")
                            initWs(wsServerUrl, channelID, importance, smallIconId)
                        }, 5000, TimeUnit.MILLISECONDS)
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        super.onMessage(webSocket, text)
                        log("接收推送$text")
                        // Any incoming frame shows that the link is up, so a pending reconnect is
                        // dropped.
                        retryConnectFuture?.cancel(true)
                    }

                    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                        super.onMessage(webSocket, bytes)
                        retryConnectFuture?.cancel(true)
                        val recMsg = WsMessageFactory.resolveReceiveMessage(bytes.toByteArray())
                        log("接收推送${recMsg?.message}, $webSocket")
                        // A KICK_OFF frame turns reconnects off, so a later failure will not
                        // reconnect; any other frame turns them back on.
                        needRetryConnect = recMsg?.type != KICK_OFF
                        val msg = recMsg?.message
                        recMsg?.let { wsRec ->
                            val pushMsg = gson.fromJson(msg, WsPushMsgEntity::class.java)
                            // The handshake reply reaches the callback only when checkHandShakeMsg
                            // accepts its random and type. Either way the flag is cleared, and the
                            // frame gets no acknowledgement and no notification.
                            if (startHandshake) {
                                if (WsMessageFactory.checkHandShakeMsg(wsRec.random, wsRec.type)) {
                                    callback?.handShakeOnReceive(
                                        true,
                                        gson.fromJson(wsRec.message, WsHandShakeReceiveEntity::class.java)
                                    )
                                }
                                startHandshake = false
                                return
                            }
                            // 消息通道没弹出通知， 同时 应用在前台，再回调
                            if (messageTag != null) {
                                callback?.sendSuccess(messageTag!!, msg)
                                messageTag = null
                            } else if (pushMsg.app_notice_switch != 2 && TgSystem.isRunningForeground(context)) {
                                callback?.onReceive(wsRec.type, msg)
                            }
                            // 消息通道， 同时前台显示， 则不弹出通知
                            if (pushMsg.app_notice_switch == 2 || !TgSystem.isRunningForeground(context)) {
                                ChannelProxy.notify(
                                    pushMsg.title,
                                    pushMsg.content,
                                    pushMsg.notice_type == 3 || pushMsg.notice_type == 4,
                                    pushMsg.notice_type == 4 || pushMsg.notice_type == 2,
                                    msg,
                                    wsRec.type
                                )
                            }
                            // The acknowledgement echoes the frame's random with type
                            // CLIENT_REPLAY and a fixed 0/"ok" body.
                            val pushReplay = gson.toJson(WsPushReplayMsgEntity(0, "ok"))
                            val m = WsMessageFactory.createSendMsg(pushReplay, CLIENT_REPLAY, wsRec.random)
                            client?.send(m.toByteString())
                        }
                    }

                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        super.onOpen(webSocket, response)
                        // The handshake that init starts goes out on this socket, which may open
                        // before initWs has stored it.
                        client = webSocket
                        callback?.init(true, null)
                    }
                })
        }

        override fun handShake(data: WsHandShakeEntity?) {
            // The flag is set before sending so that the reply frame, however quickly it arrives,
            // is read as the handshake answer.
            if (client != null && data != null) {
                startHandshake = true
            }
            val msg = Gson().toJson(data)
            client?.send(WsMessageFactory.createSendMsg(msg).toByteString())
        }

        override fun sendMsg(tag: Int, msg: String?) {
            // A null msg is ignored. Otherwise the tag is stored before the send so the reply can
            // be matched, and Gson encodes the string again, so it travels as a quoted JSON
            // string.
            msg?.let {
                this.messageTag = tag
                val sendMsgStr = Gson().toJson(it)
                client?.send(WsMessageFactory.createSendMsg(sendMsgStr).toByteString())
            }
        }

        override fun closeWs() {
            // The flag is cleared before the socket is cancelled, so a failure reported for the
            // cancel returns early instead of scheduling a reconnect.
            needRetryConnect = false
            retryConnectFuture?.cancel(true)
            singleExecutor?.shutdown()
            singleExecutor = null
            client?.cancel()
        }

        override fun isAlive(): Boolean {
            // Liveness is judged by trying to queue an empty pong on OkHttp's RealWebSocket; the
            // result is false when there is no socket or the call throws.
            return client?.let {
                try {
                    (client as RealWebSocket).pong("".toByteArray().toByteString())
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
            } ?: false
        }
    }
}
