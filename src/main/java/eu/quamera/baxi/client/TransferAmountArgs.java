/*
 * Plain request holder with three type and amount pairs, each set on its own; no constructor sets
 * anything, so ints start at 0 and strings at null. The authorisation code, article details, host
 * data and payment condition code have getters only and keep null within this class.
 */
package eu.quamera.baxi.client;

/**
 * Arguments of a TransferAmount request. Types are ints holding the transaction's char code
 * (PURCHASE is 0x30, '0'); amounts are in minor units.
 */
public class TransferAmountArgs {
    private String operID;
    /**
     * 0 when unset, which is not the 0x30 purchase code, so an unset pair does not read as a
     * purchase.
     */
    private int type1;
    /**
     * Example: 99.90 in a two-decimal currency is stored as 9990; an int caps one amount at
     * 2147483647.
     */
    private int amount1;
    private int type2;
    private int amount2;
    private int type3;
    private int amount3;
    private String authCode;
    private String articleDetails;
    private String hostData;
    private String optionalData;
    private String paymentConditionCode;

    public String getOperID() { return operID; }
    public void setOperID(String operID) { this.operID = operID; }

    public int getType1() { return type1; }
    public void setType1(int type1) { this.type1 = type1; }

    public int getAmount1() { return amount1; }
    public void setAmount1(int amount1) { this.amount1 = amount1; }

    public int getType2() { return type2; }
    public void setType2(int type2) { this.type2 = type2; }

    public int getAmount2() { return amount2; }
    public void setAmount2(int amount2) { this.amount2 = amount2; }

    public int getType3() { return type3; }
    public void setType3(int type3) { this.type3 = type3; }

    public int getAmount3() { return amount3; }
    public void setAmount3(int amount3) { this.amount3 = amount3; }

    public String getAuthCode() { return authCode; }

    public String getArticleDetails() { return articleDetails; }

    public String getHostData() { return hostData; }

    public String getOptionalData() { return optionalData; }
    public void setOptionalData(String optionalData) { this.optionalData = optionalData; }

    public String getPaymentConditionCode() { return paymentConditionCode; }
}
