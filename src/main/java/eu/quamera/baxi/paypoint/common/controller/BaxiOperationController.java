package eu.quamera.baxi.paypoint.common.controller;

import android.util.Log;
import android.view.View;

import eu.quamera.baxi.client.AdministrationArgs;
import eu.quamera.baxi.client.TransferAmountArgs;
import eu.quamera.baxi.ef.BaxiEF;
import eu.quamera.baxi.paypoint.PayPointApplication;
import eu.quamera.baxi.paypoint.R;
import eu.quamera.baxi.paypoint.common.enums.ITUOperation;
import eu.quamera.baxi.paypoint.common.ui.AlertUIUtil;

/**
 * Controller class that provides simple support for transferring amounts and performing administration commands.
 */
public class BaxiOperationController {

    private static final String LOG_TAG = BaxiOpenCloseController.class.getName();

    /**
     * Requests a transfer amount transaction with a single monetary amount.
     *
     * @param type    the type of the requested transaction
     * @param operId  the OPERID of this particular transfer amount request
     * @param amount  the amount of the requested transaction
     *
     * @return the result of the transfer amount call, or the method reject code if the call returned 0,
     * or {@link BaxiEF#REJECT_INVALID_ARGUMENT} for an amount that is not a number.
     */
    public int transferAmount(ITUOperation type, String operId, String amount) {
        TransferAmountArgs transferAmountArgs = new TransferAmountArgs();
        transferAmountArgs.setOperID(operId);
        try {
            // A non-numeric or null amount is refused before anything is sent.
            transferAmountArgs.setAmount1(Integer.parseInt(amount));
        } catch (NumberFormatException e) {
            return BaxiEF.REJECT_INVALID_ARGUMENT;
        }
        transferAmountArgs.setType1(type.getOperationCode());
        try {
            // Amounts 2 and 3 are always zero; only the first amount carries the transaction.
            transferAmountArgs.setAmount2(Integer.parseInt("0"));
        } catch (NumberFormatException e) {
            transferAmountArgs.setAmount2(0);
        }
        transferAmountArgs.setType2('0');
        try {
            transferAmountArgs.setAmount3(Integer.parseInt("0"));
        } catch (NumberFormatException e) {
            transferAmountArgs.setAmount3(0);
        }
        transferAmountArgs.setType3('2');

        int result = PayPointApplication.baxiCtrl.transferAmount(transferAmountArgs);

        // On 0 the caller receives the method reject code instead.
        if (result == 0) {
            result = PayPointApplication.baxiCtrl.getMethodRejectCode();
            Log.e(LOG_TAG, "Transfer Amount success = 0 with methodRejectCode = " + result);
        }
        return result;
    }

    /**
     * Performs an administration command.
     *
     * @param v the GUI view to present messages on.
     * @param operation the administration command to perform
     * @param operId the OPERID of this particular administration request
     */
    public void administration(View v, ITUOperation operation, String operId) {
        AdministrationArgs administrationArgs = new AdministrationArgs();
        administrationArgs.AdmCode = operation.getOperationCode();
        administrationArgs.OperID = operId;

        // With a closed connection a snackbar is shown (when there is a view) and no command is
        // sent.
        if (!PayPointApplication.baxiCtrl.isOpen()) {
            if (v != null)
                AlertUIUtil.showInfoSnackbar(v, v.getContext().getString(R.string.str_no_connection));
            return;
        }
        try {
            int result = PayPointApplication.baxiCtrl.administration(administrationArgs);

            // Any result other than 1 counts as a failure.
            if (result != 1) {
                // administration failed
                Log.e(LOG_TAG, operation.getOperation() + " failed.");
                if (v != null)
                    AlertUIUtil.showInfoSnackbar(v, v.getContext().getString(R.string.str_admin_failed));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception in administration operation: " + e);
            if (v != null)
                AlertUIUtil.showInfoSnackbar(v, v.getContext().getString(R.string.str_admin_failed));
        }
    }
}
