package eu.quamera.baxi.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.util.Log;

/**
 * The BAXI log: one file per day, named LogFilePrefix + "baxi_" + yyyyMMdd + ".log", in the
 * directory given (the app's files dir). Prefix and trace level are fixed for the instance.
 */
public class FileAccess {

    private static final String LOG_TAG = "BaxiLog";

    private final File directory;
    private final String logFilePrefix;
    private final int traceLevel;

    public FileAccess(File directory, String logFilePrefix, int traceLevel) {
        this.directory = directory;
        this.logFilePrefix = logFilePrefix == null ? "" : logFilePrefix;
        this.traceLevel = traceLevel;
    }

    /**
     * Appends a time-stamped line when level is within the trace level. A write error is only
     * reported to logcat.
     */
    public synchronized void writeToLog(enTraceLevel level, String text) {
        if (level.getValue() > traceLevel) {
            return;
        }
        Date now = new Date();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now);
        File file = new File(directory, logFilePrefix + "baxi_" + day + ".log");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), Charset.forName("UTF-8"))) {
            writer.write(time + " " + level + " " + text + "\n");
        } catch (IOException e) {
            Log.w(LOG_TAG, "Cannot write " + file + ": " + e);
        }
    }
}
