/*
 * Tests the facent plugin's communication-audio channel against Robolectric's AudioManager,
 * offering a speaker, an earpiece and an HDMI output. Method calls list, select and clear the
 * communication device, while an event channel sends a snapshot first and then each change. Device
 * ids are set by reflection so every device can be told apart, and the tests check both the
 * plugin's replies and the route the manager ends up with.
 */
package com.welvodor.facent

import android.app.Application
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.welvodor.example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class FacentPluginTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
    private val earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
    private val hdmi = device(AudioDeviceInfo.TYPE_HDMI)
    private val host = Host(app, null)
    private val channel = "com.welvodor.facent/communication_audio"

    init {
        // HDMI is offered as well, and the listing test expects the plugin to leave it out.
        shadowOf(audioManager).setAvailableCommunicationDevices(listOf(speaker, earpiece, hdmi))
        host.attach(FacentPlugin())
    }

    /** The builder gives every device id 0; a device's id is its port handle's. */
    private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
        // Each id becomes the device type plus 100, so the devices get distinct ids instead of all
        // sharing 0.
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<Any>(it, "mPort"), "mHandle"), "mId", type + 100)
    }

    private fun select(id: Int) = host.call(channel, "selectCommunicationAudioDevice", mapOf("id" to id)).value as Map<*, *>

    @Test
    fun listsTheMappedDevicesOnly() {
        val devices = host.call(channel, "getCommunicationAudioDevices", null).value as List<*>
        // HDMI is available but missing from the result: only types the plugin maps to a name are
        // listed, in the manager's order.
        assertEquals(listOf("speaker", "earpiece"), devices.map { (it as Map<*, *>)["type"] })
        // productName is a CharSequence, so it is compared as a String.
        assertEquals(mapOf("id" to earpiece.id, "name" to earpiece.productName.toString(), "type" to "earpiece",
            "nativeType" to AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), devices[1])
        assertTrue(host.call(channel, "other", null).notImplemented)
    }

    @Test
    fun selectRoutesAndConfirms() {
        val result = select(earpiece.id)
        assertEquals(true, result["success"])
        assertEquals(earpiece.id, result["actualDeviceId"])
        assertEquals("earpiece", result["actualDeviceType"])
        // An attempts count of 1 means the route was confirmed on the first try.
        assertEquals(1, result["attempts"])
        assertEquals(earpiece.id, audioManager.communicationDevice?.id)
    }

    @Test
    fun selectFailsAfterThreeAttempts() {
        // An unknown id and a locked route both give up after 3 attempts, but report different
        // reasons.
        assertEquals(listOf(false, 3, "device_not_available"), select(9999).let { listOf(it["success"], it["attempts"], it["reason"]) })
        // Locking makes the shadow refuse a new communication device, the case reported as
        // set_device_rejected; finally unlocks it even if the assertion fails.
        shadowOf(audioManager).lockCommunicationDevice(true)
        try {
            assertEquals(listOf(false, 3, "set_device_rejected"), select(speaker.id).let { listOf(it["success"], it["attempts"], it["reason"]) })
        } finally {
            shadowOf(audioManager).lockCommunicationDevice(false)
        }
        // Without an id the call fails with an error reply instead of a map with success false.
        assertEquals("INVALID_ARGUMENT", host.call(channel, "selectCommunicationAudioDevice", emptyMap<String, Any>()).errorCode)
    }

    @Test
    fun aNewerRequestSupersedesAPendingOne() {
        val first = Host.Reply()
        // The first request is sent without waiting so it is still pending when the second one
        // arrives.
        host.messenger.send(channel, "selectCommunicationAudioDevice", mapOf("id" to speaker.id), first)
        val second = host.call(channel, "selectCommunicationAudioDevice", mapOf("id" to earpiece.id))
        // The first reply is completed with reason superseded, while the second still routes
        // successfully.
        Host.runUntil({ first.done }, 5000)
        assertEquals("superseded", (first.value as Map<*, *>)["reason"])
        assertEquals(true, (second.value as Map<*, *>)["success"])
    }

    @Test
    fun clearDropsTheRoute() {
        select(speaker.id)
        val reply = host.call(channel, "clearCommunicationAudioDevice", null)
        // clear answers success with a null value, so done is true with neither a value nor an
        // error code.
        assertTrue(reply.done && reply.value == null && reply.errorCode == null)
        assertNull(audioManager.communicationDevice)
    }

    @Test
    fun eventsGiveASnapshotThenChanges() {
        // The initial snapshot is already in the list when listen returns, before any looper has
        // run.
        val events = host.listen("com.welvodor.facent/communication_audio_events", null, null)
        assertEquals("initial", (events[0] as Map<*, *>)["trigger"])
        val headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET)
        // Adding a device fires the shadow's device callback; runUntil turns the looper so the
        // event can arrive.
        shadowOf(audioManager).addAvailableCommunicationDevice(headset, true)
        Host.runUntil({ events.size > 1 }, 2000)
        val added = events[1] as Map<*, *>
        assertEquals("deviceAdded", added["trigger"])
        assertEquals(3, (added["devices"] as List<*>).size)
        shadowOf(audioManager).callOnCommunicationDeviceChangedListeners(headset)
        Host.runUntil({ events.size > 2 }, 2000)
        // A route change reports routeChanged with the new device's id; the device list is left
        // out of the comparison.
        assertEquals(mapOf("event" to "routeChanged", "currentDeviceId" to headset.id), (events[2] as Map<*, *>).filterKeys { it != "devices" })
    }
}
