/*
 * Drives the file_view plugin through a Host with a real Robolectric activity and checks the
 * intents it starts. Each test writes a file into the activity's files dir, calls a plugin method
 * with its path, and reads the next started activity from the shadow. The expected content URI
 * comes from the uri helper under the same FileProvider authority. Whether an intent can start
 * depends on the handlers installHandler registers, so tests install them before the call that
 * should succeed.
 */
package com.welvodor.file_view

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.core.content.FileProvider
import com.welvodor.example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileViewPluginTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The plugin is attached once per test instance, and every call goes through this host on
     * channel "file_view".
     */
    private val host = Host(activity.application, activity).apply { attach(FileViewPlugin()) }

    @Before
    fun forgetPathsOfEarlierTests() {
        // FileProvider keeps the roots it read per authority; each test has its own data dir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /**
     * Writes non-empty content so the file exists when the plugin builds its URI, and returns the
     * File whose path is passed to the plugin.
     */
    private fun file(name: String) = File(activity.filesDir, name).apply { writeText("content") }

    /**
     * The expected URI for a file in filesDir is mapped under the files path, so a.pdf gives
     * .../files/a.pdf.
     */
    private fun uri(name: String) = Uri.parse("content://com.welvodor.mnk.fileProvider.view/files/$name")

    /** Another installed app that handles the action for the given type. */
    private fun installHandler(action: String, type: String?) {
        val component = ComponentName("com.other.viewer", "com.other.viewer.Main")
        // The package, its activity and a filter with CATEGORY_DEFAULT must all exist for the
        // package manager to resolve an implicit intent; a null type leaves the filter without any
        // data type.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = component.packageName })
        shadowOf(activity.packageManager).addActivityIfNotPresent(component)
        shadowOf(activity.packageManager).addIntentFilterForActivity(component, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            if (type != null) addDataType(type)
        })
    }

    /**
     * Pops the next started intent, so each call reads a new one, or null when nothing was
     * started.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    @Test
    fun viewFileOpensTheContentUriWithTheTypeOfItsExtension() {
        installHandler(Intent.ACTION_VIEW, "application/pdf")
        assertEquals(true, host.call("file_view", "viewFile", file("a.pdf").path).value)
        val intent = started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(uri("a.pdf"), intent.data)
        assertEquals("application/pdf", intent.type)
        // Without this grant flag the receiving app could not read the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun viewFileAnswersFalseWhenNoAppHandlesIt() {
        assertEquals(false, host.call("file_view", "viewFile", file("a.log").path).value)
        // No handler is installed for a .log file, so the plugin answers false instead of starting
        // anything.
        assertNull(started())
    }

    @Test
    fun viewImageAndViewVideoSetTheirTypes() {
        installHandler(Intent.ACTION_VIEW, "image/*")
        assertEquals(true, host.call("file_view", "viewImage", file("photo").path).value)
        assertEquals("image/*", started().type)
        // Only an image handler exists so far, so the video request has nowhere to go.
        assertEquals(false, host.call("file_view", "viewVideo", file("clip").path).value)
        installHandler(Intent.ACTION_VIEW, "video/*")
        assertEquals(true, host.call("file_view", "viewVideo", file("clip").path).value)
        assertEquals(uri("clip"), started().data)
    }

    @Test
    fun shareFileStartsAChooserAroundTheSend() {
        // Makes the chooser itself resolvable; the send inside it is typed
        // application/octet-stream for the .bin file.
        installHandler(Intent.ACTION_CHOOSER, null)
        assertEquals(true, host.call("file_view", "shareFile", file("notes.bin").path).value)
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/octet-stream", send.type)
        @Suppress("DEPRECATION")
        assertEquals(uri("notes.bin"), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertTrue(host.call("file_view", "other", null).notImplemented)
    }
}
