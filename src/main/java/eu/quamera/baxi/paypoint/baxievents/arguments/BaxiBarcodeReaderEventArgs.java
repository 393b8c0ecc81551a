package eu.quamera.baxi.paypoint.baxievents.arguments;

import java.util.EventObject;

/**
 * Event arguments for a received barcode.
 * The barcode text is stored in barcodeText.
 */
public class BaxiBarcodeReaderEventArgs extends EventObject {
    String barcodeText;

    public BaxiBarcodeReaderEventArgs(Object source, String barcodeText) {
        super(source);
        this.barcodeText = barcodeText;
    }

    /**
     * The barcode text starts as an empty string rather than null, so an event built this way
     * never holds a null text.
     */
    public BaxiBarcodeReaderEventArgs(Object source) {
        this(source, "");
    }


    public String getBarcodeText() {
        return barcodeText;
    }

    public void setBarcodeText(String barcodeText) {
        this.barcodeText = barcodeText;
    }
}
