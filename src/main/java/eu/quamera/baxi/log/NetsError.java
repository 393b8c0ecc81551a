package eu.quamera.baxi.log;

import android.util.Log;

/**
 * Reports internal errors of the BAXI library: to logcat, and to the BAXI log of the current
 * session once BaxiEF has set it.
 */
public class NetsError {

    private static final String LOG_TAG = "NetsError";
    private static final NetsError INSTANCE = new NetsError();

    private volatile FileAccess fileAccess;

    private NetsError() {
    }

    public static NetsError getInstance() {
        return INSTANCE;
    }

    public void setFileAccess(FileAccess fileAccess) {
        this.fileAccess = fileAccess;
    }

    public void fatal(String text) {
        Log.e(LOG_TAG, text);
        FileAccess log = fileAccess;
        if (log != null) {
            log.writeToLog(enTraceLevel.LOG_ERROR, "FATAL " + text);
        }
    }
}
