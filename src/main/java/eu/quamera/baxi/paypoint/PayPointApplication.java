/*
 * Keeps one process-wide terminal controller in a static field and builds it from the connection
 * type stored in default shared preferences, taking the Bluetooth path for any type other than
 * WEBSOCKET. Each time a controller is built, a new event listener is added to it and registered
 * on the app event bus in place of the previous one. setTerminalConnection closes the current
 * controller, stores the chosen type and settings, then rebuilds the controller by reading those
 * preferences back. Every rebuild reassigns the terminal list from the new controller.
 */
package eu.quamera.baxi.paypoint;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import eu.quamera.baxi.ef.BaxiEF;
import eu.quamera.baxi.paypoint.baxi.BaxiWrapper;
import eu.quamera.baxi.paypoint.baxi.bluetooth.BaxiBluetooth;
import eu.quamera.baxi.paypoint.baxi.websocket.BaxiWebsocket;
import eu.quamera.baxi.paypoint.baxievents.BaxiEventListener;
import eu.quamera.baxi.paypoint.common.EventBusProvider;
import eu.quamera.baxi.paypoint.common.enums.TerminalConnection;
import eu.quamera.baxi.paypoint.common.enums.TerminalConnectionSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents the PayPoint application and holds 
 * application lifecycle as well as global configuration and state.
 */
public class PayPointApplication extends Application {

    private static final String LOG_TAG = PayPointApplication.class.getName();

    /**
     * Assigned in onCreate or setTerminalConnection and set back to null in onTerminate.
     */
    public static BaxiEF baxiCtrl = null;

    private TerminalConnection connectionType;

    private SharedPreferences preferences;

    private String operatorId;

    private List<String> terminals = new ArrayList<>();

    private BaxiEventListener baxiEventListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is used to retrieve the user credentials
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.operatorId = "";
        // Read at startup. setTerminalConnection updates it together with the stored preference.
        this.connectionType = TerminalConnection.fromString(preferences.getString("terminalConnectionType", ""));

        // Every enum value other than WEBSOCKET and BLUETOOTH takes the same Bluetooth path as
        // BLUETOOTH.
        switch (connectionType) {
            case WEBSOCKET:
                Log.d(LOG_TAG, "Websocket connection selected");
                initializeWebsocketConnection();
                break;
            case BLUETOOTH:
                Log.d(LOG_TAG, "Bluetooth connection selected");
                initializeBluetoothConnection();
                break;
            default:
                initializeBluetoothConnection();
        }

        // Must follow the switch, because the listener is added to the controller that the switch
        // just assigned.
        attachBaxiEventListeners();
    }

    /**
     * The old listener is only unregistered from the bus, not removed from its controller; in
     * onCreate the field is still null, so nothing is unregistered.
     */
    private void attachBaxiEventListeners() {
        // Register BAXI event listener with the baxi controller and the EventBus
        if(this.baxiEventListener != null) {
            EventBusProvider.getAppBus().unregister(this.baxiEventListener);
        }

        this.baxiEventListener = new BaxiEventListener();
        baxiCtrl.addBaxiEFListener(this.baxiEventListener);

        EventBusProvider.getAppBus().register(this.baxiEventListener);
    }
    @Override
    public void onTerminate() {
        super.onTerminate();
        EventBusProvider.getAppBus().unregister(this.baxiEventListener);
        // Closes the controller only if it is open, then drops the static reference.
        if (baxiCtrl.isOpen()) {
            baxiCtrl.close();
        }
        baxiCtrl = null;
        baxiEventListener = null;
    }

    public String getOperatorId() {
        return this.operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    /**
     * Acts on whichever controller is current when called; both controller classes built here are
     * cast to BaxiWrapper.
     */
    public void setTerminalId(String terminalId) {
        ((BaxiWrapper) baxiCtrl).setSelectedTerminalId(terminalId);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Returns the field itself; a later rebuild reassigns the field, so a reference kept from an
     * earlier call does not follow that assignment.
     */
    public List<String> getTerminals() {
        return this.terminals;
    }

    public TerminalConnection getConnectionType() {
        return this.connectionType;
    }

    public boolean isTerminalConnected() {
        return baxiCtrl.isOpen();
    }

    public void setTerminalConnection(TerminalConnection type, Map<TerminalConnectionSetting, String> connectionSettings) {
        this.connectionType = type;
        // The old controller is closed before either branch replaces it in the static field.
        if (baxiCtrl != null) {
            baxiCtrl.close();
        }

        // Only WEBSOCKET and BLUETOOTH store settings and build a new controller; settings are
        // stored first because the init methods read them back from preferences.
        switch (type) {
            case WEBSOCKET:
                this.setWebsocketConnectionSettings(connectionSettings);
                this.initializeWebsocketConnection();
                break;
            case BLUETOOTH:
                this.setBluetoothConnectionSettings();
                this.initializeBluetoothConnection();
                break;
        }

        attachBaxiEventListeners();
    }

    private void setWebsocketConnectionSettings(Map<TerminalConnectionSetting, String> connectionSettings) {

        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("terminalConnectionType", TerminalConnection.WEBSOCKET.getConnectionType());
        editor.putString("websocketApiAddress", connectionSettings.get(TerminalConnectionSetting.SERVER_ADDRESS));
        editor.putString("websocketApiUsername", connectionSettings.get(TerminalConnectionSetting.USERNAME));
        editor.putString("websocketApiPassword", connectionSettings.get(TerminalConnectionSetting.PASSWORD));

        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the init call that follows sees the new values.
        editor.apply();
    }

    private void initializeWebsocketConnection() {
        
        baxiCtrl = new BaxiWebsocket(this);

        // Missing preferences become empty strings rather than null.
        Map<TerminalConnectionSetting, String> connectionSettings = new HashMap<>();

        connectionSettings.put(
                TerminalConnectionSetting.PASSWORD,
                this.preferences.getString("websocketApiPassword", "")
        );
        connectionSettings.put(
                TerminalConnectionSetting.USERNAME,
                this.preferences.getString("websocketApiUsername", "")
        );
        connectionSettings.put(
                TerminalConnectionSetting.SERVER_ADDRESS,
                this.preferences.getString("websocketApiAddress", "")
        );

        ((BaxiWrapper) baxiCtrl).setLoginSettings(connectionSettings);
        this.terminals = ((BaxiWrapper)baxiCtrl).getAvailableTerminals();

        Log.d(LOG_TAG, "Available terminals: " + this.terminals.toString());

        // With an empty terminal list the user sees a toast and initializeConnection is skipped,
        // though the event listener is still attached afterwards.
        if ( this.terminals.size() < 1 ) {
            Toast.makeText(this, "Connection not established. Check your connection settings.", Toast.LENGTH_LONG).show();
        } else {
            ((BaxiWrapper)baxiCtrl).initializeConnection();
        }
    }

    private void setBluetoothConnectionSettings() {
        SharedPreferences.Editor editor = this.preferences.edit();
        // Only the type is stored; the Bluetooth path reads no other saved settings here.
        editor.putString("terminalConnectionType", TerminalConnection.BLUETOOTH.getConnectionType());
        editor.apply();
    }

    private void initializeBluetoothConnection() {
        baxiCtrl = new BaxiBluetooth(this);
        this.terminals = ((BaxiWrapper)baxiCtrl).getAvailableTerminals();
    }

    public boolean isTerminalSettingsReconnect() {
        // True for every type except WEBSOCKET.
        return this.connectionType != TerminalConnection.WEBSOCKET;
    }
}
