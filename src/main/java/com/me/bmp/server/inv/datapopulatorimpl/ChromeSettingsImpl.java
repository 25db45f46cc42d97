package com.me.bmp.server.inv.datapopulatorimpl;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.me.bmp.server.inv.datapopulator.BMPInvDataPopulator;
import com.me.bmp.server.inv.datapopulator.BMPInvdetails;
import com.me.bmp.server.inv.datapopulator.BMPInventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "ChromeSettings" section: the content and privacy settings of each Chromium browser, as
 * {"BrowserType":1,"Content":{"Cookies":0,...},"Privacy":{"SafeBrowsing":0,...}}, each value 0
 * (enabled), 1 (disabled) or 2 (prompt). They are kept per computer and browser in
 * InvChromeContentRestrict and InvChromePrivacyRestrict; settings not listed here are not kept.
 * The same entry also carries the browser's policies by name ("SafeBrowsingEnabled":true, ...),
 * which the compliance checks read.
 */
public class ChromeSettingsImpl implements BMPInventory {

	private static final Map<String, String> CONTENT = new LinkedHashMap<String, String>();
	private static final Map<String, String> PRIVACY = new LinkedHashMap<String, String>();

	static {
		CONTENT.put("Cookies", "COOKIES");
		CONTENT.put("Images", "IMAGES");
		CONTENT.put("JavaScript", "JAVASCRIPT");
		CONTENT.put("Plugins", "PLUGINS");
		CONTENT.put("Popups", "POPUPS");
		CONTENT.put("Geolocation", "GEOLOCATION");
		CONTENT.put("Notifications", "NOTIFICATIONS");
		PRIVACY.put("SafeBrowsing", "SAFE_BROWSING");
		PRIVACY.put("SearchSuggest", "SEARCH_SUGGEST");
		PRIVACY.put("PasswordManager", "PASSWORD_MANAGER");
		PRIVACY.put("Autofill", "AUTOFILL");
		PRIVACY.put("DoNotTrack", "DO_NOT_TRACK");
		PRIVACY.put("ThirdPartyCookies", "THIRD_PARTY_COOKIES");
	}

	public boolean populateInventoryData(BMPInvdetails inventoryObject) throws Exception {
		BMPInvDataPopulator populator = inventoryObject.getPopulator();
		populator.addReportedTable("InvChromeContentRestrict");
		populator.addReportedTable("InvChromePrivacyRestrict");
		JSONArray browsers = inventoryObject.getResponseDataArray();
		for (int i = 0; i < browsers.length(); i++) {
			JSONObject browser = browsers.getJSONObject(i);
			Object[] key = new Object[]{inventoryObject.getResourceID(), browser.get("BrowserType")};
			setSettings(populator, populator.getOrAddRow("InvChromeContentRestrict", new String[]{"MANAGED_RESOURCE_ID", "MANAGED_BROWSER_ID"}, key), browser.optJSONObject("Content"), CONTENT);
			setSettings(populator, populator.getOrAddRow("InvChromePrivacyRestrict", new String[]{"MANAGED_RESOURCE_ID", "MANAGED_BROWSER_ID"}, key), browser.optJSONObject("Privacy"), PRIVACY);
		}
		return true;
	}

	private void setSettings(BMPInvDataPopulator populator, Row row, JSONObject settings, Map<String, String> columns) throws DataAccessException {
		for (Map.Entry<String, String> setting : columns.entrySet()) {
			row.set(setting.getValue(), settings != null && settings.has(setting.getKey()) ? settings.getInt(setting.getKey()) : null);
		}
		populator.getDataObject().updateRow(row);
	}
}
