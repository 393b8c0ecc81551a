/*
 * Stand-in for the payment host: the server at the far end of the card terminal's host link that
 * authorises card payments. Test code only; it listens on 127.0.0.1.
 */
package stubs.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Payment host. Messages are plain ASCII, with no length header: one TCP read is one request and
 * each request gets one answer.
 * <ul>
 * <li>request (22 bytes): {@code "AUTH"} + transfer type char ({@code '0'} purchase, {@code '1'}
 * refund, {@code '2'} reverse) + amount (11 digits, minor units) + STAN (6 digits), e.g.
 * {@code "AUTH000000001250000001"};</li>
 * <li>answer: {@code "00"} + approval code (6 digits) when approved (amount above zero, up to
 * {@link #LIMIT}), {@code "05"} when declined (amount zero or over the limit), {@code "30"} when
 * the request is malformed. The approval
 * code is computed from the request: (STAN * 7919 + amount) mod 1000000.</li>
 * </ul>
 */
public class PaymentHost {

    public static final String APPROVED = "00";
    public static final String DECLINED = "05";
    public static final String FORMAT_ERROR = "30";
    /** Largest amount approved, in minor units (1000.00). */
    public static final long LIMIT = 100000;

    private static final Pattern REQUEST = Pattern.compile("AUTH([0-2])(\\d{11})(\\d{6})");

    private ServerSocket serverSocket;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    /** Builds an authorisation request; type is the transfer type code (0x30..0x32). */
    public static byte[] request(int type, int amount, int stan) {
        return String.format("AUTH%c%011d%06d", (char) type, amount, stan % 1000000)
                .getBytes(StandardCharsets.US_ASCII);
    }

    /** Answers one request (pure: the answer depends on the request alone). */
    public static byte[] authorise(byte[] request) {
        Matcher m = REQUEST.matcher(new String(request, StandardCharsets.US_ASCII));
        String answer;
        if (!m.matches()) {
            answer = FORMAT_ERROR;
        } else {
            long amount = Long.parseLong(m.group(2));
            long stan = Long.parseLong(m.group(3));
            answer = amount > 0 && amount <= LIMIT
                    ? APPROVED + String.format("%06d", (stan * 7919 + amount) % 1000000)
                    : DECLINED;
        }
        return answer.getBytes(StandardCharsets.US_ASCII);
    }

    /** Response code of an answer: its first two chars ("00" approved). */
    public static String responseCode(byte[] answer) {
        String s = new String(answer, StandardCharsets.US_ASCII);
        return s.length() >= 2 ? s.substring(0, 2) : FORMAT_ERROR;
    }

    /** Approval code of an approved answer, else an empty string. */
    public static String approvalCode(byte[] answer) {
        String s = new String(answer, StandardCharsets.US_ASCII);
        return s.startsWith(APPROVED) && s.length() >= 8 ? s.substring(2, 8) : "";
    }

    /** Starts the server on an ephemeral port of 127.0.0.1 and returns that port. */
    public int start() throws IOException {
        return start(0);
    }

    /** Starts the server on the given port of 127.0.0.1 (0: ephemeral) and returns the port. */
    public int start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptConnections();
            }
        }, "PaymentHost-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    /** Closes the listening socket and every open connection. */
    public void stop() {
        closeQuietly(serverSocket);
        for (Socket client : clients) {
            closeQuietly(client);
        }
        clients.clear();
    }

    private void acceptConnections() {
        try {
            while (true) {
                final Socket client = serverSocket.accept();
                clients.add(client);
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, "PaymentHost-" + client.getPort());
                worker.setDaemon(true);
                worker.start();
            }
        } catch (IOException e) {
            // the server socket was closed by stop()
        }
    }

    /** Answers requests on one connection until the peer closes it. */
    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(authorise(Arrays.copyOf(buffer, n)));
                out.flush();
            }
        } catch (IOException e) {
            // connection dropped
        } finally {
            clients.remove(client);
            closeQuietly(client);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
        }
    }
}
