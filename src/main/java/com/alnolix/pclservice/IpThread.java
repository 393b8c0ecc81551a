package com.alnolix.pclservice;

import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * This thread runs while listening for incoming connections.
 */
class IpThread extends Thread
{
    private static final String TAG = "PCLSERVICELIB_2.09.02";
    private final BluetoothService bluetoothService;
    private ServerSocket mmIpServerSocket;
    private Socket mmIpSocket;
    private static final int RCVPORT = 5184;
    private OutputStream mmIpOutStream;
    private InputStream mmIpInStream;
    /**
     * Static, so all IpThread instances share it; it orders write() against closeIpStreams()
     * nulling mmIpOutStream.
     */
    private static final Object mIpOutStreamLock = new Object();
    /**
     * Volatile because cancel() clears it from another thread, for example from BluetoothThread's
     * disconnect handling, while run() loops on it.
     */
    private volatile boolean mmIpRunning;

    public IpThread(BluetoothService _bluetoothService)
    {
        bluetoothService = _bluetoothService;
        mmIpServerSocket = null;
        mmIpSocket = null;
        mmIpInStream = null;
        mmIpOutStream = null;
        // Set here, not in run, so a cancel() before the port is bound is not undone
        mmIpRunning = true;
    }

    /**
     * Open a server socket and listen to incoming TCP packets.
     */
    public void run()
    {
        PclService.PclLog.d(TAG, "IpThread: Started");

        try {
            mmIpServerSocket = new ServerSocket();
            mmIpServerSocket.setReuseAddress(true);
            // Binding only the loopback address limits clients to the device; setReuseAddress lets
            // a new IpThread rebind the port right after the previous one closed it.
            mmIpServerSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), RCVPORT));
        } catch (IOException e) {
            PclService.PclLog.w(TAG, "IpThread: new ServerSocket failed");
            // Counted down even on failure, so manageConnectedSocket() is not left waiting; the
            // thread then ends without serving.
            bluetoothService.mLatch.countDown();
            return;
        }

        bluetoothService.mLatch.countDown();

        while(mmIpRunning)
        {
            byte[] inputBuffer = new byte[8192];
            int n = -1;
            // Accepts only while no client is held; closeIpStreams() nulls mmIpSocket, which
            // allows a new accept on the next pass.
            if (mmIpSocket == null && mmIpServerSocket != null)
            {
                try {
                    mmIpSocket = mmIpServerSocket.accept();
                } catch (IOException e) {
                    e.printStackTrace();
                    try { sleep(1000); }
                    catch (InterruptedException ex) {
                        currentThread().interrupt();
                        PclService.PclLog.d(TAG, "IpThread: Interrupted");
                        break;
                    }
                }
                if(mmIpSocket != null)
                {
                    PclService.PclLog.d(TAG, "IpThread: Connection accepted");
                    try {
                        mmIpInStream = mmIpSocket.getInputStream();
                        mmIpOutStream = mmIpSocket.getOutputStream();
                    } catch (IOException e) { e.printStackTrace(); }
                }
            }
            // With no client, because accept failed, nothing is read and the loop returns to
            // accept.
            if(mmIpInStream != null) {

                try {
                    n = mmIpInStream.read(inputBuffer);
                } catch (IOException e) {
                    PclService.PclLog.d(TAG, "IpThread: IOException(read) " + e.getMessage());
                    closeIpStreams();
                    // dispatchMessage() runs the handler on this thread instead of queuing the
                    // message, so the client-left handling finishes before the next accept.
                    Message msg = bluetoothService.mUpdateHandler.obtainMessage(BluetoothService.MSG_LOCAL_CLIENT_LEFT);
                    bluetoothService.mUpdateHandler.dispatchMessage(msg);
                    continue;
                }

                if (n == -1) {
                    PclService.PclLog.d(TAG, "IpThread: End of stream");
                    closeIpStreams();
                    Message msg = bluetoothService.mUpdateHandler.obtainMessage(BluetoothService.MSG_LOCAL_CLIENT_LEFT);
                    bluetoothService.mUpdateHandler.dispatchMessage(msg);
                } else {
                    try {
                        // Example: a 100-byte read queues a new 100-byte copy; inputBuffer is also
                        // new on each pass.
                        byte[] result = Arrays.copyOf(inputBuffer, n);
                        bluetoothService.IpRxQueue.put(result);
                    } catch (InterruptedException e) {
                        PclService.PclLog.d(TAG, "IpThread: InterruptedException(put)");
                        closeIpStreams();
                        Message msg = bluetoothService.mUpdateHandler.obtainMessage(BluetoothService.MSG_LOCAL_CLIENT_LEFT);
                        bluetoothService.mUpdateHandler.dispatchMessage(msg);
                    }
                }
            }
        }
        clean();
        PclService.PclLog.d(TAG, "IpThread: Ended");
    }

    /**
     * Called only after the loop ends; it closes and nulls the client and server sockets.
     */
    private void clean() {
        PclService.PclLog.d(TAG, "IpThread: clean");
        if(mmIpSocket != null) {
            try {
                mmIpSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmIpSocket = null;
        }
        if(mmIpServerSocket != null) {
            try {
                mmIpServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmIpServerSocket = null;
        }
    }

    /**
     * Write to the Ip OutputStream
     * @param buffer The bytes to write
     */
    public void write(byte[] buffer)
    {
        // Data sent with no client connected is dropped; flush() pushes each chunk out
        // immediately.
        synchronized (mIpOutStreamLock) {
            if(mmIpOutStream != null)
            {
                try
                {
                    mmIpOutStream.write(buffer);
                    mmIpOutStream.flush();
                }
                catch (IOException e)
                {
                    PclService.PclLog.d(TAG, "IpThread: write IOException");
                }
            }
        }
    }

    /**
     * Stop the main thread and close the IP connection.
     */
    public void cancel()
    {
        // Closing the server socket, input stream and client socket unblocks accept() or read(),
        // so run() reaches its mmIpRunning check; interrupt() ends a pending one-second sleep.
        PclService.PclLog.d(TAG, "IpThread: cancel");
        mmIpRunning = false;
        if (mmIpServerSocket != null)
        {
            try { mmIpServerSocket.close(); }
            catch (IOException e) { e.printStackTrace(); }
        }
        if(mmIpInStream != null)
        {
            try { mmIpInStream.close(); }
            catch (IOException e) { e.printStackTrace(); }
        }
        if (mmIpSocket != null)
        {
            try { mmIpSocket.close(); }
            catch (IOException e) { e.printStackTrace(); }
        }
        interrupt();
    }

    private void closeIpStreams ()
    {
        // Each reference is nulled after closing, so the next pass accepts a new client and
        // write() drops output until then.
        PclService.PclLog.d(TAG, "IpThread: closeIpStreams");
        if (mmIpInStream != null) {
            try {mmIpInStream.close();}
            catch (IOException e) {e.printStackTrace();}
            mmIpInStream = null;
        }
        synchronized (mIpOutStreamLock) {
            if (mmIpOutStream != null) {
                try {mmIpOutStream.close();}
                catch (IOException e) {e.printStackTrace();}
                mmIpOutStream = null;
            }
        }
        if (mmIpSocket != null) {
            try {mmIpSocket.close();}
            catch (IOException e) {e.printStackTrace();}
            mmIpSocket = null;
        }
    }
}
