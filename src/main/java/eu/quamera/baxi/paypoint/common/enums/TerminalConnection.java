package eu.quamera.baxi.paypoint.common.enums;

/**
 * Enum class used to determine the type of connection to the terminal, used in the connections settings screens
 */

public enum TerminalConnection {

    BLUETOOTH("bluetooth"),
    WEBSOCKET("websocket"),
    IP("ip"),
    USB("usb"),
    NONE("");

    String connectionType;

    TerminalConnection(String connectionType){
        this.connectionType = connectionType;
    }

    public String getConnectionType(){
        return connectionType;
    }


    /**
     * Exact, case-sensitive match on the type string; null or an unknown value returns null rather
     * than NONE.
     */
    public static TerminalConnection fromString(String val) {
        for (TerminalConnection connection : TerminalConnection.values()) {
            if (connection.getConnectionType().equals(val)) {
                return connection;
            }
        }
        return null;
    }
}
