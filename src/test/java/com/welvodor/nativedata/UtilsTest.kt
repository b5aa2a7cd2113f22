/*
 * Tests the top-level device helpers in com.welvodor.nativedata against Robolectric's settings,
 * window, Bluetooth, location and package manager, and against the real file system. Several
 * helpers start activities for result, and each test reads these back from the activity's shadow
 * together with their request codes. Some expectations come from the machine running the tests:
 * the rooted check is compared with an su found on PATH, and the Frida check maps a real temporary
 * file into the process.
 */
package com.welvodor.nativedata

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.location.LocationManager
import android.provider.Settings
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Turns the GPS and network providers on or off together.
     */
    private fun setLocation(on: Boolean) = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .forEach { shadowOf(locationManager).setProviderEnabled(it, on) }

    @Test
    fun mobileIdIsAndroidIdElseAKeptRandomId() {
        // A null context answers "unknown".
        assertEquals("unknown", getMobileId(null))
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, null)
        // With no ANDROID_ID, a generated id is written to deviceId.txt and answered again on the
        // next call.
        val kept = getMobileId(activity)
        assertEquals(kept, getMobileId(activity))
        assertEquals(kept, File(activity.filesDir, "deviceId.txt").readText())
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        // Once ANDROID_ID is set, it wins over the kept file.
        assertEquals("a1b2c3d4", getMobileId(activity))
    }

    @Test
    fun keepScreenOnSetsAndClearsTheFlag() {
        keepScreenOn(activity, true)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        keepScreenOn(activity, false)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    fun localLanguageIsTheSystemLocales() {
        // The config sets the locale to French in France, and only the language code is answered.
        assertEquals("fr", getLocalLanguage())
    }

    @Test
    fun bluetoothStateAndTheEnableRequest() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        assertFalse(isBluetoothOn())
        val asked = mutableListOf<String>()
        // The callback receives the permission and a function to answer it; answering false leaves
        // no enable request started.
        openBluetooth(activity) { permission, allow -> asked += permission; allow(false) }
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), asked)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        openBluetooth(activity) { _, allow -> allow(true) }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.action)
        // When allowed, the enable request starts for result with code 24001.
        assertEquals(24001, started.requestCode)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        assertTrue(isBluetoothOn())
    }

    @Test
    fun locationStateAndTheSettingsPage() {
        setLocation(false)
        assertFalse(isLocationOn(activity))
        openLocation(activity)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.action)
        // With location off the settings page opens for result with code 24002; once location is
        // on, nothing starts.
        assertEquals(24002, started.requestCode)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        assertTrue(isLocationOn(activity))
        openLocation(activity)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun goBackgroundStartsHome() {
        goBackground(activity)
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun rootedWhenAnSuIsOnThePath() {
        // The expectation follows the machine running the test, so it holds whether or not an su
        // exists on PATH.
        val suOnPath = System.getenv("PATH").orEmpty().split(":").any { File(it, "su").exists() }
        assertEquals(suOnPath, isDeviceRooted())
    }

    @Test
    fun sha256OfThePackageFile() {
        val apk = File(activity.cacheDir, "base.apk")
        // Points getPackageCodePath at a file in the cache dir, so the hash is of a file the test
        // controls.
        val app = object : ContextWrapper(activity) {
            override fun getPackageCodePath() = apk.path
        }
        assertNull(calculateSHA256(app))
        apk.writeText("abc")
        // An absent file gives null, and "abc" gives the standard SHA-256 test vector in lowercase
        // hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", calculateSHA256(app))
    }

    @Test
    fun signatureCheckIsFalseOnlyForTheFirstSignersHash() {
        val signer = Signature("30820122")
        // The lowercase hex SHA-256 of the signer's bytes.
        val hash = MessageDigest.getInstance("SHA-256").digest(signer.toByteArray()).joinToString("") { "%02x".format(it) }
        assertTrue(checkSignature(activity, ""))
        // Without signing info for the package, both the empty and the real hash answer true.
        assertTrue(checkSignature(activity, hash))
        val signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(signer)) }
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = activity.packageName
            this.signingInfo = signingInfo
        })
        // Matching ignores case: the uppercase hash of the first signer answers false, while a
        // different hash of the same length answers true.
        assertFalse(checkSignature(activity, hash.uppercase()))
        assertTrue(checkSignature(activity, "00$hash".take(64)))
    }

    @Test
    fun fridaIsSeenWhenItsLibraryIsMapped() {
        assertFalse(checkFrida(activity))
        // A real file whose name contains frida-gadget, so the memory mapping carries that name.
        val library = File.createTempFile("frida-gadget", ".so").apply { writeBytes(ByteArray(4096)) }
        RandomAccessFile(library, "r").use { file ->
            val mapped = file.channel.map(FileChannel.MapMode.READ_ONLY, 0, 4096)
            assertTrue(checkFrida(activity))
            // Uses the buffer after the check, so the mapping stays reachable while checkFrida
            // looks for it.
            assertNotEquals(0, mapped.capacity())
        }
        library.delete()
    }
}
