/*
 * Serial link contract covering sending with a reply, line settings and teardown.
 */
package com.belrelor.usb.mnkusb_module

interface ICommunication {
    suspend fun send(byteArray: ByteArray, waitTimeMills: Int): ByteArray

    fun destroy()

    fun setBaudRate(baudRateModel: BaudRateModel)
}
