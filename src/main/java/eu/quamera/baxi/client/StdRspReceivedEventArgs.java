package eu.quamera.baxi.client;

import java.util.EventObject;

/**
 * The terminal acknowledged a request with a standard response.
 */
public class StdRspReceivedEventArgs extends EventObject {
    public StdRspReceivedEventArgs(Object source) {
        super(source);
    }
}
