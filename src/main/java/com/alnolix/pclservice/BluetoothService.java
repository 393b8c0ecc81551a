package com.alnolix.pclservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alnolix.pclservice.PclService.PclLog;
import com.alnolix.pclutilities.PclUtilities;
import com.alnolix.pclutilities.SslObject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Links the activated companion (a Bluetooth terminal, or a USB one) to the local TCP port
 * 127.0.0.1:5184 (IpThread). Terminal bytes go IpTxQueue -> IpTxThread -> IpThread, client bytes
 * IpRxQueue -> IpRxThread -> link thread. Optionally bridges TLS clients to that port and
 * broadcasts connect requests for IP terminals. Settings are read from the PclUtilities
 * preferences file when the service is started.
 */
public class BluetoothService extends Service {

    private static final String TAG = "PCLSERVICELIB_2.09.02";

    /**
     * Standard serial port profile UUID, used for the RFCOMM socket.
     */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * What of the message IpThread dispatches (synchronously, on its own thread) when its local
     * client left.
     */
    static final int MSG_LOCAL_CLIENT_LEFT = 4920;

    /**
     * The port IpThread listens on, where the TLS bridge forwards to.
     */
    private static final int LOCAL_PORT = 5184;

    /**
     * System property with the absolute path of the connect request library. Without it the
     * library is looked up as "pclconnect" on java.library.path.
     */
    public static final String CONNECT_LIBRARY_PROPERTY = "pclconnect.library";

    /** Setting: path of the PKCS12 key store; the TLS bridge runs only when it is set. */
    public static final String PREF_SSL_KEY_STORE_PATH = "SslKeyStorePath";
    /** Setting: password of the key store. */
    public static final String PREF_SSL_KEY_STORE_PASSWORD = "SslKeyStorePassword";
    /** Setting: path of a CA certificate; when set, TLS clients must present a chain to it. */
    public static final String PREF_SSL_TRUST_STORE_PATH = "SslTrustStorePath";
    /** Setting: port the TLS bridge listens on (int). */
    public static final String PREF_SSL_PORT = "SslPort";
    /** Setting: address the terminal discovery requests are sent to (an IP literal). */
    public static final String PREF_BROADCAST_ADDRESS = "BroadcastAddress";

    private static final int DEFAULT_SSL_PORT = 5185;
    private static final String DEFAULT_BROADCAST_ADDRESS = "127.0.0.1";
    /**
     * What Android reports to apps as the local Bluetooth address since 6.0; used when the adapter
     * gives none.
     */
    private static final String UNKNOWN_MAC_ADDRESS = "02:00:00:00:00:00";
    /**
     * How long stopping a link thread may wait for it to end, so the next one finds the local port
     * free.
     */
    private static final long LINK_STOP_TIMEOUT_MS = 2000;

    /** Null until the first load attempt, then whether the connect request library is loaded. */
    private static Boolean sConnectLibraryLoaded;

    volatile CountDownLatch mLatch;
    volatile IpThread mIpThread;
    volatile IpTxThread mIpTxThread;
    volatile IpRxThread mIpRxThread;
    /** Terminal -> local client. */
    final BlockingQueue<byte[]> IpTxQueue = new LinkedBlockingQueue<>();
    /** Local client -> terminal. */
    final BlockingQueue<byte[]> IpRxQueue = new LinkedBlockingQueue<>();
    Handler mUpdateHandler;
    BluetoothAdapter mBtAdapter;
    volatile String mBtRemoteAddress;
    volatile boolean mBtConnected;
    PclUtilities mPclUtil;

    private volatile BluetoothThread mBtThread;
    private volatile UsbThread mUsbThread;
    /** The companion the running link thread was started for. */
    private String mLinkCompanion;
    private SslServerThread mSslServerThread;
    private SendConnectIpTerminals mDiscoveryTask;

    /**
     * Starts or stops the terminal discovery as the network comes and goes.
     */
    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDiscovery();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mPclUtil = new PclUtilities(this);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mUpdateHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what != MSG_LOCAL_CLIENT_LEFT) {
                    return false;
                }
                // Terminal bytes still queued were meant for the client that left; the next
                // client must not receive them.
                IpTxQueue.clear();
                PclLog.d(TAG, "BluetoothService: local client left");
                return true;
            }
        });
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PclLog.d(TAG, "BluetoothService: start, companion " + mPclUtil.getActivatedCompanion());
        startLink();
        startSslBridge();
        updateDiscovery();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        PclLog.d(TAG, "BluetoothService: destroy");
        unregisterReceiver(mConnectivityReceiver);
        if (mDiscoveryTask != null) {
            mDiscoveryTask.quit();
            mDiscoveryTask = null;
        }
        if (mSslServerThread != null) {
            mSslServerThread.setSocketRunning(false);
            mSslServerThread.interrupt();
            mSslServerThread = null;
        }
        stopLink();
        super.onDestroy();
    }

    /**
     * Started service only: no binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Bluetooth address of the activated companion, or null when none is activated or the
     * activated one is a USB companion.
     */
    String getBluetoothAddress() {
        String companion = mPclUtil.getActivatedCompanion();
        return BluetoothAdapter.checkBluetoothAddress(companion) ? companion : null;
    }

    /**
     * Starts the link thread for the activated companion: UsbThread for a USB companion, else
     * BluetoothThread (which waits for an address while none is activated). A running link thread
     * for the same companion is kept; one for another companion is stopped first.
     */
    private void startLink() {
        String companion = mPclUtil.getActivatedCompanion();
        boolean usb = companion != null && !BluetoothAdapter.checkBluetoothAddress(companion);
        Thread running = usb ? mUsbThread : mBtThread;
        if (running != null && running.isAlive() && TextUtils.equals(companion, mLinkCompanion)) {
            return;
        }
        stopLink();
        mLinkCompanion = companion;
        if (usb) {
            mUsbThread = new UsbThread(this);
            mUsbThread.start();
        } else if (mBtAdapter != null) {
            mBtThread = new BluetoothThread(this);
            mBtThread.start();
        } else {
            PclLog.e(TAG, "BluetoothService: no Bluetooth adapter, no link");
        }
    }

    /**
     * Cancels the link thread (which cancels the IP threads as it ends) and waits a little for it.
     */
    private void stopLink() {
        BluetoothThread btThread = mBtThread;
        UsbThread usbThread = mUsbThread;
        mBtThread = null;
        mUsbThread = null;
        mLinkCompanion = null;
        try {
            if (btThread != null) {
                btThread.cancel();
                btThread.join(LINK_STOP_TIMEOUT_MS);
            }
            if (usbThread != null) {
                usbThread.cancel();
                usbThread.join(LINK_STOP_TIMEOUT_MS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private SharedPreferences getSettings() {
        return getSharedPreferences(PclUtilities.PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Starts the TLS bridge to the local port, only when a key store is configured.
     */
    private void startSslBridge() {
        SharedPreferences settings = getSettings();
        String keyStorePath = settings.getString(PREF_SSL_KEY_STORE_PATH, null);
        if (keyStorePath == null || (mSslServerThread != null && mSslServerThread.isAlive())) {
            return;
        }
        String trustStorePath = settings.getString(PREF_SSL_TRUST_STORE_PATH, null);
        SslObject keyStore = new SslObject(keyStorePath, settings.getString(PREF_SSL_KEY_STORE_PASSWORD, ""));
        SslObject trustStore = trustStorePath != null ? new SslObject(trustStorePath, null) : null;
        mSslServerThread = new SslServerThread(this, keyStore, settings.getInt(PREF_SSL_PORT, DEFAULT_SSL_PORT),
                LOCAL_PORT, trustStore);
        mSslServerThread.start();
    }

    /**
     * Runs the terminal discovery while a network is seen, and quits it when the network is gone.
     * It does not start when the connect request library cannot be loaded or the broadcast
     * address setting is not an address. Runs on the main thread.
     */
    private void updateDiscovery() {
        boolean network = NetworkUtils.isConnected(this);
        if (!network && mDiscoveryTask != null) {
            mDiscoveryTask.quit();
            mDiscoveryTask = null;
        } else if (network && mDiscoveryTask == null && loadConnectLibrary()) {
            String setting = getSettings().getString(PREF_BROADCAST_ADDRESS, DEFAULT_BROADCAST_ADDRESS);
            InetAddress broadcast;
            try {
                broadcast = InetAddress.getByName(setting);
            } catch (UnknownHostException e) {
                PclLog.e(TAG, "BluetoothService: bad broadcast address " + setting);
                return;
            }
            String name = mBtAdapter != null ? mBtAdapter.getName() : null;
            String mac = mBtAdapter != null ? mBtAdapter.getAddress() : null;
            mDiscoveryTask = new SendConnectIpTerminals(name != null ? name : Build.MODEL,
                    BluetoothAdapter.checkBluetoothAddress(mac) ? mac : UNKNOWN_MAC_ADDRESS, this, mSslServerThread != null, broadcast);
            // Its own pool thread: the task loops until quit() and must not hold up the serial one.
            mDiscoveryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Loads the library of SendConnectIpTerminals' native encoder once: from the path in
     * CONNECT_LIBRARY_PROPERTY, else "pclconnect" on java.library.path. False when it cannot be
     * loaded (logged); the result is kept.
     */
    private static synchronized boolean loadConnectLibrary() {
        if (sConnectLibraryLoaded == null) {
            String path = System.getProperty(CONNECT_LIBRARY_PROPERTY);
            try {
                if (path != null) {
                    System.load(path);
                } else {
                    System.loadLibrary("pclconnect");
                }
                sConnectLibraryLoaded = true;
            } catch (UnsatisfiedLinkError | SecurityException e) {
                PclLog.e(TAG, "BluetoothService: connect request library not loaded, no discovery: " + e.getMessage());
                sConnectLibraryLoaded = false;
            }
        }
        return sConnectLibraryLoaded;
    }

    /**
     * Takes byte chunks from its queue and delivers each one, until cancel(). Counts mLatch down
     * once running.
     */
    abstract class QueueThread extends Thread {

        private final BlockingQueue<byte[]> mmQueue;
        private volatile boolean mmRunning = true;

        QueueThread(String name, BlockingQueue<byte[]> queue) {
            super(name);
            mmQueue = queue;
        }

        abstract void deliver(byte[] data);

        @Override
        public void run() {
            PclLog.d(TAG, getName() + ": Started");
            mLatch.countDown();
            while (mmRunning) {
                try {
                    deliver(mmQueue.take());
                } catch (InterruptedException e) {
                    break;
                }
            }
            PclLog.d(TAG, getName() + ": Ended");
        }

        void cancel() {
            mmRunning = false;
            interrupt();
        }
    }

    /**
     * Terminal bytes (IpTxQueue) to the local client (IpThread).
     */
    class IpTxThread extends QueueThread {

        IpTxThread(BlockingQueue<byte[]> queue) {
            super("IpTxThread", queue);
        }

        @Override
        void deliver(byte[] data) {
            IpThread ipThread = mIpThread;
            if (ipThread != null) {
                ipThread.write(data);
            }
        }
    }

    /**
     * Local client bytes (IpRxQueue) to the connected link: UsbThread or BluetoothThread.
     */
    class IpRxThread extends QueueThread {

        IpRxThread(BlockingQueue<byte[]> queue) {
            super("IpRxThread", queue);
        }

        @Override
        void deliver(byte[] data) {
            UsbThread usbThread = mUsbThread;
            BluetoothThread btThread = mBtThread;
            if (usbThread != null) {
                usbThread.write(data);
            } else if (btThread != null) {
                btThread.write(data);
            }
        }
    }
}
