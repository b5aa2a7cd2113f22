// Replacement for the USB serial driver library (no registry serves it), written from this project's callers:
// one attached serial device and its port. Two drivers of the same device are equal, so a fresh scan can be
// compared with the driver in use.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbDevice device, UsbSerialPort port) {
        this.device = device;
        this.ports = Collections.singletonList(port);
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UsbSerialDriver && device.equals(((UsbSerialDriver) other).device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }
}
