package eu.quamera.baxi.ef;

/**
 * State of the card in the terminal's reader, with its numeric value.
 */
public enum CardStatus {
    CARD_INSERTED(1),
    CARD_REMOVED(2);

    private final int value;

    CardStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
