/*
 * Tests the mnkusb_module plugin through the example Host, with Robolectric's USB manager and
 * connection replaced by the two shadows below. Each test lists a simulated CDC serial device,
 * drives the plugin with method calls and event-channel listens as Dart would, and checks what the
 * plugin wrote through the recording connection or left in UsbModuleManager. The
 * permission-checking manager lets a device without permission stay unopenable, and destroy runs
 * after every test so no open port or selected driver carries into the next.
 */
package com.belrelor.usb.mnkusb_module

import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.welvodor.example.Host
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

/** Robolectric's connection, remembering the last one claimed and the control transfers it carried. */
@Implements(UsbDeviceConnection::class)
class RecordingUsbDeviceConnection : ShadowUsbDeviceConnection() {
    /**
     * Each entry is a copy cut to the given length, because the caller's buffer may be longer than
     * the transfer or reused afterwards.
     */
    val controlTransfers = mutableListOf<ByteArray>()

    @Implementation
    override fun claimInterface(intf: UsbInterface?, force: Boolean): Boolean {
        // The latest claimed connection is published here because the plugin opens it itself and
        // never hands it to the test.
        last = this
        return super.claimInterface(intf, force)
    }

    @Implementation
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray, length: Int, timeout: Int): Int {
        controlTransfers += buffer.copyOf(length)
        return super.controlTransfer(requestType, request, value, index, buffer, length, timeout)
    }

    companion object {
        /**
         * Volatile so a connection claimed on a thread other than the test's is seen by the test
         * polling this field in Host.runUntil.
         */
        @Volatile
        var last: RecordingUsbDeviceConnection? = null
    }
}

/** As the platform's, openDevice gives no connection to a device the app holds no permission for. */
@Implements(UsbManager::class)
class PermissionCheckingUsbManager : ShadowUsbManager() {
    /**
     * Returning null without permission is what makes the denied-permission test find the port
     * impossible to open.
     */
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? = if (hasPermission(device)) super.openDevice(device) else null
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbDeviceConnection::class, PermissionCheckingUsbManager::class])
class MnkusbModulePluginTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val usbManager = app.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * The Host has no Activity, so the plugin is attached to the engine only, even if it is
     * ActivityAware.
     */
    private val host = Host(app, null).apply { attach(MnkusbModulePlugin()) }
    private val serial = serialDevice("/dev/bus/usb/001/002")

    init {
        // The shadow's static slot outlives a test instance, so each new instance clears it before
        // anything can claim an interface.
        RecordingUsbDeviceConnection.last = null
    }

    @After
    fun destroy() {
        // destroy closes any open port and clears the selected driver held in UsbModuleManager,
        // which would otherwise carry into the next test.
        host.call("mnkusb_module", "destroy", null)
    }

    /** A device with one CDC-data interface: a bulk IN and a bulk OUT endpoint. */
    private fun serialDevice(name: String): UsbDevice {
        val data = UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply {
            // Endpoint 0x81 has the direction bit set and so is bulk IN, 0x01 is bulk OUT, each
            // with a 64-byte maximum packet.
            setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        }
        val configuration = UsbConfiguration(1, "serial", 0, 50).apply { setInterfaces(arrayOf(data)) }
        val serialNumber = object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "0001"
        }
        // Vendor 0x2341 and product 0x0043 are the ids the discovery and state assertions expect
        // back; the serial reader answers "0001" whatever package asks.
        return UsbDevice.Builder(name, 0x2341, 0x0043, 0, 0, 0, "maker", "serial", "1.0", arrayOf(configuration), null, false, false, false, false, false)
            .build(serialNumber)
    }

    private fun attach(device: UsbDevice, permission: Boolean) {
        // The device is listed before the broadcast, as on a device, so a plugin that rereads the
        // device list on ATTACHED finds it.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /**
     * Names are sorted so the comparison does not depend on the order in which the manager lists
     * devices.
     */
    private fun deviceNames(event: Any?) = (event as List<*>).map { (it as Map<*, *>)["deviceName"] as String }.sorted()

    /** Discovery started and the serial device selected, with permission held. */
    private fun select(): List<Any> {
        shadowOf(usbManager).addOrUpdateUsbDevice(serial, true)
        // Listening starts before startDiscovery because the first device list is sent when
        // discovery starts, and the returned list collects it.
        val discovery = host.listen("usbDiscovery", "usbDiscovery", null)
        assertEquals(true, host.call("mnkusb_module", "startDiscovery", null).value)
        // Permission is already held, so requestPermission answers true at once and no system
        // answer has to be broadcast.
        assertEquals(true, host.call("mnkusb_module", "requestPermission", serial.deviceId).value)
        return discovery
    }

    @Test
    fun discoveryListsTheSerialDevicesAndStopsAfterTheGivenTime() {
        shadowOf(usbManager).addOrUpdateUsbDevice(serial, false)
        val discovery = host.listen("usbDiscovery", "usbDiscovery", null)
        // Discovery is given 100; after a 300 wait a newly attached device produces no further
        // event, so only the initial list is ever seen.
        assertEquals(true, host.call("mnkusb_module", "startDiscovery", 100).value)
        assertEquals(mapOf("deviceId" to serial.deviceId, "vendorId" to 0x2341, "productId" to 0x0043, "deviceName" to "/dev/bus/usb/001/002",
            "isAttached" to true), (discovery[0] as List<*>)[0])
        Host.runUntil({ false }, 300)
        attach(serialDevice("/dev/bus/usb/001/003"), false)
        Host.runUntil({ false }, 100)
        assertEquals(1, discovery.size)
    }

    @Test
    fun stopDiscoveryTwiceIsHarmless() {
        assertEquals(true, host.call("mnkusb_module", "startDiscovery", null).value)
        assertEquals(true, host.call("mnkusb_module", "stopDiscovery", null).value)
        assertEquals(true, host.call("mnkusb_module", "stopDiscovery", null).value)
    }

    /** Discovery started and permission asked for the serial device, which doesn't hold it: Dart awaits the answer. */
    private fun askPermission(): Host.Reply {
        shadowOf(usbManager).addOrUpdateUsbDevice(serial, false)
        host.call("mnkusb_module", "startDiscovery", null)
        // Sent straight through the messenger rather than Host.call so nothing blocks; the reply
        // stays open until the permission broadcast arrives.
        return Host.Reply().also { host.messenger.send("mnkusb_module", "requestPermission", serial.deviceId, it) }
    }

    /** The system's answer to the permission request. */
    private fun answerPermission(granted: Boolean) = app.sendBroadcast(Intent("com.belrelor.usb.USB_PERMISSION")
        .setPackage(app.packageName).putExtra(UsbManager.EXTRA_DEVICE, serial).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))

    @Test
    fun permissionIsTheSystemsAnswerWhenNotHeld() {
        val reply = askPermission()
        assertFalse(reply.done)
        answerPermission(false)
        // runUntil turns the main looper, which delivers the broadcast to the plugin's receiver
        // and lets the pending reply complete.
        Host.runUntil({ reply.done }, 2000)
        assertEquals(false, reply.value)
        // A refused permission still leaves the device selected as the driver; only opening its
        // port fails.
        assertEquals(serial, UsbModuleManager.communication.usbSerialDriver?.device)
        // Without permission the port can't be opened: the send answers no bytes.
        assertArrayEquals(ByteArray(0), host.call("mnkusb_module", "send", mapOf("data" to byteArrayOf(1)), 3000).value as ByteArray)
    }

    @Test
    fun aPermissionAnswerForADeviceNoLongerListedSelectsNothing() {
        val reply = askPermission()
        shadowOf(usbManager).removeUsbDevice(serial)
        // The device is removed and announced detached before the answer, so a grant for it finds
        // nothing left to select.
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, serial))
        answerPermission(true)
        Host.runUntil({ reply.done }, 2000)
        // Dart still receives the system's answer, true, while the driver stays empty.
        assertEquals(true, reply.value)
        assertEquals(null, UsbModuleManager.communication.usbSerialDriver)
    }

    @Test
    fun sendWritesTheDataAndAnswersTheDevicesReply() {
        select()
        val reply = Host.Reply()
        // The send is fired without waiting so the test can play the device in between; timeOut
        // 5000 gives the device time to answer.
        host.messenger.send("mnkusb_module", "send", mapOf("data" to byteArrayOf(1, 2, 3), "timeOut" to 5000), reply)
        // The connection exists only once the plugin opens the port, so the test waits for the
        // shadow to publish it.
        Host.runUntil({ RecordingUsbDeviceConnection.last != null }, 2000)
        val device = RecordingUsbDeviceConnection.last!!
        val written = ByteArray(3).also { device.readOutgoingData(it) }
        assertArrayEquals(byteArrayOf(1, 2, 3), written)
        // Forty-six bytes numbered 0 to 45 let the assertion catch any dropped, reordered or
        // truncated byte of the reply.
        val answer = ByteArray(46) { it.toByte() }
        device.writeIncomingData(answer)
        Host.runUntil({ reply.done }, 5000)
        assertArrayEquals(answer, reply.value as ByteArray)
        // With nothing coming from the device, send answers an empty array once its wait ends, not
        // an error.
        val silent = host.call("mnkusb_module", "send", mapOf("data" to byteArrayOf(4)), 5000)
        assertArrayEquals(ByteArray(0), silent.value as ByteArray)
    }

    @Test
    fun setBaudRateSendsTheLineCoding() {
        select()
        // An empty map leaves every line setting at its default, which the first control transfer
        // shows as 9600 baud, one stop bit, no parity and 8 data bits.
        assertEquals(true, host.call("mnkusb_module", "setBaudRate", emptyMap<String, Any>()).value)
        assertEquals(true, host.call("mnkusb_module", "setBaudRate",
            mapOf("baudRate" to 115200, "dataBits" to 7, "stopBits" to 2, "parity" to 2)).value)
        val sent = RecordingUsbDeviceConnection.last!!.controlTransfers
        // CDC line coding is the rate as four little-endian bytes, then stop-bit format, parity
        // and data bits: 0x2580 is 9600, giving 80 25 00 00.
        assertArrayEquals(byteArrayOf(0x80.toByte(), 0x25, 0, 0, 0, 0, 8), sent[0])
        // 115200 is 0x1C200, so its bytes are 00 C2 01 00; stopBits 2 becomes format 2, parity 2
        // passes through, then 7 data bits.
        assertArrayEquals(byteArrayOf(0, 0xC2.toByte(), 1, 0, 2, 2, 7), sent[1])
    }

    @Test
    fun debugSwitchesAndUnknownMethods() {
        assertEquals(true, host.call("mnkusb_module", "openDebug", null).value)
        // The flag is read straight from the manager because both debug calls only answer true.
        assertTrue(UsbModuleManager.isDebug)
        assertEquals(true, host.call("mnkusb_module", "closeDebug", null).value)
        assertFalse(UsbModuleManager.isDebug)
        assertTrue(host.call("mnkusb_module", "other", null).notImplemented)
    }

    @Test
    fun destroyClosesThePort() {
        select()
        host.call("mnkusb_module", "setBaudRate", emptyMap<String, Any>())
        // After setBaudRate the first port of the selected driver is open, so destroy has a port
        // to close and a driver to clear.
        val port = UsbModuleManager.communication.usbSerialDriver!!.ports[0]
        assertTrue(port.isOpen)
        assertEquals(true, host.call("mnkusb_module", "destroy", null).value)
        assertFalse(port.isOpen)
        assertEquals(null, UsbModuleManager.communication.usbSerialDriver)
    }

    @Test
    fun attachAndDetachReachBothEventChannels() {
        val discovery = select()
        // usbState carries one map per attach or detach, whereas usbDiscovery resends the whole
        // device list each time.
        val state = host.listen("usbState", "usbState", null)
        val other = serialDevice("/dev/bus/usb/001/003")
        attach(other, true)
        Host.runUntil({ state.size == 1 }, 2000)
        assertEquals(listOf(serial.deviceName, other.deviceName), deviceNames(discovery.last()))
        assertEquals(true, (state[0] as Map<*, *>)["isAttached"])
        shadowOf(usbManager).removeUsbDevice(serial)
        // Detaching takes both steps: removing the device changes the manager's list, and the
        // broadcast tells the plugin.
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, serial))
        Host.runUntil({ state.size == 2 }, 2000)
        assertEquals(listOf(other.deviceName), deviceNames(discovery.last()))
        assertEquals(mapOf("deviceId" to serial.deviceId, "vendorId" to 0x2341, "productId" to 0x0043, "deviceName" to "/dev/bus/usb/001/002",
            "isAttached" to false), state[1])
    }
}
