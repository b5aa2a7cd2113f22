// Replacement for the USB serial driver library (no registry serves it), written from this project's callers:
// a CDC-style port that writes by bulk transfer, reads through a UsbRequest on the bulk IN endpoint and sets the
// line coding with the CDC SET_LINE_CODING control transfer.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UsbSerialPort {
    public static final int PARITY_NONE = 0;
    public static final int PARITY_ODD = 1;
    public static final int PARITY_EVEN = 2;
    public static final int PARITY_MARK = 3;
    public static final int PARITY_SPACE = 4;

    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;

    private final UsbInterface usbInterface;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    private UsbDeviceConnection connection;
    private UsbRequest readRequest;

    private UsbSerialPort(UsbInterface usbInterface, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        this.usbInterface = usbInterface;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
    }

    /** The port on the device's first interface with a bulk IN and a bulk OUT endpoint, or null. */
    static UsbSerialPort find(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in != null && out != null) {
                return new UsbSerialPort(usbInterface, in, out);
            }
        }
        return null;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (connection == null) {
            throw new IOException("Could not open the device");
        }
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close();
            throw new IOException("Could not claim the data interface");
        }
        readRequest = new UsbRequest();
        readRequest.initialize(connection, readEndpoint);
        this.connection = connection;
    }

    public boolean isOpen() {
        return connection != null;
    }

    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("Already closed");
        }
        readRequest.close();
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
    }

    public void write(byte[] src, int timeout) throws IOException {
        if (connection == null) {
            throw new IOException("Connection closed");
        }
        if (connection.bulkTransfer(writeEndpoint, src, src.length, timeout) < src.length) {
            throw new IOException("Error writing " + src.length + " bytes");
        }
    }

    /** Waits for the next packet from the device; its bytes are put at the start of dest. */
    public int read(byte[] dest) throws IOException {
        UsbDeviceConnection current = connection;
        if (current == null) {
            throw new IOException("Connection closed");
        }
        ByteBuffer buffer = ByteBuffer.wrap(dest);
        if (!readRequest.queue(buffer) || current.requestWait() != readRequest) {
            throw new IOException("Read failed");
        }
        return buffer.position();
    }

    /** Stop bits 1, 2, or 3 for one and a half; parity one of the PARITY_ values. */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        if (connection == null) {
            throw new IOException("Connection closed");
        }
        byte stopBitsCode = (byte) (stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0);
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                stopBitsCode, (byte) parity, (byte) dataBits,
        };
        int sent = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0,
                usbInterface.getId(), lineCoding, lineCoding.length, 5000);
        if (sent != lineCoding.length) {
            throw new IOException("Setting the line coding failed");
        }
    }
}
