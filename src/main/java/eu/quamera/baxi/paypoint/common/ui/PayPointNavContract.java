package eu.quamera.baxi.paypoint.common.ui;

import eu.quamera.baxi.paypoint.common.enums.ITUOperation;

/**
 * Navigation between the PayPoint screens, implemented by the host activity (PayPointActivity).
 * Fragments reach it through {@link PayPointFragment#navContract}. Call it on the main thread.
 */
public interface PayPointNavContract {

    void showChooseTransactionFragment();

    void showSettingsFragment(boolean addToBackstack);

    void showTransactionAmountFragment(ITUOperation operationType);

    void showWaitForITUResponseFragment(ITUOperation operation);

    void showOperationResultFragment(ITUOperation operationType, int operationResult,
                                     String operationResultText, String operationResultTextContent);

    void showDisplayPrintTextFragment(ITUOperation operationType);

    void showAdministrationFragment();

    void showLoginFragment();

    void showConnectionWizardFragment();

    /**
     * Empties the back stack and shows the screen with the given fragment tag as the new root.
     */
    void homeNavigation(String fragmentTag);
}
