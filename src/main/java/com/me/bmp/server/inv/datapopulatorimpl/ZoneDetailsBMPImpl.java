package com.me.bmp.server.inv.datapopulatorimpl;

import com.adventnet.persistence.Row;
import com.me.bmp.server.inv.datapopulator.BMPInvDataPopulator;
import com.me.bmp.server.inv.datapopulator.BMPInvdetails;
import com.me.bmp.server.inv.datapopulator.BMPInventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "Security" section of Internet Options: the user's IE security zones, each as
 * {"ZoneId":3,"1001":"1","1004":"3",...}, keyed by the URL action codes of the zone settings with
 * their values (0 enable, 1 prompt, 3 disable). Each zone gives one row per settings table, keyed
 * by the user (COMPUTER_USER_ID) and ZONE_ID; codes not listed here are not kept.
 */
public class ZoneDetailsBMPImpl implements BMPInventory {

	/**
	 * Table, then URL action code to column.
	 */
	private static final Map<String, Map<String, String>> ZONE_SETTINGS = new LinkedHashMap<String, Map<String, String>>();

	static {
		zoneSetting("IEActiveXZone", "1001", "DOWNLOAD_SIGNED_ACTIVEX");
		zoneSetting("IEActiveXZone", "1004", "DOWNLOAD_UNSIGNED_ACTIVEX");
		zoneSetting("IEActiveXZone", "1200", "RUN_ACTIVEX_AND_PLUGINS");
		zoneSetting("IEActiveXZone", "1201", "INITIALIZE_UNSAFE_ACTIVEX");
		zoneSetting("IEActiveXZone", "1405", "SCRIPT_SAFE_ACTIVEX");
		zoneSetting("IEActiveXZone", "2201", "AUTO_PROMPT_ACTIVEX");
		zoneSetting("IEMiscellaneousZone", "1406", "ACCESS_DATA_SOURCES");
		zoneSetting("IEMiscellaneousZone", "1607", "NAVIGATE_SUB_FRAMES");
		zoneSetting("IEMiscellaneousZone", "1609", "DISPLAY_MIXED_CONTENT");
		zoneSetting("IEMiscellaneousZone", "1800", "INSTALL_DESKTOP_ITEMS");
		zoneSetting("IEMiscellaneousZone", "1804", "LAUNCH_PROGRAMS_IN_IFRAME");
		zoneSetting("IEMiscellaneousZone", "2500", "PROTECTED_MODE");
		zoneSetting("IEDownloadsZone", "1803", "FILE_DOWNLOAD");
		zoneSetting("IEDownloadsZone", "1604", "FONT_DOWNLOAD");
		zoneSetting("IEDownloadsZone", "2200", "AUTO_PROMPT_FILE_DOWNLOAD");
		zoneSetting("IEUserAuthenticationZone", "1A00", "LOGON");
		zoneSetting("IEScriptingZone", "1400", "ACTIVE_SCRIPTING");
		zoneSetting("IEScriptingZone", "1402", "SCRIPTING_JAVA_APPLETS");
		zoneSetting("IEScriptingZone", "1407", "PROGRAMMATIC_CLIPBOARD_ACCESS");
		zoneSetting("IEScriptingZone", "2105", "SCRIPTED_WINDOW_PROMPT");
		zoneSetting("IEDotNETFrameworkZone", "2001", "RUN_SIGNED_COMPONENTS");
		zoneSetting("IEDotNETFrameworkZone", "2004", "RUN_UNSIGNED_COMPONENTS");
		zoneSetting("IEDotNETFrameworkZone", "2400", "LOOSE_XAML");
	}

	private static void zoneSetting(String table, String code, String column) {
		ZONE_SETTINGS.computeIfAbsent(table, t -> new LinkedHashMap<String, String>()).put(code, column);
	}

	public boolean populateInventoryData(BMPInvdetails inventoryObject) throws Exception {
		BMPInvDataPopulator populator = inventoryObject.getPopulator();
		Object userId = populator.getComputerUserID();
		if (userId == null) {
			return false;
		}
		for (String table : ZONE_SETTINGS.keySet()) {
			populator.addReportedTable(table);
		}
		JSONArray zones = inventoryObject.getResponseDataArray();
		for (int i = 0; i < zones.length(); i++) {
			JSONObject zone = zones.getJSONObject(i);
			String zoneId = String.valueOf(zone.get("ZoneId"));
			for (Map.Entry<String, Map<String, String>> table : ZONE_SETTINGS.entrySet()) {
				Row row = populator.getOrAddRow(table.getKey(), new String[]{"COMPUTER_USER_ID", "ZONE_ID"}, new Object[]{userId, zoneId});
				for (Map.Entry<String, String> setting : table.getValue().entrySet()) {
					row.set(setting.getValue(), zone.has(setting.getKey()) ? String.valueOf(zone.get(setting.getKey())) : null);
				}
				populator.getDataObject().updateRow(row);
			}
		}
		return true;
	}
}
