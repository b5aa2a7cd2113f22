/*
 * Connects Flutter to the UPush SDK. The "upush" method channel handles registering,
 * unregistering, aliases and tags, and sends each SDK reply back to its Dart Result. All three
 * event channels share one stream handler, which keeps one sink per stream and picks that sink by
 * the argument Dart passes to listen. pushCallback moves jump, payload and empty-message events
 * onto the main thread through mainScope and sends them to those sinks. pushCallback only gets
 * events after registerPush registers it, and onDetachedFromActivity removes it again.
 */
package com.welvodor.upush

import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.welvodor.unifiedpush.UPush
import com.welvodor.unifiedpush.callback.IPushInitCallback
import com.welvodor.unifiedpush.callback.MessageCallback
import com.welvodor.unifiedpush.channel.ChannelProxy
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class UpushPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  private lateinit var channel : MethodChannel
  /**
   * Runs on the Android main thread, so SDK callbacks launch here before they touch a Result or a
   * sink.
   */
  private val mainScope = MainScope()
  private var jumpChannel:EventChannel?=null
  private var msgChannel:EventChannel?=null
  private var emptyChannel:EventChannel?=null
  /**
   * Each sink stays null until Dart listens with the matching argument, and becomes null again on
   * cancel; events sent while it is null are dropped by the safe call.
   */
  private var jumpSink:EventSink?=null
  private var msgSink:EventSink?=null
  private var emptySink:EventSink?=null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
      channel = MethodChannel(flutterPluginBinding.binaryMessenger, "upush")
      channel.setMethodCallHandler(this)
      msgChannel=EventChannel(flutterPluginBinding.binaryMessenger,"on_receive_channel")
      jumpChannel=EventChannel(flutterPluginBinding.binaryMessenger,"on_jump_channel")
      emptyChannel=EventChannel(flutterPluginBinding.binaryMessenger,"on_receive_empty_channel")
      // One handler serves all three channels, so events are routed by the listen argument, not by
      // which channel it arrived on.
      msgChannel?.setStreamHandler(channelBack)
      jumpChannel?.setStreamHandler(channelBack)
      emptyChannel?.setStreamHandler(channelBack)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${android.os.Build.VERSION.RELEASE}")
    }else if(call.method=="registerPush"){
        var isFirstTime=true
        // Missing arguments are null here. An empty deviceCode becomes null before init, and an
        // empty server or socket URL falls back to the built-in default.
        val serverUrl=call.argument<String>("serverURL")
        val wsUrl=call.argument<String>("wsURL")
        val appKey=call.argument<String>("appKey")
        val appSecret=call.argument<String>("appSecret")
        val deviceCode=call.argument<String>("deviceCode")
        // The chained calls run in order: init with credentials, then the server URL, then the
        // socket URL, then manufacturer setup, and last the message callback registration.
        UPush.init(appKey,appSecret,if(deviceCode.isNullOrEmpty()){null}else{deviceCode})
            .initServerUrl(if(TextUtils.isEmpty(serverUrl)){"https://push-server.example:6061"}else{serverUrl})
            .initSocketUrl(if(TextUtils.isEmpty(wsUrl)){"wss://push-server.example:6061/wss"}else{wsUrl})
            .initPushManufacturer(object : IPushInitCallback {
                override fun initSuccess(token: String) {
                    log("注册成功$token")
                    // The SDK may call back more than once, but a Result may be answered only
                    // once. isFirstTime is local to each registerPush call, so only that call's
                    // first callback replies, on the main thread as the channel requires.
                    if(isFirstTime){
                        mainScope.launch { result.success(token) }
                        isFirstTime=false
                    }
                }

                override fun initError(error: String) {
                    log("注册失败$error")
                    if(isFirstTime){
                        // On failure Dart gets an empty string, not an error, so an empty token is
                        // the failure signal.
                        mainScope.launch { result.success("") }
                        isFirstTime=false
                    }
                }
            }).registerMessageCallback(pushCallback)
    }else if(call.method=="unregisterPush"){
        // The boolean from unRegister is posted to the main thread before it answers Dart.
        UPush.unRegister { success ->
            mainScope.launch {
                result.success(success)
            }
        }
    }else if(call.method=="setUPushAlias"){
        // The !! throws a NullPointerException before the SDK is called if Dart leaves out regID
        // or alias.
        val regID=call.argument<String>("regID")!!
        val alias=call.argument<String>("alias")!!
        UPush.setUPushAlias(regID,alias){
            success->
            result.success(success)
        }
    }else if(call.method=="setUPushTag"){
        val regIDs=call.argument<ArrayList<String>>("regIDs")!!
        val tag=call.argument<String>("tag")!!
        // The Dart list arrives as an ArrayList and becomes an array for the SDK.
        UPush.setUPushTag(regIDs.toTypedArray<String>(),tag){
            success->
            result.success(success)
        }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    jumpChannel?.setStreamHandler(null)
    msgChannel?.setStreamHandler(null)
    emptyChannel?.setStreamHandler(null)
  }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        //android8.0以上需要通道设置，需要手动调，便于自动调用用户不用关注
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            ChannelProxy.createCustomChannel()
        }
    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivity() {
        //反注册
       UPush.removeInitCallback()
       UPush.removeMessageCallback(pushCallback)
    }

    private val channelBack:EventChannel.StreamHandler=object :EventChannel.StreamHandler{
        override fun onListen(arguments: Any?, events: EventSink?) {
            log("开始监听$arguments")
            // A listen with any other argument stores no sink, so that stream never gets events.
            if(arguments=="onJumpEvents"){
                jumpSink=events
            }else if(arguments=="onReceiveEvents"){
                msgSink=events
            }else if(arguments=="onReceiveEmptyEvents"){
                emptySink=events
            }
        }

        override fun onCancel(arguments: Any?) {
            log("取消监听")
            if(arguments=="onJumpEvents"){
                jumpSink=null
            }else if(arguments=="onReceiveEvents"){
                msgSink=null
            }else if(arguments=="onReceiveEmptyEvents"){
                emptySink=null
            }
        }
    }

    private val pushCallback=object :MessageCallback{
        //跳转通知回调，里面包括通知所包含的值
        override fun onJump(type: Int, value: String?, data: Map<String, Any?>?) {
            log("plugin execute onJump")
            mainScope.launch {
                log("执行跳转中"+(jumpSink==null))
                // Builds the jump event map. For example, type 1 with a null value and null data
                // sends {type: 1, value: "", additional: {}}.
                jumpSink?.success(HashMap<String,Any>().apply {
                    kotlin.run {
                        put("type",type)
                        put("value",value?:"")
                        put("additional",data?:HashMap<String,Any>())
                    }
                })
            }
        }

        //收到透传消息回调
        override fun onReceive(type: Int, msg: Map<String, Any?>?) {
            log("plugin execute onReceive")
            mainScope.launch {
                // A null msg is replaced with an empty map, so Dart always gets a map.
                msgSink?.success(msg?:HashMap<String,Any>())
            }
        }

        //收到无内容的消息回调
        override fun onReceive() {
            mainScope.launch {
                // The empty-message event carries null; only the fact that it arrived matters.
                emptySink?.success(null)
            }
        }
    }
}

/**
 * Writes debug logs under the tag "PUSH"; the plugin uses it for registration results, listen
 * changes and incoming callbacks.
 */
fun log(content:String){
    Log.d("PUSH", content)
}
