/*
 * Lets the user choose between a Bluetooth and a cloud websocket terminal connection, and edit the
 * websocket API address, username and password. onCreate reads the stored connection type,
 * onCreateView fills the text fields from preferences, and onResume applies the highlight and
 * attaches the touch and save listeners. The connectionType field is the shared state: touches
 * change it through changeSelectedConnectionType, and the save button reads it to decide what to
 * pass to application.setTerminalConnection. Saving then pops this wizard off the back stack and
 * shows the login screen.
 */
package eu.quamera.baxi.paypoint.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import eu.quamera.baxi.paypoint.PayPointApplication;
import eu.quamera.baxi.paypoint.R;
import eu.quamera.baxi.paypoint.common.enums.TerminalConnection;
import eu.quamera.baxi.paypoint.common.enums.TerminalConnectionSetting;
import eu.quamera.baxi.paypoint.common.ui.PayPointFragment;

import java.util.HashMap;
import java.util.Map;

public class ConnectionWizardFragment extends PayPointFragment {
    private static final String LOG_TAG = ConnectionWizardFragment.class.getName();
    private PayPointApplication application;
    /**
     * Starts from the stored preference, is replaced by each touch selection, and is read by the
     * save handler.
     */
    private TerminalConnection connectionType;

    ViewGroup containerBluetooth;
    ViewGroup containerCloud;
    ViewGroup containerCloudSettings;

    Button btnSave;

    EditText editWsApiAddress;
    EditText editWsApiUsername;
    EditText editWsApiPassword;


    public static ConnectionWizardFragment newInstance() {
        return new ConnectionWizardFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (PayPointApplication) getActivity().getApplication();
        connectionType = TerminalConnection.fromString(application.getPreferences().getString("terminalConnectionType", ""));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_connection_wizard, container, false);
        containerBluetooth = rootView.findViewById(R.id.bluetooth_selection_container);
        containerCloud = rootView.findViewById(R.id.cloud_selection_container);
        containerCloudSettings = rootView.findViewById(R.id.cloud_settings_container);

        btnSave = rootView.findViewById(R.id.button_save);
        editWsApiAddress = rootView.findViewById(R.id.edit_api_address);
        editWsApiUsername = rootView.findViewById(R.id.edit_api_username);
        editWsApiPassword = rootView.findViewById(R.id.edit_api_password);

        // The address falls back to the default API address resource when nothing is stored; the
        // username and password fall back to the empty default.
        editWsApiAddress.setText(application.getPreferences()
                .getString("websocketApiAddress", getResources().getString(R.string.nets_default_baxicloud_api_address)));
        editWsApiUsername.setText(application.getPreferences()
                .getString("websocketApiUsername", ""));
        editWsApiPassword.setText(application.getPreferences()
                .getString("websocketApiPassword", ""));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-applied on every resume so the highlight matches connectionType; the listeners below
        // are also reattached each time and replace the earlier ones.
        changeSelectedConnectionType(connectionType);

        // Returning true consumes every touch event on the container, so the selection changes on
        // the first contact rather than waiting for a click.
        containerBluetooth.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                changeSelectedConnectionType(TerminalConnection.BLUETOOTH);
                return true;
            }
        });

        containerCloud.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                changeSelectedConnectionType(TerminalConnection.WEBSOCKET);
                return true;
            }
        });


        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only BLUETOOTH and WEBSOCKET write settings; any other type skips saving but
                // still leaves the wizard and shows login.
                switch (connectionType) {
                    case BLUETOOTH:
                        initBluetoothConnectionSettings();
                        break;
                    case WEBSOCKET:
                        initWebsocketConnectionSettings(editWsApiAddress.getText().toString(),
                                editWsApiUsername.getText().toString(), editWsApiPassword.getText().toString());
                        break;
                }
                // The wizard's own back stack entry goes first, so it does not stay above login.
                getFragmentManager().popBackStackImmediate();
                navContract.showLoginFragment();
            }

            // Packs the three field values into a map keyed by setting type for the application;
            // the Bluetooth path passes null because it has no settings.
            private void initWebsocketConnectionSettings(String serverAddress, String username, String password) {

                Map<TerminalConnectionSetting, String> connectionSettings = new HashMap<>();
                connectionSettings.put(TerminalConnectionSetting.USERNAME, username);
                connectionSettings.put(TerminalConnectionSetting.PASSWORD, password);
                connectionSettings.put(TerminalConnectionSetting.SERVER_ADDRESS, serverAddress);

                application.setTerminalConnection(TerminalConnection.WEBSOCKET, connectionSettings);
            }

            private void initBluetoothConnectionSettings() {
                application.setTerminalConnection(TerminalConnection.BLUETOOTH, null);
            }
        });
    }

    /**
     * Stores the type, then toggles the cloud fields and swaps the two highlight colours.
     * INVISIBLE keeps the hidden fields' space in the layout, and any other type changes only the
     * field.
     */
    private void changeSelectedConnectionType(TerminalConnection type) {
        connectionType = type;
        switch (connectionType) {
            case BLUETOOTH:
                containerCloudSettings.setVisibility(View.INVISIBLE);
                containerBluetooth.setBackgroundColor(getResources().getColor(R.color.iceBlue));
                containerCloud.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                break;
            case WEBSOCKET:
                containerCloudSettings.setVisibility(View.VISIBLE);
                containerCloud.setBackgroundColor(getResources().getColor(R.color.iceBlue));
                containerBluetooth.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                break;
        }
    }
}
