package com.welvodor.upush

import android.app.Activity
import android.os.Build
import com.welvodor.example.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pushserver.PushServer

@RunWith(RobolectricTestRunner::class)
class UpushPluginTest {
    private val server = PushServer("local-app-key", "local-app-secret").apply { start(0) }
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val app = activity.application
    private val host = Host(app, activity)

    init {
        host.attach(UpushPlugin())
    }

    @After
    fun stopServer() = server.stop()

    private fun register(appSecret: String = "local-app-secret") = host.call("upush", "registerPush", mapOf(
        "serverURL" to server.httpUrl(), "wsURL" to server.wsUrl(), "appKey" to "local-app-key",
        "appSecret" to appSecret, "deviceCode" to "device-1"), 15_000).value as String

    @Test
    fun platformVersion() {
        assertEquals("Android " + Build.VERSION.RELEASE, host.call("upush", "getPlatformVersion", null).value)
    }

    @Test
    fun registerOverTheLongConnection() {
        val regId = register()
        assertTrue(regId.startsWith("reg-"))
        assertTrue(server.connected(regId))
    }

    @Test
    fun registerAnswersEmptyWhenTheServerRefuses() {
        assertEquals("", register(appSecret = "wrong-secret"))
    }

    @Test
    fun aliasIsSetForAKnownRegIdOnly() {
        val regId = register()
        assertEquals(true, host.call("upush", "setUPushAlias", mapOf("regID" to regId, "alias" to "alice")).value)
        assertEquals("alice", server.aliasOf(regId))
        assertEquals(false, host.call("upush", "setUPushAlias", mapOf("regID" to "reg-unknown", "alias" to "bob")).value)
    }

    @Test
    fun tagIsSetWhenTheServerAccepts() {
        val regId = register()
        assertEquals(true, host.call("upush", "setUPushTag", mapOf("regIDs" to arrayListOf(regId), "tag" to "vip")).value)
        assertEquals(setOf("vip"), server.tagsOf(regId))
        assertEquals(false, host.call("upush", "setUPushTag", mapOf("regIDs" to arrayListOf("reg-unknown"), "tag" to "vip")).value)
    }

    @Test
    fun unregisterTakesTheDeviceOffline() {
        val regId = register()
        assertEquals(true, host.call("upush", "unregisterPush", null).value)
        assertFalse(server.knows(regId))
    }
}
