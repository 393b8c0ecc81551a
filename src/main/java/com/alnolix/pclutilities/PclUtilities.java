package com.alnolix.pclutilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.BulkTransferSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Companions (terminals) of the PCL service. One companion at a time is activated; its name is
 * kept in the service's SharedPreferences file: a Bluetooth address for a Bluetooth terminal, or
 * the name of a USB companion ("USB-vvvv-pppp", vendor and product id in hex).
 */
public class PclUtilities {

    /**
     * The preferences file BluetoothThread also keeps its connect mode in.
     */
    public static final String PREFERENCE_FILE = "com.alnolix.pclservicelib.PREFERENCE_FILE";
    private static final String KEY_ACTIVATED_COMPANION = "ActivatedCompanion";

    private final Context mContext;

    public PclUtilities(Context context) {
        mContext = context;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Name of the activated companion, or null when none was activated.
     */
    public String getActivatedCompanion() {
        return getPreferences().getString(KEY_ACTIVATED_COMPANION, null);
    }

    /**
     * Makes the named companion the activated one. commit() writes synchronously, so the service
     * started right after reads it. Returns true when it was stored.
     */
    public boolean activateCompanion(String companionName) {
        return getPreferences().edit().putString(KEY_ACTIVATED_COMPANION, companionName).commit();
    }

    /**
     * The attached USB devices; empty when the device has no USB host service.
     */
    public List<UsbDevice> getUsbDevices() {
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(usbManager.getDeviceList().values());
    }

    /**
     * A companion for a device with a bulk IN/OUT interface (a terminal's serial link), else null.
     */
    public UsbCompanion getUsbCompanion(UsbDevice device) {
        if (BulkTransferSerialPort.findBulkInterface(device) == null) {
            return null;
        }
        return new UsbCompanion(device);
    }

    /**
     * Companions of all attached USB devices that are recognised as terminals.
     */
    public List<UsbCompanion> getUsbCompanions() {
        List<UsbCompanion> companions = new ArrayList<>();
        for (UsbDevice device : getUsbDevices()) {
            UsbCompanion companion = getUsbCompanion(device);
            if (companion != null) {
                companions.add(companion);
            }
        }
        return companions;
    }

    /**
     * The serial port over the device's bulk interface, or null when it has none.
     */
    public UsbSerialPort getUsbSerialPort(UsbDevice device) {
        if (BulkTransferSerialPort.findBulkInterface(device) == null) {
            return null;
        }
        return new BulkTransferSerialPort(device);
    }

    /**
     * A terminal attached over USB.
     */
    public class UsbCompanion {

        private final UsbDevice mUsbDevice;

        UsbCompanion(UsbDevice usbDevice) {
            mUsbDevice = usbDevice;
        }

        public UsbDevice getUsbDevice() {
            return mUsbDevice;
        }

        /**
         * Stable across re-plugging: built from the vendor and product ids.
         */
        public String getName() {
            return String.format(Locale.ROOT, "USB-%04X-%04X", mUsbDevice.getVendorId(), mUsbDevice.getProductId());
        }

        public boolean isActivated() {
            return getName().equals(getActivatedCompanion());
        }
    }
}
