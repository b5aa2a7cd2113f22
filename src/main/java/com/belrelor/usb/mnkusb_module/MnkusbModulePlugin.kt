/*
 * Bridges a Flutter app to the native USB serial layer held by UsbModuleManager. Dart calls arrive
 * on the "mnkusb_module" method channel, and onMethodCall dispatches each one by name to the
 * manager. The manager's attach/detach callbacks and its discovery results flow back to Dart
 * through two event channels. Both event channels share one stream handler, which stores a sink
 * per stream in fields that the callbacks read; events are dropped while a sink is null.
 * onAttachedToEngine must run first to create the channels and initialize the manager, and
 * onDetachedFromEngine cancels the manager and the coroutine scope.
 */
package com.belrelor.usb.mnkusb_module

import com.hoho.android.usbserial.driver.UsbSerialPort
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MnkusbModulePlugin : FlutterPlugin, MethodCallHandler {
    // / The MethodChannel that will the communication between Flutter and native
    // Android
    // /
    // / This local reference serves to register the plugin with the Flutter Engine
    // and unregister it
    // / when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel

    // usb状态监听通道
    private lateinit var usbStateChannel: EventChannel

    // usb状态变更监听
    private var usbStateSink: EventSink? = null

    // usb设备发现监听通道
    private lateinit var usbDiscoveryChannel: EventChannel

    // usb发现监听
    private var usbDiscoverySink: EventSink? = null

    // 用于执行异步操作的协程作用域
    private val coroutineScope = CoroutineScope(Dispatchers.Default)

    // 事件流监听回调
    private val eventChannelCallback = object : StreamHandler {
        // Picks the sink by the listen argument, not by which channel fired, so Dart must pass
        // "usbState" or "usbDiscovery" as the argument when subscribing; any other argument leaves
        // both sinks unchanged.
        override fun onListen(arguments: Any?, eventSink: EventSink?) {
            printLogInfo("事件流onListen:$arguments")
            when (arguments) {
                "usbState" -> usbStateSink = eventSink
                "usbDiscovery" -> usbDiscoverySink = eventSink
                else -> {

                }
            }
        }

        // Clears the matching sink, so later manager callbacks skip that stream; the argument must
        // match the one given to onListen.
        override fun onCancel(arguments: Any?) {
            printLogInfo("事件流onCancel:$arguments")
            when (arguments) {
                "usbState" -> usbStateSink = null
                "usbDiscovery" -> usbDiscoverySink = null
                else -> {

                }
            }
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // This name must match the channel name used on the Dart side.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "mnkusb_module")
        channel.setMethodCallHandler(this)
        // 初始化usb状态变更监听
        usbStateChannel = EventChannel(flutterPluginBinding.binaryMessenger, "usbState")
        usbStateChannel.setStreamHandler(eventChannelCallback)
        // 初始化usb设备发现监听
        usbDiscoveryChannel =
            EventChannel(flutterPluginBinding.binaryMessenger, "usbDiscovery")
        // Both event channels get the same handler, which tells the streams apart only by the
        // listen argument.
        usbDiscoveryChannel.setStreamHandler(eventChannelCallback)
        //初始化原生usb管理类
        UsbModuleManager.init(flutterPluginBinding.applicationContext,
            object : IUsbState {
                // Attach events carry no device details: the ids are -1, the name is empty and the
                // flag is true, so Dart only learns that some device was plugged in.
                override fun onAttached() {
                    //打开 发送usb attached
                    if (usbStateSink != null) {
                        usbStateSink!!.success(
                            UsbDeviceModel(
                                -1,
                                -1,
                                -1,
                                "",
                                true
                            ).toMap()
                        )
                    }
                }

                // Detach events describe the device of the manager's current serial driver, with
                // the flag false; usbSerialDriver is read with !!, so a driver must already be set
                // when the device is removed.
                override fun onDetached() {
                    if (usbStateSink != null) {
                        usbStateSink!!.success(
                            UsbDeviceModel(
                                UsbModuleManager.communication.usbSerialDriver!!.device.deviceId,
                                UsbModuleManager.communication.usbSerialDriver!!.device.vendorId,
                                UsbModuleManager.communication.usbSerialDriver!!.device.productId,
                                UsbModuleManager.communication.usbSerialDriver!!.device.deviceName,
                                false
                            ).toMap()
                        )
                    }
                }
            }) {
            // The trailing lambda receives the discovered drivers, and each driver's device
            // becomes a map, so Dart gets a list of maps, or an empty list when nothing is found.
            printLogInfo("获取usb设备：" + it.size)
            if (usbDiscoverySink != null) {
                usbDiscoverySink!!.success(it.map { driver ->
                    UsbDeviceModel(
                        driver.device.deviceId,
                        driver.device.vendorId,
                        driver.device.productId,
                        driver.device.deviceName
                    ).toMap()
                })
            }
        }

    }

    // 方法调用回调
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "startDiscovery" -> {
                printLogInfo("start discovery:${call.arguments}")
                // The argument may be null when Dart sends none, and null is passed on unchanged;
                // Dart's small ints arrive as Int, larger ones as Long.
                UsbModuleManager.register((call.arguments as Number?)?.toLong())
                result.success(true)
            }

            "stopDiscovery" -> {
                printLogInfo("取消发现")
                UsbModuleManager.unRegister()
                result.success(true)
            }

            "requestPermission" -> {
                printLogInfo("start requestPermission:${call.arguments}")
                // The reply is sent from the manager's callback rather than here, so the Dart
                // future completes only when the permission outcome is reported; the argument must
                // be an Int or the cast throws.
                UsbModuleManager.requestPermission(call.arguments as Int) {
                    result.success(it)
                }
            }

            "send" -> {
                printLogInfo("发送数据:${call.arguments}")
                val arg = call.arguments as Map<*, *>
                // data must be a ByteArray, which is a Uint8List on the Dart side; timeOut is
                // optional, and a missing or non-Int value falls back to 1000.
                val data = arg["data"] as ByteArray
                val timeout = arg["timeOut"] as? Int
                // The send runs on Dispatchers.Default so the platform thread is not held while
                // waiting for the device; the reply goes back on the main thread.
                coroutineScope.launch {
                    val rs = UsbModuleManager.send(data, timeout ?: 1000)
                    withContext(Dispatchers.Main) { result.success(rs) }
                }
            }

            "setBaudRate" -> {
                // Each setting falls back to a default when it is absent or not an Int: for
                // example {baudRate: 115200} yields 115200 baud, 8 data bits, 1 stop bit and no
                // parity.
                val arg = call.arguments as Map<*, *>
                UsbModuleManager.setBaudRate(
                    BaudRateModel(
                        baudRate = arg["baudRate"] as? Int ?: 9600,
                        dataBits = arg["dataBits"] as? Int ?: 8,
                        stopBits = arg["stopBits"] as? Int ?: 1,
                        parity = when (arg["parity"] as? Int ?: 0) {
                            // Parity arrives as a number: 1 is odd, 2 even, 3 mark, 4 space, and
                            // any other value, including 0 or a missing key, maps to none.
                            1 -> UsbSerialPort.PARITY_ODD
                            2 -> UsbSerialPort.PARITY_EVEN
                            3 -> UsbSerialPort.PARITY_MARK
                            4 -> UsbSerialPort.PARITY_SPACE
                            else -> UsbSerialPort.PARITY_NONE
                        }
                    )
                )
                result.success(true)
            }

            "openDebug" -> {
                UsbModuleManager.isDebug = true
                result.success(true)
            }

            "closeDebug" -> {
                UsbModuleManager.isDebug = false
                result.success(true)
            }

            "destroy" -> {
                // Unlike onDetachedFromEngine, this leaves the channels and the coroutine scope in
                // place, so later calls are still received.
                UsbModuleManager.cancel()
                result.success(true)
            }

            else -> {
                // Dart sees notImplemented as a MissingPluginException for any unknown method
                // name.
                result.notImplemented()
            }
        }
    }

    // 当Flutter Engine从Activity中分离时，取消方法调用通道
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler stops further Dart calls from reaching this instance before the
        // manager is cancelled.
        channel.setMethodCallHandler(null)
        UsbModuleManager.cancel()
        // Cancels any send coroutines still in progress; a cancelled scope cannot launch new ones.
        coroutineScope.cancel()
    }
}
