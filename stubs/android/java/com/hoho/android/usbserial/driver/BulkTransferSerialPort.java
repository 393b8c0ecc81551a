/*
 * Stand-in for a driver of the outside USB serial driver library that no package registry serves:
 * the plainest port, raw bytes over the first interface that has a bulk IN and a bulk OUT endpoint,
 * moved with UsbDeviceConnection.bulkTransfer. No line settings, no control transfers.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * UsbSerialPort over the bulk endpoints of one device.
 */
public class BulkTransferSerialPort implements UsbSerialPort {

    private final UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mInEndpoint;
    private UsbEndpoint mOutEndpoint;

    public BulkTransferSerialPort(UsbDevice device) {
        mDevice = device;
    }

    /**
     * First interface of the device with both a bulk IN and a bulk OUT endpoint, or null.
     */
    public static UsbInterface findBulkInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN) != null
                    && findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null) {
                return usbInterface;
            }
        }
        return null;
    }

    private static UsbEndpoint findBulkEndpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        UsbInterface usbInterface = findBulkInterface(mDevice);
        if (usbInterface == null) {
            throw new IOException("No bulk IN/OUT interface on " + mDevice.getDeviceName());
        }
        if (!connection.claimInterface(usbInterface, true)) {
            throw new IOException("Cannot claim interface " + usbInterface.getId());
        }
        mConnection = connection;
        mInterface = usbInterface;
        mInEndpoint = findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN);
        mOutEndpoint = findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT);
    }

    /**
     * bulkTransfer gives -1 both on timeout and on failure: a -1 that comes back before the
     * timeout has run out is taken as a lost link, a later one as "nothing arrived".
     */
    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        UsbDeviceConnection connection = checkOpen();
        long start = System.nanoTime();
        int n = connection.bulkTransfer(mInEndpoint, dest, dest.length, timeoutMillis);
        if (n >= 0) {
            return n;
        }
        if ((System.nanoTime() - start) / 1000000L < timeoutMillis) {
            throw new IOException("USB read failed");
        }
        return 0;
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
        int n = checkOpen().bulkTransfer(mOutEndpoint, src, src.length, timeoutMillis);
        if (n < 0) {
            throw new IOException("USB write failed");
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        UsbDeviceConnection connection = checkOpen();
        connection.releaseInterface(mInterface);
        mConnection = null;
    }

    private UsbDeviceConnection checkOpen() throws IOException {
        if (mConnection == null) {
            throw new IOException("Port not open");
        }
        return mConnection;
    }
}
