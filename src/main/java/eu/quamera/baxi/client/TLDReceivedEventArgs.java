package eu.quamera.baxi.client;

import java.util.EventObject;

/**
 * A TLD field received from the terminal. TldType is the type string TLDParser gives it
 * ("STATUS", "RESP" or "INFO").
 */
public class TLDReceivedEventArgs extends EventObject {
    public String TldType;
    public byte[] TldData;

    public TLDReceivedEventArgs(Object source, String tldType, byte[] tldData) {
        super(source);
        this.TldType = tldType;
        this.TldData = tldData;
    }
}
