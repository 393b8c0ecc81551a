package eu.quamera.baxi.paypoint.administration;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import eu.quamera.baxi.paypoint.PayPointActivity;
import eu.quamera.baxi.paypoint.PayPointApplication;
import eu.quamera.baxi.paypoint.R;
import eu.quamera.baxi.paypoint.common.controller.BaxiOperationController;
import eu.quamera.baxi.paypoint.common.enums.ITUOperation;
import eu.quamera.baxi.paypoint.common.persistence.AdminInfo;
import eu.quamera.baxi.paypoint.common.persistence.OperationInfoManager;
import eu.quamera.baxi.paypoint.common.ui.PayPointFragment;
import eu.quamera.baxi.paypoint.common.ui.UiUtil;

/**
 * Shows one button per entry in the admin_operations array. A button's position picks its
 * ITUOperation in getAdminOpBySelectedItemId, and getAdminOpName maps back by the same index, so
 * the array order must match both methods.
 */
public class AdministrationFragment extends PayPointFragment {
    private static final String LOG_TAG = AdministrationFragment.class.getName();

    private PayPointApplication application;
    private PayPointActivity activity;

    public static AdministrationFragment newInstance() {
        return new AdministrationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the host activity is a PayPointActivity and its application a
        // PayPointApplication; any other host throws ClassCastException here.
        application = (PayPointApplication) getActivity().getApplication();
        activity = (PayPointActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	final View v = inflater.inflate(R.layout.fragment_administration, container, false);
        setupAdminOperationButtons(v);   		
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume because the stored admin info may have changed while the screen was
        // away. Text and button are only filled in when data exists.
        if (setupPreviousAdminOperationSection()) {
            setupViewPrintText();
            setupLastAdminOpInfo();
        }
    }

    /**
     * Set up all admin operation buttons
     */
    private void setupAdminOperationButtons(View rootView) {
    	GridLayout buttonGroup = rootView.findViewById(R.id.admin_operation_buttons);

        // Get operations form built in list of "admin" operations
        String[] operations = getResources().getStringArray(R.array.admin_operations);

        // The id of the item in the list of "admin" operations
        long id = 0l;
        // id counts from 0 in array order, so the first entry gets 0 and the seventh gets 6.
        for (final String operation : operations) {
            // Create and set up a new button
            Button button = new Button(new ContextThemeWrapper(getActivity(), R.style.NetsButtonRegular), null, R.style.NetsButtonRegular);

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();

            // Set the same weight for all buttons
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f);
            // A width of 0 lets the weight of 1 decide the size, so every column gets an equal
            // share of the row.
            params.width = 0;

            button.setLayoutParams(params);
            button.setText(operation);

            // A copy of the loop counter, because the anonymous listener can only capture an
            // effectively final value.
            final long finalId = id;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored admin info is cleared before the new operation type is set. In the
                    // reverse order, the clear would wipe the type before administration and the
                    // wait screen use it.
                    BaxiOperationController baxiOperationController = new BaxiOperationController();

                    // Figure out what admin operation was picked
                    ITUOperation adminOperation = getAdminOpBySelectedItemId(finalId);

                    // Looked up from the activity, because the clicked button holds no drawer.
                    View rootView = getActivity().findViewById(R.id.drawer_layout);

                    // Clear out previous admin operation data
                    OperationInfoManager.getInstance().clearAdminInfo();

                    // Set admin operation data to be able to use it when generating AdminInfo
                    OperationInfoManager.getInstance().getAdminInfo().setOperationType(adminOperation);

                    // Send transaction to let BAXI do the actual work and handle ITU communication
                    baxiOperationController.administration(rootView, adminOperation, application.getOperatorId());

                    // Show "Wait" screen to indicate admin operation in progress
                    navContract.showWaitForITUResponseFragment(adminOperation);
                }
            });

            // Add the button to the layout
            buttonGroup.addView(button);

            id++;
        }
    }

    /**
     * Find out what {@link eu.quamera.baxi.paypoint.common.enums.ITUOperation} is associated to the selected item in the
     * list of admin operations.
     * @param id The position in the list of admin operations
     * @return A result code for the transaction (related to {@link eu.quamera.baxi.paypoint.common.enums.ITUOperation})
     */
    private ITUOperation getAdminOpBySelectedItemId(long id) {
        // Stays null for any id outside 0 to 6, for example if the array gains an eighth entry.
        ITUOperation operation = null;

        // Reconciliation
        if (id == 0) {
            operation = ITUOperation.RECONCILIATION;
        }

        // LFT receipt
        else if (id == 1) {
            operation = ITUOperation.LFT_RECEIPT;
        }

        // LFT result
        else if (id == 2) {
            operation = ITUOperation.LFT_RESULT;
        }

        // X-report
        else if (id == 3) {
            operation = ITUOperation.X_REPORT;
        }

        // Z-report
        else if (id == 4) {
            operation = ITUOperation.Z_REPORT;
        }

        // Firmware update
        else if (id == 5) {
            operation = ITUOperation.SOFTWARE_DOWNLOAD;
        }

        // Dataset (AID) download
        else if (id == 6) {
            operation = ITUOperation.DATASET_DOWNLOAD;
        }

        return operation;
    }

    /**
     * Check if there is stored data from previous admin operation and handle the views
     * accordingly. Makes the previous admin operation section visible.
     * @return If admin operation data exists or not.
     */
    private boolean setupPreviousAdminOperationSection() {
        // getView() is only non-null between onCreateView and onDestroyView; calling this from
        // onResume keeps it inside that window.
        View view = getView().findViewById(R.id.last_operation_container);

        // Check if admin info is available
        boolean hasAdminInfo = OperationInfoManager.getInstance().getAdminInfo().hasOperationData();

        // INVISIBLE rather than GONE keeps the section's space in the layout, so the buttons don't
        // shift when data appears.
        if (!hasAdminInfo) {
            // No admin info is available
            view.setVisibility(View.INVISIBLE);
        }
        else {
            // There is admin info
            view.setVisibility(View.VISIBLE);
        }

        return hasAdminInfo;
    }

    /**
     * Set up the show printout text button. If text exists enable button otherwise disable button.
     */
    private void setupViewPrintText() {
        Button printTextBtn = getView().findViewById(R.id.admin_operation_result);

        // This screen will not be visible if no data, making these statements unnecessary (but they be here for now, just to avoid null-checks)

        // Check if admin data is available
        boolean hasAdminInfo = OperationInfoManager.getInstance().getAdminInfo().hasOperationData();

        // The listener reads the operation type when clicked, not when set up, so it follows later
        // changes to the stored admin info.
        if (hasAdminInfo) {
            // Enable button
            printTextBtn.setEnabled(true);

            // Register the on-click listener
            printTextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Navigate to print text screen
                    navContract.showDisplayPrintTextFragment(OperationInfoManager.getInstance().getAdminInfo().getOperationType());
                }
            });
        }
        else {
            // Disable button
            printTextBtn.setEnabled(false);
        }
    }

    /**
     * Get the name of the current admin operation.
     * @return The name of the operation.
     */
    private String getAdminOpName() {
        AdminInfo adminInfo = OperationInfoManager.getInstance().getAdminInfo();
        String[] operations = getResources().getStringArray(R.array.admin_operations);
        // Returned as is when there is no data or the type matches none of the branches.
        String operation = "";

        if (adminInfo.hasOperationData()) {
            if (adminInfo.getOperationType() == ITUOperation.RECONCILIATION) {
                operation = operations[0];
            }

            else if (adminInfo.getOperationType() == ITUOperation.LFT_RECEIPT) {
                operation = operations[1];
            }

            else if (adminInfo.getOperationType() == ITUOperation.LFT_RESULT) {
                operation = operations[2];
            }

            else if (adminInfo.getOperationType() == ITUOperation.X_REPORT) {
                operation = operations[3];
            }

            else if (adminInfo.getOperationType() == ITUOperation.Z_REPORT) {
                operation = operations[4];
            }

            else if (adminInfo.getOperationType() == ITUOperation.SOFTWARE_DOWNLOAD) {
                operation = operations[5];
            }

            else if (adminInfo.getOperationType() == ITUOperation.DATASET_DOWNLOAD) {
                operation = operations[6];
            }
            else if (adminInfo.getOperationType() == ITUOperation.CANCEL) {
                // CANCEL has no button in admin_operations, so its name comes from a separate
                // string resource.
                operation = getString(R.string.admin_operation_cancel);
            }
        }

        return operation;
    }

    /**
     * Set up text that shows latest operation info.
     */
    private void setupLastAdminOpInfo() {
        TextView lastOperation = getView().findViewById(R.id.last_operation);

        AdminInfo adminInfo = OperationInfoManager.getInstance().getAdminInfo();

        // Without data the text view is left unchanged and keeps whatever it showed before.
        if (adminInfo.hasOperationData()) {
            StringBuilder sb = new StringBuilder();

            // Builds "<label> <operation name> - <timestamp> - <status>", with single spaces
            // around each dash.
            sb.append(getResources().getString(R.string.last_admin_operation));
            sb.append(" ");
            sb.append(getAdminOpName());
            sb.append(" - ");
            sb.append(adminInfo.getTimeStamp());
            sb.append(" - ");
            sb.append(UiUtil.getOperationStatus(getActivity(), adminInfo.getOperationType()));

            lastOperation.setText(sb);
        }
    }
}
