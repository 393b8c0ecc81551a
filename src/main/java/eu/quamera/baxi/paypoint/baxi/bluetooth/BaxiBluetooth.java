/*
 * Bluetooth flavour of BaxiWrapper built on BaxiEF, which does the actual terminal work. It
 * exposes one fixed terminal named "Bluetooth terminal" and ignores terminal selection, login
 * settings and connection setup.
 */
package eu.quamera.baxi.paypoint.baxi.bluetooth;

import android.content.Context;

import eu.quamera.baxi.ef.BaxiEF;
import eu.quamera.baxi.paypoint.baxi.BaxiWrapper;
import eu.quamera.baxi.paypoint.common.enums.TerminalConnection;
import eu.quamera.baxi.paypoint.common.enums.TerminalConnectionSetting;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class BaxiBluetooth extends BaxiEF implements BaxiWrapper{

    public BaxiBluetooth(Context context) {
        super( context);
    }

    @Override
    public List<String> getAvailableTerminals() {

        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList("Bluetooth terminal");
    }

    @Override
    public TerminalConnection getConnectionType() {
        return TerminalConnection.BLUETOOTH;
    }

    @Override
    public String getSelectedTerminalId() {
        return "Bluetooth terminal";

    }

    @Override
    public void initializeConnection() {
       // do nothing
    }

    @Override
    public void setLoginSettings(Map<TerminalConnectionSetting, String> loginSettings) {
        //do nothing
    }

    /**
     * The argument is discarded; getSelectedTerminalId keeps returning the fixed name.
     */
    @Override
    public void setSelectedTerminalId(String selectedTerminalId) {
        //do nothing
    }


}
