/*
 * Keeps a small UTF-8 text file that records the first terminal seen as "terminalId;swVersion" and
 * can overwrite it with TamperingProtect's lock string in both fields. Callers write it with
 * createTIDSupervisionFile, read the whole text back with parseTIDFile, and call isBaxiLocked,
 * which compares only the first field with the lock string. TamperingProtect also supplies the
 * file path. Text read back is trimmed, so trailing newlines or spaces in the file do not change
 * any comparison.
 */
package eu.quamera.baxi.protocols.dfs13;

import android.content.Context;

import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.enTraceLevel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * The TID supervision file (TamperingProtect.getTerminalSupervisionFileName): "terminalId;swVersion"
 * of the first terminal seen. Locking rewrites it as "LOCKED;LOCKED": still two fields, so
 * superviseTID can read it again (and finds a mismatch), and it stays locked until the file is
 * removed.
 */
public class TidSupervision {

    /**
     * isBaxiLocked splits on this; String.split takes a regex, but ';' has no special meaning
     * there, so it matches literally.
     */
    private static final String SEPARATOR = ";";
    private static final Charset CHARSET = Charset.forName("UTF-8");

    /**
     * Only existence is checked: a file that exists but is empty or unreadable still counts as
     * created.
     */
    public static boolean isTIDSupervisionFileCreated(Context context) {
        return supervisionFile(context).exists();
    }

    /**
     * Replaces any earlier content, a lock included, because write truncates the file; a failed
     * write is only logged, and the info line is logged after it either way.
     */
    public static void createTIDSupervisionFile(String tid, String swVersion, FileAccess fileAccess, Context context) {
        write(tid + SEPARATOR + swVersion, fileAccess, context);
        fileAccess.writeToLog(enTraceLevel.LOG_INFO, "TID supervision started for terminal " + tid + ", software " + swVersion);
    }

    /**
     * @return the file's text, or "" when it cannot be read
     */
    public static String parseTIDFile(FileAccess fileAccess, Context context) {
        // Callers cannot tell an unreadable file from an empty one, because both give "".
        try {
            return read(context);
        } catch (IOException e) {
            fileAccess.writeToLog(enTraceLevel.LOG_ERROR, "Cannot read TID supervision file: " + e);
            return "";
        }
    }

    /**
     * Putting the lock string in both fields keeps the text splitting into two fields. The error
     * line is logged whether or not the write succeeded.
     */
    public static void lockTIDSupervisionFile(FileAccess fileAccess, Context context) {
        String locked = TamperingProtect.getbaxiLockedString();
        write(locked + SEPARATOR + locked, fileAccess, context);
        fileAccess.writeToLog(enTraceLevel.LOG_ERROR, "Terminal changed: BAXI locked");
    }

    /** True when the supervision file holds the lock. */
    public static boolean isBaxiLocked(Context context) {
        // A missing file returns false without trying a read, which would otherwise throw.
        if (!isTIDSupervisionFileCreated(context)) {
            return false;
        }
        try {
            // Only the first field counts: "12345678;1.0" splits to "12345678", which is compared
            // with the lock string. split always returns at least one element, so index 0 exists
            // even for empty text.
            return read(context).split(SEPARATOR)[0].equals(TamperingProtect.getbaxiLockedString());
        } catch (IOException e) {
            // A read failure reports unlocked instead of propagating.
            return false;
        }
    }

    private static File supervisionFile(Context context) {
        return new File(TamperingProtect.getTerminalSupervisionFileName(context));
    }

    private static String read(Context context) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(supervisionFile(context))) {
            byte[] buf = new byte[256];
            int n;
            // The loop ends only when read returns -1 at end of file, because read never returns 0
            // into a non-empty buffer.
            while ((n = in.read(buf)) > 0) {
                content.write(buf, 0, n);
            }
        }
        return new String(content.toByteArray(), CHARSET).trim();
    }

    private static void write(String text, FileAccess fileAccess, Context context) {
        // FileOutputStream truncates an existing file, so the new text replaces the old text
        // rather than being appended to it.
        try (OutputStream out = new FileOutputStream(supervisionFile(context))) {
            out.write(text.getBytes(CHARSET));
        } catch (IOException e) {
            fileAccess.writeToLog(enTraceLevel.LOG_ERROR, "Cannot write TID supervision file: " + e);
        }
    }
}
