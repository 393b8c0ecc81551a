/*
 * Common contract for terminal connections: listing available terminals, choosing one by id,
 * passing login settings keyed by TerminalConnectionSetting, starting the connection and reporting
 * which TerminalConnection kind it is.
 */
package eu.quamera.baxi.paypoint.baxi;

import eu.quamera.baxi.paypoint.common.enums.TerminalConnection;
import eu.quamera.baxi.paypoint.common.enums.TerminalConnectionSetting;

import java.util.List;
import java.util.Map;

public interface BaxiWrapper {
    public void initializeConnection();
    public List<String> getAvailableTerminals();
    public void setSelectedTerminalId(String selectedTerminalId);
    public String getSelectedTerminalId();
    public void setLoginSettings(Map<TerminalConnectionSetting, String> loginSettings);
    public TerminalConnection getConnectionType();
}
