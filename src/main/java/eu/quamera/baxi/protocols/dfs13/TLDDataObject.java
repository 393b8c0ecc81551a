package eu.quamera.baxi.protocols.dfs13;

/**
 * A TLD field taken from a SendData message, with its type ("STATUS", "RESP" or "INFO").
 */
public class TLDDataObject {

    private final byte[] tldField;
    private final String tldType;

    public TLDDataObject(byte[] tldField, String tldType) {
        this.tldField = tldField;
        this.tldType = tldType;
    }

    public byte[] getTldField() {
        return tldField;
    }

    public String getTldType() {
        return tldType;
    }
}
