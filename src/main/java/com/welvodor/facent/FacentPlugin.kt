/*
 * Bridges Android's communication-device audio routing to Flutter. A method channel lets Dart
 * list, select and clear the device used for communication audio, and an event channel pushes
 * device-list and route changes. On attach, the AudioManager is fetched, and on API 31 (S) and
 * newer a CommunicationAudioRouter and a route-change listener are built; then both channels open
 * and the callbacks are registered. Detach undoes this in reverse. Both event paths write through
 * the single eventSink, so events are dropped while no Dart listener is subscribed.
 */
package com.welvodor.facent

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.concurrent.Executor

class FacentPlugin :
    FlutterPlugin,
    MethodCallHandler,
    EventChannel.StreamHandler {
    private lateinit var channel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private lateinit var audioManager: AudioManager
    private var communicationAudioRouter: CommunicationAudioRouter? = null
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Guard that makes registerCallbacks and unregisterCallbacks idempotent, so a repeated call
     * neither registers twice nor removes a callback that was never added.
     */
    private var callbacksRegistered = false
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * addOnCommunicationDeviceChangedListener takes an Executor rather than a Handler, so this one
     * posts each runnable to mainHandler. The route listener then runs on the main thread, like
     * the device callback.
     */
    private val mainExecutor = Executor { runnable -> mainHandler.post(runnable) }
    private var communicationDeviceChangedListener:
        AudioManager.OnCommunicationDeviceChangedListener? = null

    /**
     * Added and removed devices produce the same devicesChanged event. The trigger only tells Dart
     * which one fired, and the list sent is recomputed from the router, not taken from the changed
     * array.
     */
    private val audioDeviceCallback =
        object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                emitDevicesChanged("deviceAdded", addedDevices)
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                emitDevicesChanged("deviceRemoved", removedDevices)
            }
        }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        audioManager = binding.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            communicationAudioRouter = CommunicationAudioRouter(audioManager)
            // The device may be null, and then currentDeviceId is sent as null. A fresh device
            // list travels with each route change, so Dart does not need a second query.
            communicationDeviceChangedListener =
                AudioManager.OnCommunicationDeviceChangedListener { device ->
                    Log.i(
                        AUDIO_ROUTE_TAG,
                        "communication device changed id=${device?.id} type=${device?.type} name=${device?.productName}",
                    )
                    eventSink?.success(
                        mapOf(
                            "event" to "routeChanged",
                            "currentDeviceId" to device?.id,
                            "devices" to communicationAudioRouter?.availableDevices(),
                        ),
                    )
                }
        }

        channel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL_NAME)
        channel.setMethodCallHandler(this)
        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL_NAME)
        eventChannel.setStreamHandler(this)
        // Registration comes last so the route listener built above already exists when it is
        // added.
        registerCallbacks()
    }

    override fun onMethodCall(
        call: MethodCall,
        result: Result,
    ) {
        // Any exception thrown in a branch becomes an AUDIO_ROUTE_FAILED error, so Dart always
        // gets a reply. The details are only logged.
        try {
            when (call.method) {
                "getCommunicationAudioDevices" ->
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        // Below API 31 Dart receives null rather than an empty list, so
                        // "unsupported" differs from "no devices".
                        result.success(null)
                    } else {
                        // The non-null assertion relies on the router being created in
                        // onAttachedToEngine on every API 31+ device.
                        result.success(communicationAudioRouter!!.availableDevices())
                    }

                "selectCommunicationAudioDevice" -> selectDevice(call, result)
                "clearCommunicationAudioDevice" -> {
                    clearCommunicationDevice()
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        } catch (error: Exception) {
            Log.e(AUDIO_ROUTE_TAG, "Communication audio operation failed", error)
            result.error("AUDIO_ROUTE_FAILED", "Communication audio operation failed", null)
        }
    }

    private fun selectDevice(
        call: MethodCall,
        result: Result,
    ) {
        // Unlike getCommunicationAudioDevices, "unsupported" arrives here as a successful map with
        // success false, not as null or an error.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            result.success(mapOf("success" to false, "reason" to "unsupported"))
            return
        }

        // Reading a Number and then calling toInt accepts either Integer or Long from the codec.
        // For example, 7L becomes 7.
        val id = call.argument<Number>("id")?.toInt()
        if (id == null) {
            result.error("INVALID_ARGUMENT", "Missing communication device id", null)
            return
        }

        // The reply is posted to mainHandler so that result.success runs on the main thread,
        // whatever thread the router uses for the callback.
        communicationAudioRouter!!.selectDevice(id) { routeResult ->
            mainHandler.post {
                result.success(routeResult)
            }
        }
    }

    override fun onListen(
        arguments: Any?,
        events: EventChannel.EventSink?,
    ) {
        eventSink = events
        // Sends a snapshot as soon as Dart subscribes. The empty changed array marks it as the
        // initial state, not a change.
        emitDevicesChanged("initial", emptyArray())
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Callbacks are removed before the router is cleared and closed, so no event reaches it
        // during teardown.
        unregisterCallbacks()
        // A failure to clear is logged and swallowed so that the remaining teardown steps still
        // run.
        try {
            clearCommunicationDevice()
        } catch (error: Exception) {
            Log.e(AUDIO_ROUTE_TAG, "Failed to clear communication audio device", error)
        }
        communicationAudioRouter?.close()
        communicationAudioRouter = null
        eventSink = null
        eventChannel.setStreamHandler(null)
        channel.setMethodCallHandler(null)
    }

    private fun registerCallbacks() {
        if (callbacksRegistered) {
            return
        }
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, mainHandler)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            communicationDeviceChangedListener?.let {
                audioManager.addOnCommunicationDeviceChangedListener(mainExecutor, it)
            }
        }
        callbacksRegistered = true
    }

    private fun unregisterCallbacks() {
        if (!callbacksRegistered) {
            return
        }
        audioManager.unregisterAudioDeviceCallback(audioDeviceCallback)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            communicationDeviceChangedListener?.let {
                audioManager.removeOnCommunicationDeviceChangedListener(it)
            }
            // A later onAttachedToEngine builds a new listener, so the old one is not kept.
            communicationDeviceChangedListener = null
        }
        callbacksRegistered = false
    }

    /**
     * Builds a full snapshot. Below API 31, or when the router is null, the list falls back to
     * empty and the current id to null.
     */
    private fun emitDevicesChanged(
        trigger: String,
        changed: Array<out AudioDeviceInfo>,
    ) {
        Log.i(
            AUDIO_ROUTE_TAG,
            "devices changed trigger=$trigger changed=${changed.map { "${it.id}/${it.type}/${it.productName}" }}",
        )
        eventSink?.success(
            mapOf(
                "event" to "devicesChanged",
                "trigger" to trigger,
                "devices" to
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        communicationAudioRouter?.availableDevices() ?: emptyList<Map<String, Any?>>()
                    } else {
                        emptyList<Map<String, Any?>>()
                    },
                "currentDeviceId" to
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        audioManager.communicationDevice?.id
                    } else {
                        null
                    },
            ),
        )
    }

    /**
     * Does nothing below API 31, so callers need no version check of their own.
     */
    private fun clearCommunicationDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            communicationAudioRouter?.clearDevice()
        }
    }

    /**
     * These names must match the channel names used on the Dart side exactly, or no calls or
     * events get through.
     */
    private companion object {
        private const val METHOD_CHANNEL_NAME = "com.welvodor.facent/communication_audio"
        private const val EVENT_CHANNEL_NAME = "com.welvodor.facent/communication_audio_events"
    }
}
