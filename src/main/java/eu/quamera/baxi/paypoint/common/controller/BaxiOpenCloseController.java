package eu.quamera.baxi.paypoint.common.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import eu.quamera.baxi.paypoint.PayPointApplication;
import eu.quamera.baxi.paypoint.common.util.PayPointUtilities;
import eu.quamera.baxi.paypoint.login.LoginFragment;
import eu.quamera.baxi.pcl.PCLDevice;
import eu.quamera.baxi.pcl.PCLReader;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Controller class for opening and closing a connection to the connected
 * terminal.
 */
public class BaxiOpenCloseController {

    private static final String LOG_TAG = BaxiOpenCloseController.class.getName();
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private Context mApplicationContext;
    /**
     * Set by enableBluetooth and later by the broadcast receiver once Bluetooth turns on; the
     * receiver's value arrives after open() has already returned.
     */
    boolean isOkay = false;
    /**
     * Registered when open() asks the user to enable Bluetooth, and unregistered when the adapter
     * reports STATE_ON.
     */
    private BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                // Only the switch to STATE_ON triggers a connection; turning on, turning off and
                // off states are ignored.
                if (state == BluetoothAdapter.STATE_ON) {
                    // hide the loader
                    LoginFragment.connectionProgress.setVisibility(View.INVISIBLE);
                    // unregister broadcast receiver
                    mApplicationContext.unregisterReceiver(bluetoothBroadcastReceiver);
                    // bluetooth is on, connect to the paired terminal
                    if (bluetoothAdapter.isEnabled()) {
                        isOkay = launchBTDevices(context);
                    }
                }
            }
        }
    };

    /**
     * Check if the connection to the connected think terminal is already open
     *
     * @return true, if the connection is open
     */
    public boolean isAlreadyOpen() {
        return PayPointApplication.baxiCtrl.isOpen();
    }

    /**
     * Opens a connection to the connected think terminal.
     *
     * @param context the application's context.
     *
     * @return 1 for successful connection,
     * 0 for connection failure or when the connection could not be opened yet.
     */
    public int open(Context context) {
        this.mApplicationContext = context;

        // One-element array so the anonymous Runnable can write the result back, since a captured
        // local int cannot be assigned.
        final int[] result = {0};

        try {
            // Ingenico terminals are connected over bluetooth
            if (PayPointApplication.baxiCtrl.getSerialDriver().equalsIgnoreCase("ingenico")) {
                // 1 only when the reader opened at once; if the enable prompt had to be shown, 0
                // is returned and opening continues in the broadcast receiver.
                if (enableBluetooth(context)) {
                    result[0] = 1;
                }

            } else {
                PayPointUtilities.runWithTimeout(new Runnable() {
                    @Override
                    public void run() {
                        result[0] = PayPointApplication.baxiCtrl.open();
                    }
                }, 1L, TimeUnit.MINUTES);

            }
        }catch (Exception e){
            // Any exception, including one from the timeout wrapper, is shown and logged, and
            // open() returns the result as it stood, normally 0.
            String msg = "Exception in BAXI open: " + e.getMessage();
            Log.e(LOG_TAG, msg);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
        return result[0];
    }


    /**
     * Method is to enable the bluetooth of the device if it is disabled already.
     * @param context : context of the application
     */
    private boolean enableBluetooth(Context context){

        // Reset so a result from an earlier call is not returned.
        isOkay = false;

        if (bluetoothAdapter != null) {

            // When Bluetooth is off, the user is asked to enable it and false is returned; the
            // receiver opens the terminal on STATE_ON.
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null) {
                    Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // NEW_TASK lets the prompt start from a non-activity context such as the
                    // application context.
                    enableBluetoothIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(enableBluetoothIntent);
                    initTerminalStateListener();
                }
            }else{
                // means bluetooth is already OK - just go ahead
                isOkay = launchBTDevices(context);
            }
        }
        return isOkay;
    }

    /**
     * Method is to open the Baxi device
     */
    private boolean launchBTDevices(Context context){

        boolean isOpen = false;
        BluetoothDevice connectedDevice = null;
        PCLReader reader = new PCLReader(context);
        List<PCLDevice> pclDevices = reader.getPairedReaders();

        // A null list skips the size check and ends at the null-device check below, returning
        // false.
        if (pclDevices != null ) {
            if (pclDevices.size() > 0){
                // we connect to the first one available
                connectedDevice = pclDevices.get(0).getDevice();
            }else{
                // there is no paired device available
                Toast.makeText(context,
                        "No paired device available and " +
                                "please go to pair the terminal and come back again!",
                        Toast.LENGTH_LONG).show();
                Log.w(LOG_TAG, "No paired device available and please go to pair the terminal and come back again!");
                return isOpen;
            }

        }

        if(connectedDevice == null){
            Log.w(LOG_TAG,"No Paired Device available!");
            return isOpen;
        } else {
            Log.d(LOG_TAG, "Opening Terminal " + connectedDevice.getName());
        }

        // If the reader cannot be selected, false is returned without a message.
        if (reader.setCurrentReader(connectedDevice.getAddress())) {

            try{
                // 1 means the open was started; the Bluetooth link may still be pending, as the
                // log notes.
                if (!(PayPointApplication.baxiCtrl.open() == 1)) {
                    Log.w(LOG_TAG,"Failed to open Baxi.");
                    Toast.makeText(context, "Failed to open Baxi.", Toast.LENGTH_LONG).show();
                }else{
                    isOpen = true;
                    Log.d(LOG_TAG,"Waiting for bluetooth connection...");
                }

            }catch (Exception e){
                String msg = "Exception in open (launchBT): " + e.getMessage();
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                Log.e(LOG_TAG, msg);
            }

        }
        return isOpen;
    }

    /**
     * Closes the connection to the connected think terminal.
     */
    public void close() {
        // Nothing is closed when no connection is open.
        if(this.isAlreadyOpen()) {
            PayPointApplication.baxiCtrl.close();
        }
    }

    /**
     * Method using which we listen to the state of bluetooth in the device,
     * so that we can go ahead and connect to Baxi device.
     */
    private void initTerminalStateListener(){
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mApplicationContext.registerReceiver(bluetoothBroadcastReceiver, filter);
    }


}
