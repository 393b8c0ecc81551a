/*
 * Immutable event carrying one display text from the terminal; the source goes to EventObject and
 * the text comes back unchanged from its getter.
 */
package eu.quamera.baxi.client;

import java.util.EventObject;

/**
 * Display text from the terminal.
 */
public class DisplayTextEventArgs extends EventObject {
    private final String displayText;

    public DisplayTextEventArgs(Object source, int displayTextSource, int displayTextID, String displayText) {
        super(source);
        this.displayText = displayText;
    }

    public String getDisplayText() {
        return displayText;
    }
}
