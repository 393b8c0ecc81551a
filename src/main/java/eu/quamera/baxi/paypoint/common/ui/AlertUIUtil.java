package eu.quamera.baxi.paypoint.common.ui;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * Short messages to the user. Call on the main thread.
 */
public final class AlertUIUtil {

    private AlertUIUtil() {
    }

    /**
     * Shows the message in a snackbar at the bottom of the screen holding the given view.
     */
    public static void showInfoSnackbar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Shows a dialog with the title, the message and an OK button that closes it.
     */
    public static void showInfoDialog(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
