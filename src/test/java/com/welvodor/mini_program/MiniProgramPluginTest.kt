/*
 * Checks the mini_program plugin through a Host with no activity: the platform version, unknown
 * methods, and pullUpMiniProgram. That call answers false unless WeChat's package is installed and
 * appId, userName and path are all given.
 */
package com.welvodor.mini_program

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Build
import com.welvodor.example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MiniProgramPluginTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val host = Host(app, null).apply { attach(MiniProgramPlugin()) }
    /**
     * A complete launch request; dropping userName and path makes the call answer false.
     */
    private val request = mapOf("appId" to "wx0123456789", "userName" to "gh_0123456789", "path" to "pages/index")

    @Test
    fun platformVersionAndUnknownMethods() {
        assertEquals("Android " + Build.VERSION.RELEASE, host.call("mini_program", "getPlatformVersion", null).value)
        assertTrue(host.call("mini_program", "other", null).notImplemented)
    }

    @Test
    fun pullUpAnswersFalseWithoutWeChatOrArguments() {
        // WeChat isn't installed yet, so even the complete request answers false.
        assertEquals(false, host.call("mini_program", "pullUpMiniProgram", request).value)
        installWeChat()
        assertEquals(false, host.call("mini_program", "pullUpMiniProgram", mapOf("appId" to "wx0123456789")).value)
    }

    @Test
    fun pullUpSendsTheLaunchRequestThroughTheSdk() {
        installWeChat()
        assertEquals(true, host.call("mini_program", "pullUpMiniProgram", request).value)
    }

    private fun installWeChat() {
        // Installs the com.tencent.mm package with a signature, so the SDK finds WeChat on the
        // device.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature("30820122"))
        })
    }
}
