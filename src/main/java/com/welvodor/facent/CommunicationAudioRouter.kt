/*
 * Moves call audio to a chosen communication device and confirms the switch over time, passing the
 * outcome to a callback as a map. selectDevice raises a shared generation counter and starts
 * attempt. That method sets the device, waits CONFIRM_DELAY_MS on the scheduler and checks which
 * device is actually active. Failures go to retryOrFinish, which schedules another attempt until
 * MAX_ATTEMPTS is reached. Any later selectDevice, clearDevice or close also raises the
 * generation, so pending steps of an older request end as "superseded".
 */
package com.welvodor.facent

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.SystemClock
import android.util.Log

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

const val AUDIO_ROUTE_TAG = "FacentAudioRoute"

class CommunicationAudioRouter(
    private val audioManager: AudioManager,
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(),
) {
    /**
     * Marks the newest request. It is atomic because the caller's thread and the scheduler thread
     * both read it.
     */
    private val routeGeneration = AtomicLong(0L)

    fun availableDevices(): List<Map<String, Any?>> {
        // mapNotNull drops devices whose type communicationDeviceType does not classify.
        return audioManager.availableCommunicationDevices.mapNotNull(::deviceMap)
    }

    fun currentDevice(): Map<String, Any?>? {
        return audioManager.communicationDevice?.let(::deviceMap)
    }

    fun generation(): Long = routeGeneration.get()

    fun selectDevice(id: Int, callback: (Map<String, Any?>) -> Unit) {
        // Raising the counter first invalidates any attempt or confirmation still pending from an
        // earlier request.
        val generation = routeGeneration.incrementAndGet()
        val startedAt = SystemClock.elapsedRealtime()
        Log.i(
            AUDIO_ROUTE_TAG,
            "route request start generation=$generation requestedId=$id mode=${audioManager.mode} available=${availableDevices()}",
        )
        // The first attempt runs on the caller's thread; retries and confirmations run on the
        // scheduler thread.
        attempt(id, generation, startedAt, attempt = 1, callback = callback)
    }

    private fun attempt(
        id: Int,
        generation: Long,
        startedAt: Long,
        attempt: Int,
        callback: (Map<String, Any?>) -> Unit,
    ) {
        // A newer request or a clear/close has replaced this one.
        if (generation != routeGeneration.get()) {
            // Reports attempt - 1 because this attempt never ran. For example, a request
            // superseded before its second try reports 1.
            callback(result(false, id, attempt - 1, "superseded", generation, startedAt))
            return
        }
        // Looked up again on every attempt, because the available devices can change between
        // retries.
        val device = audioManager.availableCommunicationDevices.firstOrNull { it.id == id }
        if (device == null) {
            retryOrFinish(id, generation, startedAt, attempt, "device_not_available", callback)
            return
        }
        val accepted = audioManager.setCommunicationDevice(device)
        Log.i(
            AUDIO_ROUTE_TAG,
            "setCommunicationDevice generation=$generation attempt=$attempt requestedId=$id accepted=$accepted",
        )
        if (!accepted) {
            retryOrFinish(id, generation, startedAt, attempt, "set_device_rejected", callback)
            return
        }
        // An accepted setCommunicationDevice does not prove the route changed, so the active
        // device is checked after the delay.
        scheduler.schedule({
            if (generation != routeGeneration.get()) {
                callback(result(false, id, attempt, "superseded", generation, startedAt))
                return@schedule
            }
            val actual = audioManager.communicationDevice
            // No active device (null) counts as not applied.
            if (actual?.id == id) {
                val confirmed = result(true, id, attempt, null, generation, startedAt)
                Log.i(AUDIO_ROUTE_TAG, "route confirmed $confirmed")
                callback(confirmed)
            } else {
                retryOrFinish(id, generation, startedAt, attempt, "route_not_applied", callback)
            }
        }, CONFIRM_DELAY_MS, TimeUnit.MILLISECONDS)
    }

    private fun retryOrFinish(
        id: Int,
        generation: Long,
        startedAt: Long,
        attempt: Int,
        reason: String,
        callback: (Map<String, Any?>) -> Unit,
    ) {
        // With a rejected route each time, attempts start at 0, 650 and 1300 ms, each checked 350
        // ms later, so failure is reported at about 1650 ms with attempts=3.
        if (attempt >= MAX_ATTEMPTS) {
            val failed = result(false, id, attempt, reason, generation, startedAt)
            Log.w(AUDIO_ROUTE_TAG, "route failed $failed available=${availableDevices()}")
            callback(failed)
            return
        }
        Log.w(AUDIO_ROUTE_TAG, "route retry generation=$generation attempt=$attempt reason=$reason")
        scheduler.schedule({ attempt(id, generation, startedAt, attempt + 1, callback) }, RETRY_DELAY_MS, TimeUnit.MILLISECONDS)
    }

    private fun result(
        success: Boolean,
        requestedId: Int,
        attempts: Int,
        reason: String?,
        generation: Long,
        startedAt: Long,
    ): Map<String, Any?> {
        // Read when the result is built, so a failure still reports whichever device is active
        // then.
        val actual = audioManager.communicationDevice
        return mapOf(
            "success" to success,
            "requestedDeviceId" to requestedId,
            "actualDeviceId" to actual?.id,
            "actualDeviceType" to actual?.let { communicationDeviceType(it.type) },
            "attempts" to attempts,
            "reason" to reason,
            "generation" to generation,
            "elapsedMs" to (SystemClock.elapsedRealtime() - startedAt),
        )
    }

    fun clearDevice() {
        // Raised before clearing, so a pending confirmation reports "superseded" instead of
        // "route_not_applied" for the cleared state.
        routeGeneration.incrementAndGet()
        audioManager.clearCommunicationDevice()
        Log.i(AUDIO_ROUTE_TAG, "communication device cleared generation=${routeGeneration.get()}")
    }

    fun close() {
        routeGeneration.incrementAndGet()
        // shutdownNow drops queued retries and confirmations without calling their callbacks. The
        // router must not be used afterwards, because scheduling on a shut-down executor throws
        // RejectedExecutionException.
        scheduler.shutdownNow()
    }

    private fun deviceMap(device: AudioDeviceInfo): Map<String, Any?>? {
        // A null type hides the device from both device lists.
        val type = communicationDeviceType(device.type) ?: return null
        return mapOf(
            "id" to device.id,
            "name" to device.productName.toString(),
            "type" to type,
            "nativeType" to device.type,
        )
    }

    private companion object {
        const val CONFIRM_DELAY_MS = 350L
        const val RETRY_DELAY_MS = 300L
        const val MAX_ATTEMPTS = 3
    }
}

/**
 * Groups several native device types into four labels. Any other type gives null, which hides the
 * device in deviceMap and leaves actualDeviceType null in results.
 */
fun communicationDeviceType(type: Int): String? = when (type) {
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
    AudioDeviceInfo.TYPE_WIRED_HEADSET,
    AudioDeviceInfo.TYPE_USB_HEADSET -> "wiredHeadset"
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    AudioDeviceInfo.TYPE_BLE_HEADSET,
    AudioDeviceInfo.TYPE_BLE_SPEAKER -> "bluetooth"
    else -> null
}
