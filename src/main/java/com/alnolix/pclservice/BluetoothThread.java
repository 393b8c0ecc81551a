/*
 * Bridges a Bluetooth client connection to a terminal and the local TCP side. run() waits for a
 * configured address, connect() opens an RFCOMM socket, and manageConnectedSocket() starts
 * IpThread, IpTxThread and IpRxThread and waits on the service latch until they are ready. The
 * read loop then puts each received chunk on IpTxQueue. When the stream ends or a read fails, the
 * streams and socket are closed, the three IP threads are cancelled, and the outer loop reconnects
 * with back-off. It shares mBtConnected, the queues, the latch and the thread references with the
 * service, and write() and the close helpers share mBtSocketLock.
 */
package com.alnolix.pclservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.LocalSocket;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Bridges a Bluetooth connection to the local IP threads.
 */
class BluetoothThread extends Thread {
    private static final String TAG = "PCLSERVICELIB_2.09.02";
    private BluetoothDevice mmBtDevice;
    private BluetoothSocket mmBtSocket = null;
    /**
     * Starts true so closeBtSocket does nothing before connect() creates a socket; closeBtSocket
     * sets it back to true after closing, so later close calls skip cleanClose until connect()
     * sets it false again.
     */
    private boolean mmBtSocketClosed = true;
    /**
     * Cleared only by cancel(); every loop in run() checks it, so a cancel ends the thread at the
     * next check.
     */
    private boolean mmBtRunning;
    private OutputStream mmBtOutStream;
    private InputStream mmBtInStream;
    /**
     * Static, so every BluetoothThread instance shares it; it orders write() against
     * closeBtStreams(), closeInStream() and closeBtSocket(), so the output stream is not closed or
     * nulled during a write.
     */
    private static final Object mBtSocketLock = new Object();
    private final BluetoothService bluetoothService;
    /**
     * Chooses the socket paths connect() tries: 0 tries the reflective insecure socket and then
     * the SPP socket, 1 tries only the insecure one, 2 only the SPP one; run() loads it from
     * preferences and connect() saves each change.
     */
    private int mmConnectMode = 0;
    /**
     * Create the BluetoothThread to manage the BT IP connection
     */
    BluetoothThread(BluetoothService _bluetoothService) {
        bluetoothService = _bluetoothService;
    }

    /**
     * A fresh latch of three is created before the threads start so each can count it down;
     * await() holds run() until three countDowns have happened, so Bluetooth data is only read
     * once the IP side is started; IpThread counts down once its server socket is bound or binding
     * fails.
     */
    private void manageConnectedSocket() {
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
        PclService.PclLog.d(TAG, "manageConnectedSocket Threads running");
    }

    /**
     * Cancels only IP threads that exist and are still alive; the references stay in the service
     * until the next manageConnectedSocket() replaces them.
     */
    private void manageDisconnectedSocket() {

        if (bluetoothService.mIpTxThread != null && bluetoothService.mIpTxThread.isAlive())
            bluetoothService.mIpTxThread.cancel();
        if (bluetoothService.mIpRxThread != null && bluetoothService.mIpRxThread.isAlive())
            bluetoothService.mIpRxThread.cancel();
        if (bluetoothService.mIpThread != null && bluetoothService.mIpThread.isAlive())
            bluetoothService.mIpThread.cancel();
    }

    /**
     * commit() writes synchronously, so the mode is stored before connect() continues.
     */
    private void writeConnectMode(int mode)
    {
        Context context = bluetoothService.getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("ConnectMode", mode);
        editor.commit();
    }

    /**
     * Returns 0 when nothing was saved, which makes connect() try both socket paths.
     */
    private int readConnectMode()
    {
        Context context = bluetoothService.getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
        return sharedPref.getInt("ConnectMode", 0);
    }

    /**
     * Tries up to two ways to open the socket, chosen by mmConnectMode, and remembers the one that
     * works: from mode 0, success on the insecure socket saves 1 and success on the SPP socket
     * saves 2, so later calls try only that path. Example with mode 0: the insecure connect
     * throws, the socket is closed, the thread sleeps one second, the SPP socket connects and mode
     * becomes 2. Returns mBtConnected, which is cleared on entry.
     */
    private boolean connect() {
        bluetoothService.mBtConnected = false;

        if(mmConnectMode != 2) {
            try {
                // createInsecureRfcommSocket(int) is found by reflection and called with the fixed
                // argument 7; if the lookup or the call fails, a non-zero mode is reset to 0 and
                // saved, so this call and later ones also try the SPP socket.
                Method method = mmBtDevice.getClass().getMethod("createInsecureRfcommSocket", int.class);
                try {
                    mmBtSocket = (BluetoothSocket) method.invoke(mmBtDevice, 7);
                    mmBtSocketClosed = false;
                } catch (Exception e) {
                    PclService.PclLog.d(TAG, "BtThread: Failed to create socket(1)");
                    e.printStackTrace();
                    if(mmConnectMode != 0) {
                        mmConnectMode = 0;
                        writeConnectMode(mmConnectMode);
                    }
                }
            } catch (Exception e) {
                PclService.PclLog.d(TAG, "BtThread: Failed to get method(1)");
                e.printStackTrace();
                if(mmConnectMode != 0) {
                    mmConnectMode = 0;
                    writeConnectMode(mmConnectMode);
                }
            }

            if (mmBtSocket != null) {
                PclService.PclLog.d(TAG, "BtThread: Trying to connect(1)");
                try{
                    mmBtSocket.connect();
                    bluetoothService.mBtConnected = true;
                    if(mmConnectMode == 0) {
                        mmConnectMode = 1;
                        writeConnectMode(mmConnectMode);
                    }
                } catch (IOException e) {
                    PclService.PclLog.d(TAG, "BtThread: Connection failed(1)");
                    // After a failed connect the socket is closed; in mode 1 the SPP attempt below
                    // is skipped and run() backs off.
                    closeBtSocket();
                }
            }
        }

        // Reached in mode 0 after the first path failed, or in mode 2.
        if(mmConnectMode != 1 && !bluetoothService.mBtConnected) {
            try { sleep(1000); }
            catch (InterruptedException ex) {
                // The interrupt flag is restored, so the back-off sleep in run() throws at once
                // and the thread leaves its loop.
                currentThread().interrupt();
                PclService.PclLog.d(TAG, "BtThread: Interrupted");
                return false;
            }

            try {
                // The socket is marked open before it is created, so closeBtSocket closes it after
                // a failed connect below.
                mmBtSocketClosed = false;
                mmBtSocket = mmBtDevice.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
            } catch (IOException e) {
                e.printStackTrace();
                PclService.PclLog.d(TAG, "BtThread: Failed to create socket(2)");
            }

            if (mmBtSocket != null) {
                PclService.PclLog.d(TAG, "BtThread: Trying to connect(2)");
                try{
                    mmBtSocket.connect();
                    bluetoothService.mBtConnected = true;
                    if(mmConnectMode == 0) {
                        mmConnectMode = 2;
                        writeConnectMode(mmConnectMode);
                    }
                } catch (IOException e) {
                    PclService.PclLog.d(TAG, "BtThread: Connection failed(2)");
                    closeBtSocket();
                }
            }
        }

        if (bluetoothService.mBtConnected)
        {
            PclService.PclLog.d(TAG, "BtThread: Connection succeeded");
        }
        return bluetoothService.mBtConnected;
    }

    /**
     * Start main thread.
     */
    public void run() {
        PclService.PclLog.d(TAG, "BtThread: Started");
        bluetoothService.mBtAdapter.cancelDiscovery();
        mmBtRunning = true;
        // Read once per run(); connect() changes the in-memory copy and the stored value together.
        mmConnectMode = readConnectMode();
        // Exponent of the back-off delay between failed connection attempts
        int retry = 0;
        while (mmBtRunning) {
            // Re-read on each outer pass, so a newly configured terminal is used from the next
            // reconnect.
            bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress();
            // Polls once a second until an address is configured; cancel() interrupts the sleep,
            // and the mmBtRunning checks then leave both loops.
            while (bluetoothService.mBtRemoteAddress == null) {
                PclService.PclLog.d(TAG, "BtThread: No terminal configured!");
                try { Thread.sleep(1000); }
                catch (InterruptedException e) { e.printStackTrace(); }
                if (!mmBtRunning)
                    break;
                bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress();
            }
            if (!mmBtRunning)
                break;
            mmBtDevice = bluetoothService.mBtAdapter.getRemoteDevice(bluetoothService.mBtRemoteAddress);

            if (connect()) {
              if(mmBtRunning) {

                    // If getting a stream throws, the read loop finds no usable input and goes
                    // straight to the disconnect path.
                    try {
                        mmBtInStream = mmBtSocket.getInputStream();
                        mmBtOutStream = mmBtSocket.getOutputStream();
                    }
                    catch (IOException e) { e.printStackTrace(); }

                    manageConnectedSocket();
                } else {
                    PclService.PclLog.d(TAG, "BtThread: Cancelled");
                }

                // One 8192-byte buffer serves every read, and each chunk is copied to its exact
                // length before queuing, so the queue never holds the buffer itself.
                byte[] inputBuffer = new byte[8192];
                while (mmBtRunning && bluetoothService.mBtConnected)
                {
                    Arrays.fill(inputBuffer, (byte)0);
                    // n stays -1 when there is no stream or the read throws, so a closed stream,
                    // such as after cancel(), takes the same path as end of stream.
                    int n = -1;
                    if(mmBtInStream != null) {
                        try { n = mmBtInStream.read(inputBuffer); }
                        catch (IOException e) {
                            PclService.PclLog.d(TAG, "BtThread: read IOException (stream closed)");
                        }
                    }
                    if(n == -1) {
                        PclService.PclLog.d(TAG, "BtThread: read returns -1 (end stream)");
                        closeBtStreams();
                        manageDisconnectedSocket();
                        // Waits 4000 ms (5 × 800) before the break returns to the outer loop,
                        // which re-reads the address and reconnects.
                        try { sleep(5 * 800); }
                        catch (InterruptedException ex) {
                            PclService.PclLog.d(TAG, "BtThread: interrupted");
                            }
                        break;
                    }
                    else {
                        try {
                            // Example: a 20-byte read queues a new 20-byte array holding
                            // inputBuffer[0..19].
                            byte[] result = Arrays.copyOf(inputBuffer, n);
                            bluetoothService.IpTxQueue.put(result);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            closeBtStreams();
                            manageDisconnectedSocket();
                            break;
                        }
                    }
                } //while running
                // A connected session resets the back-off, so the next failed connect waits one
                // second again.
                retry = 0;
            }
            else
            {
                try {
                    // retry values 0, 1, 2 and 3 give waits of 1000, 2000, 4000 and 8000 ms; retry
                    // stops at 3, so every later failure waits 8000 ms.
                    sleep((long)(1000 * Math.pow(2, retry)));
                    if(retry < 3) ++retry;
                }
                catch (InterruptedException ex) {
                    currentThread().interrupt();
                    PclService.PclLog.d(TAG, "BtThread: Interrupted");
                    break;
                }
            }
        }
        // Runs on every exit from the outer loop, including cancel and interrupts, so the socket
        // is closed and the IP threads are cancelled once more.
        closeBtStreams();
        manageDisconnectedSocket();
        PclService.PclLog.d(TAG, "BtThread: Ended");
    }

    /**
     * Write to the Bluetooth OutputStream
     *
     * @param buffer The bytes to write
     */
    public void write(byte[] buffer) {
        // Holding the lock keeps closeBtStreams from closing and nulling the stream mid-write;
        // with no stream the data is dropped, and a write error is only logged.
        synchronized (mBtSocketLock) {
            if(mmBtOutStream != null)
            {
                try {
                    mmBtOutStream.write(buffer);
                } catch (IOException e) {
                    PclService.PclLog.d(TAG, "BtThread: write IOException (stream closed)");
                }
            }
        }
    }

    /**
     * Stop the main thread and close the BT IP connection.
     */
    void cancel() {
        // Closing the streams and socket ends a blocked read, and interrupt() wakes any sleep, so
        // run() sees mmBtRunning false and exits.
        PclService.PclLog.d(TAG, "BtThread: Cancelling...");
        mmBtRunning = false;
        closeBtStreams();
        interrupt();
    }

    /**
     * Closes input, then output under the lock, then the socket, and finally clears mBtConnected
     * so the read loop condition fails; repeated calls skip the output stream and socket once they
     * are closed.
     */
    private void closeBtStreams() {
        closeInStream();
        synchronized (mBtSocketLock) {
            if (mmBtOutStream != null) {
                try { mmBtOutStream.close(); }
                catch (IOException e) { e.printStackTrace(); }
                mmBtOutStream = null;
            }
        }
        closeBtSocket();
        bluetoothService.mBtConnected = false;
    }

    /**
     * Closes the stream but keeps the reference, so a later read on it throws and the run loop
     * treats that as end of stream.
     */
    public void closeInStream() {
        synchronized (mBtSocketLock) {
            if (mmBtInStream != null) {
                try {mmBtInStream.close();}
                catch (IOException e) {e.printStackTrace();}
            }
        }
    }

    /**
     * Accepts null; from API 17 (JELLY_BEAN_MR1) on it first closes the socket's internal
     * LocalSocket and file descriptor through cleanCloseFix, then calls close(); exceptions from
     * both steps are logged and never reach the caller.
     */
    private static void cleanClose(BluetoothSocket s)
    {
        if(s == null)
            return;

        // Close and clear the underlying socket and file descriptor first.
        // We consider that all the connection and io buffer have been flushed before this method call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {cleanCloseFix(s);}
            catch (Exception e) {
                PclService.PclLog.e(TAG, "Exception during BluetoothSocket close bug fix: " + e.toString());
            }
        }

        try { s.close();}
        catch (Exception e) {PclService.PclLog.e(TAG, "Exception during BluetoothSocket close: " + e.toString());}
    }

    /**
     * Reads the private fields mSocket and mPfd by reflection and closes each one it finds before
     * clearing the field; a missing field is only logged, while an IOException from shutdown or
     * close propagates to cleanClose, which logs it.
     */
    private static void cleanCloseFix(BluetoothSocket s) throws IOException {
        synchronized (s) {
            LocalSocket socket = null;
            Field socketField = null;
            try {
                socketField = s.getClass().getDeclaredField("mSocket");
                socketField.setAccessible(true);
                socket = (LocalSocket) socketField.get(s);
            } catch (Exception e) {
                PclService.PclLog.e(TAG, "Exception getting mSocket in cleanCloseFix(): " + e.toString());
            }
            if (socket != null) {
                socket.shutdownInput();
                socket.shutdownOutput();
                socket.close();

                // Then we reset to null the socket so it will not be closed twice
                try {
                    socketField.set(s, null);
                } catch (Exception e) {
                    PclService.PclLog.e(TAG, "Exception setting mSocket = null in cleanCloseFix(): " + e.toString());
                }
            }

            ParcelFileDescriptor pfd = null;
            Field pfdField = null;
            try {
                pfdField = s.getClass().getDeclaredField("mPfd");
                pfdField.setAccessible(true);
                pfd = (ParcelFileDescriptor) pfdField.get(s);
            } catch (Exception e) {
                PclService.PclLog.e(TAG, "Exception getting mPfd in cleanCloseFix(): " + e.toString());
            }

            if (pfd != null) {
                // Here we close the parcel file descriptor
                pfd.close();
                // Then we reset to null the pfd file descriptor so it will not be closed twice
                try {
                    pfdField.set(s, null);
                } catch (Exception e) {
                    PclService.PclLog.e(TAG, "Exception setting mPfd = null in cleanCloseFix(): " + e.toString());
                }
            }
        }
    }

    /**
     * The check and the flag update happen under one lock, so two threads closing at the same
     * moment call cleanClose once.
     */
    private void closeBtSocket() {
        synchronized (mBtSocketLock) {
            if (mmBtSocket != null && !mmBtSocketClosed) {
                cleanClose(mmBtSocket);
                mmBtSocketClosed = true;
            }
        }
    }
}
