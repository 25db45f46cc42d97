package com.me.bmp.server.inv.util;

import java.util.HashMap;

/**
 * The agent reports each Internet Explorer zone setting under its URL action code (1001 for
 * "Download signed ActiveX controls"), and the inventory keeps it in a column of the zone tables.
 * This maps each such column back to the message key of the setting's name, which is
 * "bmp.inventory.iezone." and the action code.
 */
public class IEZoneReverseMapper {

    private static final String[][] COLUMNS = {
        // IEActiveXZone
        {"DOWNLOAD_SIGNED_ACTIVEX", "1001"}, {"DOWNLOAD_UNSIGNED_ACTIVEX", "1004"}, {"RUN_ACTIVEX_AND_PLUGINS", "1200"},
        {"INITIALIZE_UNSAFE_ACTIVEX", "1201"}, {"SCRIPT_SAFE_ACTIVEX", "1405"}, {"AUTO_PROMPT_ACTIVEX", "2201"},
        // IEMiscellaneousZone
        {"ACCESS_DATA_SOURCES", "1406"}, {"NAVIGATE_SUB_FRAMES", "1607"}, {"DISPLAY_MIXED_CONTENT", "1609"},
        {"INSTALL_DESKTOP_ITEMS", "1800"}, {"LAUNCH_PROGRAMS_IN_IFRAME", "1804"}, {"PROTECTED_MODE", "2500"},
        // IEDownloadsZone
        {"FILE_DOWNLOAD", "1803"}, {"FONT_DOWNLOAD", "1604"}, {"AUTO_PROMPT_FILE_DOWNLOAD", "2200"},
        // IEUserAuthenticationZone
        {"LOGON", "1A00"},
        // IEScriptingZone
        {"ACTIVE_SCRIPTING", "1400"}, {"SCRIPTING_JAVA_APPLETS", "1402"}, {"PROGRAMMATIC_CLIPBOARD_ACCESS", "1407"},
        {"SCRIPTED_WINDOW_PROMPT", "2105"},
        // IEDotNETFrameworkZone
        {"RUN_SIGNED_COMPONENTS", "2001"}, {"RUN_UNSIGNED_COMPONENTS", "2004"}, {"LOOSE_XAML", "2400"}
    };

    /**
     * Column name (upper case) to message key; for example FILE_DOWNLOAD gives
     * "bmp.inventory.iezone.1803". Other columns of the zone tables (the user and the zone) have
     * no entry.
     */
    public HashMap getMapper() {
        HashMap<String, String> mapper = new HashMap<String, String>();
        for (String[] column : COLUMNS) {
            mapper.put(column[0], "bmp.inventory.iezone." + column[1]);
        }
        return mapper;
    }
}
