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
import org.robolectric.shadows.ShadowBuild
import pushserver.PushServer

@RunWith(RobolectricTestRunner::class)
class UpushVendorTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server, activity and
     * host, and neither servedChannels nor refuseOnline carries over between tests.
     */
    private val server = PushServer("local-app-key", "local-app-secret").apply { start(0) }
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val host = Host(activity.application, activity).apply { attach(UpushPlugin()) }

    @After
    fun stopServer() = server.stop()

    /** registerPush on a device of the brand, the server serving the given vendor channels. */
    private fun registerOn(brand: String, vararg served: Int): String {
        ShadowBuild.setBrand(brand)
        ShadowBuild.setManufacturer(brand)
        // With no channels passed, the server serves none; the fallback test relies on this.
        server.servedChannels.addAll(served.toList())
        return host.call("upush", "registerPush", mapOf("serverURL" to server.httpUrl(), "wsURL" to server.wsUrl(),
            "appKey" to "local-app-key", "appSecret" to "local-app-secret", "deviceCode" to "device-3"), 15_000).value as String
    }

    private fun assertOnlineWith(regId: String, channel: Int) {
        val online = server.onlineOf(regId)
        assertEquals(channel, online.channelNo)
        // A vendor token is the hex SHA-256 from VendorDevice.token: 32 bytes at two hex digits
        // each give 64 characters.
        assertEquals(64, online.thirdRegId.length)
        // Zero connections shows the vendor channel replaced the long connection rather than
        // running beside it.
        assertEquals(0, server.connectedCount())
    }

    @Test
    fun huaweiRegistersWithTheHmsToken() = assertOnlineWith(registerOn("HUAWEI", 1), 1)

    @Test
    fun xiaomiRegistersWithTheTokenFromItsCallback() = assertOnlineWith(registerOn("Xiaomi", 2), 2)

    @Test
    fun oppoRegistersWithTheTokenFromItsCallback() = assertOnlineWith(registerOn("OPPO", 4), 4)

    @Test
    fun vivoRegistersWithTheTokenFromItsCallback() = assertOnlineWith(registerOn("vivo", 3), 3)

    @Test
    fun anUnservedChannelFallsBackToTheLongConnection() = assertTrue(server.connected(registerOn("HUAWEI")))

    @Test
    fun aRefusedOnlineFallsBackToTheLongConnection() {
        server.refuseOnline = true
        assertTrue(server.connected(registerOn("OPPO", 4)))
    }

    @Test
    fun unregisterOnAVendorChannelGoesOffline() {
        val regId = registerOn("vivo", 3)
        assertEquals(true, host.call("upush", "unregisterPush", null).value)
        assertFalse(server.knows(regId))
    }
}
