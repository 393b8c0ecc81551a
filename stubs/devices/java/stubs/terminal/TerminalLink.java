/*
 * Stand-in for the card terminal at the far end of its link to the ECR (the Bluetooth RFCOMM
 * channel or the USB serial line the PCL service bridges to 127.0.0.1:5184): it reads the
 * DFS13Frame messages BAXI sends and answers them as the terminal's firmware would, with
 * TerminalLogic doing the payment work. Test code only.
 */
package stubs.terminal;

import eu.quamera.baxi.protocols.dfs13.DFS13Frame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One terminal on one link. Open gets the Identity (terminal id, type, software version); every
 * TransferAmount and Administration ends with a LocalMode (LastFinancialResult for the last
 * result admin code) and then TerminalReady. Host requests go to the ECR as HostData and the
 * ECR's HostData is the host's answer. The link ends when the ECR side closes or close() is called.
 */
public class TerminalLink implements TerminalLogic.Output {

    private static final String TERMINAL_TYPE = "STANDIN";
    private static final String SW_VERSION = "1.0";
    private static final String REPORT_FLAGS = "00000000";

    private final String terminalId;
    private final InputStream fromEcr;
    private final OutputStream toEcr;
    private final TerminalLogic logic;
    /** Admin code of the request being worked on, 0 for a transfer. */
    private int currentAdminCode;

    public TerminalLink(String terminalId, InputStream fromEcr, OutputStream toEcr) {
        this.terminalId = terminalId;
        this.fromEcr = fromEcr;
        this.toEcr = toEcr;
        this.logic = new TerminalLogic(terminalId, this);
    }

    /** Starts the daemon thread that reads and answers the ECR's frames. */
    public void start() {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readFrames();
            }
        }, "TerminalLink-" + terminalId);
        reader.setDaemon(true);
        reader.start();
    }

    /** Ends the link: both streams are closed, so the reader thread and the ECR see the end. */
    public void close() {
        closeQuietly(fromEcr);
        closeQuietly(toEcr);
    }

    private void readFrames() {
        byte[] buffer = new byte[1024];
        DFS13Frame.Reader frames = new DFS13Frame.Reader();
        try {
            int n;
            while ((n = fromEcr.read(buffer)) > 0) {
                frames.feed(buffer, n);
                byte[] payload;
                while ((payload = frames.next()) != null) {
                    handle(payload);
                }
            }
        } catch (IOException e) {
            // the ECR side closed the link
        } finally {
            close();
        }
    }

    private void handle(byte[] payload) {
        if (payload.length == 0) {
            return;
        }
        switch (payload[0]) {
            case DFS13Frame.OPEN:
                send(DFS13Frame.payload(DFS13Frame.IDENTITY, DFS13Frame.LAYOUT_IDENTITY, terminalId, TERMINAL_TYPE, SW_VERSION));
                break;
            case DFS13Frame.TRANSFER_AMOUNT: {
                String[] f = DFS13Frame.fields(payload, DFS13Frame.LAYOUT_TRANSFER_AMOUNT);
                currentAdminCode = 0;
                logic.transferAmount(f[0].isEmpty() ? 0 : f[0].charAt(0), DFS13Frame.parseNumber(f[1]), f[6]);
                break;
            }
            case DFS13Frame.ADMINISTRATION: {
                String[] f = DFS13Frame.fields(payload, DFS13Frame.LAYOUT_ADMINISTRATION);
                currentAdminCode = f[0].length() < 2 ? 0 : (f[0].charAt(0) << 8) | f[0].charAt(1);
                logic.administration(currentAdminCode, f[1]);
                break;
            }
            case DFS13Frame.HOST_DATA:
                logic.hostAnswer(DFS13Frame.latin1(DFS13Frame.fields(payload, DFS13Frame.LAYOUT_TEXT)[0]));
                break;
            case DFS13Frame.CLOSE:
                // the ECR ends its session; the link stays up for its next Open
                break;
            default:
                // SendData, SendJson and TransferCardData: not served by this terminal
                break;
        }
    }

    @Override
    public void displayText(String text) {
        send(DFS13Frame.payload(DFS13Frame.DISPLAY_TEXT, DFS13Frame.LAYOUT_DISPLAY_TEXT, "1", "000", text));
    }

    @Override
    public void printText(String text) {
        send(DFS13Frame.payload(DFS13Frame.PRINT_TEXT, DFS13Frame.LAYOUT_TEXT, text));
    }

    @Override
    public void localMode(TerminalLogic.Outcome o) {
        byte id = currentAdminCode == TerminalLogic.LAST_RESULT ? DFS13Frame.LAST_FINANCIAL_RESULT : DFS13Frame.LOCAL_MODE;
        boolean transfer = o.transactionType >= TerminalLogic.PURCHASE && o.transactionType <= TerminalLogic.REVERSE;
        send(DFS13Frame.payload(id, DFS13Frame.LAYOUT_TRANSACTION,
                DFS13Frame.number(o.result, 1), transfer ? DFS13Frame.typeCode(o.transactionType) : "",
                // the layout has no sign: a report's negative net total goes as its size
                DFS13Frame.number(Math.abs(o.amount), 11), DFS13Frame.number(0, 11), DFS13Frame.number(0, 11),
                o.terminalId, o.responseCode, o.timestamp.replaceAll("[^0-9]", ""), DFS13Frame.number(0, 2),
                o.truncatedPan, DFS13Frame.number(0, 1), "", o.stanAuth, "", "", "", DFS13Frame.number(0, 4), ""));
        send(DFS13Frame.payload(DFS13Frame.TERMINAL_READY, DFS13Frame.LAYOUT_NONE));
    }

    @Override
    public void reportData(int admCode, String data) {
        String code = admCode == TerminalLogic.RECONCILIATION ? "01" : admCode == TerminalLogic.X_REPORT ? "03" : "04";
        send(DFS13Frame.payload(DFS13Frame.SEND_DATA, DFS13Frame.LAYOUT_SEND_DATA, code, REPORT_FLAGS, data));
    }

    @Override
    public void hostRequest(byte[] request) {
        send(DFS13Frame.payload(DFS13Frame.HOST_DATA, DFS13Frame.LAYOUT_TEXT, DFS13Frame.latin1(request)));
    }

    /** Frames and writes a payload; a failed write ends the link. */
    private void send(byte[] payload) {
        try {
            toEcr.write(DFS13Frame.frame(payload));
            toEcr.flush();
        } catch (IOException e) {
            close();
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
