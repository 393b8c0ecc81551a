package eu.quamera.baxi.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A TCP client socket to one port and address. One thread reads (pollReceive) while others may
 * send; socketClose from any thread ends a blocked read with -1.
 */
public class SocketIO {

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final int port;
    private final String ipAddress;
    private volatile Socket socket;

    public SocketIO(int port, String ipAddress) {
        this.port = port;
        this.ipAddress = ipAddress;
    }

    /**
     * Closes any previous connection and connects anew.
     *
     * @return true when connected
     */
    public boolean connect() {
        socketClose();
        Socket s = new Socket();
        // Stored before connecting, so socketClose can abort a connect in progress.
        socket = s;
        try {
            s.connect(new InetSocketAddress(ipAddress, port), CONNECT_TIMEOUT_MS);
            s.setTcpNoDelay(true);
            return true;
        } catch (IOException e) {
            closeQuietly(s);
            return false;
        }
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    /**
     * Writes all bytes. A java.net.Socket write does not time out (it returns once the bytes are in
     * the system's send buffer), so timeoutMs is not applied.
     *
     * @return the number of bytes sent, or -1 when not connected or the write failed
     */
    public int send(byte[] data, int timeoutMs) {
        Socket s = socket;
        if (s == null || !isConnected()) {
            return -1;
        }
        try {
            OutputStream out = s.getOutputStream();
            synchronized (this) {
                out.write(data);
                out.flush();
            }
            return data.length;
        } catch (IOException e) {
            closeQuietly(s);
            return -1;
        }
    }

    /**
     * Reads what has arrived, waiting up to timeoutMs (0 waits without limit).
     *
     * @return bytes read into buf (at most max), 0 on timeout, -1 when the connection is closed or
     * broken
     */
    public int pollReceive(byte[] buf, int max, int timeoutMs) {
        Socket s = socket;
        if (s == null || !isConnected()) {
            return -1;
        }
        try {
            s.setSoTimeout(timeoutMs);
            InputStream in = s.getInputStream();
            int n = in.read(buf, 0, Math.min(max, buf.length));
            if (n < 0) {
                closeQuietly(s);
                return -1;
            }
            return n;
        } catch (SocketTimeoutException e) {
            return 0;
        } catch (IOException e) {
            closeQuietly(s);
            return -1;
        }
    }

    public void socketClose() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            closeQuietly(s);
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
