package eu.quamera.baxi.protocols.dfs13;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * The terminal link protocol: the one definition of the bytes BAXI (the ECR side) and the
 * terminal exchange over the PCL service's local port 127.0.0.1:5184.
 *
 * <h3>Frame</h3>
 * A frame is a 2-byte big-endian payload length (0..65535) followed by the payload. The payload's
 * first byte is the message id, the rest are the message's fields in the order listed. Fields are
 * ISO-8859-1 text (one byte per char) of fixed width: numbers right-aligned and padded with '0',
 * text left-aligned and padded with spaces (cut when longer). A field marked VAR is always last
 * and takes the rest of the payload as is (it may be empty). A payload shorter than its layout
 * leaves the missing fields empty. Id 0xAA is reserved for BIB frames (DFS13BibTransaction).
 *
 * <h3>ECR to terminal</h3>
 * <pre>
 * 'O' Open                (no fields) the terminal answers with 'I' Identity
 * 'C' Close               (no fields) the session ends; BAXI then closes the socket
 * 'T' TransferAmount      type1 1 | amount1 11 | type2 1 | amount2 11 | type3 1 | amount3 11 | operId 6 | optionalData VAR
 * 'A' Administration      admCode 2 | operId 6 | optionalData VAR
 * 'S' SendData            code 2 | flags 8 | data VAR
 * 'J' SendJson            json VAR
 * 'K' TransferCardData    trackType 2 | trackData VAR
 * 'H' HostData            bytes VAR: the payment host's answer to the terminal's last 'H'
 * </pre>
 *
 * <h3>Terminal to ECR</h3>
 * <pre>
 * 'I' Identity            terminalId 8 | terminalType 10 | swVersion VAR
 * 'D' DisplayText         source 1 | textId 3 | text VAR
 * 'P' PrintText           text VAR (a receipt; lines end with '\n')
 * 'L' LocalMode           transaction layout: the transaction that just ended
 * 'F' LastFinancialResult transaction layout: the last transaction, on admin code "1=" (0x313D)
 * 'R' TerminalReady       (no fields) idle, ready for a request
 * 'S' SendData            code 2 | flags 8 | data VAR
 * 'J' JsonData            json VAR
 * 'H' HostData            bytes VAR: a request for the payment host. BAXI sends it to the host
 *                         (HostSM) and the host's answer back as 'H'. When the host cannot be
 *                         reached or does not answer, BAXI sends Administration "12" (cancel)
 *                         with operId "0000" about a second later.
 * </pre>
 *
 * <h3>Fields</h3>
 * <ul>
 * <li>type1..3: the transaction's char code: '0' (0x30) purchase, '1' refund, '2' reverse. The app
 * sends type2 '0' and type3 '2' with amounts 0.</li>
 * <li>amounts: minor units, 11 digits ("00000001250" is 12.50).</li>
 * <li>operId: the operator id, text (the app uses 4 digits, e.g. "1234  ").</li>
 * <li>admCode: the two bytes of the 16-bit admin code as chars, high byte first: 0x3130
 * reconciliation "10", 0x3132 cancel "12", 0x3136 X report "16", 0x3137 Z report "17", 0x313C
 * last receipt "1&lt;", 0x313D last result "1=", 0x313E software "1&gt;", 0x313F dataset "1?".</li>
 * <li>trackType: number, 2 digits.</li>
 * <li>source: number, 1 digit (the display meant); textId: number, 3 digits.</li>
 * </ul>
 *
 * <h3>Transaction layout ('L' and 'F')</h3>
 * <pre>
 * result 1 | type 1 | totalAmount 11 | tipAmount 11 | surchargeAmount 11 | terminalId 8 |
 * responseCode 2 | timestamp 14 | issuerId 2 | truncatedPan 19 | verificationMethod 1 |
 * sessionNumber 3 | stanAuth 12 | sequenceNumber 4 | tvr 10 | tsi 4 | xzCounter 4 | optionalData VAR
 * </pre>
 * result: 1 success, 2 cancelled, 3 failed, 4 declined. type: as type1. timestamp: yyyyMMddHHmmss.
 * result, amounts, issuerId, verificationMethod and xzCounter are numbers; the rest text.
 *
 * <h3>SendData</h3>
 * code: 2 chars; flags: 8 chars, carried but not interpreted by BAXI (requests use "20000000",
 * the terminal sends "00000000"); data: TLD data. From the ECR: "19" TLD request and "1&lt;" TLD
 * command (data: one TLD field, see TLDParser), "08" request for the encrypted card number, "0:"
 * for the encrypted card number and issuer. From the terminal (DFS13SendDataMessage.SendDataCode):
 * "1;" terminal status (TLD fields), "1:" TLD response (TLD fields), "01" reconciliation amounts,
 * "02" report header, "03" X report amounts, "04" Z report amounts, "05" top-up data, "06" info
 * field, "08" encrypted card number, "0:" encrypted card number and issuer (plain data: BAXI wraps
 * it in its TLD tag).
 */
public final class DFS13Frame {

    public static final byte OPEN = 'O';
    public static final byte CLOSE = 'C';
    public static final byte TRANSFER_AMOUNT = 'T';
    public static final byte ADMINISTRATION = 'A';
    public static final byte SEND_DATA = 'S';
    public static final byte JSON = 'J';
    public static final byte TRANSFER_CARD_DATA = 'K';
    public static final byte HOST_DATA = 'H';
    public static final byte IDENTITY = 'I';
    public static final byte DISPLAY_TEXT = 'D';
    public static final byte PRINT_TEXT = 'P';
    public static final byte LOCAL_MODE = 'L';
    public static final byte LAST_FINANCIAL_RESULT = 'F';
    public static final byte TERMINAL_READY = 'R';

    /** Width of a variable last field. */
    public static final int VAR = -1;

    public static final int[] LAYOUT_NONE = {};
    /** A single variable field: 'P', 'J', 'H'. */
    public static final int[] LAYOUT_TEXT = {VAR};
    public static final int[] LAYOUT_TRANSFER_AMOUNT = {1, 11, 1, 11, 1, 11, 6, VAR};
    public static final int[] LAYOUT_ADMINISTRATION = {2, 6, VAR};
    public static final int[] LAYOUT_SEND_DATA = {2, 8, VAR};
    public static final int[] LAYOUT_TRANSFER_CARD_DATA = {2, VAR};
    public static final int[] LAYOUT_IDENTITY = {8, 10, VAR};
    public static final int[] LAYOUT_DISPLAY_TEXT = {1, 3, VAR};
    public static final int[] LAYOUT_TRANSACTION = {1, 1, 11, 11, 11, 8, 2, 14, 2, 19, 1, 3, 12, 4, 10, 4, 4, VAR};

    public static final int MAX_PAYLOAD = 0xFFFF;

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    private DFS13Frame() {
    }

    /**
     * Builds a payload: the id, then each field padded or cut to its layout width (VAR as is).
     * Numbers must be given already padded (see {@link #number}); null counts as empty.
     */
    public static byte[] payload(byte id, int[] layout, String... fields) {
        StringBuilder sb = new StringBuilder();
        sb.append((char) (id & 0xFF));
        for (int i = 0; i < layout.length; i++) {
            String value = i < fields.length && fields[i] != null ? fields[i] : "";
            if (layout[i] == VAR) {
                sb.append(value);
            } else if (value.length() >= layout[i]) {
                sb.append(value, 0, layout[i]);
            } else {
                sb.append(value);
                for (int k = value.length(); k < layout[i]; k++) {
                    sb.append(' ');
                }
            }
        }
        return latin1(sb.toString());
    }

    /**
     * Splits a payload (id included) into its fields: fixed fields trimmed, the VAR field as is.
     */
    public static String[] fields(byte[] payload, int[] layout) {
        String text = latin1(payload);
        String[] result = new String[layout.length];
        int pos = 1;
        for (int i = 0; i < layout.length; i++) {
            int end = layout[i] == VAR ? text.length() : Math.min(pos + layout[i], text.length());
            result[i] = pos < end ? text.substring(pos, end) : "";
            if (layout[i] != VAR) {
                result[i] = result[i].trim();
                pos += layout[i];
            }
        }
        return result;
    }

    /** The value right-aligned in width digits, padded with '0'. */
    public static String number(long value, int width) {
        String digits = Long.toString(value);
        StringBuilder sb = new StringBuilder();
        for (int i = digits.length(); i < width; i++) {
            sb.append('0');
        }
        return sb.append(digits).toString();
    }

    /** A number field's value; an empty field is 0. */
    public static int parseNumber(String field) {
        return field.isEmpty() ? 0 : (int) Long.parseLong(field);
    }

    /** A transaction type code as its 1-char field ('0' for 0x30). */
    public static String typeCode(int code) {
        return String.valueOf((char) (code & 0xFF));
    }

    /** An admin code as its 2-char field, high byte first (0x3132 is "12"). */
    public static String adminCode(int code) {
        return "" + (char) ((code >> 8) & 0xFF) + (char) (code & 0xFF);
    }

    /** The frame of a payload: 2-byte big-endian length, then the payload. */
    public static byte[] frame(byte[] payload) {
        if (payload.length > MAX_PAYLOAD) {
            throw new IllegalArgumentException("payload too long: " + payload.length);
        }
        byte[] frame = new byte[payload.length + 2];
        frame[0] = (byte) (payload.length >> 8);
        frame[1] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        return frame;
    }

    public static byte[] latin1(String text) {
        return text.getBytes(LATIN1);
    }

    public static String latin1(byte[] bytes) {
        return new String(bytes, LATIN1);
    }

    /**
     * Cuts a received byte stream into payloads: feed what arrives, then take payloads with next()
     * until it returns null. Not thread-safe; one per connection.
     */
    public static class Reader {
        private byte[] pending = new byte[0];

        public void feed(byte[] data, int length) {
            byte[] joined = Arrays.copyOf(pending, pending.length + length);
            System.arraycopy(data, 0, joined, pending.length, length);
            pending = joined;
        }

        /** The next complete payload, or null until more bytes arrive. */
        public byte[] next() {
            if (pending.length < 2) {
                return null;
            }
            int length = ((pending[0] & 0xFF) << 8) | (pending[1] & 0xFF);
            if (pending.length < length + 2) {
                return null;
            }
            byte[] payload = Arrays.copyOfRange(pending, 2, length + 2);
            pending = Arrays.copyOfRange(pending, length + 2, pending.length);
            return payload;
        }
    }
}
