/*
 * Registers a UPush client against a local PushServer, has the server kick it off, and checks that
 * it stays disconnected until another activity starts and resumes.
 */
package com.welvodor.upush

import android.app.Activity
import com.welvodor.example.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pushserver.PushServer

/** In a sandbox of its own: UPush's RetryHelper watches the first app UPush runs in, as in a fresh process. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.welvodor.unifiedpush"])
class UpushKickOffTest {
    private val server = PushServer("local-app-key", "local-app-secret").apply { start(0) }
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val host = Host(activity.application, activity).apply { attach(UpushPlugin()) }

    @After
    fun stopServer() = server.stop()

    @Test
    fun aKickedOffClientStaysOffUntilAnActivityResumes() {
        val regId = host.call("upush", "registerPush", mapOf("serverURL" to server.httpUrl(), "wsURL" to server.wsUrl(),
            "appKey" to "local-app-key", "appSecret" to "local-app-secret", "deviceCode" to "device-2"), 15_000).value as String
        // Registration leaves one long connection open on the server.
        assertEquals(1, server.connectedCount())
        server.kickOff(regId, "signed in elsewhere")
        // There is no reconnect within 6.5 s of the kick-off, which is longer than the five-second
        // reconnect of a dropped socket.
        assertFalse(Host.runUntil({ server.connectedCount() > 0 }, 6500))
        // Starting and resuming any new activity lets the client connect again within 10 s.
        Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(Host.runUntil({ server.connectedCount() == 1 }, 10_000))
    }
}
