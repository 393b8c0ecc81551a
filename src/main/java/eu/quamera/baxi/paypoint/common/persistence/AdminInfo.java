/*
 * Holds the outcome of the latest administration operation: its receipt, operation type, formatted
 * time stamp and status. Callers fill it through the setters, check completeness with
 * hasOperationData and success with isSuccessful, and reset it with clearData.
 * OperationInfoManager keeps one shared instance.
 */
package eu.quamera.baxi.paypoint.common.persistence;

import eu.quamera.baxi.paypoint.common.enums.ITUOperation;
import eu.quamera.baxi.paypoint.common.enums.OperationStatus;

import java.text.DateFormat;
import java.util.Date;

/**
 * Helper class that is used to store the receipt and other data resulting from the administration operations.
 */
public class AdminInfo implements OperationInfo {

    private String receipt;
    private ITUOperation operationType;
    private String timeStamp;
    private OperationStatus status;

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public ITUOperation getOperationType() {
        return operationType;
    }

    public void setOperationType(ITUOperation operationType) {
        this.operationType = operationType;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    /**
     * The Date is stored as text in the default locale's date-time format, so getTimeStamp returns
     * a String rather than the Date.
     */
    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = DateFormat.getDateTimeInstance().format(timeStamp);
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public boolean isSuccessful() {
        return OperationStatus.SUCCESS.equals(status);
    }

    /**
     * Status is not part of this check, so data counts as present even before any status is set.
     */
    public boolean hasOperationData() {
        return timeStamp != null && operationType != null && receipt != null;
    }

    public void clearData() {
        receipt = null;
        operationType = null;
        timeStamp = null;
        status = null;
    }
}
