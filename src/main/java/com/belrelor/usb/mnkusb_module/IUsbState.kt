package com.belrelor.usb.mnkusb_module

/**
 * 设备插拔状态
 */
interface IUsbState {
    /**
     * 连接成功回调
     */
    fun onAttached()

    /**
     * 断开连接回调
     */
    fun onDetached()
}
