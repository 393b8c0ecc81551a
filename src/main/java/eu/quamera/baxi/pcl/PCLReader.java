package eu.quamera.baxi.pcl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.alnolix.pclservice.BluetoothService;
import com.alnolix.pclutilities.PclUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Chooses the terminal the PCL service links to 127.0.0.1:5184, where BaxiEF connects.
 */
public class PCLReader {

    private final Context mContext;

    public PCLReader(Context context) {
        mContext = context;
    }

    /**
     * The bonded Bluetooth devices, in the adapter's order; null when the device has no Bluetooth.
     */
    public List<PCLDevice> getPairedReaders() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        List<PCLDevice> readers = new ArrayList<>();
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                readers.add(new PCLDevice(device));
            }
        }
        return readers;
    }

    /**
     * Activates the terminal with that Bluetooth address and starts the PCL service, which links
     * it. True when the companion was stored and the service start was accepted.
     */
    public boolean setCurrentReader(String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        if (!new PclUtilities(mContext).activateCompanion(address)) {
            return false;
        }
        return mContext.startService(new Intent(mContext, BluetoothService.class)) != null;
    }
}
