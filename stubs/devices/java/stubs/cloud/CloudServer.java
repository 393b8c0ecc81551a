/*
 * Stand-in for the cloud service that commands card terminals over the internet: its REST login
 * and its JSON WebSocket. Test code only; it serves HTTPS on 127.0.0.1 with a self-made certificate,
 * which start() puts in the JVM's default trust store (javax.net.ssl.trustStore), so clients that
 * check certificates and host names the platform's way accept it.
 */
package stubs.cloud;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.host.PaymentHost;
import stubs.terminal.TerminalLogic;

/**
 * Cloud service. {@code POST /api/login} with {"login":{"username","password"}} answers
 * {"token", "terminals"} for the credentials it was made with, else 401. {@code /ws/json} upgrades to
 * a WebSocket when "authorization: bearer &lt;token&gt;" names a token it issued. Each WebSocket
 * message is {"NetsRequest":{"MessageHeader":{"$":{"TerminalID",..}}, "&lt;Method&gt;": body}}; each
 * answer is {"NetsResponse":{"MessageHeader": the request's header, "&lt;Event&gt;": body}}. One
 * {@link TerminalLogic} per terminal id; its host requests are answered at once by
 * {@link PaymentHost#authorise}. Answers go to the WebSocket that sent the request. Every
 * WebSocket message is handled on that WebSocket's reader thread. A transfer first sends the
 * card's CardInfoAll (the app keeps CardInfoAll on); the last result admin code ends with a
 * LastFinancialResult instead of a Dfs13LocalMode.
 */
public class CloudServer {

    /** MethodRejected codes of this stand-in: unknown terminal, method not supported. */
    public static final int REJECT_UNKNOWN_TERMINAL = 7001, REJECT_NOT_SUPPORTED = 7002;
    /** The full card number of the terminal's test card (TerminalLogic's PAN ending). */
    public static final String CARD_PAN = "476173900101" + TerminalLogic.CARD_LAST_DIGITS;

    private final String user;
    private final String password;
    private final Map<String, TerminalLink> terminals = new LinkedHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<WebSocket> openSockets = new CopyOnWriteArrayList<>();
    private final JSONObject properties;
    private final SecureRandom random = new SecureRandom();
    private MockWebServer server;

    public CloudServer(String user, String password, String... terminalIds) {
        this.user = user;
        this.password = password;
        for (String id : terminalIds) {
            terminals.put(id, new TerminalLink(id));
        }
        properties = obj("Version", "1.0.0", "TerminalType", "CLOUD", "TerminalSwVersion", "1.0.0", "SiteID", "0001",
                "MethodRejectInfo", "", "TerminalDeviceData_TLD", "", "MethodRejectCode", 0,
                "LogFilePrefix", "cloud", "LogFilePath", "", "HostIpAddress", "127.0.0.1",
                "VendorInfoExtended", "PayPoint", "DeviceString", "", "MultiInstanceConfigFile", "",
                "ClientID", "", "TraceLevel", 3, "BaudRate", 57600, "ComPort", 1, "HostPort", 9670,
                "IndicateEotTransaction", 1, "CutterSupport", 0, "PrinterWidth", 32, "DisplayWidth", 20,
                "PowerCycleCheck", 0, "TidSupervision", 1, "AutoGetCustomerInfo", 1, "TerminalReady", 1,
                "UseDisplayTextID", 1, "UseExtendedLocalMode", 1, "SerialDriver", "websocket",
                "MsgRouterOn", 0, "MsgRouterIpAddress", "127.0.0.1", "MsgRouterPort", 6000,
                "UseSplitDisplayText", 0, "SocketListener", 0, "SocketListenerAddress", "127.0.0.1",
                "SocketListenerPort", 6001, "LogAutoDeleteDays", 14, "AlwaysUseTotalAmountInExtendedLM", 0,
                "UseMultiInstance", 1, "BluetoothTunnel", 0, "PreventLoyaltyFromPurchase", 0,
                "EnableEcrForm", 0, "EcrFormLanguage", "EN", "PinByPass", 0, "DelegateCommunication", 0,
                "EnableStoreBox", 0, "StoreBoxAPIHost", "", "StoreBoxAuthToken", "");
    }

    /**
     * Starts HTTPS on an ephemeral port of 127.0.0.1; returns "127.0.0.1:&lt;port&gt;" for the connection
     * wizard. The JVM's default trust store then holds just this server's certificate.
     */
    public String start() throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .commonName("127.0.0.1").addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("localhost").build();
        trust(certificate);
        HandshakeCertificates tls = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        server = new MockWebServer();
        server.useHttps(tls.sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return route(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return "127.0.0.1:" + server.getPort();
    }

    /** Writes the certificate to a new trust store file and makes it the JVM's default trust store. */
    private static void trust(HeldCertificate certificate) throws IOException {
        File file = File.createTempFile("cloud-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("cloud", certificate.certificate());
            store.store(out, "cloud".toCharArray());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "cloud");
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
    }

    /** Closes the open WebSockets, as the service does when it drops its clients; the server stays up. */
    public void closeWebSockets() {
        for (WebSocket socket : openSockets) {
            socket.close(1001, "Server shutdown");
        }
        openSockets.clear();
    }

    /** Closes the open WebSockets, then stops the server. */
    public void shutdown() throws IOException {
        closeWebSockets();
        if (server != null) {
            server.shutdown();
        }
    }

    /** A copy of the BAXI properties the cloud holds (defaults, then what SetBaxiProperties stored). */
    public JSONObject getProperties() {
        synchronized (properties) {
            try {
                return new JSONObject(properties.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private MockResponse route(RecordedRequest request) {
        String path = request.getPath();
        if ("/api/login".equals(path) && "POST".equals(request.getMethod())) {
            return login(request.getBody().readUtf8());
        }
        if ("/ws/json".equals(path)) {
            String auth = request.getHeader("authorization");
            if (auth != null && auth.regionMatches(true, 0, "bearer ", 0, 7) && tokens.contains(auth.substring(7))) {
                return new MockResponse().withWebSocketUpgrade(new Session());
            }
            return new MockResponse().setResponseCode(401);
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse login(String body) {
        try {
            JSONObject login = new JSONObject(body).getJSONObject("login");
            if (user.equals(login.optString("username")) && password.equals(login.optString("password"))) {
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                StringBuilder token = new StringBuilder();
                for (byte b : bytes) {
                    token.append(String.format("%02x", b));
                }
                tokens.add(token.toString());
                JSONObject answer = obj("token", token.toString(),
                        "terminals", new JSONArray(new ArrayList<>(terminals.keySet())));
                return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                        .setBody(answer.toString());
            }
        } catch (JSONException e) {
            // malformed login: refused like wrong credentials
        }
        return new MockResponse().setResponseCode(401);
    }

    /** One app WebSocket: parses NetsRequests and hands them to the terminal they name. */
    private class Session extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            openSockets.add(webSocket);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject request = new JSONObject(text).getJSONObject("NetsRequest");
                JSONObject header = request.getJSONObject("MessageHeader");
                String method = null;
                for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!"MessageHeader".equals(key)) {
                        method = key;
                    }
                }
                TerminalLink link = terminals.get(header.getJSONObject("$").optString("TerminalID"));
                if (link == null) {
                    send(webSocket, header, "MethodRejected",
                            obj("Code", REJECT_UNKNOWN_TERMINAL, "Info", "Unknown terminal"));
                } else {
                    synchronized (link) {
                        link.socket = webSocket;
                        link.header = header;
                        link.handle(String.valueOf(method), request.opt(method));
                    }
                }
            } catch (JSONException e) {
                webSocket.close(1003, "Not a NetsRequest");
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            openSockets.remove(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            openSockets.remove(webSocket);
        }
    }

    private static void send(WebSocket socket, JSONObject header, String event, Object body) {
        socket.send(obj("NetsResponse", obj("MessageHeader", header, event, body)).toString());
    }

    /** A JSONObject of the given key/value pairs. */
    private static JSONObject obj(Object... pairs) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                o.put((String) pairs[i], pairs[i + 1]);
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A terminal behind the cloud; its output goes to the WebSocket of the request being handled. */
    private class TerminalLink implements TerminalLogic.Output {
        final TerminalLogic logic;
        WebSocket socket;
        JSONObject header;
        /** Count of Open requests, reported as the local mode's SessionNumber. */
        int session;
        /** Between Open and Close: only an open terminal reports itself ready. */
        boolean open;

        TerminalLink(String terminalId) {
            logic = new TerminalLogic(terminalId, this);
        }

        void handle(String method, Object body) throws JSONException {
            JSONObject args = body instanceof JSONObject ? (JSONObject) body : new JSONObject();
            switch (method) {
                case "BaxiProperties":
                    JSONObject props = getProperties().put("TerminalID", logic.getTerminalId());
                    emit("BaxiProperties", props);
                    break;
                case "Open":
                    session++;
                    open = true;
                    emit("Dfs13TerminalReady", new JSONObject());
                    break;
                case "Dfs13TransferAmount":
                    // the card is read first: its data goes to the ECR, which has CardInfoAll on
                    emit("CardInfoAll", obj("BankAgent", "", "CardFee", "", "CardRestrictions", "",
                            "CardValidation", "", "CountryCode", "578", "CustomerId", "", "ICCGroupId", "",
                            "InformationField1", "", "InformationField2", "", "IssuerId", 3, "PAN", CARD_PAN,
                            "PspCommand", "", "PspVasId", "", "StatusCode", "", "TCC", "",
                            "Track2", CARD_PAN + "=2512201", "VAS", ""));
                    logic.transferAmount(Integer.parseInt(args.getString("TransactionType")),
                            Integer.parseInt(args.getString("Amount1")), args.optString("OperId"));
                    break;
                case "Dfs13Administration":
                    logic.administration(args.getInt("AdmCode"), args.optString("OperId"));
                    break;
                case "SetBaxiProperties":
                    synchronized (properties) {
                        for (Iterator<String> keys = args.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            properties.put(key, args.get(key));
                        }
                    }
                    emit("SetBaxiProperties", new JSONObject());
                    if (open) {
                        emit("Dfs13TerminalReady", new JSONObject());
                    }
                    break;
                case "Close":
                    // ends the terminal session; the WebSocket stays for the next Open
                    open = false;
                    break;
                default:
                    emit("MethodRejected", obj("Code", REJECT_NOT_SUPPORTED, "Info", "Method not supported: " + method));
            }
        }

        private void emit(String event, Object body) {
            send(socket, header, event, body);
        }

        @Override
        public void displayText(String text) {
            // Source 1: the terminal's display; TextID 0: free text
            emit("Dfs13DisplayText", obj("$", obj("Source", 1, "TextID", 0), "_", text));
        }

        @Override
        public void printText(String text) {
            emit("Dfs13PrintText", obj("Text", text));
        }

        /**
         * Every field the app reads; the stand-in card has no chip data, so those fields are empty.
         * The last result goes as LastFinancialResult, which also has IssuerId, AccumulatorUpdate and
         * AcquirerMerchantID.
         */
        @Override
        public void localMode(TerminalLogic.Outcome o) {
            boolean transfer = o.transactionType <= TerminalLogic.REVERSE;
            String reason = o.result == TerminalLogic.DECLINED ? "DECLINED BY HOST"
                    : o.result == TerminalLogic.CANCELLED ? "CANCELLED" : o.result == TerminalLogic.FAILED ? "FAILED" : "";
            emit(o.transactionType == TerminalLogic.LAST_RESULT ? "LastFinancialResult" : "Dfs13LocalMode",
                    obj("AccountType", "", "AED", "", "AID", "", "ATC", "", "BankAgent", "",
                    "CardIssuerName", "", "EncryptedPAN", "", "IAC", "", "OptionalData", "",
                    "OrganisationNumber", "", "TCC", "", "IssuerID", 0, "IssuerId", 0, "SurchargeAmount", 0,
                    "AccumulatorUpdate", 0, "AcquirerMerchantID", "",
                    "RejectionSource", o.result == TerminalLogic.DECLINED ? 1 : reason.isEmpty() ? 0 : 2,
                    "RejectionReason", reason, "ResponseCode", o.responseCode, "Result", o.result,
                    "ResultData", o.timestamp,
                    "SequenceNumber", transfer && o.stanAuth.length() >= 6 ? o.stanAuth.substring(0, 6) : "",
                    "SessionNumber", String.valueOf(session), "StanAuth", o.stanAuth, "TerminalID", o.terminalId));
        }

        /** The cloud's messages carry no report data; the printed report holds the totals. */
        @Override
        public void reportData(int admCode, String data) {
        }

        @Override
        public void hostRequest(byte[] request) {
            logic.hostAnswer(PaymentHost.authorise(request));
        }
    }
}
