/*
 * Immutable event carrying one receipt text from the terminal; the text is fixed at construction
 * and returned exactly as given.
 */
package eu.quamera.baxi.client;

import java.util.EventObject;

/**
 * Receipt text from the terminal.
 */
public class PrintTextEventArgs extends EventObject {
    private final String printText;

    public PrintTextEventArgs(Object source, String printText) {
        super(source);
        this.printText = printText;
    }

    public String getPrintText() {
        return printText;
    }
}
