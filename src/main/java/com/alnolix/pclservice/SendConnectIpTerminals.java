/*
 * Runs a background loop that broadcasts a UDP connect request to port 65004, carrying this
 * device's name, MAC address, IPv4 address and SSL choice. On each pass, if no PCL connection is
 * flagged and Android reports a connected active network, a native routine encodes the request
 * into a 200-byte buffer. The request is then sent from a new broadcast-enabled socket, followed
 * by a half-second pause. Other threads steer the loop through quit(), setPclIsConnected() and
 * setBroadcastAdress(), and the task ends only after quit() has been called.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

class SendConnectIpTerminals extends AsyncTask<Void, Void, Boolean> {

    final static String TAG = "PCLSERVICELIB_2.09.02";

    static private final int DISCOVER_SEND_PORT = 65004;

    boolean isSSL = false;
    InetAddress broadcastAdress;
    String name;
    String macAddress;
    Context context;
    /**
     * Volatile so that writes made by quit() and setPclIsConnected() on other threads are seen by
     * the loop in doInBackground.
     */
    private volatile boolean exitTask = false;
    private volatile boolean pclIsConnected = false;

    public SendConnectIpTerminals(String name, String macAddress, Context context, boolean isSSL, InetAddress broadcast) {
        this.name = name;
        this.macAddress = macAddress;
        this.context = context;
        this.isSSL = isSSL;
        broadcastAdress = broadcast;
    }

    public void quit() {
        exitTask = true;
    }

    public void setPclIsConnected(boolean isConnected) {
        pclIsConnected = isConnected;
    }

    public void setBroadcastAdress(InetAddress broadcastAddress) {
        broadcastAdress = broadcastAddress;
    }

    /**
     * Repeatedly broadcasts an encoded connect request while not connected and a network
     * is available, until quit() is called.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        DatagramSocket clientSocket = null;
        boolean connectRequestEncoded = false;
        while (!exitTask) {
            if (!pclIsConnected && isNetworkAvailable()) {
                try {
                    // One-element array used as an out-parameter: the native encoder stores the
                    // encoded length in element 0, which then sets the packet length.
                    int sizeOfEncodedRequest[] = new int[1];
                    byte bEncodedRequest[] = new byte[200];
                    long ipAddress = getIPAddress();
                    byte macAddressByteArray[] = macStringToByteArray(macAddress);
                    // The int cast keeps the low 32 bits of the value from getIPAddress, so a last
                    // octet of 128 or more gives a negative int with the same bit pattern.
                    connectRequestEncoded = encodeConnectRequestC((int) ipAddress, name.getBytes(), name.getBytes().length, macAddressByteArray,
                            macAddressByteArray.length, (isSSL) ? 1 : 0, bEncodedRequest, sizeOfEncodedRequest);
                    PclService.PclLog.d(TAG, "encodeConnectRequest:name=" + name + " mac=" + macAddress);
                    if (!connectRequestEncoded) {
                        // Exceptions thrown in this block are caught below and logged, and the
                        // loop tries again on its next pass.
                        throw new Exception("Unable to encode TLV_Tree");
                    }
                    clientSocket = new DatagramSocket();
                    clientSocket.setBroadcast(true);

                    DatagramPacket sendPacket = new DatagramPacket(bEncodedRequest, sizeOfEncodedRequest[0], broadcastAdress, DISCOVER_SEND_PORT);
                    clientSocket.send(sendPacket);
                    Thread.sleep(500);
                } catch (Exception e) {
                    Log.e(this.getClass().getName(), "Exception", e);
                } finally {
                    if (clientSocket != null)
                        clientSocket.close();
                }
            }
        }
        // Reports whether the most recent encoding succeeded, or false if none was attempted.
        return connectRequestEncoded;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private native boolean encodeConnectRequestC(int ipAddress,
                                                 byte name[],
                                                 int nameLength,
                                                 byte macAddress[],
                                                 int macAddressLength,
                                                 int ssl,
                                                 byte bEncodedRequest[],
                                                 int sizeOfEncodedRequest[]);

    private static byte[] macStringToByteArray(String macString) {

        // Each token is parsed as hex; fewer than six tokens leave trailing zero bytes, more than
        // six throw ArrayIndexOutOfBoundsException, and a non-hex token throws
        // NumberFormatException.
        byte[] mac = new byte[6];
        String tokens[] = macString.toLowerCase().split(":");
        for (int i = 0; i < tokens.length; i++) {
            mac[i] = (byte) Integer.parseInt(tokens[i], 16);
        }
        return mac;
    }

    /**
     * Returns the first non-loopback IPv4 address found while walking interfaces in enumeration
     * order, packed by ipToLong, or 0 when there is none or the enumeration throws.
     */
    public long getIPAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // IPv6 host strings contain a colon, so its absence marks an IPv4 address.
                        boolean isIPv4 = (sAddr.indexOf(':') < 0);

                        if (isIPv4)
                            return ipToLong(sAddr);
                    }
                }
            }
        } catch (Exception ex) {
            Log.d(this.getClass().getName(), "Error:"+ex);
        }
        return 0;
    }

    public long ipToLong(String ipAddress) {
        long result = 0;

        String[] atoms = ipAddress.split("\\.");

        for (int i = 0; i < atoms.length; i++)
            result += (long) (Integer.parseInt(atoms[i]) * Math.pow(256, i));

        return result;
    }

    private InetAddress getBroadcastAdress(Context context) {
        WifiManager wifi = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            // Bytes are taken lowest first, so the low byte of the int becomes the first octet of
            // the address.
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        try {
            return InetAddress.getByAddress(quads);
        } catch (UnknownHostException e) {
            Log.i(this.getClass().getName(), "Error" + e);
        }
        return null;
    }
}
