/*
 * Pairs each supported operation with a readable name and an integer code. Requests carry the code
 * from getOperationCode as the transfer type or administration code, and getOperation gives the
 * name used in log messages.
 */
package eu.quamera.baxi.paypoint.common.enums;

/**
 * Enumeration class that provides all supported operations and their coresponding ITU codes.
 */
public enum ITUOperation {

    /**
     * OperationInfoManager treats PURCHASE, REFUND and REVERSE as financial; every later constant
     * is an administration command.
     */
    PURCHASE("purchase", 0x0030),
    REFUND("refund", 0x0031),
    REVERSE("reverse", 0x0032),
    RECONCILIATION("reconciliation", 0x3130),
    CANCEL("cancel", 0x3132),
    X_REPORT("x-report", 0x3136),
    Z_REPORT("z-report", 0x3137),
    LFT_RECEIPT("latest-transaction-receipt", 0x313C),
    LFT_RESULT("latest-transaction-result", 0x313D),
    SOFTWARE_DOWNLOAD("software-download", 0x313E),
    DATASET_DOWNLOAD("dataset-download", 0x313F);

    private String operation;
    private int code;

    ITUOperation(String operation, int code){
        this.operation = operation;
        this.code = code;
    }

    public String getOperation() {
        return operation;
    }

    public int getOperationCode() {
        return code;
    }
}
