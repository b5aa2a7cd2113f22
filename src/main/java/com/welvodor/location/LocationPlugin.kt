/*
 * Bridges a Flutter method channel named "location" to HCLocationManager calls on Android and
 * answers each call through its Result. The activity is stored when the engine attaches one and is
 * passed to HCLocationManager.init. It is cleared on detach, and while it is null every call gets
 * notImplemented. getLocation runs on a coroutine scope backed by the default dispatcher and
 * replies on the main thread. Detaching from the activity cancels those running jobs but leaves
 * the scope itself usable.
 */
package com.welvodor.location

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.timeout

/** LocationPlugin */
class LocationPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    // / The MethodChannel that will the communication between Flutter and native Android
    // /
    // / This local reference serves to register the plugin with the Flutter Engine and unregister it
    // / when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    private var activity: Activity? = null
    /**
     * SupervisorJob keeps one failed getLocation job from cancelling the scope, so later calls can
     * still launch.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {

        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "location")
        channel.setMethodCallHandler(this)
    }

    /**
     * Each branch either answers result itself or passes it to HCLocationManager, which must then
     * send the reply.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        // This runs for every call, so methods that send no longitude log null.
        Log.d("测试","进入方法" + call.argument<Double>("longitude"))
        // Activity is null before the first attach and between a detach and the next attach.
        if (activity == null) {
            result.notImplemented()
        } else {
            when (call.method) {
                "isGmsAvailable" -> result.success(isGmsAvailable())
                "getGoogleApiKey" -> result.success(HCLocationManager.getGoogleApiKey(activity!!))
                "isLocationServiceOn" -> result.success(HCLocationManager.isLocationServiceOpen(activity!!))
                "openLocationService" -> HCLocationManager.start(activity!!, result)
                "getLocation" -> coroutineScope.launch {
                    // The filter sits before catch, so the fallback from getCoordinate() after the
                    // 5000 ms timeout is not filtered. first() returns it even when it is empty.
                    val coordinate = HCLocationManager.getCoordinateFlow()
                        .filter { it.isNotEmpty() } // 过滤出非空字符串
                        .timeout(5000.toDuration(DurationUnit.MILLISECONDS)) // 如果在5秒内没有符合条件的值，则抛出异常
                        .catch { emit(HCLocationManager.getCoordinate()) } // 捕获异常并发送默认值
                        .first() //等待第一个符合条件的值
                    // 处理符合条件的值，在主线程回复
                    withContext(Dispatchers.Main) {
                        // The reply joins the two values with "|", so a coordinate c and a
                        // position p arrive in Dart as "c|p".
                        result.success("$coordinate|${HCLocationManager.geographicalPosition}")
                    }
                }
                "coordinateToAddress" -> {
                    // With !!, a missing argument throws here, while reverseGeocoding below
                    // answers the same case with INVALID_ARGUMENT.
                    val longitude = call.argument<Double>("longitude")!!
                    val latitude = call.argument<Double>("latitude")!!

                    HCLocationManager.coordinateToAddress(activity!!, longitude, latitude) {
                        // From API 33 the geocoder answers on its own thread, so the reply is posted
                        // to the main thread.
                        Handler(Looper.getMainLooper()).post { result.success(it) }
                    }
                }

                "reverseGeocoding" -> {
                    val latitude = call.argument<Double>("latitude")
                    val longitude = call.argument<Double>("longitude")
                    if (latitude != null && longitude != null) {
                        // Latitude comes first here, while coordinateToAddress above takes
                        // longitude first.
                        HCLocationManager.getReverseGeocoding(activity!!, latitude, longitude, result)
                    } else {
                        result.error("INVALID_ARGUMENT", "Latitude or longitude is null", null)
                    }
                }
                else -> result.notImplemented()
            }
        }
    }


    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed, so the catch
     * turns absence into false. Only presence is checked.
     */
    private fun isGmsAvailable(): Boolean {
        return try {
            val pkgInfo = activity!!.packageManager.getPackageInfo(
                "com.google.android.gms", 0
            )
            pkgInfo != null
        } catch (e: Exception) {
            false
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The coroutine scope is not cancelled here, only the channel's handler is removed.
        channel.setMethodCallHandler(null)
    }

    /**
     * Only running jobs are cancelled, as on the config-change path; the scope stays usable when
     * the engine is attached to another activity.
     */
    override fun onDetachedFromActivity() {
        activity=null
        // A getLocation job cancelled here never calls its result, so that Dart call gets no
        // reply.
        coroutineScope.coroutineContext.cancelChildren()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.activity = binding.activity
        // init runs again because a configuration change brings a new activity instance.
        HCLocationManager.init(this.activity!!)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        HCLocationManager.init(this.activity!!)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity=null
        // Only running jobs are cancelled; the scope stays usable after the activity is reattached
        coroutineScope.coroutineContext.cancelChildren()
    }

}
