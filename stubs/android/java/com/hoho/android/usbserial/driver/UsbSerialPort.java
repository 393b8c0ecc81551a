/*
 * Stand-in for the UsbSerialPort interface of an outside USB serial driver library that no package
 * registry serves. It holds only the members the PCL service's UsbThread calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * A serial port over one USB device.
 */
public interface UsbSerialPort {

    /**
     * Claims the port's interface on an opened connection. Throws when the port cannot be used.
     */
    void open(UsbDeviceConnection connection) throws IOException;

    /**
     * Reads into dest, waiting at most timeoutMillis. Returns the number of bytes read, 0 when
     * nothing arrived in time. Throws when the link is lost.
     */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    /**
     * Writes src, waiting at most timeoutMillis. Returns the number of bytes written.
     */
    int write(byte[] src, int timeoutMillis) throws IOException;

    /**
     * Releases the interface. The connection itself is closed by its owner.
     */
    void close() throws IOException;
}
