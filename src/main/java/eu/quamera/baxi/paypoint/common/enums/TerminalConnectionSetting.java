package eu.quamera.baxi.paypoint.common.enums;

/**
 * Enum class used to identify the settings of the connection to the terminal, used in the connections settings screens
 */

public enum TerminalConnectionSetting {

    SERVER_ADDRESS("server address"),
    USERNAME("username"),
    PASSWORD("password");

    String settingType;

    TerminalConnectionSetting(String settingType){
        this.settingType = settingType;
    }

    public String getSettingType(){
        return settingType;
    }


    /**
     * Exact, case-sensitive match, so "Username" is not found; any unmatched value, including
     * null, returns null.
     */
    public static TerminalConnectionSetting fromString(String val) {
        for (TerminalConnectionSetting setting : TerminalConnectionSetting.values()) {
            if (setting.getSettingType().equals(val)) {
                return setting;
            }
        }
        return null;
    }
}
