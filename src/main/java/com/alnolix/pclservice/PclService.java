package com.alnolix.pclservice;

import android.util.Log;

/**
 * PCL service helpers shared by the service threads.
 */
public class PclService {

    /**
     * Logging of the PCL service: every call goes straight to android.util.Log with the same
     * level, tag and message.
     */
    public static class PclLog {

        public static void d(String tag, String msg) {
            Log.d(tag, msg);
        }

        public static void i(String tag, String msg) {
            Log.i(tag, msg);
        }

        public static void w(String tag, String msg) {
            Log.w(tag, msg);
        }

        public static void e(String tag, String msg) {
            Log.e(tag, msg);
        }
    }
}
