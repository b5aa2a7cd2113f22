/*
 * Describes one attached USB device and can flatten it into a string-keyed map.
 */
package com.belrelor.usb.mnkusb_module

data class UsbDeviceModel(
    var deviceId: Int,
    var vendorId: Int,
    var productId: Int,
    var deviceName: String,
    var isAttached: Boolean = true
){
    /**
     * Keys match the property names, and isAttached is true unless set otherwise.
     */
    fun toMap(): Map<String, Any> {
        return mapOf(
            "deviceId" to deviceId,
            "vendorId" to vendorId,
            "productId" to productId,
            "deviceName" to deviceName,
            "isAttached" to isAttached
        )
    }
}
