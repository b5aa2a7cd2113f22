/*
 * Picks and starts a push channel for the device: a manufacturer channel (Huawei, OPPO, Xiaomi or
 * vivo) when one is detected, otherwise a WebSocket long-connection channel. createPush runs on
 * the IO dispatcher and, before starting most channels, calls preOperation, which stores a server
 * token in globalToken and asks the server which channel number to use. A -1 result, a negotiated
 * OTHERS channel number, or a failed registration or server "online" step each lead to null, a
 * WebSocket fallback or no further start. On success the server's reg_id goes into the shared
 * regID and is passed to the callback. Async-init channels report later through asyncCallback,
 * whose follow-up work runs in scope on the main dispatcher.
 */
package com.welvodor.unifiedpush.channel

import android.text.TextUtils
import com.heytap.msp.push.HeytapPushManager
import com.welvodor.unifiedpush.globalToken
import com.welvodor.unifiedpush.net.Success
import com.welvodor.unifiedpush.regID
import com.welvodor.unifiedpush.base.AbstractPush
import com.welvodor.unifiedpush.base.IPushOperation
import com.welvodor.unifiedpush.callback.IPushInitCallback
import com.welvodor.unifiedpush.channel.huawei.HwPushImp
import com.welvodor.unifiedpush.channel.oppo.OPPOPushImp
import com.welvodor.unifiedpush.channel.vivo.VIVOPushImp
import com.welvodor.unifiedpush.channel.wss.WSSPushImp
import com.welvodor.unifiedpush.channel.xiaomi.MiPushImp
import com.welvodor.unifiedpush.utils.PhoneBrand
import com.welvodor.unifiedpush.utils.Utils
import com.welvodor.unifiedpush.utils.log
import com.welvodor.unifiedpush.utils.getPhoneBrandIndex
import com.vivo.push.PushClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ManufacturerProxy {

    /**
     * Created lazily on first use; the async callbacks launch here because they fire after
     * createPush has already returned.
     */
    val scope by lazy { MainScope() }

    /**
     * 注册推送服务和长连接业务
     */
    suspend fun createPush(
        callback: IPushInitCallback?,
        pushOperation: IPushOperation? = null
    ): IPushOperation? {
        // The previous operation is unregistered first, even if the new setup later fails.
        pushOperation?.unRegister()
        return withContext(Dispatchers.IO) {
            // WebSocket is built with isPre=false, so initWsChannel does not start it. It starts
            // only if negotiation returns the OTHERS channel number; on -1 or any other number the
            // unstarted wsPush is still returned.
            if (getPhoneBrandIndex() == PhoneBrand.OTHERS) {
                //长连接
                val wsPush = initWsChannel(callback, false)
                val response =
                    preOperation(callback, wsPush as AbstractPush)
                if (response == PhoneBrand.OTHERS.channelNo) {
                    wsPush.initPush()
                }
                wsPush
            } else {
                val pushOperation = when {
                    // A non-empty EMUI version also selects Huawei, so EMUI devices of other
                    // brands get HwPushImp too.
                    getPhoneBrandIndex() == PhoneBrand.HUAWEI || !TextUtils.isEmpty(
                        Utils.getEmuiVersion()
                    )
                    -> {
                        HwPushImp()
                    }
                    else -> {
                        //检查设备 是否支持OPPO推送
                        var isSupportOppo = false
                        // If the HeyTap library classes are absent, the error is swallowed,
                        // isSupportOppo stays false and detection moves on. OPPO is checked before
                        // Xiaomi and vivo.
                        try {
                            isSupportOppo = HeytapPushManager.isSupportPush(Utils.application)
                        } catch (_: NoClassDefFoundError) {

                        }
                        when {
                            isSupportOppo -> {
                                OPPOPushImp()
                            }
                            getPhoneBrandIndex() == PhoneBrand.XIAOMI && Utils.containsMIPush() -> {
                                //MIUI
                                MiPushImp()
                            }
                            PushClient.getInstance(Utils.application).isSupport -> {
                                //vivo
                                VIVOPushImp()
                            }

                            else -> {
                                null
                            }
                        }
                    }

                }
                // With no manufacturer channel, preOperation is skipped and the WebSocket channel
                // starts at once, since isPre defaults to true.
                if (pushOperation == null) {
                    return@withContext initWsChannel(callback)
                }

                val response =
                    preOperation(callback, pushOperation)
                // -1 means preOperation has already called initError; createPush then returns
                // null, so no channel is active.
                if (response == -1) {
                    return@withContext null
                }
                //无推送通道
                if (response == PhoneBrand.OTHERS.channelNo) {
                    //长连接
                    return@withContext initWsChannel(callback)
                }
                // The callback has to be set before initPush, because async channels deliver their
                // token through it. initSuccess repeats the online step, and initError falls back
                // to WebSocket.
                if (pushOperation.isNeedAsyncInit) {
                    pushOperation.asyncCallback = object : IPushInitCallback {
                        override fun initSuccess(token: String) {
                            scope.launch {
                                val onlineResponse =
                                    pushOperation.online(token)
                                val data = onlineResponse?.data
                                when {
                                    onlineResponse == null || onlineResponse.code != Success || data == null -> {
                                        //失败
                                        initWsChannel(callback)
                                    }
                                    else -> {
                                        regID = data.reg_id
                                        callback?.initSuccess(regID!!)
                                    }
                                }
                            }
                        }

                        override fun initError(error: String) {
                            log(error)
                            scope.launch {
                                initWsChannel(callback)
                            }
                        }

                    }
                }
                // initPush returns the register entity directly, or null.
                val registerEntity = pushOperation.initPush()
                if (registerEntity == null) {
                    //失败 尝试长连接
                    if (!pushOperation.isNeedAsyncInit)
                        initWsChannel(callback)
                    // The manufacturer operation is returned even when registration failed and a
                    // WebSocket channel was started instead.
                    return@withContext pushOperation
                }
                val onlineResponse =
                    pushOperation.online(registerEntity)
                val data = onlineResponse?.data
                when {
                    // If the server online call fails, WebSocket is started as a fallback, but
                    // pushOperation is still what gets returned.
                    onlineResponse == null || onlineResponse.code != Success || data == null -> {
                        //失败 尝试长连接
                        initWsChannel(callback)
                    }
                    else -> {
                        regID = data.reg_id
                        callback?.initSuccess(regID!!)
                    }
                }
                pushOperation
            }
        }

    }

    /**
     * Returns -1 on failure, otherwise the server's channel_no, which callers compare with
     * PhoneBrand.OTHERS.channelNo.
     */
    private suspend fun preOperation(
        callback: IPushInitCallback?,
        pushOperation: AbstractPush
    ): Int {
        // Fallback message used when the server response has no msg.
        val defErr = "渠道初始化失败"
        //获取服务器令牌
        val tokenEntity = pushOperation.requestToken()
        when {
            tokenEntity.code != Success -> {
                //失败
                callback?.initError(
                    tokenEntity.msg ?: defErr
                )
                return -1
            }
            else -> {
                // globalToken may be set to null when the code is Success but data is missing.
                globalToken = tokenEntity.data?.token
            }
        }
        //获取协商渠道
        val responseNegotiateEntity =
            pushOperation.negotiateChannel()
        val data = responseNegotiateEntity.data
        when {
            data == null || responseNegotiateEntity.code != Success -> {
                callback?.initError(
                    responseNegotiateEntity.msg ?: defErr
                )
                return -1
            }
        }
        // For example, if channel_no equals PhoneBrand.OTHERS.channelNo, createPush switches to
        // the WebSocket channel.
        return data.channel_no
    }

    /**
     * Builds a WebSocket channel whose token becomes regID directly, with no server online call.
     */
    private suspend fun initWsChannel(
        callback: IPushInitCallback?,
        isPre: Boolean = true
    ): IPushOperation {
        val wssPush = WSSPushImp()
        wssPush.asyncCallback = object : IPushInitCallback {
            override fun initSuccess(token: String) {
                regID = token
                callback?.initSuccess(token)
            }

            override fun initError(error: String) {
                callback?.initError(error)
            }

        }
        // Only when isPre is true is the channel started here; with false the caller decides
        // whether to call initPush.
        if (isPre)
            wssPush.initPush()
        return wssPush
    }


}
