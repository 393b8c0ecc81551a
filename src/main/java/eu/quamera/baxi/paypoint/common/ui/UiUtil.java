package eu.quamera.baxi.paypoint.common.ui;

import android.content.Context;

import eu.quamera.baxi.paypoint.R;
import eu.quamera.baxi.paypoint.common.enums.ITUOperation;
import eu.quamera.baxi.paypoint.common.enums.OperationStatus;
import eu.quamera.baxi.paypoint.common.persistence.OperationInfoManager;

/**
 * Texts shown for operation results.
 */
public final class UiUtil {

    private UiUtil() {
    }

    /**
     * @return the text of the status stored for the operation's info (admin or transaction), or
     * the "no result" text when none is stored
     */
    public static String getOperationStatus(Context context, ITUOperation operation) {
        OperationStatus status = OperationInfoManager.getInstance().getOperationInfo(operation).getStatus();
        return getStatusText(context, status == null ? 0 : status.getStatus());
    }

    /**
     * @param result an {@link OperationStatus} value (1 success, 2 cancelled, 3 failed,
     *               4 declined); any other value gives the "no result" text
     */
    public static String getStatusText(Context context, int result) {
        int text;
        if (result == OperationStatus.SUCCESS.getStatus()) {
            text = R.string.str_status_success;
        } else if (result == OperationStatus.CANCELLED.getStatus()) {
            text = R.string.str_status_cancelled;
        } else if (result == OperationStatus.FAILED.getStatus()) {
            text = R.string.str_status_failed;
        } else if (result == OperationStatus.DECLINED.getStatus()) {
            text = R.string.str_status_declined;
        } else {
            text = R.string.str_status_none;
        }
        return context.getString(text);
    }
}
