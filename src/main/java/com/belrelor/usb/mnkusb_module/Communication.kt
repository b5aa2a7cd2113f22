/*
 * Runs request and reply exchanges over a USB serial port. send opens the port lazily through
 * openCommunication, writes the request, then polls receiveByteArray. onNewData fills that field
 * on the reader thread of SerialInputOutputManager. usbSerialDriver must be set before send or
 * setBaudRate can open anything. destroy stops the reader, closes the port and clears the driver.
 */
package com.belrelor.usb.mnkusb_module

import android.os.Process
import android.util.Log
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.util.SerialInputOutputManager
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Communication : SerialInputOutputManager.Listener, ICommunication {
    /**
     * Written on the reader thread and read by the loop in send, so it is volatile. Each onNewData
     * call replaces the value rather than appending to it.
     */
    @Volatile
    var receiveByteArray: ByteArray? = null

    private var usbIoManager: SerialInputOutputManager? = null
    private var usbSerialPort: UsbSerialPort? = null
    /**
     * While null, openCommunication returns at once, so send yields an empty array.
     */
    var usbSerialDriver: UsbSerialDriver? = null

    override fun onNewData(data: ByteArray?) {
        printLogInfo("usb串口接收数据:${data?.toHexString()}")
        receiveByteArray = data;
    }

    override fun onRunError(e: java.lang.Exception) {
        // Clearing the reply means a waiting send runs until its timeout.
        receiveByteArray = null
        printLogInfo("onRunError:$e")
    }

    /**
     * One send at a time, since the reply field is shared.
     */
    private val sendLock = Mutex()

    override suspend fun send(byteArray: ByteArray, waitTimeMills: Int): ByteArray = sendLock.withLock { runBlocking {
        // Cleared first so a reply from an earlier exchange cannot end the wait at once.
        receiveByteArray = null
        try {
            openCommunication()
            // waitTimeMills is used both as the write timeout and as the reply wait.
            usbSerialPort?.write(byteArray, waitTimeMills)
            printLogInfo("usb串口发送数据:${byteArray.toHexString()}")
            var wait = 0;
            val waitMillsRange = 5
            // Poll until a response arrives or the wait time runs out
            while (receiveByteArray == null && wait < waitTimeMills) {
                // With waitTimeMills 100, the loop runs at most 20 rounds of 5 ms.
                wait += waitMillsRange
                delay(waitMillsRange.toLong())
            }
        } catch (e: IOException) {
            printLogInfo("send byteArray error:$e")
            e.printStackTrace()
        }
        // A timeout, a read error or an IOException, such as a port that could not be opened,
        // all yield an empty array.
        receiveByteArray ?: ByteArray(0)
    } }

    override fun destroy() {
        if (usbIoManager?.state != SerialInputOutputManager.State.STOPPED || usbIoManager?.state != SerialInputOutputManager.State.STOPPING) {
            usbIoManager?.stop()
        }

        if (usbIoManager != null) {
            usbIoManager = null
        }

        if (usbSerialPort != null && usbSerialPort!!.isOpen) {
            usbSerialPort!!.close()
        }

        usbSerialDriver = null;
        printLogInfo("destroy")
    }

    override fun setBaudRate(baudRateModel: BaudRateModel) {
        receiveByteArray = null
        openCommunication()
        usbSerialPort?.setParameters(
            baudRateModel.baudRate,
            baudRateModel.dataBits,
            baudRateModel.stopBits,
            baudRateModel.parity,
        )
    }

    private fun openCommunication() {
        // Already running with a port, so each later send reuses the open port.
        if (usbIoManager?.state == SerialInputOutputManager.State.RUNNING && (usbSerialPort != null)) {
            return;
        }

        val driver = usbSerialDriver ?: return

        // Only the driver's first port is used.
        val targetPort = driver.ports[0]
        if (!targetPort.isOpen) {
            targetPort.open(UsbModuleManager.usbSystemManager.openDevice(driver.device))
        }
        if (usbIoManager == null) {
            usbIoManager = SerialInputOutputManager(targetPort, this).apply {
                readBufferSize = 46
                threadPriority = Process.THREAD_PRIORITY_URGENT_DISPLAY
            }
        }
        if (usbIoManager?.state != SerialInputOutputManager.State.RUNNING) {
            usbIoManager?.start()
        }
        // Set last, so the early return above happens only after a full setup.
        usbSerialPort = targetPort
    }
}

fun printLogInfo(msg: String) {
    Log.d("USBSerialCommunication", msg)
}
