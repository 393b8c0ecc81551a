package eu.quamera.baxi.client;

import java.util.EventObject;

/**
 * The terminal is idle and accepts a new request.
 */
public class TerminalReadyEventArgs extends EventObject {
    public TerminalReadyEventArgs(Object source) {
        super(source);
    }
}
