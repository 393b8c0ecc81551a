/*
 * Runs one payment-terminal session for an Android app and turns the terminal's frames into
 * listener events. Request methods build a payload, and sendFrame writes it under sendLock on the
 * session socket. The link thread reads frames, dispatches them on their first byte, and passes
 * host-bound data to HostSM through the HOST queue. The controller thread takes HostSM's answers
 * and GUI commands from the DFS_13_CONTROLLER queue and writes them back to the terminal. The
 * identity of linkThread is the session token: threads of a session that close() has detached see
 * that they no longer match it, so they stop acting or exit. Any refusal leaves its code and text
 * for getMethodRejectCode and getMethodRejectInfo.
 */
package eu.quamera.baxi.ef;

import android.content.Context;
import android.util.Log;

import eu.quamera.baxi.client.AdministrationArgs;
import eu.quamera.baxi.client.BaxiErrorEventArgs;
import eu.quamera.baxi.client.DisplayTextEventArgs;
import eu.quamera.baxi.client.JsonReceivedEventArgs;
import eu.quamera.baxi.client.LastFinancialResultEventArgs;
import eu.quamera.baxi.client.LocalModeEventArgs;
import eu.quamera.baxi.client.PrintTextEventArgs;
import eu.quamera.baxi.client.SendJsonArgs;
import eu.quamera.baxi.client.SendTldArgs;
import eu.quamera.baxi.client.TLDReceivedEventArgs;
import eu.quamera.baxi.client.TerminalReadyEventArgs;
import eu.quamera.baxi.client.TransactionEventArgs;
import eu.quamera.baxi.client.TransferAmountArgs;
import eu.quamera.baxi.client.TransferCardDataArgs;
import eu.quamera.baxi.io.SocketIO;
import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.log.enTraceLevel;
import eu.quamera.baxi.protocols.dfs13.ControlCommand;
import eu.quamera.baxi.protocols.dfs13.DFS13Frame;
import eu.quamera.baxi.protocols.dfs13.DFS13Message;
import eu.quamera.baxi.protocols.dfs13.DFS13SendDataMessage;
import eu.quamera.baxi.protocols.dfs13.HostSM;
import eu.quamera.baxi.protocols.dfs13.InjectAbort;
import eu.quamera.baxi.protocols.dfs13.TLDDataObject;
import eu.quamera.baxi.protocols.dfs13.TLDParser;
import eu.quamera.baxi.protocols.dfs13.TamperingProtect;
import eu.quamera.baxi.protocols.dfs13.TidSupervision;
import eu.quamera.baxi.threadIO.DataReceived;
import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueHandler;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueMap;
import eu.quamera.baxi.threadIO.message.QueueType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The BAXI terminal controller. It talks to the terminal over the PCL service's local port
 * (127.0.0.1:5184) in the DFS13Frame protocol, and to the payment host through HostSM.
 * <p>
 * open() starts a session of three threads: the link thread (connects, retrying every second
 * until close(), sends Open and handles every terminal frame), the controller thread (reads the
 * DFS_13_CONTROLLER queue: host answers, host failures, GUI commands) and HostSM (reads the HOST
 * queue). Listener callbacks run on the link and controller threads; a refused call reports its
 * OnBaxiError on the caller's thread.
 * <p>
 * Properties live in memory and are loaded from, and written by writePropertiesToFile() to,
 * "baxi.properties" in the app's files dir. Log file prefix, trace level and host address take
 * effect at the next open().
 */
public class BaxiEF {

    /**
     * Used only by the constructor's Android log call, which runs before fileAccess can be built
     * from the loaded properties.
     */
    private static final String LOG_TAG = BaxiEF.class.getName();
    /**
     * Resolved against context.getFilesDir(), both when loading in the constructor and in
     * writePropertiesToFile.
     */
    private static final String PROPERTIES_FILE = "baxi.properties";
    /**
     * Returned by getVersion and written to the log each time open() starts a session.
     */
    private static final String BAXI_VERSION = "1.0";

    public static final String PCL_SERVICE_ADDRESS = "127.0.0.1";
    public static final int PCL_SERVICE_PORT = 5184;
    /**
     * Pause after a failed connect in runLink; close() interrupts it, so shutdown does not wait
     * out the full second.
     */
    private static final int RECONNECT_DELAY_MS = 1000;
    /**
     * Passed to SocketIO.send; sendFrame treats a send as successful only when the whole frame
     * length comes back.
     */
    private static final int SEND_TIMEOUT_MS = 5000;
    /**
     * Size of one pollReceive chunk; each chunk is fed to the frame reader, which is drained of
     * complete payloads before the next read.
     */
    private static final int RECEIVE_BUFFER_SIZE = 4096;

    /** Method reject codes: no session is open (or the terminal has not answered Open yet). */
    public static final int REJECT_NOT_OPEN = 7101;
    /** The serial driver has no link on this device (only "ingenico", over the PCL service). */
    public static final int REJECT_NO_LINK = 7103;
    /**
     * Set by sendRequest when sendFrame returns false: there is no link, the socket is not
     * connected, or the write was short.
     */
    public static final int REJECT_SEND_FAILED = 7104;
    /**
     * Set by sendTLD when the field fails TLDParser validation or the built command comes back as
     * GUICMD_INVALID.
     */
    public static final int REJECT_INVALID_ARGUMENT = 7105;
    /** TID supervision has locked BAXI: the terminal was swapped. */
    public static final int REJECT_BAXI_LOCKED = 7106;

    /** Property names and defaults. */
    private static final String[][] DEFAULTS = {
            {"LogFilePrefix", ""}, {"HostIpAddress", ""}, {"VendorInfoExtended", ""}, {"DeviceString", ""},
            {"TraceLevel", "3"}, {"BaudRate", "57600"}, {"ComPort", "1"}, {"HostPort", "9670"},
            {"IndicateEotTransaction", "1"}, {"CutterSupport", "0"}, {"PrinterWidth", "24"},
            {"DisplayWidth", "20"}, {"PowerCycleCheck", "0"}, {"TidSupervision", "1"},
            {"AutoGetCustomerInfo", "1"}, {"TerminalReady", "1"}, {"UseDisplayTextID", "1"},
            {"UseExtendedLocalMode", "1"}, {"SerialDriver", "ingenico"}, {"UseSplitDisplayText", "0"},
            {"SocketListenerPort", "6001"}, {"LogAutoDeleteDays", "14"},
            {"AlwaysUseTotalAmountInExtendedLM", "0"}, {"PreventLoyaltyFromPurchase", "0"},
            {"PinByPass", "0"}, {"CardInfoAll", "0"}, {"MPosReceipt", "0"}
    };

    /**
     * Gives the files directory for properties and logs, and the scope that
     * TidSupervision.isBaxiLocked checks.
     */
    private final Context context;
    /**
     * Seeded from DEFAULTS and then overwritten by the file, so every key the getters read exists;
     * a value that is not an integer makes the int getters throw NumberFormatException.
     */
    private final Properties properties = new Properties();
    /**
     * Copy-on-write, so listeners can be added or removed from any thread while the link or
     * controller thread iterates; each loop sees a snapshot taken when it started.
     */
    private final List<BaxiEFEventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Serializes frame writes with close()'s swap of link, so a write in progress finishes before
     * the socket is closed, and any later sendFrame finds null.
     */
    private final Object sendLock = new Object();

    /**
     * Replaced on every open(); volatile because the link, controller and caller threads all log
     * through it.
     */
    private volatile FileAccess fileAccess;
    /**
     * Set only in onIdentity and cleared by close() or by runLink when the connection drops;
     * mayRequest reads it without a lock.
     */
    private volatile boolean open;
    /**
     * Only reject() writes this and methodRejectInfo, so both keep the last refusal even after
     * later calls succeed.
     */
    private volatile int methodRejectCode;
    private volatile String methodRejectInfo = "";
    /**
     * Filled with the next three fields from the terminal's identity frame in onIdentity; until
     * then they stay empty strings.
     */
    private volatile String terminalId = "";
    private volatile String terminalType = "";
    private volatile String terminalSwVersion = "";
    /**
     * Filled from the site tag of a status SendData; an identity frame does not change it.
     */
    private volatile String siteId = "";
    /**
     * Empty until the first terminal status SendData arrives, then holds that message's TLD bytes.
     */
    private volatile byte[] terminalDeviceData = new byte[0];

    // The current session, between open() and close(). linkThread is null when there is none.
    private Thread linkThread;
    /**
     * Assigned in open() under this object's monitor, nulled in close() under sendLock, and read
     * under sendLock by sendFrame.
     */
    private volatile SocketIO link;
    /**
     * Guarded by this object's monitor together with linkThread; close() takes and nulls them as
     * one step.
     */
    private HostSM hostSM;
    private NetsMessageQueueMap queueMap;

    /**
     * Defaults are set first so that values from the file override them key by key; a missing file
     * leaves the defaults as they are.
     */
    public BaxiEF(Context context) {
        this.context = context;
        for (String[] property : DEFAULTS) {
            properties.setProperty(property[0], property[1]);
        }
        // The same path that writePropertiesToFile stores to, so saved settings are loaded on the
        // next construction.
        File file = new File(context.getFilesDir(), PROPERTIES_FILE);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                // Logged to the Android log because fileAccess does not exist yet; the properties
                // loaded so far are kept.
                Log.w(LOG_TAG, "Cannot read " + file + ": " + e);
            }
        }
        // Built after loading so that the log uses the stored prefix and trace level.
        fileAccess = newFileAccess();
    }

    // ---------------------------------------------------------------- session

    /**
     * Starts the session: HostSM, the controller thread and the link thread, which connects to
     * the PCL service and sends Open. OnConnected and OnTerminalReady follow once the terminal has
     * answered with its identity and passed TID supervision.
     *
     * @return 1 when the open was started (or already was), 0 when refused (see MethodRejectCode)
     */
    public int open() {
        // Checked before anything else, so a locked BAXI fires OnBaxiError on the caller's thread
        // and starts no threads.
        if (refusedOnLock()) {
            return 0;
        }
        // Case-insensitive match against the one driver value with a link; any other value is
        // refused before a session is built.
        String driver = getSerialDriver();
        if (!"ingenico".equalsIgnoreCase(driver)) {
            return reject(REJECT_NO_LINK, "No terminal link for serial driver " + driver);
        }
        // One monitor for open and close: a non-null linkThread means a session exists, so a
        // second open() returns 1 without starting another.
        synchronized (this) {
            if (linkThread != null) {
                return 1;
            }
            // A new FileAccess per session picks up a prefix or trace level changed since the last
            // open, and the shared error reporter logs to it from now on.
            fileAccess = newFileAccess();
            NetsError.getInstance().setFileAccess(fileAccess);
            // A fresh queue map per session: the threads capture it directly, so close() can null
            // queueMap and still send CLOSE to the threads that use it.
            final NetsMessageQueueMap queues = new NetsMessageQueueMap();
            queueMap = queues;
            hostSM = new HostSM(queues);
            // Host port and address are read here, so changing them while a session runs only
            // affects the next open().
            hostSM.startHostSM(getHostPort(), getHostIpAddress(), HostSM.APPLICATION_TIMEOUT, fileAccess);
            hostSM.start();
            // The controller runs on the local queues, not the field, so it keeps reading its own
            // session's queue after close() has cleared queueMap.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runController(queues);
                }
            }, "BaxiEF controller").start();
            // Only constructed here; the link thread does the connecting and retries until it
            // succeeds or the session ends.
            final SocketIO sessionLink = new SocketIO(PCL_SERVICE_PORT, PCL_SERVICE_ADDRESS);
            link = sessionLink;
            linkThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runLink(sessionLink, queues);
                }
            }, "BaxiEF link");
            // linkThread is assigned before start(), inside the monitor, so the new thread's first
            // isSessionThread() check already sees itself as the session thread.
            linkThread.start();
        }
        fileAccess.writeToLog(enTraceLevel.LOG_INFO, "BAXI " + BAXI_VERSION + " open started");
        return 1;
    }

    /**
     * Sends Close to the terminal, ends the session's threads and sockets and fires
     * OnDisconnected. Returns 1, also when no session was open.
     */
    public int close() {
        // Snapshots of the session, taken under the lock, so the teardown below can run outside
        // it.
        Thread sessionThread;
        HostSM sessionHost;
        NetsMessageQueueMap queues;
        // Detaching linkThread and clearing open together makes runLink's loop test fail, makes a
        // late onIdentity return without setting open, and stops runLink from firing a second
        // OnDisconnected.
        synchronized (this) {
            if (linkThread == null) {
                return 1;
            }
            sessionThread = linkThread;
            sessionHost = hostSM;
            queues = queueMap;
            linkThread = null;
            hostSM = null;
            queueMap = null;
            open = false;
        }
        // Close goes out before the link is dropped; if the socket is not connected, sendFrame
        // just returns false and the result is ignored.
        sendFrame(DFS13Frame.payload(DFS13Frame.CLOSE, DFS13Frame.LAYOUT_NONE));
        SocketIO sessionLink;
        // Taking the link under sendLock waits for a frame already being written and makes every
        // later sendFrame see null.
        synchronized (sendLock) {
            sessionLink = link;
            link = null;
        }
        // Closing the socket and interrupting the thread end a read or a reconnect sleep; the link
        // thread then finds it is no longer the session thread and exits.
        sessionLink.socketClose();
        sessionThread.interrupt();

        // HostSM is told to stop in three ways, then the CLOSE messages below release its blocking
        // receive.
        sessionHost.stopThread();
        sessionHost._exitThread = true;
        sessionHost.stopHostSM();
        // Lets HostSM's and the controller's blocking receive return.
        queues.getMessageQueueHandler(QueueType.HOST).send("BaxiEF.close", new Message(Message.Type.CLOSE));
        queues.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("BaxiEF.close", new Message(Message.Type.CLOSE));

        fileAccess.writeToLog(enTraceLevel.LOG_INFO, "BAXI closed");
        // Fired on the caller's thread; runLink will not fire it again for this session because
        // open was already cleared under the lock.
        fireDisconnected();
        return 1;
    }

    /** True from the terminal's accepted identity until close() or the link is lost. */
    public synchronized boolean isOpen() {
        return open;
    }

    /**
     * A listener added twice is kept twice and receives each event twice; remove drops one
     * occurrence per call.
     */
    public void addBaxiEFListener(BaxiEFEventListener listener) {
        listeners.add(listener);
    }

    public void removeBaxiEFListener(BaxiEFEventListener listener) {
        listeners.remove(listener);
    }

    // ---------------------------------------------------------------- requests (1 sent, 0 refused)

    public int transferAmount(TransferAmountArgs e) {
        // A 1 only means the frame was written; the terminal's outcome arrives later as
        // OnLocalMode, OnDisplayText and other events.
        if (!mayRequest()) {
            return 0;
        }
        // Three type/amount pairs, each amount written as an 11-wide number, followed by operator
        // id and optional data in the TRANSFER_AMOUNT layout.
        return sendRequest("TransferAmount", DFS13Frame.payload(DFS13Frame.TRANSFER_AMOUNT, DFS13Frame.LAYOUT_TRANSFER_AMOUNT,
                DFS13Frame.typeCode(e.getType1()), DFS13Frame.number(e.getAmount1(), 11),
                DFS13Frame.typeCode(e.getType2()), DFS13Frame.number(e.getAmount2(), 11),
                DFS13Frame.typeCode(e.getType3()), DFS13Frame.number(e.getAmount3(), 11),
                e.getOperID(), e.getOptionalData()));
    }

    public int administration(AdministrationArgs e) {
        if (!mayRequest()) {
            return 0;
        }
        // Administration is built as a GuiCommand and encoded by DFS13Message, not by
        // DFS13Frame.payload like the other requests.
        GuiCommand guiCmd = new GuiCommand(GuiCommand.enCommand.GUICMD_ADMINISTRATION);
        guiCmd.setAdminCode(e.AdmCode);
        guiCmd.setOperID(e.OperID);
        guiCmd.setData(e.OptionalData);
        return sendRequest("Administration", new DFS13Message(guiCmd).getByteArray());
    }

    /**
     * Sends one TLD field as SendData ("REQ" as a TLD request, "CMD" as a TLD command).
     */
    public int sendTLD(SendTldArgs e) {
        if (!mayRequest()) {
            return 0;
        }
        // The type string is mapped first; the check at the GUICMD_INVALID step catches a type
        // that validates but cannot be sent as SendData.
        TLDParser.enType type = TLDParser.getTldTypeFromString(e.getTldType());
        // A null field is sent as empty; the text becomes bytes in Latin-1, one byte per
        // character.
        byte[] tldField = DFS13Frame.latin1(e.getTldField() == null ? "" : e.getTldField());
        // Validation runs before any command is built, so a bad field never reaches the terminal
        // and only sets REJECT_INVALID_ARGUMENT.
        if (!TLDParser.validateTldField(type, tldField)) {
            return reject(REJECT_INVALID_ARGUMENT, "Invalid TLD field");
        }
        GuiCommand guiCmd = TLDParser.buildGuiCmdSendDataFromTLD(type, tldField);
        if (guiCmd.getCmd() == GuiCommand.enCommand.GUICMD_INVALID) {
            return reject(REJECT_INVALID_ARGUMENT, "TLD type must be REQ or CMD");
        }
        return sendRequest("SendTLD", new DFS13Message(guiCmd).getByteArray());
    }

    public int sendJson(SendJsonArgs e) {
        if (!mayRequest()) {
            return 0;
        }
        // The JSON text goes out unchanged as one text field; any answer comes back through
        // OnJsonReceived.
        return sendRequest("SendJson", DFS13Frame.payload(DFS13Frame.JSON, DFS13Frame.LAYOUT_TEXT, e.getJsonData()));
    }

    public int transferCardData(TransferCardDataArgs e) {
        if (!mayRequest()) {
            return 0;
        }
        // Track type is written as a 2-wide number, then the track data, in the TRANSFER_CARD_DATA
        // layout.
        return sendRequest("TransferCardData", DFS13Frame.payload(DFS13Frame.TRANSFER_CARD_DATA,
                DFS13Frame.LAYOUT_TRANSFER_CARD_DATA, DFS13Frame.number(e.getTrackType(), 2), e.getTrackData()));
    }

    /** False, with the reject set, when BAXI is locked or not open. */
    private boolean mayRequest() {
        // The lock is checked first, so a locked BAXI reports REJECT_BAXI_LOCKED and fires
        // OnBaxiError even when no session is open.
        if (refusedOnLock()) {
            return false;
        }
        // Volatile read without the monitor; open becomes true only after the identity frame has
        // passed TID supervision.
        if (!open) {
            reject(REJECT_NOT_OPEN, "BAXI is not open");
            return false;
        }
        return true;
    }

    /**
     * The name goes into both the log and the reject text; for example a failed JSON send leaves
     * "SendJson could not be sent to the terminal".
     */
    private int sendRequest(String name, byte[] payload) {
        if (!sendFrame(payload)) {
            return reject(REJECT_SEND_FAILED, name + " could not be sent to the terminal");
        }
        fileAccess.writeToLog(enTraceLevel.LOG_INFO, name + " sent");
        return 1;
    }

    /**
     * When TID supervision has locked BAXI: sets the reject and reports it through OnBaxiError.
     */
    private boolean refusedOnLock() {
        // The lock state comes from TidSupervision for this context, independent of whether a
        // session is open.
        if (!TidSupervision.isBaxiLocked(context)) {
            return false;
        }
        // The reject text comes from TamperingProtect, and the same code and text go both into the
        // reject fields and into the event.
        String info = TamperingProtect.getRejectOnLockedBaxi();
        reject(REJECT_BAXI_LOCKED, info);
        BaxiErrorEventArgs e = new BaxiErrorEventArgs(this, REJECT_BAXI_LOCKED, info);
        // Runs on whichever thread called: the caller's thread for requests, the link thread when
        // reached from onIdentity.
        for (BaxiEFEventListener listener : listeners) {
            listener.OnBaxiError(e);
        }
        return true;
    }

    /**
     * Always returns 0, so public methods can return reject(...) as their own result.
     */
    private int reject(int code, String info) {
        methodRejectCode = code;
        methodRejectInfo = info;
        fileAccess.writeToLog(enTraceLevel.LOG_WARNING, "Method rejected " + code + ": " + info);
        return 0;
    }

    /** Frames and sends a payload on the terminal link; false when not connected or it failed. */
    private boolean sendFrame(byte[] payload) {
        synchronized (sendLock) {
            SocketIO sessionLink = link;
            // Null after close() or before open(); not connected while the link thread is still
            // retrying.
            if (sessionLink == null || !sessionLink.isConnected()) {
                return false;
            }
            byte[] frame = DFS13Frame.frame(payload);
            // A short write counts as failure: if the frame is 120 bytes and send returns 80, the
            // result is false.
            return sessionLink.send(frame, SEND_TIMEOUT_MS) == frame.length;
        }
    }

    // ---------------------------------------------------------------- threads

    private synchronized boolean isSessionThread() {
        // Synchronized so the comparison sees the linkThread value that open() or close() last
        // wrote.
        return linkThread == Thread.currentThread();
    }

    /** Link thread: (re)connects until close(), sends Open and reads the terminal's frames. */
    private void runLink(SocketIO sessionLink, NetsMessageQueueMap queues) {
        // One buffer for the thread's whole life, reused across reconnects.
        byte[] buf = new byte[RECEIVE_BUFFER_SIZE];
        // Ends once close() has cleared linkThread; a thread from an earlier session never matches
        // a later session's thread.
        while (isSessionThread()) {
            // A failed connect sleeps and retries; an interrupt from close() only cuts the sleep
            // short, and the loop test then ends the thread.
            if (!sessionLink.connect()) {
                try {
                    Thread.sleep(RECONNECT_DELAY_MS);
                } catch (InterruptedException e) {
                    // close() interrupts the wait; the loop condition ends the thread
                }
                continue;
            }
            // close() may have run while connect() was in progress; in that case the fresh socket
            // is closed and Open is never sent.
            if (!isSessionThread()) {
                sessionLink.socketClose();
                break;
            }
            fileAccess.writeToLog(enTraceLevel.LOG_INFO, "Terminal link connected, sending Open");
            // Open is sent on every new connection, so after a reconnect the terminal answers with
            // its identity again, TID supervision runs again and OnConnected fires again.
            sendFrame(DFS13Frame.payload(DFS13Frame.OPEN, DFS13Frame.LAYOUT_NONE));
            // A new reader per connection, so leftover bytes from a dropped connection are not
            // mixed into the next one.
            DFS13Frame.Reader reader = new DFS13Frame.Reader();
            int n;
            // Reading continues while pollReceive returns a positive count; zero or a negative
            // count ends this connection and the outer loop reconnects.
            while ((n = sessionLink.pollReceive(buf, buf.length, 0)) > 0) {
                reader.feed(buf, n);
                byte[] payload;
                // One chunk can hold several complete payloads, so the reader is drained before
                // the next read.
                while ((payload = reader.next()) != null) {
                    handleTerminalFrame(payload, queues);
                }
            }
            // OnDisconnected fires only if this thread is still the session thread and the session
            // was open; after close() it does not fire here, and close() fires it instead.
            boolean wasOpen;
            synchronized (this) {
                wasOpen = open && linkThread == Thread.currentThread();
                if (wasOpen) {
                    open = false;
                }
            }
            if (wasOpen) {
                fileAccess.writeToLog(enTraceLevel.LOG_WARNING, "Terminal link lost");
                fireDisconnected();
            }
        }
    }

    /**
     * Runs on the link thread; the first payload byte selects the message, and the fields are cut
     * by a fixed layout per message.
     */
    private void handleTerminalFrame(byte[] payload, NetsMessageQueueMap queues) {
        // An empty payload has no id byte and is skipped without a log entry.
        if (payload.length == 0) {
            return;
        }
        // The id is printed as a character, and the size includes the id byte.
        fileAccess.writeToLog(enTraceLevel.LOG_DEBUG, "Terminal message '" + (char) payload[0] + "', " + payload.length + " bytes");
        // A RuntimeException from parsing, or from a listener, is reported as fatal and the frame
        // is dropped; the link thread keeps reading, but the remaining listeners miss that event.
        try {
            switch (payload[0]) {
                case DFS13Frame.IDENTITY:
                    onIdentity(DFS13Frame.fields(payload, DFS13Frame.LAYOUT_IDENTITY));
                    break;
                case DFS13Frame.DISPLAY_TEXT: {
                    String[] f = DFS13Frame.fields(payload, DFS13Frame.LAYOUT_DISPLAY_TEXT);
                    // Two numeric fields, then the display text, in the DISPLAY_TEXT layout.
                    DisplayTextEventArgs e = new DisplayTextEventArgs(this, DFS13Frame.parseNumber(f[0]), DFS13Frame.parseNumber(f[1]), f[2]);
                    for (BaxiEFEventListener listener : listeners) {
                        listener.OnDisplayText(e);
                    }
                    break;
                }
                case DFS13Frame.PRINT_TEXT: {
                    // Only the first field of the text layout is used as the receipt text.
                    PrintTextEventArgs e = new PrintTextEventArgs(this, DFS13Frame.fields(payload, DFS13Frame.LAYOUT_TEXT)[0]);
                    for (BaxiEFEventListener listener : listeners) {
                        listener.OnPrintText(e);
                    }
                    break;
                }
                case DFS13Frame.LOCAL_MODE: {
                    LocalModeEventArgs e = new LocalModeEventArgs(this);
                    // Local mode and last financial result share the transaction layout and are
                    // filled by the same fillTransaction.
                    fillTransaction(e, DFS13Frame.fields(payload, DFS13Frame.LAYOUT_TRANSACTION));
                    for (BaxiEFEventListener listener : listeners) {
                        listener.OnLocalMode(e);
                    }
                    break;
                }
                case DFS13Frame.LAST_FINANCIAL_RESULT: {
                    LastFinancialResultEventArgs e = new LastFinancialResultEventArgs(this);
                    fillTransaction(e, DFS13Frame.fields(payload, DFS13Frame.LAYOUT_TRANSACTION));
                    for (BaxiEFEventListener listener : listeners) {
                        listener.OnLastFinancialResult(e);
                    }
                    break;
                }
                case DFS13Frame.TERMINAL_READY:
                    // A ready frame on its own fires OnTerminalReady without touching open;
                    // requests still depend on the identity frame.
                    fireTerminalReady();
                    break;
                case DFS13Frame.SEND_DATA:
                    onSendData(new DFS13SendDataMessage(payload));
                    break;
                case DFS13Frame.JSON: {
                    JsonReceivedEventArgs e = new JsonReceivedEventArgs(this);
                    e.setJsonData(DFS13Frame.fields(payload, DFS13Frame.LAYOUT_TEXT)[0]);
                    for (BaxiEFEventListener listener : listeners) {
                        listener.OnJsonReceived(e);
                    }
                    break;
                }
                case DFS13Frame.HOST_DATA: {
                    // A request for the payment host: HostSM sends it and queues the answer for
                    // the controller thread.
                    DataReceived request = new DataReceived(Message.Type.DATA);
                    // The id byte is dropped; HostSM gets only the bytes for the host.
                    request.setdata(Arrays.copyOfRange(payload, 1, payload.length));
                    queues.getMessageQueueHandler(QueueType.HOST).send("BaxiEF.handleTerminalFrame", request);
                    break;
                }
                default:
                    // Masked with 0xFF so that an id byte of 128 or more prints as 128–255, not as
                    // a negative number.
                    NetsError.getInstance().fatal("Unknown terminal message id " + (payload[0] & 0xFF));
                    break;
            }
        } catch (RuntimeException e) {
            NetsError.getInstance().fatal("Error handling terminal message '" + (char) payload[0] + "': " + e);
        }
    }

    /** The terminal's answer to Open: TID supervision, then connected and ready unless locked. */
    private void onIdentity(String[] f) {
        // Fields 0 to 2 of the identity layout hold terminal id, type and software version.
        terminalId = f[0];
        terminalType = f[1];
        terminalSwVersion = f[2];
        fileAccess.writeToLog(enTraceLevel.LOG_INFO, "Terminal " + terminalId + " (" + terminalType + "), software " + terminalSwVersion);
        // Supervision runs on every identity and can lock BAXI; it uses the TidSupervision and
        // PowerCycleCheck values as they are at this moment.
        new TamperingProtect(getTidSupervision(), getPowerCycleCheck(), fileAccess, context).superviseTID(terminalId, terminalSwVersion);
        // If supervision locked BAXI, listeners get OnBaxiError on the link thread and open stays
        // false, so every request is refused.
        if (refusedOnLock()) {
            return;
        }
        synchronized (this) {
            // close() may have run during supervision; a detached session must not set open again.
            if (linkThread != Thread.currentThread()) {
                return;
            }
            open = true;
        }
        // OnConnected always comes before the first OnTerminalReady of the session.
        for (BaxiEFEventListener listener : listeners) {
            listener.OnConnected();
        }
        fireTerminalReady();
    }

    private void onSendData(DFS13SendDataMessage message) {
        // A null result means the SendData had no usable TLD; it is logged and no event fires.
        TLDDataObject tld = TLDParser.parseDFS13SendDataMessage(message);
        if (tld == null) {
            fileAccess.writeToLog(enTraceLevel.LOG_WARNING, "SendData " + message.getSendDataCode() + " ignored: no usable data");
            return;
        }
        // Only the terminal-status SendData updates the device data and site id; every other code
        // only fires the event.
        if (message.getSendDataCode() == DFS13SendDataMessage.SendDataCode.TLD_TERM_STAT_FROM_ITU_TO_ECR) {
            terminalDeviceData = tld.getTldField();
            // If the site tag is missing, siteId keeps its previous value.
            byte[] site = TLDParser.getTLDTagData(TLDParser.TLD_TAG_SITE_ID, terminalDeviceData);
            if (site != null) {
                siteId = DFS13Frame.latin1(site);
            }
        }
        // Status messages reach listeners too, after the stored fields have been updated.
        TLDReceivedEventArgs e = new TLDReceivedEventArgs(this, tld.getTldType(), tld.getTldField());
        for (BaxiEFEventListener listener : listeners) {
            listener.OnTLDReceived(e);
        }
    }

    /** Fills the args from the fields of a transaction layout (DFS13Frame.LAYOUT_TRANSACTION). */
    private static void fillTransaction(TransactionEventArgs e, String[] f) {
        // The positions are fixed: 18 fields, index 0 to 17, in LAYOUT_TRANSACTION order; numeric
        // ones go through DFS13Frame.parseNumber.
        e.setResult(DFS13Frame.parseNumber(f[0]));
        // An empty type field gives 0; otherwise only its first character is kept.
        e.setTransactionType(f[1].isEmpty() ? 0 : f[1].charAt(0));
        e.setTotalAmount(DFS13Frame.parseNumber(f[2]));
        e.setTipAmount(DFS13Frame.parseNumber(f[3]));
        e.setSurchargeAmount(DFS13Frame.parseNumber(f[4]));
        e.setTerminalID(f[5]);
        e.setResponseCode(f[6]);
        e.setTimestamp(f[7]);
        e.setIssuerId(DFS13Frame.parseNumber(f[8]));
        e.setTruncatedPan(f[9]);
        e.setVerificationMethod(DFS13Frame.parseNumber(f[10]));
        e.setSessionNumber(f[11]);
        e.setStanAuth(f[12]);
        e.setSequenceNumber(f[13]);
        e.setTVR(f[14]);
        e.setTSI(f[15]);
        e.setXZCounter(DFS13Frame.parseNumber(f[16]));
        e.setOptionalData(f[17]);
    }

    /**
     * Controller thread: sends host answers and GUI commands to the terminal and starts an
     * injected admin cancel on host failures, until the session's CLOSE message.
     */
    private void runController(NetsMessageQueueMap queues) {
        // Ends only on a null message or CLOSE; close() sends CLOSE to this session's own queue
        // map.
        NetsMessageQueueHandler in = queues.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER);
        while (true) {
            // 0 is passed as the receive timeout.
            Message msg = in.receive("BaxiEF.runController", 0);
            if (msg == null || msg.getMsgType() == Message.Type.CLOSE) {
                return;
            }
            switch (msg.getMsgType()) {
                case DATA: {
                    byte[] answer = ((DataReceived) msg).getdata();
                    // Each byte of the host answer becomes one Latin-1 character, so the byte
                    // values 0 to 255 come through the text layout unchanged.
                    if (!sendFrame(DFS13Frame.payload(DFS13Frame.HOST_DATA, DFS13Frame.LAYOUT_TEXT, DFS13Frame.latin1(answer)))) {
                        fileAccess.writeToLog(enTraceLevel.LOG_ERROR, "Host answer could not be sent to the terminal");
                    }
                    break;
                }
                case CONTROL_COMMAND: {
                    ControlCommand.EnCommand command = ((ControlCommand) msg).getctrlCmd();
                    // Logged at error level when the message is marked ERROR, otherwise at info
                    // level.
                    fileAccess.writeToLog(msg.getUsrMsgType() == Message.UsrMsgType.ERROR ? enTraceLevel.LOG_ERROR : enTraceLevel.LOG_INFO,
                            "Host: " + command);
                    // These three host failures start a delayed admin cancel on the same queues;
                    // other control commands are only logged.
                    if (command == ControlCommand.EnCommand.HOST_CONNECT_FAILED
                            || command == ControlCommand.EnCommand.HOST_SEND_FAIL
                            || command == ControlCommand.EnCommand.HOST_NO_RESPONSE) {
                        new InjectAbort(queues).delayedAdminCancel();
                    }
                    break;
                }
                case GUI_COMMAND: {
                    GuiCommand guiCmd = (GuiCommand) msg;
                    byte[] payload = new DFS13Message(guiCmd).getByteArray();
                    // A GuiCommand that DFS13Message cannot encode gives null and is logged like a
                    // failed send.
                    if (payload == null || !sendFrame(payload)) {
                        fileAccess.writeToLog(enTraceLevel.LOG_ERROR, guiCmd.getCmd() + " could not be sent to the terminal");
                    }
                    break;
                }
                default:
                    // Any other message type is reported as fatal, and the loop keeps running.
                    NetsError.getInstance().fatal("Controller: unexpected message " + msg.getMsgType());
                    break;
            }
        }
    }

    /**
     * Runs on the calling thread: the link thread for terminal frames and identity.
     */
    private void fireTerminalReady() {
        TerminalReadyEventArgs e = new TerminalReadyEventArgs(this);
        for (BaxiEFEventListener listener : listeners) {
            listener.OnTerminalReady(e);
        }
    }

    /**
     * Called from close() on the caller's thread or from runLink on the link thread, never from
     * both for one session.
     */
    private void fireDisconnected() {
        for (BaxiEFEventListener listener : listeners) {
            listener.OnDisconnected();
        }
    }

    // ---------------------------------------------------------------- properties

    private FileAccess newFileAccess() {
        // Takes prefix and trace level from the current properties; the constructor and open()
        // call it.
        return new FileAccess(context.getFilesDir(), properties.getProperty("LogFilePrefix"), intProperty("TraceLevel"));
    }

    private int intProperty(String name) {
        // Trims before parsing, so " 3 " reads as 3, while "abc" throws NumberFormatException.
        return Integer.parseInt(properties.getProperty(name).trim());
    }

    private void setIntProperty(String name, int value) {
        properties.setProperty(name, Integer.toString(value));
    }

    /**
     * Stores every key, defaults included, so the file keeps all current values; a write error is
     * only logged.
     */
    public void writePropertiesToFile() {
        File file = new File(context.getFilesDir(), PROPERTIES_FILE);
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, "BAXI properties");
        } catch (IOException e) {
            fileAccess.writeToLog(enTraceLevel.LOG_ERROR, "Cannot write " + file + ": " + e);
        }
    }

    public String getVersion() { return BAXI_VERSION; }
    public String getTermType() { return terminalType; }
    public String getTerminalID() { return terminalId; }
    /**
     * Overwritten by the next identity frame from the terminal.
     */
    public void setTerminalID(String value) { terminalId = value; }
    public String getSiteID() { return siteId; }
    public String getTerminalSwcVersion() { return terminalSwVersion; }
    /** The TLD fields of the terminal's last status SendData. */
    public byte[] getTerminalDeviceData_TLD() { return terminalDeviceData; }
    public String getMethodRejectInfo() { return methodRejectInfo; }
    /**
     * 0 until the first refusal; a later success does not reset it.
     */
    public int getMethodRejectCode() { return methodRejectCode; }

    public String getLogFilePrefix() { return properties.getProperty("LogFilePrefix"); }
    /**
     * Used by the FileAccess created at the next open().
     */
    public void setLogFilePrefix(String value) { properties.setProperty("LogFilePrefix", value); }
    public String getHostIpAddress() { return properties.getProperty("HostIpAddress"); }
    public void setHostIpAddress(String value) { properties.setProperty("HostIpAddress", value); }
    public String getVendorInfoExtended() { return properties.getProperty("VendorInfoExtended"); }
    public void setVendorInfoExtended(String value) { properties.setProperty("VendorInfoExtended", value); }
    public String getDeviceString() { return properties.getProperty("DeviceString"); }
    public void setDeviceString(String value) { properties.setProperty("DeviceString", value); }
    public String getSerialDriver() { return properties.getProperty("SerialDriver"); }
    public void setSerialDriver(String value) { properties.setProperty("SerialDriver", value); }

    /**
     * The new value takes effect when open() builds the next FileAccess.
     */
    public int getTraceLevel() { return intProperty("TraceLevel"); }
    public void setTraceLevel(int value) { setIntProperty("TraceLevel", value); }
    public int getBaudRate() { return intProperty("BaudRate"); }
    public void setBaudRate(int value) { setIntProperty("BaudRate", value); }
    public int getComPort() { return intProperty("ComPort"); }
    public void setComPort(int value) { setIntProperty("ComPort", value); }
    /**
     * Read by open() when it starts HostSM, so a change applies from the next session on.
     */
    public int getHostPort() { return intProperty("HostPort"); }
    public void setHostPort(int value) { setIntProperty("HostPort", value); }
    public int getSocketListenerPort() { return intProperty("SocketListenerPort"); }
    public void setSocketListenerPort(int value) { setIntProperty("SocketListenerPort", value); }
    public int getLogAutoDeleteDays() { return intProperty("LogAutoDeleteDays"); }
    public void setLogAutoDeleteDays(int value) { setIntProperty("LogAutoDeleteDays", value); }
    public int getAlwaysUseTotalAmountInExtendedLM() { return intProperty("AlwaysUseTotalAmountInExtendedLM"); }
    public void setAlwaysUseTotalAmountInExtendedLM(int value) { setIntProperty("AlwaysUseTotalAmountInExtendedLM", value); }
    public int getIndicateEotTransaction() { return intProperty("IndicateEotTransaction"); }
    public void setIndicateEotTransaction(int value) { setIntProperty("IndicateEotTransaction", value); }
    public int getCutterSupport() { return intProperty("CutterSupport"); }
    public void setCutterSupport(int value) { setIntProperty("CutterSupport", value); }
    public int getPrinterWidth() { return intProperty("PrinterWidth"); }
    public void setPrinterWidth(int value) { setIntProperty("PrinterWidth", value); }
    public int getDisplayWidth() { return intProperty("DisplayWidth"); }
    public void setDisplayWidth(int value) { setIntProperty("DisplayWidth", value); }
    /**
     * Read in onIdentity when the terminal's identity arrives, so a change applies from the next
     * identity frame.
     */
    public int getPowerCycleCheck() { return intProperty("PowerCycleCheck"); }
    public void setPowerCycleCheck(int value) { setIntProperty("PowerCycleCheck", value); }
    public int getTidSupervision() { return intProperty("TidSupervision"); }
    public void setTidSupervision(int value) { setIntProperty("TidSupervision", value); }
    public int getAutoGetCustomerInfo() { return intProperty("AutoGetCustomerInfo"); }
    public void setAutoGetCustomerInfo(int value) { setIntProperty("AutoGetCustomerInfo", value); }
    public int getTerminalReady() { return intProperty("TerminalReady"); }
    public void setTerminalReady(int value) { setIntProperty("TerminalReady", value); }
    public int getPreventLoyaltyFromPurchase() { return intProperty("PreventLoyaltyFromPurchase"); }
    public void setPreventLoyaltyFromPurchase(int value) { setIntProperty("PreventLoyaltyFromPurchase", value); }
    public int getPinByPass() { return intProperty("PinByPass"); }
    public void setPinByPass(int value) { setIntProperty("PinByPass", value); }
    public int getUseDisplayTextID() { return intProperty("UseDisplayTextID"); }
    public void setUseDisplayTextID(int value) { setIntProperty("UseDisplayTextID", value); }
    public int getUseExtendedLocalMode() { return intProperty("UseExtendedLocalMode"); }
    public void setUseExtendedLocalMode(int value) { setIntProperty("UseExtendedLocalMode", value); }
    public int getUseSplitDisplayText() { return intProperty("UseSplitDisplayText"); }
    public void setUseSplitDisplayText(int value) { setIntProperty("UseSplitDisplayText", value); }

    /**
     * Any nonzero stored value reads as true; setCardInfoAll(boolean) stores only 1 or 0.
     */
    public boolean getCardInfoAll() { return intProperty("CardInfoAll") != 0; }
    public int getCardInfoAllAsInt() { return intProperty("CardInfoAll"); }
    public void setCardInfoAll(boolean value) { setIntProperty("CardInfoAll", value ? 1 : 0); }
    public void setCardInfoAll(int value) { setIntProperty("CardInfoAll", value); }
    public int getMPosReceipt() { return intProperty("MPosReceipt"); }
    /**
     * Writes the MPosReceipt key that getMPosReceipt reads.
     */
    public void setMPosReceipts(int value) { setIntProperty("MPosReceipt", value); }
}
