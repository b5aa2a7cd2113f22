/*
 * Serial line settings that UsbModuleManager.setBaudRate passes on to Communication.
 */
package com.belrelor.usb.mnkusb_module

data class BaudRateModel(
    var baudRate: Int,
    var dataBits: Int,
    var stopBits: Int,
    var parity: Int
)
