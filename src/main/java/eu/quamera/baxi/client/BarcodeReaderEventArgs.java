package eu.quamera.baxi.client;

/**
 * Text read by the terminal's barcode reader.
 */
public class BarcodeReaderEventArgs {
    private final String barcodeText;

    public BarcodeReaderEventArgs(String barcodeText) {
        this.barcodeText = barcodeText;
    }

    public String getBarcodeText() {
        return barcodeText;
    }
}
