package eu.quamera.baxi.paypoint.common.persistence;

import eu.quamera.baxi.paypoint.common.enums.ITUOperation;

/**
 * Singleton class that provides access to common data containers (operation results and receipts)
 * for both admin and financial operations.
 */
public final class OperationInfoManager {

    private static OperationInfoManager instance;
    private AdminInfo adminInfo;
    private TransactionInfo transactionInfo;

    private OperationInfoManager() {
        adminInfo = new AdminInfo();
        transactionInfo = new TransactionInfo();
    }

    /**
     * Created lazily on first call without locking; the same instance is then returned for the
     * life of the process.
     */
    public static OperationInfoManager getInstance() {
        if (instance == null)
            instance = new OperationInfoManager();
        return instance;
    }

    /**
     * Only purchase, refund and reverse are financial; every other operation, and null, maps to
     * the admin data.
     */
    public static boolean isFinancialOperation(ITUOperation operation) {
        return ITUOperation.PURCHASE.equals(operation)
                || ITUOperation.REFUND.equals(operation)
                || ITUOperation.REVERSE.equals(operation);
    }

    public AdminInfo getAdminInfo() {
        return adminInfo;
    }

    public TransactionInfo getTransactionInfo() {
        return transactionInfo;
    }

    /**
     * Clear out the admin operation data
     */
    public void clearAdminInfo() {
        adminInfo.clearData();
    }

    /**
     * Clear out the transaction operation data
     */
    public void clearTransactionInfo() {
        transactionInfo.clearData();
    }

    /**
     * Returns the shared container, so changes made through it are seen by every later caller.
     */
    public OperationInfo getOperationInfo(ITUOperation operation) {
        if (isFinancialOperation(operation))
            return transactionInfo;
        else
            return adminInfo;
    }
}
