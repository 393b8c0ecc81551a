package eu.quamera.baxi.paypoint.common.enums;

/**
 * Helper enumeration class to represent different operation (both admin and financial) statuses.
 */
public enum OperationStatus {

    /**
     * Status values 1 to 4 are fixed per constant, not taken from ordinal().
     */
    SUCCESS(1),
    CANCELLED(2),
    FAILED(3),
    DECLINED(4);

    int status;

    OperationStatus(int status) {
        this.status = status;
    }

    public int getStatus(){
        return status;
    }
}
