/*
 * Shows the payment terminal settings held by PayPointApplication.baxiCtrl as editable text
 * fields, and writes edited values back to the controller and its properties file. The fields are
 * filled from the controller on every resume. The save button checks that every field is
 * non-empty, parses the numeric ones and applies them. When the application asks for a terminal
 * reconnect, a save closes the terminal, writes the file, reopens it and then waits for a
 * TERMINAL_READY event on the app bus, which onTerminalReady receives while the fragment is
 * resumed. The pendingSettingsSave flag, kept across instance state, ties that event to the save,
 * and settingsChangeComplete posts the final overlay hide, toast and back navigation through a
 * Handler.
 */
package eu.quamera.baxi.paypoint.settings;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import eu.quamera.baxi.paypoint.PayPointApplication;
import eu.quamera.baxi.paypoint.R;
import eu.quamera.baxi.paypoint.baxievents.BaxiEvent;
import eu.quamera.baxi.paypoint.baxievents.BaxiEventType;
import eu.quamera.baxi.paypoint.common.EventBusProvider;
import eu.quamera.baxi.paypoint.common.controller.BaxiOpenCloseController;
import eu.quamera.baxi.paypoint.common.ui.PayPointFragment;

public class SettingsFragment extends PayPointFragment {

    /**
     * Built in the constructor, so a no-argument Handler posts to the looper of the thread that
     * constructs the fragment; settingsChangeComplete relies on it to run its UI work there
     * whichever thread calls it.
     */
    private Handler mainThreadHandler;
    private static final String LOG_TAG = SettingsFragment.class.getName();
    /**
     * Bundle key under which onSaveInstanceState stores pendingSettingsSave and from which
     * onCreateView reads it back.
     */
    private static final String PENDING_SETTINGS_SAVE_BUNDLE_KEY = "pending_settings_save";

    private PayPointApplication application;
    /**
     * True from the moment a reconnecting save closes the terminal until the task posted by
     * settingsChangeComplete runs; while it is false, onTerminalReady ignores ready events.
     */
    private boolean pendingSettingsSave;
    /**
     * Saving overlay from the fragment_settings layout, assigned in onCreateView, so it is null
     * until the view exists. A save click shows it; each failure path or a completed save hides
     * it.
     */
    private RelativeLayout progressBar;

    /**
     * Takes no arguments, because the fragment reads all of its data from the shared controller
     * rather than from arguments.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    public SettingsFragment() {
        // Fragments are recreated by the system through this public no-argument constructor, so
        // the handler is created here rather than in a lifecycle callback.
        mainThreadHandler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application instance supplies the reconnect setting and the operator id that the
        // save listener consults.
        application = (PayPointApplication) getActivity().getApplication();
        // Reset on every creation; onCreateView runs afterwards and overrides it with the saved
        // value when the fragment is being restored.
        pendingSettingsSave = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container, since the fragment manager adds the
        // returned view itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        progressBar = view.findViewById(R.id.saving_splashscreen);

        // Restoring the flag lets a save that was waiting for the terminal when the fragment was
        // recreated still finish on the next TERMINAL_READY event.
        if(savedInstanceState != null){
            pendingSettingsSave = savedInstanceState.getBoolean(PENDING_SETTINGS_SAVE_BUNDLE_KEY, false);

        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so onTerminalReady receives nothing while
        // the fragment is paused; a ready event posted in that window is not seen by this
        // fragment.
        EventBusProvider.getAppBus().register(this);
        // Runs on every resume, so unsaved edits are replaced by the controller's current values,
        // and a new click listener replaces the previous one on the save button.
        initializeTextFields(getView());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the registration in onResume so the bus never holds this fragment while it is
        // paused.
        EventBusProvider.getAppBus().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written before the superclass call so the flag is part of the state the system keeps for
        // recreation.
        outState.putBoolean(PENDING_SETTINGS_SAVE_BUNDLE_KEY, pendingSettingsSave);
        super.onSaveInstanceState(outState);
    }


    /**
     * Fills the 26 text fields from the controller's getters and installs the save listener, which
     * reads them back through the captured final references. v must be the inflated
     * fragment_settings view, because every lookup targets ids in that layout.
     */
    private void initializeTextFields(View v){
        //get a ref to all textfields on view
        final EditText editAlwaysUseTotalAmount = v.findViewById(R.id.editAlwaysUseTotalAmount);
        final EditText editAutoGetCustomerInfo = v.findViewById(R.id.editAutoGetCI);
        final EditText editBaudRate = v.findViewById(R.id.editBaudRate);
        final EditText editComPort = v.findViewById(R.id.editComPort);
        final EditText editCardInfoAll = v.findViewById(R.id.editCardInfoAll);
        final EditText editCutterSupport = v.findViewById(R.id.editCutterSupport);
        final EditText editDisplayWidth = v.findViewById(R.id.editDisplayWidth);
        final EditText editHostIpAddress = v.findViewById(R.id.editHostIpAddress);
        final EditText editHostPort = v.findViewById(R.id.editHostPort);
        final EditText editIndicateEOTTransaction = v.findViewById(R.id.editIndicateEOTTransaction);
        final EditText editLogAutoDeleteDays = v.findViewById(R.id.editLogAutoDeleteDays);
        final EditText editLogFilePrefix = v.findViewById(R.id.editLogFilePrefix);
        final EditText editMPosReceipt = v.findViewById(R.id.editMPosReceipt);
        final EditText editPowerCycleCheck = v.findViewById(R.id.editPowerCycleCheck);
        final EditText editPrinterWidth = v.findViewById(R.id.editPrinterWidth);
        final EditText editSerialDriver = v.findViewById(R.id.editSerialDriver);
        final EditText editSocketListenerPort = v.findViewById(R.id.editSocketListenerPort);
        final EditText editTerminalReady = v.findViewById(R.id.editTerminalReady);
        final EditText editTidSupervision = v.findViewById(R.id.editTidSupervision);
        final EditText editTraceLevel = v.findViewById(R.id.editTraceLevel);
        final EditText editUseDisplayTextID = v.findViewById(R.id.editUseDisplayTextID);
        final EditText editUseExtendedLocalMode = v.findViewById(R.id.editUseExtendedLocalMode);
        final EditText editUseSplitDisplayText = v.findViewById(R.id.editUseSplitDisplayText);
        final EditText editPreventLoyaltyFromPurchase = v.findViewById(R.id.editPreventLoyaltyFromPurchase);
        final EditText editPinByPass = v.findViewById(R.id.editPinByPass);
        final EditText editVendorInfoExtended = v.findViewById(R.id.editVendorInfoExtended);


        //set text of all fields based on their values in baxi controller
        editAlwaysUseTotalAmount.setText(String.valueOf(PayPointApplication.baxiCtrl.getAlwaysUseTotalAmountInExtendedLM()));
        editAutoGetCustomerInfo.setText(String.valueOf(PayPointApplication.baxiCtrl.getAutoGetCustomerInfo()));
        editBaudRate.setText(String.valueOf(PayPointApplication.baxiCtrl.getBaudRate()));
        // Card info is shown in its int form, matching the int that setCardInfoAll receives on
        // save.
        editCardInfoAll.setText(String.valueOf(PayPointApplication.baxiCtrl.getCardInfoAllAsInt()));
        editComPort.setText(String.valueOf(PayPointApplication.baxiCtrl.getComPort()));
        editCutterSupport.setText(String.valueOf(PayPointApplication.baxiCtrl.getCutterSupport()));
        editDisplayWidth.setText(String.valueOf(PayPointApplication.baxiCtrl.getDisplayWidth()));
        // Host address, serial driver and vendor info are set as returned, without String.valueOf,
        // unlike the numeric fields.
        editHostIpAddress.setText(PayPointApplication.baxiCtrl.getHostIpAddress());
        editHostPort.setText(String.valueOf(PayPointApplication.baxiCtrl.getHostPort()));
        editIndicateEOTTransaction.setText(String.valueOf(PayPointApplication.baxiCtrl.getIndicateEotTransaction()));
        editLogAutoDeleteDays.setText(String.valueOf(PayPointApplication.baxiCtrl.getLogAutoDeleteDays()));
        editLogFilePrefix.setText(String.valueOf(PayPointApplication.baxiCtrl.getLogFilePrefix()));
        editMPosReceipt.setText(String.valueOf(PayPointApplication.baxiCtrl.getMPosReceipt()));
        editPowerCycleCheck.setText(String.valueOf(PayPointApplication.baxiCtrl.getPowerCycleCheck()));
        editPrinterWidth.setText(String.valueOf(PayPointApplication.baxiCtrl.getPrinterWidth()));
        editSerialDriver.setText(PayPointApplication.baxiCtrl.getSerialDriver());
        editSocketListenerPort.setText(String.valueOf(PayPointApplication.baxiCtrl.getSocketListenerPort()));
        editTerminalReady.setText(String.valueOf(PayPointApplication.baxiCtrl.getTerminalReady()));
        editTidSupervision.setText(String.valueOf(PayPointApplication.baxiCtrl.getTidSupervision()));
        editTraceLevel.setText(String.valueOf(PayPointApplication.baxiCtrl.getTraceLevel()));
        editUseDisplayTextID.setText(String.valueOf(PayPointApplication.baxiCtrl.getUseDisplayTextID()));
        editUseExtendedLocalMode.setText(String.valueOf(PayPointApplication.baxiCtrl.getUseExtendedLocalMode()));
        editUseSplitDisplayText.setText(String.valueOf(PayPointApplication.baxiCtrl.getUseSplitDisplayText()));
        editVendorInfoExtended.setText(PayPointApplication.baxiCtrl.getVendorInfoExtended());
        editPreventLoyaltyFromPurchase.setText(String.valueOf(PayPointApplication.baxiCtrl.getPreventLoyaltyFromPurchase()));
        editPinByPass.setText(String.valueOf(PayPointApplication.baxiCtrl.getPinByPass()));

        //set the button event
        Button saveButton = v.findViewById(R.id.button_save);
        // Copies the current overlay into a final local, so the listener uses the overlay of the
        // view being initialised.
        final RelativeLayout progressBar = this.progressBar;
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A new controller is created per click, and the same instance serves both the
                    // close and the open below.
                    BaxiOpenCloseController baxiOpenCloseController = new BaxiOpenCloseController();
                    // The overlay appears before validation; the empty-field branch and the
                    // parse-failure catch each hide it again, and a successful save hides it in
                    // settingsChangeComplete.
                    progressBar.setVisibility(View.VISIBLE);

                    //update settings in the baxi controller
                    if (PayPointApplication.baxiCtrl != null && !android.text.TextUtils.isEmpty(editAlwaysUseTotalAmount.getText().toString()) &&
                            !android.text.TextUtils.isEmpty(editAutoGetCustomerInfo.getText().toString()) && !android.text.TextUtils.isEmpty(editBaudRate.getText().toString()) &&
                            !android.text.TextUtils.isEmpty(editCardInfoAll.getText().toString()) && !android.text.TextUtils.isEmpty(editComPort.getText().toString()) &&
                            !android.text.TextUtils.isEmpty(editCutterSupport.getText().toString()) && !android.text.TextUtils.isEmpty(editDisplayWidth.getText().toString()) &&
                            !android.text.TextUtils.isEmpty(editHostIpAddress.getText().toString()) && !android.text.TextUtils.isEmpty(editHostPort.getText().toString()) &&
                            !android.text.TextUtils.isEmpty(editIndicateEOTTransaction.getText().toString()) && !android.text.TextUtils.isEmpty(editLogAutoDeleteDays.getText().toString()) &&
                            !android.text.TextUtils.isEmpty(editLogFilePrefix.getText().toString()) && !android.text.TextUtils.isEmpty(editMPosReceipt.getText().toString()) &&
                            !android.text.TextUtils.isEmpty(editPowerCycleCheck.getText().toString()) && !android.text.TextUtils.isEmpty(editPrinterWidth.getText().toString()) &&
                            !android.text.TextUtils.isEmpty(editSerialDriver.getText().toString()) && !android.text.TextUtils.isEmpty(editSocketListenerPort.getText().toString()) &&
                            !android.text.TextUtils.isEmpty(editTerminalReady.getText().toString()) && !android.text.TextUtils.isEmpty(editTidSupervision.getText().toString()) &&
                            !android.text.TextUtils.isEmpty(editTraceLevel.getText().toString()) && !android.text.TextUtils.isEmpty(editUseDisplayTextID.getText().toString()) &&
                            !android.text.TextUtils.isEmpty(editUseExtendedLocalMode.getText().toString()) && !android.text.TextUtils.isEmpty(editUseSplitDisplayText.getText().toString()) &&
                            !android.text.TextUtils.isEmpty(editVendorInfoExtended.getText().toString()) && !android.text.TextUtils.isEmpty(editPreventLoyaltyFromPurchase.getText().toString()) &&
                            !android.text.TextUtils.isEmpty(editPinByPass.getText().toString())) {

                        // Reached only when baxiCtrl is non-null and none of the 26 fields is
                        // empty. Setters run in order and 22 of them parse their text first. Input
                        // such as "96 00" for baud rate throws NumberFormatException after the
                        // first two setters have already changed the controller, and
                        // writePropertiesToFile is never reached. Host address, log prefix, serial
                        // driver and vendor info are stored exactly as typed.
                        PayPointApplication.baxiCtrl.setAlwaysUseTotalAmountInExtendedLM(Integer.parseInt(editAlwaysUseTotalAmount.getText().toString()));
                        PayPointApplication.baxiCtrl.setAutoGetCustomerInfo(Integer.parseInt(editAutoGetCustomerInfo.getText().toString()));
                        PayPointApplication.baxiCtrl.setBaudRate(Integer.parseInt(editBaudRate.getText().toString()));
                        PayPointApplication.baxiCtrl.setCardInfoAll(Integer.parseInt(editCardInfoAll.getText().toString()));
                        PayPointApplication.baxiCtrl.setComPort(Integer.parseInt(editComPort.getText().toString()));
                        PayPointApplication.baxiCtrl.setCutterSupport(Integer.parseInt(editCutterSupport.getText().toString()));
                        PayPointApplication.baxiCtrl.setDisplayWidth(Integer.parseInt(editDisplayWidth.getText().toString()));
                        PayPointApplication.baxiCtrl.setHostIpAddress(editHostIpAddress.getText().toString());
                        PayPointApplication.baxiCtrl.setHostPort(Integer.parseInt(editHostPort.getText().toString()));
                        PayPointApplication.baxiCtrl.setIndicateEotTransaction(Integer.parseInt(editIndicateEOTTransaction.getText().toString()));
                        PayPointApplication.baxiCtrl.setLogAutoDeleteDays(Integer.parseInt(editLogAutoDeleteDays.getText().toString()));
                        PayPointApplication.baxiCtrl.setLogFilePrefix(editLogFilePrefix.getText().toString());
                        PayPointApplication.baxiCtrl.setMPosReceipts(Integer.parseInt(editMPosReceipt.getText().toString()));
                        PayPointApplication.baxiCtrl.setPowerCycleCheck(Integer.parseInt(editPowerCycleCheck.getText().toString()));
                        PayPointApplication.baxiCtrl.setPrinterWidth(Integer.parseInt(editPrinterWidth.getText().toString()));
                        PayPointApplication.baxiCtrl.setSerialDriver(editSerialDriver.getText().toString());
                        PayPointApplication.baxiCtrl.setSocketListenerPort(Integer.parseInt(editSocketListenerPort.getText().toString()));
                        PayPointApplication.baxiCtrl.setTerminalReady(Integer.parseInt(editTerminalReady.getText().toString()));
                        PayPointApplication.baxiCtrl.setTidSupervision(Integer.parseInt(editTidSupervision.getText().toString()));
                        PayPointApplication.baxiCtrl.setTraceLevel(Integer.parseInt(editTraceLevel.getText().toString()));
                        PayPointApplication.baxiCtrl.setUseDisplayTextID(Integer.parseInt(editUseDisplayTextID.getText().toString()));
                        PayPointApplication.baxiCtrl.setUseExtendedLocalMode(Integer.parseInt(editUseExtendedLocalMode.getText().toString()));
                        PayPointApplication.baxiCtrl.setUseSplitDisplayText(Integer.parseInt(editUseSplitDisplayText.getText().toString()));
                        PayPointApplication.baxiCtrl.setVendorInfoExtended(editVendorInfoExtended.getText().toString());
                        PayPointApplication.baxiCtrl.setPreventLoyaltyFromPurchase(Integer.parseInt(editPreventLoyaltyFromPurchase.getText().toString()));
                        PayPointApplication.baxiCtrl.setPinByPass(Integer.parseInt(editPinByPass.getText().toString()));

                        // When reconnect is enabled, the terminal is closed once every field has
                        // parsed, so a failed save leaves it open, and opened again after the new
                        // values are written. The flag is set before the reopen starts so that the
                        // ready event it causes is accepted by onTerminalReady; a save that fails
                        // or needs no reopen leaves it unset.
                        if (application.isTerminalSettingsReconnect()) {
                            pendingSettingsSave = true;
                            baxiOpenCloseController.close();
                        }

                        // Sits between the optional close and the optional open, so the file is
                        // written while the terminal is closed on a reconnecting save.
                        PayPointApplication.baxiCtrl.writePropertiesToFile();
                        // When the terminal is reopened, success is reported later by
                        // onTerminalReady once the terminal reports ready. With no operator logged
                        // in, or without reconnect, there is no reopen, so completion is signalled
                        // right away.
                        if (application.isTerminalSettingsReconnect()) {
                            if(!application.getOperatorId().isEmpty()) {
                                Log.d(LOG_TAG, "logged in: " + application.getOperatorId());
                                // Starts the reopen with the Application instance. The save now
                                // stays pending until the resulting TERMINAL_READY arrives, and
                                // the overlay remains visible meanwhile.
                                baxiOpenCloseController.open(getActivity().getApplication());
                            } else {
                                Log.d(LOG_TAG, "over here");
                                // settingsChangeComplete clears pendingSettingsSave, which was set
                                // before the close, so a later ready event does not finish this
                                // save a second time. In this branch the terminal stays closed.
                                settingsChangeComplete();
                            }
                        } else {
                            // Without reconnect the terminal was neither closed nor reopened, so
                            // only the written file and the controller values have changed.
                            settingsChangeComplete();
                        }
                    } else {
                        // Any empty field lands here, before any setter runs, so the controller is
                        // unchanged and the terminal was not closed.
                        progressBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(getActivity(), R.string.save_failed, Toast.LENGTH_SHORT).show();
                    }
                } catch (NumberFormatException nfe){
                    // Setters that ran before the failing field are not rolled back here; the
                    // controller keeps those in-memory values.
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getActivity(), R.string.save_wrong_input, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Otto delivers every BaxiEvent posted on the app bus while the fragment is registered. Only
     * TERMINAL_READY counts, and only while a reconnecting save is pending, so ready events from
     * other terminal activity do not close this screen. Putting the constant first makes a null
     * event type simply fail the test.
     */
    @Subscribe
    public void onTerminalReady(BaxiEvent event) {
        if (BaxiEventType.TERMINAL_READY.equals(event.type) && pendingSettingsSave) {
            settingsChangeComplete();
        }
    }

    /**
     * Posts rather than running directly, so the UI work runs on the handler's looper whichever
     * thread called it, and only after the current click or event dispatch returns.
     */
    private void settingsChangeComplete() {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing the flag inside the posted task means ready events handled after it
                // runs are ignored.
                pendingSettingsSave = false;
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(getActivity(), R.string.save_successful, Toast.LENGTH_SHORT).show();
                // Leaves the settings screen through the activity's back handling once success has
                // been shown.
                getActivity().onBackPressed();
            }
        });
    }
}
