/*
 * Calls each nativedata function once against a Robolectric Activity and prints what it returns or
 * what it left behind on that Activity, so the library's behaviour can be read from the output
 * without a device.
 */
package com.welvodor.example

import android.app.Activity
import com.welvodor.nativedata.calculateSHA256
import com.welvodor.nativedata.checkFrida
import com.welvodor.nativedata.checkSignature
import com.welvodor.nativedata.getLocalLanguage
import com.welvodor.nativedata.getMobileId
import com.welvodor.nativedata.goBackground
import com.welvodor.nativedata.isBluetoothOn
import com.welvodor.nativedata.isDeviceRooted
import com.welvodor.nativedata.isLocationOn
import com.welvodor.nativedata.keepScreenOn
import com.welvodor.nativedata.openBluetooth
import com.welvodor.nativedata.openLocation
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The nativedata library's calls as an app makes them, with the Robolectric application and an Activity. */
@RunWith(RobolectricTestRunner::class)
class NativeDataExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        println("getMobileId: " + getMobileId(activity))
        keepScreenOn(activity, true)
        // The flags are printed in hex so a change keepScreenOn made to the window's flags can be
        // read off bit by bit.
        println("keepScreenOn: window flags " + Integer.toHexString(activity.window.attributes.flags))
        println("getLocalLanguage: " + getLocalLanguage())
        println("isBluetoothOn: " + isBluetoothOn())
        println("isLocationOn: " + isLocationOn(activity))
        // The callback is handed a permission and a function to answer it; here every request is
        // granted by passing true.
        openBluetooth(activity) { permission, allow -> println("openBluetooth asks $permission"); allow(true) }
        // Robolectric records activities started for result instead of launching them; the next
        // one is taken from the shadow, and null is printed when none was started.
        println("openBluetooth started: " + shadowOf(activity).nextStartedActivityForResult?.let { "${it.intent.action} ${it.requestCode}" })
        openLocation(activity)
        println("openLocation started: " + shadowOf(activity).nextStartedActivityForResult?.let { "${it.intent.action} ${it.requestCode}" })
        goBackground(activity)
        // This start is read from the plain started-activity queue, not the for-result one, and
        // only its categories are printed.
        println("goBackground started: " + shadowOf(activity).nextStartedActivity?.categories)
        println("isDeviceRooted: " + isDeviceRooted())
        println("calculateSHA256: " + calculateSHA256(activity))
        println("checkSignature: " + checkSignature(activity, "0000000000000000000000000000000000000000000000000000000000000000"))
        println("checkFrida: " + checkFrida(activity))
    }
}
