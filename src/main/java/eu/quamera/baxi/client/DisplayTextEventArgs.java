package eu.quamera.baxi.client;

import java.util.EventObject;

/**
 * Display text from the terminal, with the display it was meant for and the text's id.
 */
public class DisplayTextEventArgs extends EventObject {
    private final int displayTextSource;
    private final int displayTextID;
    private final String displayText;

    public DisplayTextEventArgs(Object source, int displayTextSource, int displayTextID, String displayText) {
        super(source);
        this.displayTextSource = displayTextSource;
        this.displayTextID = displayTextID;
        this.displayText = displayText;
    }

    public int getDisplayTextSource() {
        return displayTextSource;
    }

    public int getDisplayTextID() {
        return displayTextID;
    }

    public String getDisplayText() {
        return displayText;
    }
}
