/*
 * Reports a card insert or removal as a mutable bean: the source is fixed at construction, and the
 * details are set afterwards.
 */
package eu.quamera.baxi.ef;

import java.util.EventObject;

/**
 * A card was inserted into or removed from the terminal.
 */
public class CardEventArgs extends EventObject {
    /**
     * Null until setCardStatus is called; issuerID reads 0 until set.
     */
    private CardStatus cardStatus;
    private int issuerID;

    public CardEventArgs(Object source) {
        super(source);
    }

    public CardStatus getCardStatus() { return cardStatus; }
    public void setCardStatus(CardStatus cardStatus) { this.cardStatus = cardStatus; }

    public int getIssuerID() { return issuerID; }
    public void setIssuerID(int issuerID) { this.issuerID = issuerID; }
}
