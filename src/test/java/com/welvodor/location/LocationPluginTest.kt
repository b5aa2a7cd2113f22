/*
 * Tests the location plugin against Robolectric's location manager, a shadowed Geocoder,
 * permission results fed to its fragment, and a local HTTPS server for reverseGeocoding. setUp
 * resets the static fields of HCLocationManager and the geocoder's addresses, then attaches the
 * plugin and waits for the fragment tagged "hcFragmentTag", which later permission requests go
 * through. Calls use a ten-second default timeout, so the five-second wait of getLocation without
 * a fix fits. getLocation answers "longitude,latitude|address", taking the address from the
 * geocoder once permissions and a last known fix exist.
 */
package com.welvodor.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import com.welvodor.example.Host
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import mapapi.ReverseGeocodingServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import java.util.Locale
import kotlin.concurrent.thread

/**
 * The platform's geocoding service: every Geocoder answers the addresses the test gives; the listener form answers
 * later on a thread of its own, as the asynchronous service does.
 */
@Implements(Geocoder::class)
class GivenAddressesGeocoder {
    /**
     * The blocking form answers at most maxResults of the given addresses, whatever the
     * coordinate.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = addresses.take(maxResults)

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) {
        // A new thread makes the callback, so the answer never arrives on the caller's own thread.
        thread { listener.onGeocode(addresses.take(maxResults)) }
    }

    companion object {
        /**
         * Every Geocoder in the process shares this list; setUp empties it, so a test sees no
         * address until it sets one.
         */
        var addresses = listOf<Address>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GivenAddressesGeocoder::class])
class LocationPluginTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val host = Host(activity.application, activity)
    private val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    @Before
    fun setUp() {
        // HCLocationManager is one object for the process: each test starts from no fix and no client.
        mapOf("longitude" to 0.0, "latitude" to 0.0, "geographicalPosition" to "--", "baiduClient" to null)
            .forEach { (name, value) -> ReflectionHelpers.setStaticField(HCLocationManager::class.java, name, value) }
        GivenAddressesGeocoder.addresses = emptyList()
        host.attach(LocationPlugin())
        // Waits up to 2000 ms for the plugin's fragment, since openLocationService delivers its
        // permission results through it.
        Host.runUntil({ activity.fragmentManager.findFragmentByTag("hcFragmentTag") != null }, 2000)
    }

    private fun call(method: String, arguments: Any? = null, timeoutMs: Long = 10_000) = host.call("location", method, arguments, timeoutMs)

    /**
     * One address with a full line plus admin area, locality and thoroughfare; coordinateToAddress
     * answers the last three in that order.
     */
    private fun address() = Address(Locale.CHINA).apply {
        setAddressLine(0, "上海市浦东新区陆家嘴环路")
        adminArea = "上海市"
        locality = "浦东新区"
        thoroughfare = "陆家嘴环路"
    }

    @Test
    fun gmsIsAvailableOnlyWhenInstalledAndCallsNeedAnActivity() {
        assertEquals(false, call("isGmsAvailable").value)
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        assertEquals(true, call("isGmsAvailable").value)
        assertTrue(call("other").notImplemented)
        // With no activity on the host, even isGmsAvailable is answered as not implemented.
        assertTrue(Host(activity.application, null).apply { attach(LocationPlugin()) }.call("location", "isGmsAvailable", null).notImplemented)
    }

    @Test
    fun googleApiKeyComesFromTheManifest() {
        // Read from the test app's manifest.
        assertEquals("local-google-key", call("getGoogleApiKey").value)
    }

    @Test
    fun locationServiceIsOnWithEitherProvider() {
        // Both providers off gives false, and turning on the network provider alone is enough for
        // true.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { shadowOf(locationManager).setProviderEnabled(it, false) }
        assertEquals(false, call("isLocationServiceOn").value)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        assertEquals(true, call("isLocationServiceOn").value)
    }

    @Test
    fun openLocationServiceAsksThroughTheFragment() {
        val fragment = activity.fragmentManager.findFragmentByTag("hcFragmentTag") as PermissionFragment
        val denied = Host.Reply()
        host.messenger.send("location", "openLocationService", null, denied)
        // The reply stays open until a permission result reaches the fragment.
        assertFalse(denied.done)
        fragment.onRequestPermissionsResult(1001, permissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals(false, denied.value)
        val granted = Host.Reply()
        host.messenger.send("location", "openLocationService", null, granted)
        // Fine location granted with coarse denied still answers true, so one granted permission
        // of the two is enough.
        fragment.onRequestPermissionsResult(1002, permissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        assertEquals(true, granted.value)
    }

    @Test
    fun getLocationAnswersTheFixAndItsAddress() {
        shadowOf(activity.application).grantPermissions(*permissions)
        GivenAddressesGeocoder.addresses = listOf(address())
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.2397
            longitude = 121.4998
        })
        assertEquals(true, call("openLocationService").value)
        // Longitude comes first (121.4998,31.2397), then the geocoder's first address line after
        // the bar.
        assertEquals("121.4998,31.2397|上海市浦东新区陆家嘴环路", call("getLocation").value)
    }

    @Test
    fun getLocationAnswersAfterTheEngineMovesToAnotherActivity() {
        val plugin = host.attach(LocationPlugin())
        // Moves the plugin to a new activity as the engine would; the coordinates are then set
        // straight into HCLocationManager with no address, so the answer keeps "--".
        plugin.onDetachedFromActivity()
        plugin.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
        mapOf("longitude" to 121.4998, "latitude" to 31.2397).forEach { (name, value) -> ReflectionHelpers.setStaticField(HCLocationManager::class.java, name, value) }
        assertEquals("121.4998,31.2397|--", call("getLocation").value)
    }

    @Test
    fun getLocationWithoutAFixAnswersTheCurrentCoordinateAfterFiveSeconds() {
        // With no permissions and no fix, the answer after waiting is the reset coordinate 0.0,0.0
        // with "--".
        assertEquals("0.0,0.0|--", call("getLocation").value)
    }

    @Test
    fun coordinateToAddressGivesTheGeocodersParts() {
        val arguments = mapOf("longitude" to 121.4998, "latitude" to 31.2397)
        // When the geocoder has no address the answer is an empty list, not an error.
        assertEquals(emptyList<String>(), call("coordinateToAddress", arguments).value)
        GivenAddressesGeocoder.addresses = listOf(address())
        assertEquals(listOf("上海市", "浦东新区", "陆家嘴环路"), call("coordinateToAddress", arguments).value)
    }

    @Test
    fun reverseGeocodingAsksTheMapWebApi() {
        val shanghai = mapOf("latitude" to 31.24, "longitude" to 121.50)
        // Nothing listens yet, so the request fails as NETWORK_ERROR; a map without longitude is
        // refused as INVALID_ARGUMENT.
        assertEquals("NETWORK_ERROR", call("reverseGeocoding", shanghai).errorCode)
        assertEquals("INVALID_ARGUMENT", call("reverseGeocoding", mapOf("latitude" to 31.24)).errorCode)
        for ((ak, expected) in listOf("local-map-key" to "上海市浦东新区陆家嘴环路", "another-key" to null)) {
            // A local TLS server on port 443 keyed by ak: with "local-map-key" the address line
            // comes back, and with "another-key" the plugin answers API_ERROR and no value.
            val server = ReverseGeocodingServer(ak).apply { start(443, "target/tls/server.p12", "changeit") }
            try {
                val reply = call("reverseGeocoding", shanghai)
                assertEquals(expected, reply.value)
                if (expected == null) assertEquals("API_ERROR", reply.errorCode)
            } finally {
                // Stops the server even when an assertion fails, so the port is free for the next
                // key.
                server.stop()
            }
        }
    }
}
