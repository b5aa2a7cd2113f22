/*
 * Acts as the process-wide entry point of a push SDK. It holds credentials, the device token,
 * server URLs and the notification style, and forwards tag, alias, callback and unregister calls
 * to whichever IPushOperation ManufacturerProxy creates. Callers call init, then optionally
 * initServerUrl and initSocketUrl, then initPushManufacturer. The operation is assigned later on a
 * main-thread coroutine, so calls made before that are dropped by null-safe calls. wsCallback and
 * needNotifyManufacturerData carry requests across that gap and are replayed once the operation
 * exists.
 */
package com.welvodor.unifiedpush

import android.app.NotificationManager
import android.content.IntentFilter
import android.os.Build
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.welvodor.unifiedpush.base.AbstractPush
import com.welvodor.unifiedpush.base.IPushOperation
import com.welvodor.unifiedpush.callback.IPushInitCallback
import com.welvodor.unifiedpush.callback.MessageCallback
import com.welvodor.unifiedpush.channel.ChannelProxy
import com.welvodor.unifiedpush.channel.ManufacturerProxy
import com.welvodor.unifiedpush.channel.wss.PushStyle
import com.welvodor.unifiedpush.channel.wss.RetryHelper
import com.welvodor.unifiedpush.channel.wss.WSSPushImp
import com.welvodor.unifiedpush.channel.wss.service.WsReceiver
import com.welvodor.unifiedpush.net.RetrofitClient
import com.welvodor.unifiedpush.utils.Utils
import com.welvodor.unifiedpush.utils.log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object UPush {
    //appKey
    internal var appKey: String? = null
        get() {
            // A null field is filled from Utils.getAppKey on first read and cached, so init only
            // has to set it when the caller supplies a key.
            if (field == null) {
                field = Utils.getAppKey()
            }
            return field
        }
        private set

    //appSecret
    internal var appSecret: String? = null
        get() {
            // Same lazy fallback as appKey, but through Utils.getAppSecret, and the setter is not
            // private.
            if (field == null) {
                field = Utils.getAppSecret()
            }
            return field
        }

    //用户设备ID
    internal lateinit var deviceToken: String

    //三方回调类
    private var callback: IPushInitCallback? = null
    /**
     * Set when launcher data is requested before any push operation exists; initPushManufacturer
     * replays the request, and the replay clears the flag.
     */
    private var needNotifyManufacturerData: Boolean = false

    //operation
    private var iPushOperation: IPushOperation? = null
     /**
      * Kept so that a listener registered before initialization is attached once the operation is
      * created.
      */
     private var wsCallback: MessageCallback? = null
    /**
     * Keeps the push_notify receiver to one registration per process, even when the retry helper
     * reruns initPushManufacturer.
     */
    private var isRegisterReceiver = false

    internal var serverUrl: String = "https://push-server.example:6061"
    internal var wsServerUrl: String = "wss://push-server.example:6061/wss"
    private val manufacturerProxy: ManufacturerProxy by lazy { ManufacturerProxy() }
    private var scope: CoroutineScope = MainScope()

    private val retryHelper: RetryHelper by lazy { RetryHelper() }
    internal var channelData: String? = null

    fun init(appKey: String?, appSecret: String?, deviceToken: String?): UPush {
        // Both values must be non-empty to be stored; if either is empty, neither is overwritten
        // and the getters fall back to Utils.
        if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appSecret)) {
            this.appKey = appKey
            this.appSecret = appSecret
        }
        // A null token is replaced by the Android ID; reading the lateinit deviceToken before init
        // throws.
        this.deviceToken = deviceToken ?: Utils.getAndroidID()
        return this
    }

    private var pushStyle: PushStyle

    internal fun getPushStyle(): PushStyle {
        return pushStyle
    }

    init {
        pushStyle = PushStyle(Utils.getAppIcon(), ChannelProxy.DEFAULT_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT)
    }

    internal fun setWsPushStyle(pushStyle: PushStyle): UPush {
        this.pushStyle = pushStyle
        return this
    }

    fun setNotifyIcon(smallIconId: Int): UPush {
        pushStyle.smallIconId = smallIconId
        return this
    }

    fun initServerUrl(url: String? = null): UPush {
        url?.let {
            serverUrl = url
        }
        // serverUrl is assigned before RetrofitClient.init runs; a null url keeps the default.
        RetrofitClient.init()
        return this
    }

    fun initSocketUrl(url: String? = null): UPush {
        url?.let {
            wsServerUrl = url
        }
        return this
    }


    fun initPushManufacturer(initCallback: IPushInitCallback?): UPush {
        // Channels are needed from O (API level 26) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelProxy.createCustomChannel()
        }
        callback = initCallback

        scope.launch {
            // The previous operation is passed in and replaced by the result; a null result ends
            // this attempt with no retry binding and no receiver.
            iPushOperation = manufacturerProxy.createPush(callback,iPushOperation)
            if (iPushOperation == null) {
                return@launch
            }
            // The retry helper gets a lambda that reruns the whole initialization with the stored
            // callback.
            retryHelper.bind({
                initPushManufacturer(callback)
            }, iPushOperation)

            if (wsCallback != null) {
                (iPushOperation as AbstractPush).registerCallback(wsCallback!!)

            }

            if (needNotifyManufacturerData) {
                notifyManufacturerLauncherData()
            }

            // Only the WSS transport gets the push_notify receiver.
            if (!isRegisterReceiver && iPushOperation is WSSPushImp) {
                log("注册广播")
                // From API level 34 a runtime-registered receiver must declare whether it is
                // exported. This one only accepts broadcasts from inside the app: ContextCompat
                // passes the flag from API 33 on and keeps it so with a signature permission below.
                ContextCompat.registerReceiver(
                    Utils.application,
                    WsReceiver(),
                    IntentFilter("push_notify"),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )

                isRegisterReceiver = true
            }
        }


        return this
    }

    fun removeInitCallback() {
        callback = null
    }

    internal fun openPush(): UPush {
        iPushOperation?.openPush()
        return this
    }

    //绑定标签
    internal fun setTag(tag: String): UPush {
        iPushOperation?.setTag(tag)
        return this
    }

    //绑定别名
    internal fun setAlias(alias: String): UPush {
        iPushOperation?.setAlias(alias)
        return this
    }

    //绑定服务端标签
    fun setUPushTag(
        regIds: Array<String>,
        tag: String,
        result: (Boolean) -> Unit
    ) {
        scope.launch {
            if (iPushOperation != null && iPushOperation is AbstractPush) {
                // result runs on the main dispatcher and is never called when no AbstractPush is
                // present.
                result((iPushOperation as AbstractPush).setUTag(regIds, tag))
            }
        }
    }

    //绑定服务端别名
    fun setUPushAlias(
        userRegID: String = regID!!,
        alias: String,
        result: (Boolean) -> Unit
    ) {
        // If userRegID is omitted, its default regID!! is evaluated at the call, so regID must
        // already be non-null.
        scope.launch {
            if (iPushOperation != null && iPushOperation is AbstractPush) {
                result((iPushOperation as AbstractPush).setUAlias(userRegID, alias))
            }
        }
    }

    //注册WS或者三方推送消息监听
    fun registerMessageCallback(callback: MessageCallback): UPush {
        wsCallback = callback
        // A listener registered before initialization is attached later by initPushManufacturer.
        iPushOperation?.let {
            (iPushOperation as AbstractPush).registerCallback(callback)
        }
        return this
    }

    //注销
    fun unRegister(
        function: (Boolean) -> Unit
    ) {
        iPushOperation?.let {
            // offline runs on the IO dispatcher with the captured operation, so function is also
            // invoked on an IO thread.
            scope.launch(Dispatchers.IO) {
                val offline = it.offline()
                function(offline)
            }
        }
        // Cleared before offline finishes; the coroutine keeps its own reference through it.
        iPushOperation = null
    }

    //取消三方和WS的消息监听
    fun removeMessageCallback(wsCallback: MessageCallback): UPush {
        // The stored listener is cleared whatever callback is passed, but only the given one is
        // removed from the operation.
        this.wsCallback = null
        (iPushOperation as AbstractPush?)?.removeCallback(wsCallback)
        return this
    }


    internal fun notifyManufacturerLauncherData() {
        iPushOperation?.let {
            (it as AbstractPush).notifyManufacturerLauncherData()
            needNotifyManufacturerData = false
        } ?: kotlin.run {
            // With no operation yet, the request is remembered and served after the next
            // successful initPushManufacturer.
            needNotifyManufacturerData = true
        }
    }

}
