/*
 * Holds the card details of a CardInfoAll event as a mutable bean. The event source is fixed at
 * construction, and every detail starts unset (null strings, issuerId 0) until its setter fills it
 * in. No setter checks or converts its value, so each getter returns exactly what was stored.
 */
package eu.quamera.baxi.ef;

import java.util.EventObject;

/**
 * Everything the terminal read from a card before a transaction (CardInfoAll).
 */
public class CardInfoAllArgs extends EventObject {
    /**
     * Text fields keep their values as the strings handed to the setters, even ones that look
     * numeric such as the fee or the country code, so leading zeros and formatting pass through
     * unchanged.
     */
    private String bankAgent;
    private String cardFee;
    private String cardRestrictions;
    private String cardValidation;
    private String countryCode;
    private String customerId;
    private String iccGroupId;
    private String informationField1;
    private String informationField2;
    /**
     * The only numeric field; when unset it reads 0, the same as an issuer id of 0.
     */
    private int issuerId;
    private String pan;
    private String pspCommand;
    private String pspVasId;
    private String statusCode;
    private String tcc;
    private String track2;
    private String vas;

    public CardInfoAllArgs(Object source) {
        super(source);
    }

    public String getBankAgent() { return bankAgent; }
    public void setBankAgent(String bankAgent) { this.bankAgent = bankAgent; }

    public String getCardFee() { return cardFee; }
    public void setCardFee(String cardFee) { this.cardFee = cardFee; }

    public String getCardRestrictions() { return cardRestrictions; }
    public void setCardRestrictions(String cardRestrictions) { this.cardRestrictions = cardRestrictions; }

    public String getCardValidation() { return cardValidation; }
    public void setCardValidation(String cardValidation) { this.cardValidation = cardValidation; }

    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }

    public String getCustomerId() { return customerId; }
    public void setCustomerId(String customerId) { this.customerId = customerId; }

    /**
     * These accessors spell ICC in capitals while the field is iccGroupId, so JavaBeans
     * introspection reports the property as ICCGroupId.
     */
    public String getICCGroupId() { return iccGroupId; }
    public void setICCGroupId(String iccGroupId) { this.iccGroupId = iccGroupId; }

    public String getInformationField1() { return informationField1; }
    public void setInformationField1(String informationField1) { this.informationField1 = informationField1; }

    public String getInformationField2() { return informationField2; }
    public void setInformationField2(String informationField2) { this.informationField2 = informationField2; }

    public int getIssuerId() { return issuerId; }
    public void setIssuerId(int issuerId) { this.issuerId = issuerId; }

    /**
     * Likewise getPAN, getTCC and getVAS give the bean properties PAN, TCC and VAS, so any
     * name-based mapper must use those capitalised names.
     */
    public String getPAN() { return pan; }
    public void setPAN(String pan) { this.pan = pan; }

    public String getPspCommand() { return pspCommand; }
    public void setPspCommand(String pspCommand) { this.pspCommand = pspCommand; }

    public String getPspVasId() { return pspVasId; }
    public void setPspVasId(String pspVasId) { this.pspVasId = pspVasId; }

    public String getStatusCode() { return statusCode; }
    public void setStatusCode(String statusCode) { this.statusCode = statusCode; }

    public String getTCC() { return tcc; }
    public void setTCC(String tcc) { this.tcc = tcc; }

    public String getTrack2() { return track2; }
    public void setTrack2(String track2) { this.track2 = track2; }

    public String getVAS() { return vas; }
    public void setVAS(String vas) { this.vas = vas; }
}
