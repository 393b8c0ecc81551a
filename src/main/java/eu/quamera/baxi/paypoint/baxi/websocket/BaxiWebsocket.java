/*
 * Connects the app to a payment terminal through a REST login and a WebSocket channel that carries
 * JSON requests and events. The caller first supplies credentials with setLoginSettings, then
 * getAvailableTerminals logs in, stores the bearer token and picks the first allowed terminal, and
 * open() builds the socket, asks for the terminal's properties and sends an Open request. Incoming
 * frames go through processWebsocketMessage, which drops messages for other terminals, classifies
 * the rest with getBaxiEventType and hands them to the fire_ methods that notify every registered
 * listener. The property getters and setters share one map that the constructor seeds with
 * defaults and that each properties reply overwrites; writePropertiesToFile pushes part of it back
 * over the socket. Connection state lives in two flags: one for the terminal session, set by the
 * fire_OnConnected and fire_OnDisconnected paths, and one for the socket, set by the OkHttp
 * callbacks.
 */
package eu.quamera.baxi.paypoint.baxi.websocket;

import android.content.Context;
import android.util.Log;

import eu.quamera.baxi.client.AdministrationArgs;
import eu.quamera.baxi.client.BarcodeReaderEventArgs;
import eu.quamera.baxi.client.BaxiErrorEventArgs;
import eu.quamera.baxi.client.DisplayTextEventArgs;
import eu.quamera.baxi.client.JsonReceivedEventArgs;
import eu.quamera.baxi.client.LastFinancialResultEventArgs;
import eu.quamera.baxi.client.LocalModeEventArgs;
import eu.quamera.baxi.client.PrintTextEventArgs;
import eu.quamera.baxi.client.SendJsonArgs;
import eu.quamera.baxi.client.SendTldArgs;
import eu.quamera.baxi.client.StdRspReceivedEventArgs;
import eu.quamera.baxi.client.TLDReceivedEventArgs;
import eu.quamera.baxi.client.TerminalReadyEventArgs;
import eu.quamera.baxi.client.TransferAmountArgs;
import eu.quamera.baxi.client.TransferCardDataArgs;
import eu.quamera.baxi.ef.BaxiEF;
import eu.quamera.baxi.ef.BaxiEFEventListener;
import eu.quamera.baxi.ef.CardEventArgs;
import eu.quamera.baxi.ef.CardInfoAllArgs;
import eu.quamera.baxi.ef.CardStatus;
import eu.quamera.baxi.paypoint.baxi.BaxiWrapper;
import eu.quamera.baxi.paypoint.baxievents.BaxiEventType;
import eu.quamera.baxi.paypoint.common.enums.TerminalConnection;
import eu.quamera.baxi.paypoint.common.enums.TerminalConnectionSetting;
import eu.quamera.baxi.paypoint.common.persistence.PropertyValue;
import eu.quamera.baxi.paypoint.common.util.PayPointUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the BaxiWrapper contract over a WebSocket while extending BaxiEF, and keeps its own
 * listener list instead of relying on the superclass for event delivery.
 */
public class BaxiWebsocket extends BaxiEF implements BaxiWrapper {

    private static final String LOG_TAG = BaxiWebsocket.class.getName();

    /**
     * Default endpoints that setApiAddress replaces; the login request posts to this value plus
     * "/login".
     */
    private String apiEndPointRest = "https://10.20.81.11:8080/api";
    /**
     * Read only when initializeWebsocket builds the upgrade request, so changing the address
     * affects the next connection, not the current one.
     */
    private String apiEndPointWebSocket = "wss://10.20.81.11:8080/ws/json";
    /**
     * Sent as plain fields of the login body; both stay empty until setLoginSettings supplies
     * them.
     */
    private String apiUsername = "";
    private String apiPassword = "";
    /**
     * Filled from the "token" field of the login reply and sent as the bearer authorization header
     * when the socket connects, so getAvailableTerminals must run before open() for the header to
     * carry it.
     */
    private String jsonWebToken = "";
    /**
     * Replaced as a whole by each successful login reply; getAvailableTerminals hands out this
     * reference.
     */
    private List<String> terminals = new ArrayList<>();
    /**
     * Stamped into every outgoing message header and compared against every incoming header, so it
     * controls both directions. It is null when the login reply lists no terminals, and then every
     * incoming NetsResponse is dropped.
     */
    private String selectedTerminalId;
    /**
     * Terminal-session flag, not socket state: fire_OnConnected sets it, fire_OnDisconnected and
     * close() clear it, and isOpen reports it.
     */
    private boolean isTerminalConnected = false;
    /**
     * Written by OkHttp callback threads and read by open() on the caller's thread; volatile makes
     * the close or failure visible to the next open() without locking.
     */
    private volatile boolean isWebsocketClosed = false;

    /**
     * Property name to typed value. Every getter calls get(key) and dereferences the result, so
     * each key a getter reads must have been put by initializeBaxiProperties; the constructor
     * makes that true from the start.
     */
    private HashMap<String, PropertyValue> baxiProperties = new HashMap<>();

    /**
     * Listeners are notified from the WebSocket reader thread while the app may add or remove
     * them; a copy-on-write list lets each fire_ loop walk a snapshot without a
     * ConcurrentModificationException.
     */
    private List<BaxiEFEventListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Content type of the login POST body.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Null until initializeWebsocket runs. The send methods dereference it directly, so open() or
     * initializeConnection must come first.
     */
    private WebSocket ws;

    /**
     * Seeding from an empty "BaxiProperties" object makes every optString/optInt fall back to its
     * default, so getters work before the terminal reports anything; for example getPrinterWidth
     * returns 24 and getHostPort returns 9670 at this point.
     */
    public BaxiWebsocket(Context context) {
        super(context);
        initializeBaxiProperties(generateEmptyBaxiProperties());
    }

    /***
     * Assigns user credential details for login (REST API). Specific credentials differ based on connection method.
     *
     * @param credentials Map containing Baxi REST API login credentials
     */
    @Override
    public void setLoginSettings(Map<TerminalConnectionSetting, String> credentials) {
        // Only the keys present in the map are applied; a setting that is absent keeps its earlier
        // value, and unrecognised setting types are only logged.
        for (TerminalConnectionSetting credentialType : credentials.keySet()) {
            if (credentialType == TerminalConnectionSetting.USERNAME) {
                apiUsername = credentials.get(credentialType);
            } else if (credentialType == TerminalConnectionSetting.PASSWORD) {
                apiPassword = credentials.get(credentialType);
            } else if (credentialType == TerminalConnectionSetting.SERVER_ADDRESS) {
                // Rewrites both endpoints together from one host[:port] string, so the REST and
                // WebSocket addresses always point at the same server.
                setApiAddress(credentials.get(credentialType));
            } else {
                Log.d(LOG_TAG, "Unknown login credential type: " + credentialType);
            }
        }
    }

    private void setApiAddress(String apiAddress) {
        apiEndPointRest = String.format("https://%s/api", apiAddress);
        apiEndPointWebSocket = String.format("wss://%s/ws/json", apiAddress);
    }

    /***
     * Obtains a JSON Web Token, fetches the allowed terminal(s) list, and sets the first available terminal as the active one.
     * The network request runs on a separate thread, which is joined before returning.
     *
     * @return List of allowed terminal IDs
     */
    @Override
    public List<String> getAvailableTerminals() {
        // Runs the login on a worker thread because it performs a blocking network call, which
        // Android refuses on the main thread, and then joins it so the caller still gets a
        // synchronous result.
        if (!apiEndPointRest.isEmpty()) {
            Thread jwtAndTerminalThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    getJwtAndTerminalsList();
                }
            });
            jwtAndTerminalThread.start();

            try {
                // join() blocks until the login finishes and guarantees that the worker's writes
                // to terminals, selectedTerminalId and jsonWebToken are visible here.
                jwtAndTerminalThread.join();
                return terminals;
            } catch (InterruptedException e) {
                Log.d(LOG_TAG, "JWT fetch thread interrupted: " + e);
            }
        }
        // Reached when the endpoint is empty or the join was interrupted; the caller then gets
        // whatever list was stored before, which is empty if no login has succeeded yet.
        return terminals;
    }

    @Override
    public TerminalConnection getConnectionType() {
        // Constant; this implementation only speaks the WebSocket transport.
        return TerminalConnection.WEBSOCKET;
    }

    /***
     * Uses an OkHttpClient that validates the server's certificate and host name.
     * Performs a POST login request via OkHttpClient.newCall and Request.Builder to the server.
     *
     * @return JSON Web Token, or an empty string on failure
     */
    public String getJwtAndTerminalsList() {

        // Posts {"login":{"username":U,"password":P}} and expects a JSON reply with a string
        // "token" and an array "terminals". The token is stored before the array is read, so a
        // reply without "terminals" leaves a new token with the old terminal list. An IOException
        // notifies listeners through OnBaxiError with code 2116 and the exception text; a
        // JSONException is only logged. Both paths return "".
        try {

            JSONObject userDetails = new JSONObject()
                    .put("username", apiUsername)
                    .put("password", apiPassword);

            JSONObject jsonRoot = new JSONObject()
                    .put("login", userDetails);

            // The client comes from HttpClientUtils and is shared with initializeWebsocket.
            OkHttpClient client = HttpClientUtils.getOkHttpClient();

            Request request = new Request.Builder()
                    .url(this.apiEndPointRest + "/login")
                    .post(RequestBody.create(JSON, jsonRoot.toString()))
                    .build();

            // execute() is synchronous and blocks until the reply arrives; this is why
            // getAvailableTerminals wraps the call in its own thread.
            Response response = client.newCall(request).execute();

            // Reads the whole body as text; a non-JSON body such as an HTML error page fails here
            // with a JSONException.
            JSONObject jsonResponse = new JSONObject(response.body().string());
            setJsonWebToken(jsonResponse.getString("token"));

            this.terminals = PayPointUtilities.convertJsonArrayToList(jsonResponse.getJSONArray("terminals"));
            // Resets any terminal chosen earlier with setSelectedTerminalId, so every successful
            // login returns routing to the first listed terminal.
            this.selectedTerminalId = this.terminals.isEmpty() ? null : this.terminals.get(0); // sets default terminal, if any

            // Logs only whether a token arrived and its length, never the token itself.
            Log.d(LOG_TAG, "JSON Web Token obtained: " + (!jsonWebToken.isEmpty()) + " (" + jsonWebToken.length() + " chars)");
            Log.d(LOG_TAG, "Allowed terminals: " + this.terminals.toString());
            return this.jsonWebToken;

        } catch (IOException e) {
            Log.d(LOG_TAG, "IOException: " + e);
            fire_OnBaxiError(new BaxiErrorEventArgs(BaxiWebsocket.this, 2116, e.toString()));
        } catch (JSONException e) {
            Log.d(LOG_TAG, "JSON Exception: " + e);
        }

        return "";
    }

    /***
     * Initializes the WebSocket connection by connecting to the API endpoint and applying the JWT as part of the header.
     *
     * <p>
     * {@link WebSocketListener} overrides a handful of socket states that will redirect messages and events to {@link #processWebsocketMessage}
     */
    private void initializeWebsocket() {

        // The upgrade request carries "authorization: bearer <token>" using whatever token is
        // stored at this moment.
        OkHttpClient client = HttpClientUtils.getOkHttpClient();
        Request request = new Request.Builder()
                .url(this.apiEndPointWebSocket)
                .addHeader("authorization", "bearer " + jsonWebToken)
                .build();

        // Reset before connecting so that open() treats the new socket as live until one of its
        // callbacks reports closure or failure.
        isWebsocketClosed = false;
        // newWebSocket returns at once and connects in the background; OkHttp queues messages sent
        // before the handshake completes, which is what lets open() send right after this call.
        ws = client.newWebSocket(request, new WebSocketListener() {

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                Log.d(LOG_TAG, "websocket connection opened");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                Log.d(LOG_TAG, "msg recv: " + text.length() + " chars");
                processWebsocketMessage(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                Log.d(LOG_TAG, "bytes recv: " + bytes.size() + " bytes");
                onMessage(webSocket, bytes.utf8());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                webSocket.close(1000, null);
                Log.d(LOG_TAG, "closing websocket: " + code + " / " + reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                Log.d(LOG_TAG, "websocket closed: " + code + " / " + reason);
                isWebsocketClosed = true;
                fire_OnDisconnected();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                Log.d(LOG_TAG, "websocket failure: " + t.getMessage());
                isWebsocketClosed = true;
                fire_OnDisconnected();
            }
        });

        client.dispatcher().executorService().shutdown();
    }

    /***
     * Analyzes incoming messages and routes them to their respective fire_On... event handler via switch statement.
     * @param message JSON string
     */
    private void processWebsocketMessage(String message) {
        // Expects {"NetsResponse":{"MessageHeader":{"$":{"TerminalID":...}}, <event element>}}.
        // Text without a NetsResponse element is ignored silently; a NetsResponse that lacks the
        // header or TerminalID throws and is logged.
        try {
            JSONObject jsonObject = new JSONObject(message);

            if (jsonObject.has("NetsResponse")) {

                JSONObject netsResponse = jsonObject.getJSONObject("NetsResponse");
                JSONObject messageHeader = netsResponse.getJSONObject("MessageHeader");
                JSONObject mainHeader = messageHeader.getJSONObject("$");

                String terminalId = mainHeader.getString("TerminalID");
                // Routing filter. With "T1" selected, a message whose header names "T2" is
                // dropped; when no terminal is selected the comparison with null is always false,
                // so nothing passes.
                if (!terminalId.equals(this.getSelectedTerminalId())) {
                    // message is intended for a different terminal, don't process it
                    return;
                }

                // The type comes from which known element sits beside MessageHeader; the header
                // itself plays no part in it.
                BaxiEventType eventType = getBaxiEventType(netsResponse);

                if (eventType == null) {
                    Log.d(LOG_TAG, "Unknown Baxi event type received");
                    return;
                }

                // Each handler pulls its own element out of netsResponse, so the switch passes the
                // whole response rather than the extracted element.
                switch (eventType) {
                    case LM:
                        fire_OnLocalMode(netsResponse);
                        break;
                    case CARD:
                        fire_OnCard(netsResponse);
                        break;
                    case ERROR:
                        fire_OnBaxiError(netsResponse);
                        break;
                    case PRINT:
                        fire_OnPrintText(netsResponse);
                        break;
                    case DISPLAY:
                        fire_OnDisplayText(netsResponse);
                        break;
                    case STD_RSP:
                        fire_OnStdRspReceived(netsResponse);
                        break;
                    case CONNECTED:
                        fire_OnConnected();
                        break;
                    case DISCONNECTED:
                        fire_OnDisconnected();
                        break;
                    case LAST_FIN_RES:
                        fire_OnLastFinancialResult(netsResponse);
                        break;
                    case TLD_RECEIVED:
                        fire_OnTLDReceived(netsResponse);
                        break;
                    case CARD_INFO_ALL:
                        fire_OnCardInfoAll(netsResponse);
                        break;
                    case JSON_RECEIVED:
                        fire_OnJsonReceived(netsResponse);
                        break;
                    case BARCODE_READER:
                        fire_OnBarcodeReader(netsResponse);
                        break;
                    case TERMINAL_READY:
                        fire_OnTerminalReady();
                        break;
                    case METHOD_REJECTED:
                        // A rejection can itself mark the terminal as connected; see
                        // handleMethodRejected.
                        handleMethodRejected(netsResponse);
                        break;
                    case PROPERTIES:
                        // Reapplies the whole map from the reply. Any property missing from it
                        // falls back to its default, which overwrites values set locally through
                        // the setters.
                        initializeBaxiProperties(netsResponse);
                        break;
                    case SET_PROPERTIES_ACKNOWLEDGEMENT:
                        // The reply to writePropertiesToFile needs no action; nothing tracks
                        // whether the update was accepted.
                        break;
                    default:
                        Log.d(LOG_TAG, "Unknown Baxi event type received");
                        break;
                }
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged; listeners receive no error event for it.
            Log.d(LOG_TAG, "JSON parsing error: " + e);
        }

    }

    /***
     * Handles a "Method Rejected" message for the last call. Reject code 7102 is treated as an established connection,
     * any other rejection is only logged.
     * @param methodRejectedEvent Event body
     */
    private void handleMethodRejected(JSONObject methodRejectedEvent) {

        // Reads {"MethodRejected":{"Code":int,"Info":string}}; both fields are required, or the
        // message is only logged. The code and text are not copied into the property map, so
        // getMethodRejectCode still shows the last properties reply.
        try {
            JSONObject methodRejected = methodRejectedEvent.getJSONObject("MethodRejected");
            int rejectCode = methodRejected.getInt("Code");
            String rejectInfo = methodRejected.getString("Info");

            // This branch calls fire_OnConnected with no check of the current flag, so listeners
            // can get OnConnected again even when already connected.
            if (rejectCode == 7102) {
                // treated as the terminal connection being established already
                fire_OnConnected();
            } else {
                Log.d(LOG_TAG, "Method rejected: " + rejectInfo + " / " + rejectCode);
            }

        } catch (JSONException e) {
            Log.d(LOG_TAG, "JSON Exception: " + e);
        }
    }

    /***
     * Initializes Baxi properties from JSON object. Adds string, byte array or integer values to the {@link #baxiProperties} map.
     * All values are obtained by the corresponding getter methods, which use the keys defined here.
     * @param jsonRoot Object containing a "BaxiProperties" element
     */
    private void initializeBaxiProperties(JSONObject jsonRoot) {

        // Without a "BaxiProperties" element the method throws before any put and leaves the map
        // unchanged. Each key read by a getter must be put here, because the getters dereference
        // map entries without a null check.
        try {

            JSONObject properties = jsonRoot.getJSONObject("BaxiProperties");

            this.baxiProperties.put("Version", PropertyValue.fromString(properties.optString("Version", "")));
            this.baxiProperties.put("TerminalType", PropertyValue.fromString(properties.optString("TerminalType", "")));
            this.baxiProperties.put("TerminalID", PropertyValue.fromString(properties.optString("TerminalID", "")));
            this.baxiProperties.put("SiteID", PropertyValue.fromString(properties.optString("SiteID", "")));
            this.baxiProperties.put("TerminalSwVersion", PropertyValue.fromString(properties.optString("TerminalSwVersion", "")));
            this.baxiProperties.put("MethodRejectInfo", PropertyValue.fromString(properties.optString("MethodRejectInfo", "")));
            // Stored as the bytes of the JSON string in the platform default charset;
            // writePropertiesToFile and getTerminalDeviceData_TLD see those bytes, not decoded
            // binary data.
            this.baxiProperties.put("TerminalDeviceData_TLD", PropertyValue.fromByteArray(properties.optString("TerminalDeviceData_TLD", "").getBytes()));
            // optInt also falls back when the value exists but cannot be read as a number, so a
            // non-numeric "MethodRejectCode" becomes 0 rather than an error.
            this.baxiProperties.put("MethodRejectCode", PropertyValue.fromInteger(properties.optInt("MethodRejectCode", 0)));

            this.baxiProperties.put("LogFilePrefix", PropertyValue.fromString(properties.optString("LogFilePrefix", "")));
            this.baxiProperties.put("LogFilePath", PropertyValue.fromString(properties.optString("LogFilePath", "")));
            this.baxiProperties.put("HostIpAddress", PropertyValue.fromString(properties.optString("HostIpAddress", "")));
            this.baxiProperties.put("VendorInfoExtended", PropertyValue.fromString(properties.optString("VendorInfoExtended", "")));
            this.baxiProperties.put("DeviceString", PropertyValue.fromString(properties.optString("DeviceString", "")));
            this.baxiProperties.put("MultiInstanceConfigFile", PropertyValue.fromString(properties.optString("MultiInstanceConfigFile", "")));
            this.baxiProperties.put("ClientID", PropertyValue.fromString(properties.optString("ClientID", "")));
            // The integer and string defaults from here on are what the getters return before the
            // first properties reply and for every field a reply leaves out.
            this.baxiProperties.put("TraceLevel", PropertyValue.fromInteger(properties.optInt("TraceLevel", 3)));
            this.baxiProperties.put("BaudRate", PropertyValue.fromInteger(properties.optInt("BaudRate", 57600)));
            this.baxiProperties.put("ComPort", PropertyValue.fromInteger(properties.optInt("ComPort", 1)));
            this.baxiProperties.put("HostPort", PropertyValue.fromInteger(properties.optInt("HostPort", 9670)));
            this.baxiProperties.put("IndicateEotTransaction", PropertyValue.fromInteger(properties.optInt("IndicateEotTransaction", 1)));
            this.baxiProperties.put("CutterSupport", PropertyValue.fromInteger(properties.optInt("CutterSupport", 0)));
            this.baxiProperties.put("PrinterWidth", PropertyValue.fromInteger(properties.optInt("PrinterWidth", 24)));
            this.baxiProperties.put("DisplayWidth", PropertyValue.fromInteger(properties.optInt("DisplayWidth", 20)));
            this.baxiProperties.put("PowerCycleCheck", PropertyValue.fromInteger(properties.optInt("PowerCycleCheck", 0)));
            this.baxiProperties.put("TidSupervision", PropertyValue.fromInteger(properties.optInt("TidSupervision", 1)));
            this.baxiProperties.put("AutoGetCustomerInfo", PropertyValue.fromInteger(properties.optInt("AutoGetCustomerInfo", 1)));
            this.baxiProperties.put("TerminalReady", PropertyValue.fromInteger(properties.optInt("TerminalReady", 1)));
            this.baxiProperties.put("UseDisplayTextID", PropertyValue.fromInteger(properties.optInt("UseDisplayTextID", 1)));
            this.baxiProperties.put("UseExtendedLocalMode", PropertyValue.fromInteger(properties.optInt("UseExtendedLocalMode", 1)));
            // Stored like the other strings, but getSerialDriver returns a fixed value and never
            // reads this entry.
            this.baxiProperties.put("SerialDriver", PropertyValue.fromString(properties.optString("SerialDriver", "Nets")));
            this.baxiProperties.put("MsgRouterOn", PropertyValue.fromInteger(properties.optInt("MsgRouterOn", 0)));
            this.baxiProperties.put("MsgRouterIpAddress", PropertyValue.fromString(properties.optString("MsgRouterIpAddress", "127.0.0.1")));
            this.baxiProperties.put("MsgRouterPort", PropertyValue.fromInteger(properties.optInt("MsgRouterPort", 6000)));
            this.baxiProperties.put("UseSplitDisplayText", PropertyValue.fromInteger(properties.optInt("UseSplitDisplayText", 0)));
            this.baxiProperties.put("SocketListener", PropertyValue.fromInteger(properties.optInt("SocketListener", 0)));
            this.baxiProperties.put("SocketListenerAddress", PropertyValue.fromString(properties.optString("SocketListenerAddress", "127.0.0.1")));
            this.baxiProperties.put("SocketListenerPort", PropertyValue.fromInteger(properties.optInt("SocketListenerPort", 6001)));
            this.baxiProperties.put("LogAutoDeleteDays", PropertyValue.fromInteger(properties.optInt("LogAutoDeleteDays", 14)));
            this.baxiProperties.put("AlwaysUseTotalAmountInExtendedLM", PropertyValue.fromInteger(properties.optInt("AlwaysUseTotalAmountInExtendedLM", 0)));
            this.baxiProperties.put("UseMultiInstance", PropertyValue.fromInteger(properties.optInt("UseMultiInstance", 1)));
            this.baxiProperties.put("BluetoothTunnel", PropertyValue.fromInteger(properties.optInt("BluetoothTunnel", 0)));
            this.baxiProperties.put("PreventLoyaltyFromPurchase", PropertyValue.fromInteger(properties.optInt("PreventLoyaltyFromPurchase", 0)));
            this.baxiProperties.put("EnableEcrForm", PropertyValue.fromInteger(properties.optInt("EnableEcrForm", 0)));
            this.baxiProperties.put("EcrFormLanguage", PropertyValue.fromString(properties.optString("EcrFormLanguage", "EN")));
            this.baxiProperties.put("PinByPass", PropertyValue.fromInteger(properties.optInt("PinByPass", 0)));
            this.baxiProperties.put("DelegateCommunication", PropertyValue.fromInteger(properties.optInt("DelegateCommunication", 0)));
            this.baxiProperties.put("EnableStoreBox", PropertyValue.fromInteger(properties.optInt("EnableStoreBox", 0)));
            this.baxiProperties.put("StoreBoxAPIHost", PropertyValue.fromString(properties.optString("StoreBoxAPIHost", "")));
            this.baxiProperties.put("StoreBoxAuthToken", PropertyValue.fromString(properties.optString("StoreBoxAuthToken", "")));

        } catch (JSONException e) {
            Log.d(LOG_TAG, "JSON parsing error: " + e);
        }
    }

    /***
     * Baxi properties object can be initialized empty to avoid NPE before data is received from the terminal.
     * Makes sure the map is filled with default values.
     *
     * @return Filler JSON object with an empty "BaxiProperties" element
     */
    private JSONObject generateEmptyBaxiProperties() {
        // Produces {"BaxiProperties":{}}, the smallest input initializeBaxiProperties accepts, so
        // that every default is applied.
        JSONObject returnData = new JSONObject();
        try {
            returnData.put("BaxiProperties", new JSONObject());
        } catch (JSONException jsonException) {
            Log.d(LOG_TAG, "JSON Exception: " + jsonException);
        }
        return returnData;
    }

    /***
     * Helper method that assigns an event code (enum) to each incoming event JSON object.
     * Simply checks for specific key values inside the object, without needing to check the body itself.
     *
     * @param incomingEvent Event body to inspect
     * @return Event type, or null if unknown
     */
    private BaxiEventType getBaxiEventType(JSONObject incomingEvent) {
        // The checks run in this order and the first match wins, so a response carrying both
        // "Dfs13Error" and "OnCard" is handled only as ERROR. Only direct children of NetsResponse
        // are examined, and an unmatched response yields null, which the caller logs and drops.
        if (incomingEvent.has("Dfs13DisplayText")) {
            return BaxiEventType.DISPLAY;
        } else if (incomingEvent.has("Dfs13PrintText")) {
            return BaxiEventType.PRINT;
        } else if (incomingEvent.has("Dfs13Error")) {
            return BaxiEventType.ERROR;
        } else if (incomingEvent.has("Dfs13TldReceived")) {
            return BaxiEventType.TLD_RECEIVED;
        } else if (incomingEvent.has("Dfs13TerminalReady")) {
            return BaxiEventType.TERMINAL_READY;
        } else if (incomingEvent.has("Dfs13BarcodeReader")) {
            return BaxiEventType.BARCODE_READER;
        } else if (incomingEvent.has("Dfs13LocalMode")) {
            return BaxiEventType.LM;
        } else if (incomingEvent.has("MethodRejected")) {
            return BaxiEventType.METHOD_REJECTED;
        } else if (incomingEvent.has("BaxiProperties")) {
            return BaxiEventType.PROPERTIES;
        } else if (incomingEvent.has("SetBaxiProperties")) {
            return BaxiEventType.SET_PROPERTIES_ACKNOWLEDGEMENT;
        } else if (incomingEvent.has("OnCard")) {
            return BaxiEventType.CARD;
        } else if (incomingEvent.has("CardInfoAll")) {
            return BaxiEventType.CARD_INFO_ALL;
        } else if (incomingEvent.has("Dfs13JsonReceived")) {
            return BaxiEventType.JSON_RECEIVED;
        } else if (incomingEvent.has("LastFinancialResult")) {
            return BaxiEventType.LAST_FIN_RES;
        } else if (incomingEvent.has("StdRspReceived")) {
            return BaxiEventType.STD_RSP;
        } else {
            return null;
        }
    }

    /***
     * Helper method to construct message objects for outgoing requests. Simple header parameters are hardcoded.
     * Almost every message uses the same basic structure, assuming a unique message body is generated for all methods that require input data.
     *
     * @param methodName The Baxi method ("Open", "BaxiProperties", etc.)
     * @param messageBody Message body for the method to be executed. Create this in each individual method.
     * @return Complete JSON string ready to send as a WebSocket message
     * @throws JSONException for construction errors and invalid data input
     */
    private String constructJsonMessage(String methodName, JSONObject messageBody) throws JSONException {

        // With "T1" selected, constructJsonMessage("Open", null) yields
        // {"NetsRequest":{"MessageHeader":{"$":{"ECRID":...,"TerminalID":"T1","VersionNumber":"1"}},"Open":""}}.
        JSONObject jsonObject = new JSONObject();
        JSONObject netsRequest = new JSONObject();

        JSONObject netsRequestAttributes = new JSONObject();
        netsRequestAttributes.put("ECRID", "testEcrVendor_001");
        // org.json removes a key when put with null, so with no terminal selected the header goes
        // out without a TerminalID.
        netsRequestAttributes.put("TerminalID", this.selectedTerminalId);
        netsRequestAttributes.put("VersionNumber", "1");

        JSONObject messageHeader = new JSONObject();
        messageHeader.put("$", netsRequestAttributes);
        netsRequest.put("MessageHeader", messageHeader);
        // A null body is sent as an empty string instead of being omitted, so the method element
        // is always present.
        netsRequest.put(methodName, messageBody == null ? "" : messageBody);

        jsonObject.put("NetsRequest", netsRequest);
        Log.d(LOG_TAG, "JSON constructed: " + methodName);

        return jsonObject.toString();
    }

    /**
     * Takes effect only at the next initializeWebsocket, because the token is read when the
     * upgrade request is built.
     */
    public void setJsonWebToken(String token) {
        this.jsonWebToken = token;
    }

    @Override
    public String getSelectedTerminalId() {
        // Also used by processWebsocketMessage to decide which incoming messages to handle.
        return selectedTerminalId;
    }

    @Override
    public void setSelectedTerminalId(String terminalId) {
        // Changes routing at once for both outgoing headers and the incoming filter, without
        // reconnecting; a later successful login overwrites it with the first listed terminal.
        this.selectedTerminalId = terminalId;
    }

    @Override
    public void initializeConnection() {
        // Always builds a new socket and replaces the ws reference, unlike open(), which reuses a
        // live one.
        initializeWebsocket();
    }

    @Override
    public int open() {

        // create the connection only if none exists yet, or the last one has closed or failed
        if (this.ws == null || this.isWebsocketClosed) {
            initializeWebsocket();
        }

        getBaxiProperties();

        return openTerminalConnection();
    }

    /***
     * Sends a message to the terminal to establish a connection. No body data required, an empty element is included.
     *
     * @return 1 for success, 0 for failure
     */
    private int openTerminalConnection() {

        // The Open request needs no body; 1 means ws.send accepted the message into OkHttp's
        // outgoing queue and 0 means it refused it or JSON construction failed.
        String message = "";

        try {
            message = constructJsonMessage("Open", null);
            return ws.send(message) ? 1 : 0;
        } catch (JSONException e) {
            Log.d(LOG_TAG, "JSON Exception: " + e);
        }

        return 0;
    }

    @Override
    public int transferCardData(TransferCardDataArgs e) {

        // Sends {"TrackData":...,"TrackType":...}. Like every request method here it returns 1 or
        // 0 for queueing only, and the terminal's outcome comes back as events.
        JSONObject o = new JSONObject();
        String message = "";

        try {
            o.put("TrackData", e.getTrackData());
            o.put("TrackType", e.getTrackType());
            message = constructJsonMessage("Dfs13TransferCardData", o);
            return ws.send(message) ? 1 : 0;
        } catch (JSONException ex) {
            Log.d(LOG_TAG, "JSON Exception: " + ex);
        }

        return 0;
    }

    @Override
    public int transferAmount(TransferAmountArgs e) {

        // Amounts and types are sent as strings, for example getAmount1() returning 10000 goes out
        // as "10000". The first type goes out under "TransactionType" while the other two keep the
        // names "Type2" and "Type3", and getOperID goes out as "OperId".
        JSONObject o = new JSONObject();
        String message = "";

        try {
            o.put("Amount1", String.valueOf(e.getAmount1()));
            o.put("Amount2", String.valueOf(e.getAmount2()));
            o.put("Amount3", String.valueOf(e.getAmount3()));
            o.put("AuthCode", e.getAuthCode());
            o.put("ArticleDetails", e.getArticleDetails());
            o.put("HostData", e.getHostData());
            o.put("OperId", e.getOperID());
            o.put("OptionalData", e.getOptionalData());
            o.put("PaymentConditionCode", e.getPaymentConditionCode());
            o.put("TransactionType", String.valueOf(e.getType1()));
            o.put("Type2", String.valueOf(e.getType2()));
            o.put("Type3", String.valueOf(e.getType3()));

            message = constructJsonMessage("Dfs13TransferAmount", o);
            return ws.send(message) ? 1 : 0;
        } catch (JSONException ex) {
            Log.d(LOG_TAG, "JSON Exception: " + ex);
        }

        return 0;
    }

    @Override
    public int administration(AdministrationArgs e) {

        // Reads the public fields of AdministrationArgs directly rather than through getters; the
        // body keys are AdmCode, OperId and OptionalData.
        JSONObject o = new JSONObject();
        String message = "";

        try {
            o.put("AdmCode", e.AdmCode);
            o.put("OperId", e.OperID);
            o.put("OptionalData", e.OptionalData);

            message = constructJsonMessage("Dfs13Administration", o);
            return ws.send(message) ? 1 : 0;
        } catch (JSONException ex) {
            Log.d(LOG_TAG, "JSON Exception: " + ex);
        }

        return 0;
    }

    @Override
    public int close() {

        String message = "";

        // Returns 1 without sending anything when no socket was ever created.
        if (this.ws == null) {
            return 1;
        }

        try {
            message = constructJsonMessage("Close", null);
            // The session flag is cleared before sending and listeners get no OnDisconnected here,
            // so isOpen turns false even if the send is refused. The socket itself stays open and
            // the next open() reuses it.
            this.isTerminalConnected = false;
            return ws.send(message) ? 1 : 0;
        } catch (JSONException e) {
            Log.d(LOG_TAG, "JSON Exception: " + e);
        }

        return 0;

    }

    @Override
    public void addBaxiEFListener(BaxiEFEventListener listener) {
        // Listeners are notified in the order they were added; adding the same listener twice
        // makes it receive every event twice.
        listeners.add(listener);
    }

    @Override
    public void removeBaxiEFListener(BaxiEFEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int sendTLD(SendTldArgs e) {

        // Sends {"TldField":...,"TldType":...} as a Dfs13SendTLD request; the result comes back as
        // events.
        JSONObject o = new JSONObject();
        String message = "";

        try {
            o.put("TldField", e.getTldField());
            o.put("TldType", e.getTldType());
            message = constructJsonMessage("Dfs13SendTLD", o);
            return ws.send(message) ? 1 : 0;
        } catch (JSONException ex) {
            Log.d(LOG_TAG, "JSON Exception: " + ex);
        }

        return 0;
    }

    @Override
    public int sendJson(SendJsonArgs e) {

        JSONObject o = new JSONObject();
        String message = "";

        try {

            // The JSON payload is embedded as the value of "JsonData" inside the request body, not
            // merged into the request.
            o.put("JsonData", e.getJsonData());
            message = constructJsonMessage("Dfs13SendJson", o);
            return ws.send(message) ? 1 : 0;

        } catch (JSONException jsonException) {
            Log.d(LOG_TAG, "JSON Exception: " + jsonException);
        }

        return 0;
    }

    @Override
    public synchronized boolean isOpen() {
        return this.isTerminalConnected;
    }

    @Override
    public void writePropertiesToFile() {

        // Despite its name, this sends properties to the terminal over the socket as a
        // SetBaxiProperties request and writes no file. Only the 25 names in the list below are
        // sent; for example setPrinterWidth(32) then sends "PrinterWidth":32, while
        // setTraceLevel(5) stays local.
        JSONObject jsonObject = new JSONObject();

        try {
            for (Map.Entry<String, PropertyValue> entry : baxiProperties.entrySet()) {

                List<String> propertiesSentToCloud = Arrays.asList(
                        "PrinterWidth", "DelegateCommunication", "EnableStoreBox", "AutoGetCustomerInfo",
                        "HostIpAddress", "MsgRouterIpAddress", "PreventLoyaltyFromPurchase", "TerminalReady",
                        "StoreBoxAPIHost", "EnableEcrForm", "UseDisplayTextID", "DisplayWidth", "UseSplitDisplayText",
                        "HostPort", "PinByPass", "MsgRouterPort", "CutterSupport", "StoreBoxAuthToken", "MsgRouterOn",
                        "TidSupervision", "AlwaysUseTotalAmountInExtendedLM", "EcrFormLanguage", "UseExtendedLocalMode",
                        "IndicateEotTransaction", "PowerCycleCheck"
                );

                String propertyKey = entry.getKey();

                if (propertiesSentToCloud.contains(propertyKey)) {
                    PropertyValue propertyValue = entry.getValue();

                    // Keeps each value's JSON type: integers stay numbers, booleans stay booleans,
                    // byte arrays are turned back into strings, and all other types are sent as
                    // strings.
                    switch (propertyValue.getType()) {
                        case BOOLEAN:
                            jsonObject.put(propertyKey, propertyValue.getBooleanValue());
                            break;
                        case INTEGER:
                            jsonObject.put(propertyKey, propertyValue.getIntegerValue());
                            break;
                        case BYTE_ARRAY:
                            jsonObject.put(propertyKey, new String(propertyValue.getByteArrayValue()));
                            break;
                        default:
                            jsonObject.put(propertyKey, propertyValue.getStringValue());
                    }
                }

            }

            // The send result is not checked, and the acknowledgement is ignored by
            // processWebsocketMessage.
            ws.send(constructJsonMessage("SetBaxiProperties", jsonObject));

        } catch (JSONException jsonException) {
            Log.d(LOG_TAG, "JSON Exception: " + jsonException);
        }

    }

    /**
     * Requests the properties without returning them; the reply arrives asynchronously as a
     * PROPERTIES message, and the map changes only when processWebsocketMessage applies it.
     */
    public void getBaxiProperties() {
        String message = "";

        try {
            message = constructJsonMessage("BaxiProperties", null);
        } catch (JSONException e) {
            Log.d(LOG_TAG, "JSON Exception: " + e);
        }

        ws.send(message);
    }

    /**
     * Changes only the local map. The terminal sees the change only after writePropertiesToFile,
     * and the next properties reply overwrites it.
     */
    private void setBaxiPropertyValue(String propertyName, PropertyValue propertyValue) {
        if (this.baxiProperties != null) {
            this.baxiProperties.put(propertyName, propertyValue);
        }
    }

    @Override
    public String getLogFilePrefix() {
        // All getters below read the shared map, so they return the last properties reply, a later
        // local setter value, or the constructor default.
        return this.baxiProperties.get("LogFilePrefix").getStringValue();
    }

    @Override
    public void setLogFilePrefix(String value) {
        // Every setter below goes through setBaxiPropertyValue, so none of them sends anything by
        // itself.
        setBaxiPropertyValue("LogFilePrefix", PropertyValue.fromString(value));
    }

    @Override
    public String getHostIpAddress() {
        return this.baxiProperties.get("HostIpAddress").getStringValue();
    }

    @Override
    public void setHostIpAddress(String value) {
        setBaxiPropertyValue("HostIpAddress", PropertyValue.fromString(value));
    }

    @Override
    public String getVendorInfoExtended() {
        return this.baxiProperties.get("VendorInfoExtended").getStringValue();
    }

    @Override
    public void setVendorInfoExtended(String value) {
        setBaxiPropertyValue("VendorInfoExtended", PropertyValue.fromString(value));
    }

    @Override
    public int getTraceLevel() {
        // Returns 3 until a properties reply or setTraceLevel changes it; this name is not in the
        // list writePropertiesToFile sends.
        return this.baxiProperties.get("TraceLevel").getIntegerValue();
    }

    @Override
    public void setTraceLevel(int value) {
        setBaxiPropertyValue("TraceLevel", PropertyValue.fromInteger(value));
    }

    @Override
    public int getBaudRate() {
        return this.baxiProperties.get("BaudRate").getIntegerValue();
    }

    @Override
    public void setBaudRate(int value) {
        setBaxiPropertyValue("BaudRate", PropertyValue.fromInteger(value));
    }

    @Override
    public int getComPort() {
        return this.baxiProperties.get("ComPort").getIntegerValue();
    }

    @Override
    public void setComPort(int value) {
        setBaxiPropertyValue("ComPort", PropertyValue.fromInteger(value));
    }

    @Override
    public String getDeviceString() {
        return this.baxiProperties.get("DeviceString").getStringValue();
    }

    @Override
    public void setDeviceString(String value) {
        setBaxiPropertyValue("DeviceString", PropertyValue.fromString(value));
    }

    @Override
    public int getSocketListenerPort() {
        return this.baxiProperties.get("SocketListenerPort").getIntegerValue();
    }

    @Override
    public void setSocketListenerPort(int value) {
        setBaxiPropertyValue("SocketListenerPort", PropertyValue.fromInteger(value));
    }

    @Override
    public int getLogAutoDeleteDays() {
        return this.baxiProperties.get("LogAutoDeleteDays").getIntegerValue();
    }

    @Override
    public void setLogAutoDeleteDays(int value) {
        setBaxiPropertyValue("LogAutoDeleteDays", PropertyValue.fromInteger(value));
    }

    @Override
    public int getAlwaysUseTotalAmountInExtendedLM() {
        return this.baxiProperties.get("AlwaysUseTotalAmountInExtendedLM").getIntegerValue();
    }

    @Override
    public void setAlwaysUseTotalAmountInExtendedLM(int value) {
        setBaxiPropertyValue("AlwaysUseTotalAmountInExtendedLM", PropertyValue.fromInteger(value));
    }

    @Override
    public int getHostPort() {
        return this.baxiProperties.get("HostPort").getIntegerValue();
    }

    @Override
    public void setHostPort(int value) {
        setBaxiPropertyValue("HostPort", PropertyValue.fromInteger(value));
    }

    @Override
    public int getIndicateEotTransaction() {
        // One of the names writePropertiesToFile sends back, so a value set here can reach the
        // terminal.
        return this.baxiProperties.get("IndicateEotTransaction").getIntegerValue();
    }

    @Override
    public void setIndicateEotTransaction(int value) {
        setBaxiPropertyValue("IndicateEotTransaction", PropertyValue.fromInteger(value));
    }

    @Override
    public int getCutterSupport() {
        return this.baxiProperties.get("CutterSupport").getIntegerValue();
    }

    @Override
    public void setCutterSupport(int value) {
        setBaxiPropertyValue("CutterSupport", PropertyValue.fromInteger(value));
    }

    @Override
    public int getPrinterWidth() {
        return this.baxiProperties.get("PrinterWidth").getIntegerValue();
    }

    @Override
    public void setPrinterWidth(int value) {
        setBaxiPropertyValue("PrinterWidth", PropertyValue.fromInteger(value));
    }

    @Override
    public int getDisplayWidth() {
        return this.baxiProperties.get("DisplayWidth").getIntegerValue();
    }

    @Override
    public void setDisplayWidth(int value) {
        setBaxiPropertyValue("DisplayWidth", PropertyValue.fromInteger(value));
    }

    @Override
    public int getPowerCycleCheck() {
        return this.baxiProperties.get("PowerCycleCheck").getIntegerValue();
    }

    @Override
    public void setPowerCycleCheck(int value) {
        setBaxiPropertyValue("PowerCycleCheck", PropertyValue.fromInteger(value));
    }

    @Override
    public int getTidSupervision() {
        return this.baxiProperties.get("TidSupervision").getIntegerValue();
    }

    @Override
    public void setTidSupervision(int value) {
        setBaxiPropertyValue("TidSupervision", PropertyValue.fromInteger(value));
    }

    @Override
    public int getAutoGetCustomerInfo() {
        return this.baxiProperties.get("AutoGetCustomerInfo").getIntegerValue();
    }

    @Override
    public void setAutoGetCustomerInfo(int value) {
        setBaxiPropertyValue("AutoGetCustomerInfo", PropertyValue.fromInteger(value));
    }

    @Override
    public int getTerminalReady() {
        return this.baxiProperties.get("TerminalReady").getIntegerValue();
    }

    @Override
    public void setTerminalReady(int value) {
        setBaxiPropertyValue("TerminalReady", PropertyValue.fromInteger(value));
    }

    @Override
    public int getPreventLoyaltyFromPurchase() {
        return this.baxiProperties.get("PreventLoyaltyFromPurchase").getIntegerValue();
    }

    @Override
    public void setPreventLoyaltyFromPurchase(int value) {
        setBaxiPropertyValue("PreventLoyaltyFromPurchase", PropertyValue.fromInteger(value));
    }

    @Override
    public int getPinByPass() {
        return this.baxiProperties.get("PinByPass").getIntegerValue();
    }

    @Override
    public void setPinByPass(int value) {
        setBaxiPropertyValue("PinByPass", PropertyValue.fromInteger(value));
    }

    @Override
    public String getVersion() {
        return this.baxiProperties.get("Version").getStringValue();
    }

    @Override
    public String getTermType() {
        return this.baxiProperties.get("TerminalType").getStringValue();
    }

    @Override
    public String getTerminalID() {
        // Reads the TerminalID reported in the properties reply, which is separate from
        // selectedTerminalId; changing one does not change routing or the other.
        return this.baxiProperties.get("TerminalID").getStringValue();
    }

    @Override
    public void setTerminalID(String value) {
        // Updates only the map entry; message routing still uses selectedTerminalId.
        setBaxiPropertyValue("TerminalID", PropertyValue.fromString(value));
    }

    @Override
    public String getSiteID() {
        return this.baxiProperties.get("SiteID").getStringValue();
    }

    @Override
    public String getTerminalSwcVersion() {
        return this.baxiProperties.get("TerminalSwVersion").getStringValue();
    }

    @Override
    public byte[] getTerminalDeviceData_TLD() {
        // These are the bytes of the reply's string value, empty until a reply provides one.
        return this.baxiProperties.get("TerminalDeviceData_TLD").getByteArrayValue();
    }

    @Override
    public String getMethodRejectInfo() {
        // Filled only from properties replies; handleMethodRejected does not update it.
        return this.baxiProperties.get("MethodRejectInfo").getStringValue();
    }

    @Override
    public int getMethodRejectCode() {
        return this.baxiProperties.get("MethodRejectCode").getIntegerValue();
    }

    @Override
    public int getUseDisplayTextID() {
        return this.baxiProperties.get("UseDisplayTextID").getIntegerValue();
    }

    @Override
    public void setUseDisplayTextID(int value) {
        setBaxiPropertyValue("UseDisplayTextID", PropertyValue.fromInteger(value));
    }

    @Override
    public int getUseExtendedLocalMode() {
        return this.baxiProperties.get("UseExtendedLocalMode").getIntegerValue();
    }

    @Override
    public void setUseExtendedLocalMode(int value) {
        setBaxiPropertyValue("UseExtendedLocalMode", PropertyValue.fromInteger(value));
    }

    @Override
    public void setSerialDriver(String value) {
        // Stored in the map, while getSerialDriver keeps returning its fixed value.
        setBaxiPropertyValue("SerialDriver", PropertyValue.fromString(value));
    }

    @Override
    public int getUseSplitDisplayText() {
        return this.baxiProperties.get("UseSplitDisplayText").getIntegerValue();
    }

    @Override
    public void setUseSplitDisplayText(int value) {
        setBaxiPropertyValue("UseSplitDisplayText", PropertyValue.fromInteger(value));
    }

    private void fire_OnPrintText(JSONObject netsResponse) {
        try {
            // Expects {"Dfs13PrintText":{"Text":...}}. If parsing fails, no listener is called;
            // otherwise every listener gets the same args object.
            JSONObject printText = netsResponse.getJSONObject("Dfs13PrintText");
            PrintTextEventArgs e = new PrintTextEventArgs(this, printText.getString("Text"));

            for (BaxiEFEventListener listener : listeners) {
                listener.OnPrintText(e);
            }

        } catch (JSONException e1) {
            Log.d(LOG_TAG, "JSON Exception: " + e1);
        }
    }

    private void fire_OnDisplayText(JSONObject netsResponse) {

        try {
            // Expects the attributes under "$" and the text under "_", for example
            // {"$":{"Source":1,"TextID":2},"_":"text"}; all three are required.
            JSONObject displayTextCombined = netsResponse.getJSONObject("Dfs13DisplayText");
            JSONObject displayText = displayTextCombined.getJSONObject("$");
            DisplayTextEventArgs e = new DisplayTextEventArgs(this, displayText.getInt("Source"), displayText.getInt("TextID"), displayTextCombined.getString("_"));

            for (BaxiEFEventListener listener : listeners) {
                listener.OnDisplayText(e);
            }

        } catch (JSONException e1) {
            Log.d(LOG_TAG, "JSON Exception: " + e1);
        }
    }

    private void fire_OnLocalMode(JSONObject netsResponse) {

        // Reports the connection before the local-mode result so listeners see OnConnected first;
        // if the fields below then fail to parse, the connection event has still been sent.
        if (!isTerminalConnected) {
            // mark the terminal as connected if no connection event was received yet
            fire_OnConnected();
        }

        try {
            // Every field is read with a throwing getter, so one missing field drops the whole
            // event; note that this element uses the key "IssuerID".
            JSONObject localMode = netsResponse.getJSONObject("Dfs13LocalMode");

            LocalModeEventArgs e = new LocalModeEventArgs(this);
            e.setAccountType(localMode.getString("AccountType"));
            e.setAED(localMode.getString("AED"));
            e.setAID(localMode.getString("AID"));
            e.setATC(localMode.getString("ATC"));
            e.setBankAgent(localMode.getString("BankAgent"));
            e.setCardIssuerName(localMode.getString("CardIssuerName"));
            e.setEncryptedPAN(localMode.getString("EncryptedPAN"));
            e.setIAC(localMode.getString("IAC"));
            e.setIssuerId(localMode.getInt("IssuerID"));
            e.setOptionalData(localMode.getString("OptionalData"));
            e.setOrganisationNumber(localMode.getString("OrganisationNumber"));
            e.setRejectionReason(localMode.getString("RejectionReason"));
            e.setRejectionSource(localMode.getInt("RejectionSource"));
            e.setResponseCode(localMode.getString("ResponseCode"));
            e.setResult(localMode.getInt("Result"));
            e.setResultData(localMode.getString("ResultData"));
            e.setSequenceNumber(localMode.getString("SequenceNumber"));
            e.setSessionNumber(localMode.getString("SessionNumber"));
            e.setStanAuth(localMode.getString("StanAuth"));
            e.setSurchargeAmount(localMode.getInt("SurchargeAmount"));
            e.setTCC(localMode.getString("TCC"));
            e.setTerminalID(localMode.getString("TerminalID"));

            for (BaxiEFEventListener listener : listeners) {
                listener.OnLocalMode(e);
            }

        } catch (JSONException e) {
            Log.d(LOG_TAG, "JSON Exception: " + e);
        }
    }

    private void fire_OnTerminalReady() {

        // A terminal-ready message also proves a live session, so it reports the connection first
        // if none has been reported.
        if (!isTerminalConnected) {
            fire_OnConnected();
        }

        TerminalReadyEventArgs e = new TerminalReadyEventArgs(this);

        for (BaxiEFEventListener listener : listeners) {
            listener.OnTerminalReady(e);
        }
    }

    private void fire_OnTLDReceived(JSONObject netsResponse) {

        try {
            JSONObject tldReceived = netsResponse.getJSONObject("Dfs13TldReceived");

            // The TLD data string is turned into bytes with the platform default charset before it
            // reaches listeners.
            TLDReceivedEventArgs e = new TLDReceivedEventArgs(this, tldReceived.getString("TldType"), tldReceived.getString("Data").getBytes());

            for (BaxiEFEventListener listener : listeners) {
                listener.OnTLDReceived(e);
            }

        } catch (JSONException e) {
            Log.d(LOG_TAG, "JSON Exception: " + e);
        }
    }

    private void fire_OnBaxiError(JSONObject netsResponse) {

        try {
            // Expects {"Dfs13Error":{"ErrorCode":int,"ErrorString":string}}; a malformed error is
            // only logged.
            JSONObject error = netsResponse.getJSONObject("Dfs13Error");

            BaxiErrorEventArgs e = new BaxiErrorEventArgs(this);
            e.setErrorCode(error.getInt("ErrorCode"));
            e.setErrorString(error.getString("ErrorString"));

            fire_OnBaxiError(e);

        } catch (JSONException e) {
            Log.d(LOG_TAG, "JSON Exception: " + e);
        }
    }

    /**
     * Shared delivery path for errors parsed from terminal messages and for the login IOException
     * reported by getJwtAndTerminalsList.
     */
    private void fire_OnBaxiError(BaxiErrorEventArgs e) {
        for (BaxiEFEventListener listener : listeners) {
            listener.OnBaxiError(e);
        }
    }

    private void fire_OnJsonReceived(JSONObject netsResponse) {
        try {
            // The "Data" value is passed on as a string without being parsed.
            JSONObject jsonReceived = netsResponse.getJSONObject("Dfs13JsonReceived");
            JsonReceivedEventArgs e = new JsonReceivedEventArgs(this);
            e.setJsonData(jsonReceived.getString("Data"));

            for (BaxiEFEventListener listener : listeners) {
                listener.OnJsonReceived(e);
            }

        } catch (JSONException e) {
            Log.d(LOG_TAG, "JSON Exception: " + e);
        }
    }

    private void fire_OnBarcodeReader(JSONObject netsResponse) {
        try {
            JSONObject barcodeReader = netsResponse.getJSONObject("Dfs13BarcodeReader");
            // Unlike the other event args, these are built without a sender reference.
            BarcodeReaderEventArgs e = new BarcodeReaderEventArgs(barcodeReader.getString("Data"));

            for (BaxiEFEventListener listener : listeners) {
                listener.OnBarcodeReader(e);
            }

        } catch (JSONException e) {
            Log.d(LOG_TAG, "JSON Exception: " + e);
        }
    }

    private void fire_OnConnected() {

        // The flag is set before notifying so that listeners calling isOpen from OnConnected
        // already see true; this method has no guard of its own against repeated calls.
        this.isTerminalConnected = true;

        for (BaxiEFEventListener listener : listeners) {
            listener.OnConnected();
        }
    }

    private void fire_OnDisconnected() {

        // Called for socket close, socket failure and DISCONNECTED messages; close() clears the
        // flag without passing through here.
        this.isTerminalConnected = false;

        for (BaxiEFEventListener listener : listeners) {
            listener.OnDisconnected();
        }
    }

    private void fire_OnCardInfoAll(JSONObject netsResponse) {
        try {
            // All 17 fields are required; any one missing drops the event. The issuer field here
            // is "IssuerId".
            JSONObject cardInfoAll = netsResponse.getJSONObject("CardInfoAll");

            CardInfoAllArgs e = new CardInfoAllArgs(this);
            e.setBankAgent(cardInfoAll.getString("BankAgent"));
            e.setCardFee(cardInfoAll.getString("CardFee"));
            e.setCardRestrictions(cardInfoAll.getString("CardRestrictions"));
            e.setCardValidation(cardInfoAll.getString("CardValidation"));
            e.setCountryCode(cardInfoAll.getString("CountryCode"));
            e.setCustomerId(cardInfoAll.getString("CustomerId"));
            e.setICCGroupId(cardInfoAll.getString("ICCGroupId"));
            e.setInformationField1(cardInfoAll.getString("InformationField1"));
            e.setInformationField2(cardInfoAll.getString("InformationField2"));
            e.setIssuerId(cardInfoAll.getInt("IssuerId"));
            e.setPAN(cardInfoAll.getString("PAN"));
            e.setPspCommand(cardInfoAll.getString("PspCommand"));
            e.setPspVasId(cardInfoAll.getString("PspVasId"));
            e.setStatusCode(cardInfoAll.getString("StatusCode"));
            e.setTCC(cardInfoAll.getString("TCC"));
            e.setTrack2(cardInfoAll.getString("Track2"));
            e.setVAS(cardInfoAll.getString("VAS"));

            for (BaxiEFEventListener listener : listeners) {
                listener.OnCardInfoAll(e);
            }

        } catch (JSONException e) {
            Log.d(LOG_TAG, "JSON Exception: " + e);
        }
    }

    private void fire_OnCard(JSONObject netsResponse) {
        try {
            JSONObject card = netsResponse.getJSONObject("OnCard");

            CardEventArgs e = new CardEventArgs(this);
            // The status string must exactly match a CardStatus constant name, including case, for
            // valueOf to accept it.
            e.setCardStatus(CardStatus.valueOf(card.getString("CardStatus")));
            e.setIssuerID(card.getInt("IssuerId"));

            for (BaxiEFEventListener listener : listeners) {
                listener.OnCard(e);
            }

        } catch (JSONException e) {
            Log.d(LOG_TAG, "JSON Exception: " + e);
        }
    }

    private void fire_OnStdRspReceived(JSONObject netsResponse) {

        try {
            // only checks that the element is present
            netsResponse.getJSONObject("StdRspReceived");

            // The listeners get args without any content from the element.
            StdRspReceivedEventArgs e = new StdRspReceivedEventArgs(this);

            for (BaxiEFEventListener listener : listeners) {
                listener.OnStdRspReceived(e);
            }

        } catch (JSONException e) {
            Log.d(LOG_TAG, "JSON Exception: " + e);
        }
    }

    private void fire_OnLastFinancialResult(JSONObject netsResponse) {

        try {
            // Same field set as local mode plus AccumulatorUpdate and AcquirerMerchantID, but the
            // issuer key here is "IssuerId"; all fields are required.
            JSONObject lastFinancialResult = netsResponse.getJSONObject("LastFinancialResult");

            LastFinancialResultEventArgs e = new LastFinancialResultEventArgs(this);
            e.setAccountType(lastFinancialResult.getString("AccountType"));
            e.setAccumulatorUpdate(lastFinancialResult.getInt("AccumulatorUpdate"));
            e.setAcquirerMerchantID(lastFinancialResult.getString("AcquirerMerchantID"));
            e.setAED(lastFinancialResult.getString("AED"));
            e.setAID(lastFinancialResult.getString("AID"));
            e.setATC(lastFinancialResult.getString("ATC"));
            e.setBankAgent(lastFinancialResult.getString("BankAgent"));
            e.setCardIssuerName(lastFinancialResult.getString("CardIssuerName"));
            e.setEncryptedPAN(lastFinancialResult.getString("EncryptedPAN"));
            e.setIAC(lastFinancialResult.getString("IAC"));
            e.setIssuerId(lastFinancialResult.getInt("IssuerId"));
            e.setOptionalData(lastFinancialResult.getString("OptionalData"));
            e.setOrganisationNumber(lastFinancialResult.getString("OrganisationNumber"));
            e.setRejectionReason(lastFinancialResult.getString("RejectionReason"));
            e.setRejectionSource(lastFinancialResult.getInt("RejectionSource"));
            e.setResponseCode(lastFinancialResult.getString("ResponseCode"));
            e.setResult(lastFinancialResult.getInt("Result"));
            e.setResultData(lastFinancialResult.getString("ResultData"));
            e.setSequenceNumber(lastFinancialResult.getString("SequenceNumber"));
            e.setSessionNumber(lastFinancialResult.getString("SessionNumber"));
            e.setStanAuth(lastFinancialResult.getString("StanAuth"));
            e.setSurchargeAmount(lastFinancialResult.getInt("SurchargeAmount"));
            e.setTCC(lastFinancialResult.getString("TCC"));
            e.setTerminalID(lastFinancialResult.getString("TerminalID"));

            for (BaxiEFEventListener listener : listeners) {
                listener.OnLastFinancialResult(e);
            }

        } catch (JSONException e) {
            Log.d(LOG_TAG, "JSON Exception: " + e);
        }
    }

    // The following settings are fixed for the WebSocket connection; setters are no-ops.

    @Override
    public void setCardInfoAll(boolean value) {}

    /**
     * Ignored; the card-info setting is fixed on for this transport, as getCardInfoAll reports.
     */
    @Override
    public void setCardInfoAll(int value) {}

    /**
     * Ignored; getMPosReceipt always reports 0.
     */
    @Override
    public void setMPosReceipts(int value) {}

    /**
     * Fixed answers that match the ignored setters above, whatever was passed to them.
     */
    @Override
    public boolean getCardInfoAll() {
        return true;
    }

    @Override
    public int getCardInfoAllAsInt() {
        return 1;
    }

    @Override
    public String getSerialDriver() {
        // Fixed text naming this transport; it never reads the SerialDriver entry in the map.
        return "websocket";
    }

    @Override
    public int getMPosReceipt() {
        return 0;
    }

}
