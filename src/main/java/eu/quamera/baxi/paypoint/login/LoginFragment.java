/*
 * Runs the login screen: the operator types a four-digit id on a number pad, picks a terminal and
 * opens the terminal connection before moving on to transaction choice. onCreateView wires the
 * views and fills them from shared preferences. The pad listener edits the id text and sends the
 * login key to processLoginButtonPress, which saves the choices and calls the open/close
 * controller. A result comes either from open's return value or from bus events, which the two
 * subscribers receive only between onResume and onPause. They post their work to the main-thread
 * handler, and the progress overlay is shown on login and hidden on success, failure or error.
 */
package eu.quamera.baxi.paypoint.login;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cat.xojan.numpad.NumPadButton;
import cat.xojan.numpad.NumPadView;
import cat.xojan.numpad.OnNumPadClickListener;

import com.squareup.otto.Subscribe;

import eu.quamera.baxi.paypoint.PayPointApplication;
import eu.quamera.baxi.paypoint.R;
import eu.quamera.baxi.paypoint.baxievents.BaxiEvent;
import eu.quamera.baxi.paypoint.baxievents.BaxiEventType;
import eu.quamera.baxi.paypoint.common.EventBusProvider;
import eu.quamera.baxi.paypoint.common.controller.BaxiOpenCloseController;
import eu.quamera.baxi.paypoint.common.ui.AlertUIUtil;
import eu.quamera.baxi.paypoint.common.ui.PayPointFragment;
import eu.quamera.baxi.paypoint.common.util.PayPointUtilities;

import java.util.List;

public class LoginFragment extends PayPointFragment {

    private static final String LOG_TAG = LoginFragment.class.getName();

    private static final int OPER_ID_LEN = 4;

    /**
     * Created without a looper argument, so it binds to the thread that constructs the fragment;
     * the bus subscribers post their view changes through it instead of touching views directly.
     */
    private Handler mainThreadHandler = new Handler();

    private View loginView;

    private PayPointApplication application;

    private SharedPreferences preferences;
    private TextView operIDTextView;
    private Spinner terminalIdSpinner;

    /**
     * Static, so it points at the overlay from the most recent onCreateView and is shared by every
     * instance of this fragment.
     */
    public static RelativeLayout connectionProgress;

    BaxiOpenCloseController openCloseController = new BaxiOpenCloseController();

    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Cached here because onCreateView needs its preferences and terminal list.
        application = (PayPointApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,final ViewGroup container,final Bundle savedInstanceState) {

        loginView = inflater.inflate( R.layout.fragment_login, container, false );

        operIDTextView = loginView.findViewById( R.id.operator_id );
        connectionProgress = loginView.findViewById(R.id.progress_splashscreen);
        terminalIdSpinner = loginView.findViewById(R.id.terminal_id);
        // Must be assigned before the setup calls below, because each of them reads preferences.
        preferences = application.getPreferences();

        setupTerminalIdSelection();
        setupOperatorIdSelection();
        setupNumberPad();

        return loginView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so connection events that arrive while the
        // fragment is paused never reach it.
        EventBusProvider.getAppBus().register( this );
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusProvider.getAppBus().unregister( this );
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * Fills the spinner from the application's terminal list. With fewer than two terminals, it
     * hides the selector and selects index 0. Otherwise it restores the saved terminal: for
     * terminals [A, B] with B saved it selects 1, and a saved id that is not in the list gives -1,
     * which falls back to 0.
     */
    private void setupTerminalIdSelection() {
        List<String> terminals = application.getTerminals();
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(application, R.layout.terminal_selection_item, terminals);
        terminalIdSpinner.setAdapter(arrayAdapter);

        if (terminals.size() < 2) {
            loginView.findViewById(R.id.terminal_selection_container).setVisibility(View.GONE);
            terminalIdSpinner.setSelection(0);
        } else {
            int position = terminals.indexOf(preferences.getString("selectedTerminalId", ""));
            terminalIdSpinner.setSelection(position != -1 ? position : 0);
        }
    }

    private void setupOperatorIdSelection() {
        // The stored id is shown only when the remember flag is set; if the flag is set but no id
        // was stored, the field shows 0000.
        boolean rememberOperatorId = preferences.getBoolean("rememberOperatorId", false);
        String savedOperatorId = rememberOperatorId ? preferences.getString("savedOperatorId", "0000") : "";
        CheckBox rememberOperatorIdCheckbox = loginView.findViewById(R.id.remember_operator_id);

        operIDTextView.setText(savedOperatorId);
        rememberOperatorIdCheckbox.setChecked(rememberOperatorId);
    }

    private void setupNumberPad() {
        NumPadView numPadView = loginView.findViewById(R.id.number_pad);
        numPadView.setNumberPadClickListener(new OnNumPadClickListener() {
            @Override
            public void onPadClicked(NumPadButton pressedButton) {
                // The text is written back after every press, so the login key leaves it unchanged
                // while the other keys replace it with the utility's result.
                String processedText = operIDTextView.getText().toString();
                // login button has custom name CUSTOM_BUTTON_2
                switch (pressedButton.name()) {
                    case "CUSTOM_BUTTON_2":
                        processLoginButtonPress();
                        break;
                    default:
                        processedText = PayPointUtilities.processNumpadButtonPress(processedText, pressedButton.name());
                }
                operIDTextView.setText(processedText);
            }
        });
    }

    /**
     * Only text of exactly OPER_ID_LEN characters proceeds; for example, 123 or 12345 opens the
     * info dialog and nothing is saved.
     */
    private void processLoginButtonPress() {

        if (!TextUtils.isEmpty(operIDTextView.getText().toString()) &&
            operIDTextView.getText().toString().length() == OPER_ID_LEN) {

            application.setOperatorId(operIDTextView.getText().toString());
            application.setTerminalId((String) terminalIdSpinner.getSelectedItem());
            connectionProgress.setVisibility(View.VISIBLE);
            CheckBox rememberOperatorId = loginView.findViewById(R.id.remember_operator_id);
            SharedPreferences.Editor prefsEditor = preferences.edit();
            // The flag is always written, but savedOperatorId is overwritten only when the box is
            // checked. When it is unchecked, the old id stays stored and setupOperatorIdSelection
            // ignores it because the flag is false.
            prefsEditor.putBoolean("rememberOperatorId", rememberOperatorId.isChecked());
            if (rememberOperatorId.isChecked()) {
                prefsEditor.putString("savedOperatorId", operIDTextView.getText().toString());
            }
            prefsEditor.putString("selectedTerminalId", (String) terminalIdSpinner.getSelectedItem());
            // apply writes asynchronously, so the preferences may not be on disk yet when the
            // connection attempt starts.
            prefsEditor.apply();

            // An already open connection goes straight to success. A fresh open that returns 1
            // also succeeds, and any other value only hides the overlay, with no dialog shown
            // here.
            if (!openCloseController.isAlreadyOpen()) {
                int openResult = openCloseController.open(application);
                if (openResult == 1) {
                    onConnectionSuccessful();
                } else {
                    connectionProgress.setVisibility(View.INVISIBLE);
                }
            } else {
                onConnectionSuccessful();
            }
        } else {
            AlertUIUtil.showInfoDialog(getActivity(),
                    getResources().getString(R.string.str_alert_info_standard_title),
                    getResources().getString(R.string.activity_login_alert_body));
        }
    }

    /**
     * Shared by the direct result path and the CONNECTED event, so navigation can come from either
     * one.
     */
    private void onConnectionSuccessful() {
        connectionProgress.setVisibility(View.INVISIBLE);
        navContract.homeNavigation( "choose_transaction" );
    }

    /**
     * Both subscribers accept BaxiEvent, so the bus delivers every BaxiEvent to both and each one
     * filters on its own type.
     */
    @Subscribe
    public void onBaxiConnected(final BaxiEvent event) {
        if (BaxiEventType.CONNECTED.equals(event.type)) {
            Log.d(LOG_TAG, event.message);
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    onConnectionSuccessful();
                }
            });
        }
    }

    @Subscribe
    public void onBaxiError(final BaxiEvent event) {
        if (BaxiEventType.ERROR.equals(event.type)) {
            Log.e(LOG_TAG, event.message);
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    AlertUIUtil.showInfoDialog(getActivity(),
                            getResources().getString(R.string.str_no_connection),
                            String.format(getResources().getString(R.string.str_error_description), event.message));

                    connectionProgress.setVisibility(View.INVISIBLE);
                }
            });
        }
    }
}
