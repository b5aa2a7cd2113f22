// Replacement for the USB serial driver library (no registry serves it), written from this project's callers:
// the prober offers one driver for each attached device that has a bulk IN and a bulk OUT endpoint on one
// interface (CDC-data style).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialPort port = UsbSerialPort.find(device);
            if (port != null) {
                drivers.add(new UsbSerialDriver(device, port));
            }
        }
        return drivers;
    }
}
