/*
 * Plain mutable holder of one transaction outcome: the constructor stores only the event source,
 * so every field starts at 0 or null until its setter runs. Getters return the stored value as is,
 * with no conversion, range check or link between fields, so the code that fills it decides what
 * each value means.
 */
package eu.quamera.baxi.client;

import java.util.EventObject;

/**
 * Outcome of a financial transaction as reported by the terminal: the common base of
 * LocalModeEventArgs and LastFinancialResultEventArgs. Result holds an OperationStatus value
 * (1 success, 2 cancelled, 3 failed, 4 declined); amounts are in minor units; TransactionType is
 * the char code of the transaction (0x30 purchase).
 */
public class TransactionEventArgs extends EventObject {
    /**
     * Text result kept next to the numeric result; the two are set separately and nothing here
     * keeps them in step.
     */
    private String resultData;
    /**
     * Stays 0 until setResult is called, and 0 is none of the four listed statuses, so a 0 here
     * means the outcome was never filled in.
     */
    private int result;
    private int accumulatorUpdate;
    private int issuerId;
    private String truncatedPan;
    /**
     * Kept as a string, so leading zeros and the fixed 14-character form survive unchanged.
     */
    private String timestamp;
    private int verificationMethod;
    private String sessionNumber;
    private String stanAuth;
    private String sequenceNumber;
    /**
     * Minor units in an int: 12.50 in a two-decimal currency is 1250, and the int limit caps one
     * amount at 2147483647 minor units.
     */
    private int totalAmount;
    private int rejectionSource;
    private String rejectionReason;
    /**
     * Held apart from totalAmount; this class never adds tip or surcharge to it, so whether the
     * total includes them is up to the code that sets them.
     */
    private int tipAmount;
    private int surchargeAmount;
    private String terminalID;
    private String acquirerMerchantID;
    private String cardIssuerName;
    private String responseCode;
    /**
     * This and the following short-named values are stored as the strings received and are not
     * parsed or checked here.
     */
    private String tcc;
    private String aid;
    private String tvr;
    private String tsi;
    private String atc;
    private String aed;
    private String iac;
    private String organisationNumber;
    private String bankAgent;
    /**
     * Held only as the string given; this class does not decrypt or format it.
     */
    private String encryptedPAN;
    private String accountType;
    private String optionalData;
    private int xzCounter;
    /**
     * A char code, not a digit value: a purchase is 0x30, decimal 48, so comparing it with 0
     * instead of '0' misses it.
     */
    private int transactionType;

    /**
     * Passes the source to EventObject, which throws IllegalArgumentException for a null source.
     */
    public TransactionEventArgs(Object source) {
        super(source);
    }

    public String getResultData() { return resultData; }
    public void setResultData(String resultData) { this.resultData = resultData; }

    public int getResult() { return result; }
    public void setResult(int result) { this.result = result; }

    public int getAccumulatorUpdate() { return accumulatorUpdate; }
    public void setAccumulatorUpdate(int accumulatorUpdate) { this.accumulatorUpdate = accumulatorUpdate; }

    public int getIssuerId() { return issuerId; }
    public void setIssuerId(int issuerId) { this.issuerId = issuerId; }

    public String getTruncatedPan() { return truncatedPan; }
    public void setTruncatedPan(String truncatedPan) { this.truncatedPan = truncatedPan; }

    /** Terminal time of the transaction, yyyyMMddHHmmss. */
    public String getTimestamp() { return timestamp; }
    /**
     * No check of the yyyyMMddHHmmss form happens here, so a caller parsing the value must cope
     * with other lengths.
     */
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }

    public int getVerificationMethod() { return verificationMethod; }
    public void setVerificationMethod(int verificationMethod) { this.verificationMethod = verificationMethod; }

    public String getSessionNumber() { return sessionNumber; }
    public void setSessionNumber(String sessionNumber) { this.sessionNumber = sessionNumber; }

    public String getStanAuth() { return stanAuth; }
    public void setStanAuth(String stanAuth) { this.stanAuth = stanAuth; }

    public String getSequenceNumber() { return sequenceNumber; }
    public void setSequenceNumber(String sequenceNumber) { this.sequenceNumber = sequenceNumber; }

    /**
     * Both accessors pass the int through unchanged, so a negative value is stored as given.
     */
    public int getTotalAmount() { return totalAmount; }
    public void setTotalAmount(int totalAmount) { this.totalAmount = totalAmount; }

    public int getRejectionSource() { return rejectionSource; }
    public void setRejectionSource(int rejectionSource) { this.rejectionSource = rejectionSource; }

    /**
     * May still be null when rejectionSource was set, since each setter runs on its own.
     */
    public String getRejectionReason() { return rejectionReason; }
    public void setRejectionReason(String rejectionReason) { this.rejectionReason = rejectionReason; }

    public int getTipAmount() { return tipAmount; }
    public void setTipAmount(int tipAmount) { this.tipAmount = tipAmount; }

    public int getSurchargeAmount() { return surchargeAmount; }
    public void setSurchargeAmount(int surchargeAmount) { this.surchargeAmount = surchargeAmount; }

    public String getTerminalID() { return terminalID; }
    public void setTerminalID(String terminalID) { this.terminalID = terminalID; }

    public String getAcquirerMerchantID() { return acquirerMerchantID; }
    public void setAcquirerMerchantID(String acquirerMerchantID) { this.acquirerMerchantID = acquirerMerchantID; }

    public String getCardIssuerName() { return cardIssuerName; }
    public void setCardIssuerName(String cardIssuerName) { this.cardIssuerName = cardIssuerName; }

    public String getResponseCode() { return responseCode; }
    public void setResponseCode(String responseCode) { this.responseCode = responseCode; }

    public String getTCC() { return tcc; }
    public void setTCC(String tcc) { this.tcc = tcc; }

    public String getAID() { return aid; }
    public void setAID(String aid) { this.aid = aid; }

    public String getTVR() { return tvr; }
    public void setTVR(String tvr) { this.tvr = tvr; }

    public String getTSI() { return tsi; }
    public void setTSI(String tsi) { this.tsi = tsi; }

    public String getATC() { return atc; }
    public void setATC(String atc) { this.atc = atc; }

    public String getAED() { return aed; }
    public void setAED(String aed) { this.aed = aed; }

    public String getIAC() { return iac; }
    public void setIAC(String iac) { this.iac = iac; }

    public String getOrganisationNumber() { return organisationNumber; }
    public void setOrganisationNumber(String organisationNumber) { this.organisationNumber = organisationNumber; }

    public String getBankAgent() { return bankAgent; }
    public void setBankAgent(String bankAgent) { this.bankAgent = bankAgent; }

    public String getEncryptedPAN() { return encryptedPAN; }
    public void setEncryptedPAN(String encryptedPAN) { this.encryptedPAN = encryptedPAN; }

    public String getAccountType() { return accountType; }
    public void setAccountType(String accountType) { this.accountType = accountType; }

    public String getOptionalData() { return optionalData; }
    public void setOptionalData(String optionalData) { this.optionalData = optionalData; }

    public int getXZCounter() { return xzCounter; }
    public void setXZCounter(int xzCounter) { this.xzCounter = xzCounter; }

    public int getTransactionType() { return transactionType; }
    public void setTransactionType(int transactionType) { this.transactionType = transactionType; }
}
