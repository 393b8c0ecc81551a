package eu.quamera.baxi.pcl;

import android.bluetooth.BluetoothDevice;

/**
 * A terminal (reader) that can be linked through the PCL service.
 */
public class PCLDevice {

    private final BluetoothDevice mDevice;

    public PCLDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }
}
