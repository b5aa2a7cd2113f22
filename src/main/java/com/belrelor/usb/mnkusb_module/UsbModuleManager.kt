/*
 * Finds USB serial drivers, gets permission for one, and hands the chosen driver to a
 * Communication object that does the actual I/O. init stores the context, state listener and
 * discovery callback, and creates the UsbManager and Communication. register then scans for
 * drivers, reports them, and listens for permission results and attach/detach broadcasts,
 * optionally only for a limited time. requestPermission picks a driver from the last scan by
 * device id; the driver is set at once if permission is already held, otherwise when the
 * permission broadcast arrives. Attach and detach events rescan, and if the selected driver is
 * missing from the new list they report a detach and destroy the Communication.
 */
package com.belrelor.usb.mnkusb_module

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialProber

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel

object UsbModuleManager {
    /**
     * Set by init; reading this or communication before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var usbSystemManager: UsbManager
    /**
     * Recreated on every init, so a driver selected on the previous instance no longer applies.
     */
    lateinit var communication: Communication
    /**
     * Single slot: a later requestPermission replaces a callback that is still waiting for its
     * broadcast.
     */
    private var permissionCallback: ((Boolean) -> Unit)? = null
    private var discoveryCallback: ((List<UsbSerialDriver>) -> Unit)? = null
    private var appContext: Context? = null
    var isDebug: Boolean = false
    /**
     * Drivers from the latest scan; requestPermission and the permission broadcast only match
     * devices listed here.
     */
    private var usbList: MutableList<UsbSerialDriver> = mutableListOf()
    /**
     * Used both as the receiver's filter action and as the PendingIntent action, which is how
     * permission results reach the receiver.
     */
    private const val USB_REQUEST_PERMISSION: String = "com.belrelor.usb.USB_PERMISSION"
    private var usbState: IUsbState? = null

    @OptIn(DelicateCoroutinesApi::class)
    private val coroutineScope = GlobalScope


    /**
     * Must run before register, requestPermission, send or cancel; calling it again replaces the
     * listener, the discovery callback and the Communication.
     */
    fun init(
        context: Context,
        usbState: IUsbState,
        usbDiscoveryCallback: ((List<UsbSerialDriver>) -> Unit)? = null
    ) {
        discoveryCallback = usbDiscoveryCallback
        this.usbState = usbState
        appContext = context
        usbSystemManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        communication = Communication()
    }

    // 注册广播，接受 Usb 权限申请设备结果
    fun register(discoveryMills : Long?) {

        val intentFilter = IntentFilter(USB_REQUEST_PERMISSION)
        intentFilter.apply {
            this.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            this.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // Needs appContext from init; after cancel has cleared it, the !! throws
        // NullPointerException.
        ContextCompat.registerReceiver(
            appContext!!, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED
        )
        printLogInfo("注册usb事件广播，扫描时间：${discoveryMills},${Looper.myLooper()}")

        // 查询 USB 设备
        usbList =
            UsbSerialProber.getDefaultProber().findAllDrivers(usbSystemManager)
        discoveryCallback?.invoke(usbList)
        // With a timeout of, say, 5000, the receiver is removed on the main thread 5 s later,
        // after which permission results and attach/detach events go unheard; null keeps it
        // registered until unRegister or cancel.
        discoveryMills?.let {
            Handler(Looper.getMainLooper()).postDelayed({
                unRegister()
                printLogInfo("取消注册usb事件广播")
            }, discoveryMills)
        }
    }

    // 设置波特率
    fun setBaudRate(
        baudRateModel: BaudRateModel
    ) {
        communication.setBaudRate(baudRateModel)
    }

    // 申请 Usb 权限
    fun requestPermission(deviceId: Int, permissionCallback: ((Boolean) -> Unit)? = null) {
        this.permissionCallback = permissionCallback
        // An id not in the last scan does nothing, and the callback is not called.
        usbList.firstOrNull { it.device.deviceId == deviceId }?.let {
            if (!usbSystemManager.hasPermission(it.device)) {

                // The intent targets this app's own package, so the mutable intent stays explicit
                val intent = PendingIntent.getBroadcast(
                    appContext!!,
                    System.currentTimeMillis().toInt(),
                    Intent(USB_REQUEST_PERMISSION).setPackage(appContext!!.packageName),
                    PendingIntent.FLAG_MUTABLE
                )
                usbSystemManager.requestPermission(it.device, intent )
                // The driver is selected later in receiver, once the user's answer comes back.
                return
            }
            // The callback runs before the driver is set, so code inside it still sees the
            // previous driver in communication.
            permissionCallback?.invoke(true)
            communication.usbSerialDriver = it
        }
    }

    suspend fun send(byteArray: ByteArray, waitTimeMills: Int): ByteArray {
        return communication.send(byteArray, waitTimeMills)
    }

    fun unRegister() {
        // Android throws IllegalArgumentException for a receiver that is not registered, so a
        // repeat call, or one made after the timeout, only logs.
        try {
            printLogInfo("取消广播注册")
            appContext?.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            printLogInfo("Error!未注册广播")
        }
    }

    fun cancel() {
        // The receiver goes first so no late broadcast reaches the Communication being destroyed;
        // register fails until init runs again.
        unRegister()
        communication.destroy()
        permissionCallback = null
        discoveryCallback = null
        appContext = null

        coroutineScope.coroutineContext.cancel()
    }

    /**
     * Since no handler is given at registration, all three actions run on the main thread.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                USB_REQUEST_PERMISSION -> {
                    printLogInfo("获取usb设备权限：$intent")
                    val usbDevice: UsbDevice? =
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    printLogInfo("获取usb设备权限：${usbDevice?.deviceName}")
                    // Defaults to false when the extra is missing.
                    val permissionGranted = intent.getBooleanExtra(
                        UsbManager.EXTRA_PERMISSION_GRANTED,
                        false
                    )
                    printLogInfo("获取usb设备权限：$permissionGranted")
                    permissionCallback?.invoke(permissionGranted)

                    with(communication) {
                        // A device no longer in usbList, unplugged or gone in a rescan, selects
                        // nothing.
                        usbList.firstOrNull { usbSerialDriver ->
                            usbDevice?.deviceId == usbSerialDriver.device.deviceId
                        }?.let { usbSerialDriver ->
                            this.usbSerialDriver = usbSerialDriver
                        }
                    }
                }

                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    printLogInfo("获取usb设备：ACTION_USB_DEVICE_ATTACHED")
                    // Rebuilds the same list object in place, so a caller that kept the list from
                    // discoveryCallback sees later rescans too.
                    usbList.clear()
                    usbList.addAll(
                        UsbSerialProber.getDefaultProber()
                            .findAllDrivers(usbSystemManager)
                    )
                    discoveryCallback?.invoke(usbList)
                    // Communication层自动断联
                    if (communication.usbSerialDriver!=null&&!usbList.contains(communication.usbSerialDriver)) {
                        usbState?.onDetached()
                        communication.destroy()
                    }else {
                        usbState?.onAttached()
                    }
                }

                // Handled exactly like attach, so detaching another device still ends in
                // onAttached while the selected driver remains listed.
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    printLogInfo("获取usb设备：ACTION_USB_DEVICE_DETACHED")
                    usbList.clear()
                    usbList.addAll(
                        UsbSerialProber.getDefaultProber()
                            .findAllDrivers(usbSystemManager)
                    )
                    discoveryCallback?.invoke(usbList)
                    // Communication层自动断联
                    if (communication.usbSerialDriver!=null&&!usbList.contains(communication.usbSerialDriver)) {
                        usbState?.onDetached()
                        communication.destroy()
                    }else {
                        usbState?.onAttached()
                    }
                }

                else -> {}
            }
        }
    }

}
