package eu.quamera.baxi.paypoint.common.util;

import org.json.JSONArray;
import org.json.JSONException;

import eu.quamera.baxi.paypoint.BuildConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Small helpers shared by the screens and controllers.
 */
public final class PayPointUtilities {

    private static final String DIGIT_BUTTON_PREFIX = "NUM_";
    private static final String DELETE_BUTTON = "CUSTOM_BUTTON_1";

    private PayPointUtilities() {
    }

    /**
     * Runs the runnable on a new thread and waits for it, blocking the caller.
     *
     * @throws TimeoutException when it has not finished within the timeout; it is then interrupted
     * @throws RuntimeException or Error the runnable itself threw
     */
    public static void runWithTimeout(Runnable runnable, long timeout, TimeUnit timeUnit) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<?> future = executor.submit(runnable);
        // No new work: the thread ends once the runnable returns
        executor.shutdown();
        try {
            future.get(timeout, timeUnit);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new TimeoutException("Not finished within " + timeout + " " + timeUnit.name().toLowerCase());
        } catch (ExecutionException e) {
            // A Runnable throws only unchecked exceptions
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (RuntimeException) e.getCause();
        }
    }

    /**
     * Applies a number pad key to the entered text: a digit key (NUM_0 to NUM_9) appends its
     * digit, CUSTOM_BUTTON_1 deletes the last character, any other key leaves the text as it is.
     *
     * @param text       the text entered so far
     * @param buttonName the {@code name()} of the pressed NumPadButton
     * @return the new text, e.g. "12" and NUM_5 give "125"
     */
    public static String processNumpadButtonPress(String text, String buttonName) {
        if (buttonName.startsWith(DIGIT_BUTTON_PREFIX)) {
            return text + buttonName.substring(DIGIT_BUTTON_PREFIX.length());
        }
        if (DELETE_BUTTON.equals(buttonName) && !text.isEmpty()) {
            return text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * @return the versionName of the app, as in the manifest
     */
    public static String getApplicationVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * @return the array's entries as strings, in order
     * @throws JSONException when an entry cannot be read as a string
     */
    public static List<String> convertJsonArrayToList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
