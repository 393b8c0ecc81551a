package eu.quamera.baxi.log;

import android.util.Log;

/**
 * Debug trace of the BAXI threads, to logcat.
 */
public class BaxiDebug {

    private static final String LOG_TAG = "BaxiDebug";

    public static void Print(String text) {
        Log.d(LOG_TAG, text);
    }
}
