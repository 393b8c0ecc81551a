/*
 * Stand-in for the card terminal's payment logic (the device's firmware), independent of the link:
 * the cloud stand-in and the Bluetooth terminal stand-in both drive it. Test code only.
 */
package stubs.terminal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import stubs.host.PaymentHost;

/**
 * Card terminal logic. A transfer asks the payment host (through {@link Output#hostRequest}, in
 * {@link PaymentHost}'s format) and ends with a receipt and a local mode when the answer comes
 * back. The terminal always reads the same test card (PAN ending {@value #CARD_LAST_DIGITS}) and
 * works in {@value #CURRENCY}. Totals (count and sum per transfer type) count approved transfers.
 */
public class TerminalLogic {

    /** What the terminal says back; each transport turns these into its own messages. */
    public interface Output {
        void displayText(String text);
        void printText(String text);
        void localMode(Outcome outcome);
        /** Report amounts of reconciliation / X / Z (admCode 0x3130 / 0x3136 / 0x3137) as plain ASCII data;
            the Bluetooth link sends it as SendData, the cloud ignores it. */
        void reportData(int admCode, String data);
        /** The terminal needs the payment host: the transport forwards these bytes and later calls hostAnswer(answer). */
        void hostRequest(byte[] request);
    }

    /** Result of one operation. result is an OperationStatus value: 1 success, 2 cancelled, 3 failed, 4 declined. */
    public static class Outcome {
        public int result; public int transactionType; public int amount;
        public String terminalId; public String responseCode; public String stanAuth; public String timestamp; public String truncatedPan;
    }

    public static final int PURCHASE = 0x30, REFUND = 0x31, REVERSE = 0x32;
    public static final int RECONCILIATION = 0x3130, CANCEL = 0x3132, X_REPORT = 0x3136, Z_REPORT = 0x3137,
            LAST_RECEIPT = 0x313C, LAST_RESULT = 0x313D, SOFTWARE_DOWNLOAD = 0x313E, DATASET_DOWNLOAD = 0x313F;
    public static final int SUCCESS = 1, CANCELLED = 2, FAILED = 3, DECLINED = 4;
    public static final String CURRENCY = "EUR";
    public static final String CARD_LAST_DIGITS = "0010";
    /** Milliseconds the terminal works (card read, report run) before it answers. */
    private static final long WORK_MS = 300;
    private static final String[] TYPE_NAMES = {"PURCHASE", "REFUND", "REVERSE"};

    private final String terminalId;
    private final Output output;
    private final int[] counts = new int[3];
    private final long[] sums = new long[3];
    private int stan;
    /** The transfer waiting for the host (type, amount, stan), or null. */
    private int[] pending;
    private String lastReceipt;
    private Outcome lastOutcome;

    public TerminalLogic(String terminalId, Output output) {
        this.terminalId = terminalId;
        this.output = output;
    }

    public String getTerminalId() {
        return terminalId;
    }

    /** type: transfer type code (0x30 purchase, 0x31 refund, 0x32 reverse); amount in minor units. */
    public synchronized void transferAmount(int type, int amount, String operId) {
        if (pending != null || type < PURCHASE || type > REVERSE || amount < 0) {
            // busy, or nothing this terminal can do
            output.localMode(outcome(FAILED, type, amount, "", ""));
            return;
        }
        output.displayText("PRESENT CARD");
        working();
        output.displayText("AUTHORISING");
        stan = stan % 999999 + 1;
        // pending is set first: the transport may answer from inside hostRequest
        pending = new int[] {type, amount, stan};
        output.hostRequest(PaymentHost.request(type, amount, stan));
    }

    /** The payment host's answer to the pending transfer; ignored when none is pending (e.g. cancelled). */
    public synchronized void hostAnswer(byte[] answer) {
        if (pending == null) {
            return;
        }
        int[] p = pending;
        pending = null;
        String responseCode = PaymentHost.responseCode(answer);
        boolean approved = PaymentHost.APPROVED.equals(responseCode);
        String stanAuth = String.format("%06d", p[2]) + PaymentHost.approvalCode(answer);
        if (approved) {
            counts[p[0] - PURCHASE]++;
            sums[p[0] - PURCHASE] += p[1];
        }
        finishTransfer(outcome(approved ? SUCCESS : DECLINED, p[0], p[1], responseCode, stanAuth),
                approved ? "APPROVED" : "DECLINED");
    }

    /** admCode: 0x3130 reconciliation, 0x3132 cancel, 0x3136 X report, 0x3137 Z report, 0x313C last receipt, 0x313D last result, 0x313E software download, 0x313F dataset download. */
    public synchronized void administration(int admCode, String operId) {
        working();
        switch (admCode) {
            case RECONCILIATION:
            case X_REPORT:
            case Z_REPORT:
                report(admCode);
                break;
            case CANCEL:
                if (pending != null) {
                    int[] p = pending;
                    pending = null;
                    finishTransfer(outcome(CANCELLED, p[0], p[1], "", String.format("%06d", p[2])), "CANCELLED");
                } else {
                    output.localMode(outcome(FAILED, admCode, 0, "", ""));
                }
                break;
            case LAST_RECEIPT:
                if (lastReceipt != null) {
                    output.printText(lastReceipt);
                }
                output.localMode(outcome(lastReceipt != null ? SUCCESS : FAILED, admCode, 0, "", ""));
                break;
            case LAST_RESULT:
                if (lastOutcome == null) {
                    output.localMode(outcome(FAILED, admCode, 0, "", ""));
                    break;
                }
                output.printText("LAST RESULT\n" + TYPE_NAMES[lastOutcome.transactionType - PURCHASE] + "\n"
                        + CURRENCY + " " + money(lastOutcome.amount) + "\n" + statusName(lastOutcome.result)
                        + "\nRESPONSE " + lastOutcome.responseCode + "\nSTAN/AUTH " + lastOutcome.stanAuth
                        + "\n" + lastOutcome.timestamp + "\n");
                Outcome o = outcome(SUCCESS, admCode, lastOutcome.amount, lastOutcome.responseCode, lastOutcome.stanAuth);
                o.timestamp = lastOutcome.timestamp;
                output.localMode(o);
                break;
            case SOFTWARE_DOWNLOAD:
            case DATASET_DOWNLOAD:
                output.displayText("DOWNLOADING");
                output.printText((admCode == SOFTWARE_DOWNLOAD ? "SOFTWARE" : "DATASET") + " DOWNLOAD\nTERMINAL "
                        + terminalId + "\nCOMPLETED\n" + now() + "\n");
                output.localMode(outcome(SUCCESS, admCode, 0, "", ""));
                break;
            default:
                output.localMode(outcome(FAILED, admCode, 0, "", ""));
        }
    }

    /** Prints the receipt of a finished transfer, keeps it as the last one, then reports the outcome. */
    private void finishTransfer(Outcome o, String status) {
        // the amount line comes first: the app takes the currency from the first such line
        lastReceipt = TYPE_NAMES[o.transactionType - PURCHASE] + "\n" + amountLine(o.amount) + "\n" + status
                + "\nTERMINAL " + terminalId + "\nCARD " + o.truncatedPan + "\nSTAN/AUTH " + o.stanAuth
                + "\n" + o.timestamp + "\n";
        lastOutcome = o;
        output.printText(lastReceipt);
        output.localMode(o);
    }

    /**
     * Reconciliation, X or Z report: prints the totals, sends them as report data, and ends with a
     * successful local mode whose amount is the net total. Reconciliation and Z start new totals.
     * Report data: for purchase, refund and reverse in turn, the type char, the count (4 digits) and
     * the sum (11 digits, minor units), e.g. "0000200000002500" + "1000000000000000" + "2000000000000000".
     */
    private void report(int admCode) {
        String title = admCode == RECONCILIATION ? "RECONCILIATION" : admCode == X_REPORT ? "X REPORT" : "Z REPORT";
        StringBuilder text = new StringBuilder(title + "\nTERMINAL " + terminalId + "\n");
        StringBuilder data = new StringBuilder();
        long net = 0;
        for (int i = 0; i < 3; i++) {
            text.append(String.format("%-9s%4d %s %s\n", TYPE_NAMES[i], counts[i], CURRENCY, money(sums[i])));
            data.append(String.format("%c%04d%011d", (char) (PURCHASE + i), counts[i], sums[i]));
            net += i == 0 ? sums[i] : -sums[i];
        }
        text.append("NET ").append(CURRENCY).append(" ").append(money(net)).append("\n").append(now()).append("\n");
        output.printText(text.toString());
        output.reportData(admCode, data.toString());
        if (admCode != X_REPORT) {
            for (int i = 0; i < 3; i++) {
                counts[i] = 0;
                sums[i] = 0;
            }
        }
        output.localMode(outcome(SUCCESS, admCode, (int) net, "", ""));
    }

    private Outcome outcome(int result, int type, int amount, String responseCode, String stanAuth) {
        Outcome o = new Outcome();
        o.result = result;
        o.transactionType = type;
        o.amount = amount;
        o.terminalId = terminalId;
        o.responseCode = responseCode;
        o.stanAuth = stanAuth;
        o.timestamp = now();
        o.truncatedPan = type >= PURCHASE && type <= REVERSE ? "************" + CARD_LAST_DIGITS : "";
        return o;
    }

    /** The receipt's amount line: currency, at least four spaces, amount with two decimals ("EUR     12.50"). */
    private static String amountLine(long amount) {
        String value = money(amount);
        StringBuilder line = new StringBuilder(CURRENCY);
        for (int i = 0; i < Math.max(4, 10 - value.length()); i++) {
            line.append(' ');
        }
        return line.append(value).toString();
    }

    private static String money(long minorUnits) {
        long abs = Math.abs(minorUnits);
        return (minorUnits < 0 ? "-" : "") + (abs / 100) + "." + String.format("%02d", abs % 100);
    }

    private static String statusName(int result) {
        return result == SUCCESS ? "APPROVED" : result == CANCELLED ? "CANCELLED" : result == DECLINED ? "DECLINED" : "FAILED";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** The time a terminal takes with the card or its work before it answers, as a real one does. */
    private static void working() {
        try {
            Thread.sleep(WORK_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
