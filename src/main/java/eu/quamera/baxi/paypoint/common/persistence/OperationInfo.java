package eu.quamera.baxi.paypoint.common.persistence;

import eu.quamera.baxi.paypoint.common.enums.OperationStatus;

import java.util.Date;

/**
 * Common interface helpful in managing both types of operation data (financial and admin).
 */
public interface OperationInfo {

    boolean hasOperationData();

    String getReceipt();

    void setReceipt(String receipt);

    OperationStatus getStatus();

    void setStatus(OperationStatus result);

    /**
     * Only a setter is declared; reading the time stamp needs the concrete type.
     */
    void setTimeStamp(Date timeStamp);
}
