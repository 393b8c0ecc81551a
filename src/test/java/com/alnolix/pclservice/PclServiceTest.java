/*
 * Robolectric tests that start BluetoothService the way Android would and check its links over
 * loopback. One test has a USB terminal answer a DFS13 Open on local port 5184 until it is
 * detached. Others check that connections are closed when the USB interface claim fails, that a
 * TLS server is bridged both ways to that port, that clients from another CA are refused, that an
 * INVALID certificate is broadcast for a missing or expired key store, and that a UDP connect
 * request is sent only once a network is active. Each test first writes settings into the shared
 * preference file the service reads and then calls startService. Helpers poll with deadlines
 * because the service works on its own threads.
 */
package com.alnolix.pclservice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcelable;

import com.alnolix.pclutilities.PclUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import eu.quamera.baxi.protocols.dfs13.DFS13Frame;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import stubs.usb.ShadowTerminalUsbConnection;

/**
 * The PCL service's USB link, TLS bridge and terminal discovery, each started by BluetoothService
 * from its settings as Android would start the service. Everything runs on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTerminalUsbConnection.class)
public class PclServiceTest {

    private static final String LOOPBACK = "127.0.0.1";
    /**
     * The port the service links the terminal to. localPort binds it to play the connecting side.
     */
    private static final int LOCAL_PORT = 5184;
    /**
     * Protects both the key entry and the PKCS12 file, and is stored in settings so the service
     * can open the store.
     */
    private static final String PASSWORD = "changeit";
    /**
     * One day in milliseconds. Validity windows are offsets from now: -DAY..DAY is valid at
     * present, and -2*DAY..-DAY has expired.
     */
    private static final long DAY = 86_400_000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Signs the server certificate and the accepted client certificates. It is the trust anchor in
     * both the service's trust store file and the client's trusted list.
     */
    private final HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).commonName("PCL CA").build();
    private Application app;
    private PclUtilities pclUtil;
    /**
     * Set by startService and left null when a test starts nothing, which tearDown checks.
     */
    private ServiceController<BluetoothService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pclUtil = new PclUtilities(app);
        // Discovery requests then go to loopback, where nextRequest listens.
        settings().putString(BluetoothService.PREF_BROADCAST_ADDRESS, LOOPBACK).commit();
    }

    @After
    public void tearDown() {
        // Only the last started service is destroyed here; a test that starts twice destroys the
        // first one itself.
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void usbTerminalIsLinkedToLocalPortUntilDetached() throws Exception {
        // Activates the first USB companion PclUtilities lists, which is the device just plugged
        // in.
        UsbDevice device = plugUsbTerminal();
        assertTrue(pclUtil.activateCompanion(pclUtil.getUsbCompanions().get(0).getName()));
        startService();

        // connect retries until the service listens, because the link is opened on another thread.
        try (Socket client = connect(LOCAL_PORT)) {
            // An Open payload is the single byte 'O', so the frame is 00 01 'O'; the stub terminal
            // must answer with Identity carrying its terminal id as the first field.
            client.getOutputStream().write(DFS13Frame.frame(DFS13Frame.payload(DFS13Frame.OPEN, DFS13Frame.LAYOUT_NONE)));
            byte[] identity = readFrame(client);
            assertEquals(DFS13Frame.IDENTITY, identity[0]);
            assertEquals(ShadowTerminalUsbConnection.TERMINAL_ID, DFS13Frame.fields(identity, DFS13Frame.LAYOUT_IDENTITY)[0]);

            // The device leaves the UsbManager shadow first, then idling the main looper delivers
            // the detach broadcast; after that the local socket must reach end of stream (-1).
            shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(device);
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
            shadowOf(getMainLooper()).idle();
            assertEquals(-1, client.getInputStream().read());
        }
        // Each of the three IP threads gets up to 10 s to end; join returns silently on timeout,
        // so isAlive decides the result.
        BluetoothService pcl = service.get();
        for (Thread ipThread : new Thread[] {pcl.mIpThread, pcl.mIpTxThread, pcl.mIpRxThread}) {
            ipThread.join(10_000);
            assertFalse(ipThread.getName(), ipThread.isAlive());
        }
    }

    @Test
    @Config(shadows = BusyUsbConnection.class)
    public void usbConnectionIsClosedWhenTheTerminalCannotBeClaimed() throws Exception {
        plugUsbTerminal();
        assertTrue(pclUtil.activateCompanion(pclUtil.getUsbCompanions().get(0).getName()));
        startService();
        // Every claim fails, so the service claims again; the test waits until it has claimed at
        // least twice.
        await(() -> BusyUsbConnection.claims.get() >= 2);
        int claims = BusyUsbConnection.claims.get();
        // Each connection except possibly the latest, which may still be in progress, must have
        // been closed: with 3 claims, at least 2 closes.
        assertTrue(BusyUsbConnection.closes.get() + " closed of " + claims, BusyUsbConnection.closes.get() >= claims - 1);
    }

    @Test
    public void tlsClientIsBridgedToLocalPortBothWays() throws Exception {
        // The server certificate runs from a day ago to a day ahead, and trustCa gives the service
        // the test CA as trust store.
        int port = configureSsl(keyStore(certificate(ca, -DAY, DAY)), true);
        // Bound before the service starts, so the bridge's outgoing connection lands here.
        try (ServerSocket local = localPort()) {
            startService();
            try (SSLSocket client = connectTls(port, certificate(ca, -DAY, DAY)); Socket bridge = local.accept()) {
                // Nine bytes go from local to client and eight from client to local; readFully
                // joins partial TCP reads.
                bridge.getOutputStream().write("to client".getBytes(StandardCharsets.US_ASCII));
                assertEquals("to client", read(client, 9));
                client.getOutputStream().write("to local".getBytes(StandardCharsets.US_ASCII));
                assertEquals("to local", read(bridge, 8));
            }
        }
    }

    @Test
    public void tlsClientBytesSentBeforeTheLocalPortListensReachIt() throws Exception {
        int port = configureSsl(keyStore(certificate(ca, -DAY, DAY)), true);
        startService();
        try (SSLSocket client = connectTls(port, certificate(ca, -DAY, DAY))) {
            // Nothing listens on 5184 yet, and the test expects these 8 bytes to arrive once
            // localPort binds.
            client.getOutputStream().write("to local".getBytes(StandardCharsets.US_ASCII));
            try (ServerSocket local = localPort(); Socket bridge = local.accept()) {
                // A missing forward fails after 5 s instead of waiting the 10 s accept timeout.
                bridge.setSoTimeout(5_000);
                assertEquals("to local", read(bridge, 8));
            }
        }
    }

    @Test
    public void tlsClientNotSignedByTrustedCaIsRefused() throws Exception {
        int port = configureSsl(keyStore(certificate(ca, -DAY, DAY)), true);
        // A second CA that the service's trust store lacks signs the client certificate.
        HeldCertificate otherCa = new HeldCertificate.Builder().certificateAuthority(0).build();
        try (ServerSocket local = localPort()) { // the bridge may connect before the handshake
            startService();
            try (SSLSocket client = connectTls(port, certificate(otherCa, -DAY, DAY))) {
                // The handshake starts on the first I/O, so this read drives it and must end in
                // SSLException.
                assertThrows(SSLException.class, () -> client.getInputStream().read());
            }
        }
    }

    @Test
    public void missingOrExpiredKeyStoreBroadcastsInvalidCertificate() throws Exception {
        List<String> states = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Collects the ssl_certificate extra of each broadcast; delivery runs on the main
                // looper, which await idles.
                states.add(intent.getStringExtra("ssl_certificate"));
            }
        }, new IntentFilter("com.alnolix.pclservice.intent.action.SSL_CERTIFICATE_READ"));

        // A path that is never created, so the key store is missing; trustCa false stores no trust
        // store path.
        configureSsl(new File(tmp.getRoot(), "missing.p12").getPath(), false);
        startService();
        await(() -> states.size() == 1);
        // Destroyed here because the next startService overwrites the field tearDown uses.
        service.destroy();
        // Validity from two days ago to one day ago, so the certificate has expired.
        configureSsl(keyStore(certificate(ca, -2 * DAY, -DAY)), false);
        startService();
        await(() -> states.size() == 2);
        assertEquals(Arrays.asList("INVALID", "INVALID"), states);
    }

    @Test
    public void discoverySendsConnectRequestToLoopbackOnlyWithNetwork() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.setName("PayPoint ECR");
        shadowOf(adapter).setAddress("00:1A:2B:3C:4D:FF");
        configureSsl(keyStore(certificate(ca, -DAY, DAY)), false);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is cleared before the start so the service begins without one; the
        // adapter name and address set above let the request be found by name and its address
        // checked.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        try (DatagramSocket listener = new DatagramSocket(new InetSocketAddress(LOOPBACK, 65004))) {
            startService();
            // No request may carry the name within 1.5 s while there is no network.
            assertNull(nextRequest(listener, "PayPoint ECR", 1500));
            // Restores the network and delivers CONNECTIVITY_ACTION by idling the looper, after
            // which requests are expected.
            shadowOf(connectivity).setActiveNetworkInfo(network);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(getMainLooper()).idle();

            byte[][] request = nextRequest(listener, "PayPoint ECR", 10_000);
            assertNotNull("no connect request with a network", request);
            // getByAddress accepts only 4 or 16 bytes; the address must be the wildcard or a
            // non-loopback address of a local interface.
            InetAddress ip = InetAddress.getByAddress(request[1]);
            assertTrue(ip.toString(), ip.isAnyLocalAddress() || !ip.isLoopbackAddress() && NetworkInterface.getByInetAddress(ip) != null);
            // Tag 3 must be the six raw bytes of the address set on the adapter, and tag 4 the
            // single byte 1.
            assertArrayEquals(new byte[] {0x00, 0x1A, 0x2B, 0x3C, 0x4D, (byte) 0xFF}, request[3]);
            assertArrayEquals(new byte[] {1}, request[4]);
        }
    }

    private void startService() {
        // create then startCommand(0, 1) runs onCreate and onStartCommand; the controller is kept
        // for tearDown.
        service = Robolectric.buildService(BluetoothService.class, new Intent(app, BluetoothService.class))
                .create().startCommand(0, 1);
    }

    private SharedPreferences.Editor settings() {
        // The same preference file PclUtilities uses; callers commit synchronously before starting
        // the service.
        return app.getSharedPreferences(PclUtilities.PREFERENCE_FILE, Context.MODE_PRIVATE).edit();
    }

    /** A terminal with one bulk IN/OUT interface, attached with permission granted. */
    private UsbDevice plugUsbTerminal() {
        // One CDC data interface with bulk IN endpoint 0x81 (USB_DIR_IN 0x80 | 1) and OUT endpoint
        // 0x02, each with 64-byte packets.
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        serial.setEndpoints(new Parcelable[] {
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "terminal", 0, 50);
        configuration.setInterfaces(new Parcelable[] {serial});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Stand-in",
                "Terminal", "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // true grants permission, so the service can open the device without asking.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** A certificate signed by the issuer, valid from now + from to now + to (ms). */
    private static HeldCertificate certificate(HeldCertificate issuer, long from, long to) {
        long now = System.currentTimeMillis();
        // Both offsets use the same now, so -DAY..DAY spans 48 hours around the present.
        return new HeldCertificate.Builder().signedBy(issuer).validityInterval(now + from, now + to).build();
    }

    /** A PKCS12 key store file with the certificate, its key and the CA; returns its path. */
    private String keyStore(HeldCertificate certificate) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty store before the entry is added.
        keyStore.load(null, null);
        // The chain is the leaf then the CA, so the server can present the full chain.
        keyStore.setKeyEntry("pcl", certificate.keyPair().getPrivate(), PASSWORD.toCharArray(),
                new Certificate[] {certificate.certificate(), ca.certificate()});
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, PASSWORD.toCharArray());
        }
        return file.getPath();
    }

    /** Configures the TLS bridge on a free port, with the CA as trust store when asked; returns the port. */
    private int configureSsl(String keyStorePath, boolean trustCa) throws Exception {
        // The CA's PEM is always written, but its path reaches settings only when trustCa is true.
        File trustStore = tmp.newFile();
        Files.write(trustStore.toPath(), ca.certificatePem().getBytes(StandardCharsets.US_ASCII));
        int port;
        // Port 0 picks a free port; the socket closes at once so the service can bind that number.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName(LOOPBACK))) {
            port = free.getLocalPort();
        }
        // Putting null as the trust store path removes that key from the preferences.
        settings().putString(BluetoothService.PREF_SSL_KEY_STORE_PATH, keyStorePath)
                .putString(BluetoothService.PREF_SSL_KEY_STORE_PASSWORD, PASSWORD)
                .putString(BluetoothService.PREF_SSL_TRUST_STORE_PATH, trustCa ? trustStore.getPath() : null)
                .putInt(BluetoothService.PREF_SSL_PORT, port).commit();
        return port;
    }

    /** The local port the bridge forwards to, played by the test. */
    private static ServerSocket localPort() throws Exception {
        ServerSocket local = new ServerSocket();
        // Lets consecutive tests rebind 5184 while an earlier connection on it lingers in
        // TIME_WAIT.
        local.setReuseAddress(true);
        local.bind(new InetSocketAddress(LOOPBACK, LOCAL_PORT));
        // accept times out after 10 s instead of hanging the test.
        local.setSoTimeout(10_000);
        return local;
    }

    private SSLSocket connectTls(int port, HeldCertificate clientCertificate) throws Exception {
        HandshakeCertificates tls = new HandshakeCertificates.Builder().heldCertificate(clientCertificate)
                .addTrustedCertificate(ca.certificate()).build();
        Socket plain = connect(port);
        // Layers TLS over the already connected plain socket (autoClose true closes both
        // together); the client presents its certificate and trusts only the test CA.
        return (SSLSocket) tls.sslSocketFactory().createSocket(plain, LOOPBACK, port, true);
    }

    /** Connects to 127.0.0.1:port as soon as something listens there. */
    private static Socket connect(int port) throws Exception {
        // Retries every 20 ms on ConnectException for up to 10 s, then rethrows the last failure.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            try {
                Socket socket = new Socket(LOOPBACK, port);
                socket.setSoTimeout(10_000);
                return socket;
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    private static String read(Socket socket, int length) throws Exception {
        byte[] bytes = new byte[length];
        // Blocks until exactly length bytes arrive, or throws on end of stream or timeout.
        new DataInputStream(socket.getInputStream()).readFully(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    private static byte[] readFrame(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The 2-byte big-endian length is read unsigned, as DFS13Frame.frame writes it: 00 0C
        // gives a 12-byte payload.
        byte[] payload = new byte[in.readUnsignedShort()];
        in.readFully(payload);
        return payload;
    }

    /**
     * The next connect request on the listener that carries the name (others on this port are
     * skipped), as its values by tag (1 IP, 2 name, 3 MAC, 4 SSL), or null when none comes in time.
     */
    private static byte[][] nextRequest(DatagramSocket listener, String name, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The one 512-byte packet is reused; each receive sets its length to that datagram's size.
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        while (System.currentTimeMillis() < end) {
            // Each wait uses the time left, at least 1 ms, because a timeout of 0 would wait
            // forever.
            listener.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
            try {
                listener.receive(packet);
            } catch (SocketTimeoutException e) {
                return null;
            }
            byte[] data = packet.getData();
            // Fixed first byte, then the body length: a 40-byte datagram must carry 38.
            assertEquals(0x70, data[0]);
            assertEquals(packet.getLength() - 2, data[1] & 0xFF);
            byte[][] values = new byte[5][];
            // Walks tag, length and value entries: an entry at 2 with length 4 puts the next one
            // at 8. The tag indexes values, so tags must be 0..4.
            for (int i = 2; i < packet.getLength(); i += 2 + (data[i + 1] & 0xFF)) {
                values[data[i]] = Arrays.copyOfRange(data, i + 2, i + 2 + (data[i + 1] & 0xFF));
            }
            // Datagrams whose tag 2 name differs are skipped, and waiting goes on.
            if (name.equals(new String(values[2], StandardCharsets.UTF_8))) {
                return values;
            }
        }
        return null;
    }

    /** A USB connection to a terminal whose interface another driver holds: claiming it fails. */
    @Implements(UsbDeviceConnection.class)
    public static class BusyUsbConnection extends ShadowUsbDeviceConnection {
        /**
         * Static, so the test reads counts summed over every shadow instance the service creates.
         */
        static final AtomicInteger claims = new AtomicInteger();
        static final AtomicInteger closes = new AtomicInteger();

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            claims.incrementAndGet();
            // Every claim fails, as if another driver held the interface.
            return false;
        }

        @Implementation
        protected void close() {
            // Only counts the close and does not call the superclass.
            closes.incrementAndGet();
        }
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        // Idling the looper runs broadcasts and posted work between checks, and the 10 ms sleep
        // lets the service's threads progress.
        while (!condition.call()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
