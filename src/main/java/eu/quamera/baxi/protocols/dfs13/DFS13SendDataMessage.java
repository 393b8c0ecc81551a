package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.message.Message;

/**
 * A SendData message ('S') received from the terminal: 2-char code, 8 flag chars, then data (see
 * DFS13Frame).
 */
public class DFS13SendDataMessage extends DFS13Message {

    /** The SendData codes the terminal sends; any other code is UNKNOWN. */
    public enum SendDataCode {
        TLD_TERM_STAT_FROM_ITU_TO_ECR("1;"),
        TLD_RESPONSE_FROM_ITU_TO_ECR("1:"),
        REC_DATA_AMOUNTS("01"),
        REPORTS_DATA_HEADER("02"),
        X_REPORT_DATA_AMOUNTS("03"),
        Z_REPORT_DATA_AMOUNTS("04"),
        TOPUP_DATA_FROM_ITU_TO_ECR("05"),
        INFO_FIELD("06"),
        ENCR_CARD_NUM("08"),
        ENCR_CARD_NUM_AND_ISSUER_ID("0:"),
        UNKNOWN("");

        private final String code;

        SendDataCode(String code) {
            this.code = code;
        }

        public static SendDataCode fromCode(String code) {
            for (SendDataCode value : values()) {
                if (value != UNKNOWN && value.code.equals(code)) {
                    return value;
                }
            }
            return UNKNOWN;
        }
    }

    private final SendDataCode sendDataCode;
    private final byte[] data;

    /**
     * @param payload the received payload, id included
     */
    public DFS13SendDataMessage(byte[] payload) {
        super(Message.Type.DFS_13_FRAME);
        _cmd = DFS13Frame.SEND_DATA;
        String[] fields = DFS13Frame.fields(payload, DFS13Frame.LAYOUT_SEND_DATA);
        sendDataCode = SendDataCode.fromCode(fields[0]);
        data = DFS13Frame.latin1(fields[2]);
    }

    public SendDataCode getSendDataCode() {
        return sendDataCode;
    }

    /** The data part (after code and flags); empty when there is none. */
    public byte[] getDataFieldInSendDataBuffer() {
        return data;
    }
}
