/*
 * Carries one BAXI error to listeners as an EventObject, built either whole or from the source
 * alone and completed through the setters.
 */
package eu.quamera.baxi.client;

import java.util.EventObject;

/**
 * An error reported by BAXI: a code and its text.
 */
public class BaxiErrorEventArgs extends EventObject {
    private int errorCode;
    private String errorString;

    /**
     * Leaves the code at 0 and the text null until the setters fill them in.
     */
    public BaxiErrorEventArgs(Object source) {
        super(source);
    }

    public BaxiErrorEventArgs(Object source, int errorCode, String errorString) {
        super(source);
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() { return errorCode; }
    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }

    public String getErrorString() { return errorString; }
    public void setErrorString(String errorString) { this.errorString = errorString; }
}
