/*
 * Runs a background loop that waits until the utilities report an activated companion, then polls
 * until a permitted USB device maps to an activated companion, opens it as a serial port and
 * starts the three IP worker threads on the service. While connected it reads from the port and
 * puts each chunk on the service's IpTxQueue, while write() sends bytes the other way. A broadcast
 * receiver follows attach and detach events, and detaching the current companion's device closes
 * the port and cancels the workers. Two lock objects guard mUsbSerialPort, and code that needs
 * both takes the read lock first. cancel() stops the loop.
 */
package com.alnolix.pclservice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.alnolix.pclutilities.PclUtilities;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

class UsbThread extends Thread {

    private static final String ACTION_USB_PERMISSION = "com.alnolix.pclservice.USB_PERMISSION";

    private static final String ACTION_PCL_USB_DEVICE_ATTACHED = "com.alnolix.pclservice.ACTION_USB_DEVICE_ATTACHED";

    private static final String TAG = "PCLSERVICELIB_2.09.02";

    private final BluetoothService bluetoothService;

    private UsbManager mUsbManager = null;
    /**
     * Companion whose device is in use; set by connect() or by an attach broadcast when still
     * null, and cleared when its device is detached.
     */
    private PclUtilities.UsbCompanion mUsbCompanion = null;
    private UsbDeviceConnection mUsbDeviceConnection = null;
    private UsbSerialPort mUsbSerialPort;
    /**
     * Both port locks are static, so every UsbThread instance shares them.
     */
    private final static Object mUsbSerialPortWriteLock = new Object();
    private final static Object mUsbSerialPortReadLock = new Object();
    private final Object mPermissionLock = new Object();
    private boolean mThreadRunning;
    /**
     * Set only by a successful connect() and cleared by closeUsbSerialPort(); the read loop in
     * run() ends as soon as it turns false.
     */
    private boolean mUsbConnected;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the receiver object itself, so only handlers of this receiver are
                // serialized against each other.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        PclService.PclLog.i(TAG, "UsbThread: Permission granted for device\n" + device);
                    }
                    else {
                        PclService.PclLog.w(TAG, "UsbThread: Permission refused for device\n" + device);
                    }

                    // Wake whatever thread is waiting on mPermissionLock, whether permission was
                    // granted or refused.
                    synchronized (mPermissionLock) {
                        mPermissionLock.notify();
                    }
                }
            }
            else if (ACTION_PCL_USB_DEVICE_ATTACHED.equals(action)) {
                // Same handling as the system attach action below: the companion is looked up only
                // when none is held yet, so a second attached device does not replace the current
                // one.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        PclService.PclLog.i(TAG, "UsbThread: Device attached\n" + device);
                        if (mUsbCompanion == null) {
                            mUsbCompanion = bluetoothService.mPclUtil.getUsbCompanion(device);
                        }
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        PclService.PclLog.i(TAG, "UsbThread: Device attached\n" + device);
                        if (mUsbCompanion == null) {
                            mUsbCompanion = bluetoothService.mPclUtil.getUsbCompanion(device);
                        }
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                synchronized (this) {
                    final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        PclService.PclLog.w(TAG, "UsbThread: Device detached\n" + device);
                        // Only the device of the current companion triggers teardown. Clearing
                        // mUsbCompanion afterwards lets a later attach broadcast pick a companion
                        // again.
                        if ((mUsbCompanion != null) && device.equals(mUsbCompanion.getUsbDevice())) {
                            closeUsbSerialPort();
                            manageDisconnectedSocket();
                            mUsbCompanion = null;
                        }
                    }
                }
            }
        }
    };

    //----------------------------------------------------------------------------------------------

    public UsbThread(BluetoothService bluetoothService) {

        this.bluetoothService = bluetoothService;

        mUsbManager = (UsbManager) bluetoothService.getSystemService(Context.USB_SERVICE);

        // Receiver registration depends on the USB service being available; without it no attach,
        // detach or permission events reach this thread.
        if (mUsbManager != null) {

            PendingIntent.getBroadcast(this.bluetoothService, 0, new Intent(ACTION_USB_PERMISSION), 0);

            IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            intentFilter.addAction(ACTION_PCL_USB_DEVICE_ATTACHED);
            bluetoothService.registerReceiver(mUsbReceiver, intentFilter);
        }
    }

    //----------------------------------------------------------------------------------------------

    private void manageConnectedSocket() {

        // The count of three matches the three threads started below. await blocks until the latch
        // reaches zero; an interrupt only prints the trace and carries on.
        bluetoothService.mLatch = new CountDownLatch(3);

        bluetoothService.mIpThread = new IpThread(bluetoothService);
        bluetoothService.mIpThread.start();

        bluetoothService.mIpTxThread = bluetoothService.new IpTxThread(bluetoothService.IpTxQueue);
        bluetoothService.mIpTxThread.start();

        bluetoothService.mIpRxThread = bluetoothService.new IpRxThread(bluetoothService.IpRxQueue);
        bluetoothService.mIpRxThread.start();

        try {
            bluetoothService.mLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        PclService.PclLog.d(TAG, "UsbThread: manageConnectedSocket Threads running");
    }

    //----------------------------------------------------------------------------------------------

    private void manageDisconnectedSocket() {

        // Each worker is cancelled only if it exists and is still alive, so calling this
        // repeatedly, or before any connection, does nothing harmful.
        if (bluetoothService.mIpTxThread != null && bluetoothService.mIpTxThread.isAlive()) {
            bluetoothService.mIpTxThread.cancel();
        }
        if (bluetoothService.mIpRxThread != null && bluetoothService.mIpRxThread.isAlive()) {
            bluetoothService.mIpRxThread.cancel();
        }
        if (bluetoothService.mIpThread != null && bluetoothService.mIpThread.isAlive()) {
            bluetoothService.mIpThread.cancel();
        }
    }

    //----------------------------------------------------------------------------------------------

    private boolean connect() {

        boolean connected = false;

        // Cleared up front so a failed attempt never leaves the read loop thinking it is
        // connected.
        mUsbConnected = false;

        UsbDevice device = null;
        // The first activated companion wins. mUsbCompanion is assigned here even if permission,
        // opening or the port lookup fails later.
        for (PclUtilities.UsbCompanion usbCompanion : bluetoothService.mPclUtil.getUsbCompanions()) {

            if (usbCompanion.isActivated()) {
                device = usbCompanion.getUsbDevice();
                mUsbCompanion = usbCompanion;
                break;
            }
        }

        if (device != null) {

            PclService.PclLog.d(TAG, "UsbThread: connect to " + mUsbCompanion.getName());

            if (mUsbManager.hasPermission(device)) {

                // Found USB device permission has been granted
                mUsbDeviceConnection = mUsbManager.openDevice(device);

                if (mUsbDeviceConnection != null) {

                    // Read lock then write lock, the same order closeUsbSerialPort() uses, so the
                    // two cannot deadlock each other.
                    synchronized (mUsbSerialPortReadLock) {
                        synchronized (mUsbSerialPortWriteLock) {

                            mUsbSerialPort = bluetoothService.mPclUtil.getUsbSerialPort(device);
                            if (mUsbSerialPort != null) {

                                try {
                                    mUsbSerialPort.open(mUsbDeviceConnection);
                                }
                                catch (IOException e) {
                                    PclService.PclLog.e(TAG, "UsbThread: connect open failed! " + e.getMessage());
                                    // On open failure the device connection opened above is closed
                                    // before returning false.
                                    mUsbDeviceConnection.close();
                                    return false;
                                }

                                connected = true;
                                mUsbConnected = true;
                            }
                            else {
                                PclService.PclLog.e(TAG, "UsbThread: connect getUsbSerialPort returns null!");
                            }
                        }
                    }
                }
                else {
                    PclService.PclLog.e(TAG, "UsbThread: connect openDevice returns null!");
                }
            }
            else {
                PclService.PclLog.e(TAG, "UsbThread: connect hasPermission returns false!");
            }
        }
        else {
            PclService.PclLog.e(TAG, "UsbThread: connect device is null!");
        }

        return connected;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void run () {

        PclService.PclLog.d(TAG, "UsbThread: Started");

        mThreadRunning = true;

        // Each pass covers one whole session: wait for activation, wait for the device, connect,
        // read until disconnected, then cancel the workers and start over.
        while (mThreadRunning) {

            String activatedCompanionName;
            // Polls once a second until a companion is reported activated. An interrupt only
            // prints the trace; cancel() clears mThreadRunning first, so the loop condition still
            // ends it.
            do {
                activatedCompanionName = bluetoothService.mPclUtil.getActivatedCompanion();
                if (activatedCompanionName == null) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (mThreadRunning && (activatedCompanionName == null));
            if (!mThreadRunning) {
                break;
            }
            PclService.PclLog.i(TAG, "UsbThread: Activated companion = " + activatedCompanionName);

            boolean isPlugged;
            // Every connected device is checked on each pass, not just the first match, and only
            // devices that already have permission count. With none found, it retries after one
            // second.
            do {
                isPlugged = false;
                PclService.PclLog.w(TAG, "UsbThread: getUsbDevices");
                for (UsbDevice usbDevice : bluetoothService.mPclUtil.getUsbDevices()) {
                    if (mUsbManager.hasPermission(usbDevice)) {
                        PclService.PclLog.w(TAG, "UsbThread: getUsbCompanion");
                        PclUtilities.UsbCompanion usbCompanion = bluetoothService.mPclUtil.getUsbCompanion(usbDevice);
                        if ((usbCompanion != null) && usbCompanion.isActivated()) {
                            isPlugged = true;
                        }
                    }
                }
                if (!isPlugged) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (mThreadRunning && !isPlugged);
            if (!mThreadRunning) {
                break;
            }
            PclService.PclLog.w(TAG, "UsbThread: Activated companion is plugged!");

            // A failed connect waits one second and restarts the outer loop, so activation and
            // plugging are checked again. An interrupt here ends the thread instead.
            if (!connect()) {

                PclService.PclLog.e(TAG, "UsbThread: connect failed!");

                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    PclService.PclLog.d(TAG, "UsbThread: Interrupted");
                    break;
                }
                continue;
            }

            // If cancel() arrived during connect(), no workers are started; the read loop below is
            // then skipped because mThreadRunning is false.
            if (mThreadRunning) {
                manageConnectedSocket();
            }
            else {
                PclService.PclLog.d(TAG, "UsbThread: Cancelled");
            }

            int len;
            // One 8192-byte buffer is reused for every read and cleared before each one. len stays
            // -1 when the port is gone, so nothing is queued.
            byte[] RxBuffer = new byte[8192];
            while (mThreadRunning && mUsbConnected) {

                Arrays.fill(RxBuffer, (byte)0x00);
                len = -1;

                // Read data from the serial port
                synchronized (mUsbSerialPortReadLock) {
                    if (mUsbSerialPort != null) {
                        try {
                            // Waits at most 100 ms, so the loop rechecks mThreadRunning and
                            // mUsbConnected about ten times a second when no data arrives.
                            len = mUsbSerialPort.read(RxBuffer, 100);
                        }
                        catch (IOException e) {

                            PclService.PclLog.d(TAG, "UsbThread: read IOException (serial port closed)");

                            // Safe to call while holding the read lock because Java monitors are
                            // reentrant. It also clears mUsbConnected, which ends this loop.
                            closeUsbSerialPort();

                            manageDisconnectedSocket();
                        }
                    }
                }

                if (len > 0) {

                    try {
                        // Only the bytes actually read are queued. For example, a read of 5 bytes
                        // puts a new 5-byte array on IpTxQueue, and the next read can then reuse
                        // the buffer.
                        byte[] buffer = Arrays.copyOf(RxBuffer, len);
                        bluetoothService.IpTxQueue.put(buffer);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();

                        closeUsbSerialPort();

                        manageDisconnectedSocket();
                    }
                }
            }

            PclService.PclLog.w(TAG, "UsbThread: After Running && Connected");

            // Reached after every session, whether the port failed, the device was detached or the
            // thread was cancelled.
            manageDisconnectedSocket();
        }

        // Final cleanup once the outer loop exits. The receiver registered in the constructor is
        // removed here.
        closeUsbSerialPort();

        manageDisconnectedSocket();

        bluetoothService.unregisterReceiver(mUsbReceiver);

        PclService.PclLog.d(TAG, "UsbThread: Ended");
    }

    //----------------------------------------------------------------------------------------------

    public void write(byte[] buffer) {

        // Holding the write lock keeps closeUsbSerialPort() from nulling the port in the middle of
        // a multi-part write.
        synchronized (mUsbSerialPortWriteLock) {

            // With no open port the data is silently dropped.
            if (mUsbSerialPort != null) {

                int index = 0;
                int len;
                // Loops until every byte is accepted. For example, with 10 bytes and a first write
                // returning 6, index becomes 6 and the next pass sends the remaining 4.
                do {
                    try {
                        // Send only the part not written yet
                        len = mUsbSerialPort.write(Arrays.copyOfRange(buffer, index, buffer.length), 100);
                    }
                    catch (IOException e) {

                        // Whatever remains unsent is dropped, and the caller gets no error.
                        PclService.PclLog.w(TAG, "UsbThread: write IOException (stream closed)");
                        return;
                    }
                    index += len;
                }
                while (index < buffer.length);
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    void cancel() {

        PclService.PclLog.d(TAG, "UsbThread: Cancelling...");

        // Cleared before closing, so the run() loops see the stop request once the port goes away.
        mThreadRunning = false;

        // Waits for the read lock, so it blocks until a read in progress, bounded by its 100 ms
        // timeout, returns.
        closeUsbSerialPort();

        // Wakes run() from any of its one-second sleeps.
        interrupt();
    }

    //----------------------------------------------------------------------------------------------

    void closeUsbSerialPort()
    {
        PclService.PclLog.w(TAG, "UsbThread: closeUsbSerialPort");

        // Same lock order as connect(). Setting the port to null under both locks means read and
        // write see either an open port or none.
        synchronized (mUsbSerialPortReadLock) {
            synchronized (mUsbSerialPortWriteLock) {

                if (mUsbSerialPort != null) {
                    try {
                        mUsbSerialPort.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mUsbSerialPort = null;
                }
            }
        }

        // The device connection is closed separately from the port and outside the locks.
        if (mUsbDeviceConnection != null) {
            mUsbDeviceConnection.close();
        }

        // Ends the read loop in run() whichever thread made the call: the receiver, cancel() or
        // run() itself.
        mUsbConnected = false;
    }
}
