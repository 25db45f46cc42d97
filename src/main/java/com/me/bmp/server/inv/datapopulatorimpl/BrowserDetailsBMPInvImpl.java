package com.me.bmp.server.inv.datapopulatorimpl;

import com.adventnet.persistence.Row;
import com.me.bmp.server.inv.datapopulator.BMPInvDataPopulator;
import com.me.bmp.server.inv.datapopulator.BMPInvdetails;
import com.me.bmp.server.inv.datapopulator.BMPInventory;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "Browser" section: the browsers installed on the computer, each as
 * {"BrowserType":1,"Name":"Google Chrome","Version":"120.0.6099.71"}. A browser version is kept
 * once per customer in InstalledBrowsers, grouped by browser and major version in BrowsersGroup;
 * ResourceToBrowserRel links the computer to it.
 */
public class BrowserDetailsBMPInvImpl implements BMPInventory {

	private Logger logger = Logger.getLogger("BMPInventoryLogger");

	public boolean populateInventoryData(BMPInvdetails inventoryObject) throws Exception {
		BMPInvDataPopulator populator = inventoryObject.getPopulator();
		populator.addReportedTable("ResourceToBrowserRel");
		JSONArray browsers = inventoryObject.getResponseDataArray();
		for (int i = 0; i < browsers.length(); i++) {
			JSONObject browser = browsers.getJSONObject(i);
			Row application = getBrowserApplication(populator, browser.get("BrowserType"), browser.optString("Version", "--"), browser.optString("Name", "--"));
			if (application == null) {
				logger.log(Level.WARNING, "Unknown browser type {0} reported by resource {1}", new Object[]{browser.get("BrowserType"), inventoryObject.getResourceID()});
				continue;
			}
			Row relation = populator.getOrAddRow("ResourceToBrowserRel", new String[]{"MANAGED_RESOURCE_ID", "APPLICATION_ID"}, new Object[]{inventoryObject.getResourceID(), application.get("APPLICATION_ID")});
			relation.set("UPDATED_TIME", System.currentTimeMillis());
			populator.getDataObject().updateRow(relation);
		}
		return true;
	}

	/**
	 * The customer's InstalledBrowsers row of this browser version, added to the scan when new.
	 * Null for a browser type the Browsers table does not know.
	 */
	public static Row getBrowserApplication(BMPInvDataPopulator populator, Object browserType, String version, String name) throws Exception {
		if (DBUtil.getValueFromDB("Browsers", "BROWSER_ID", browserType, "BROWSER_NAME") == null) {
			return null;
		}
		String majorVersion = version.split("\\.")[0];
		Row group = populator.getOrAddCatalogRow("BrowsersGroup", new String[]{"BROWSER_ID", "MAJOR_VERSION"}, new Object[]{browserType, majorVersion});
		Row application = populator.getOrAddCatalogRow("InstalledBrowsers", new String[]{"BROWSER_GROUP_ID", "APPLICATION_VERSION", "CUSTOMER_ID"}, new Object[]{group.get("BROWSER_GROUP_ID"), version, populator.getCustomerID()});
		if (application.get("DETECTED_TIME") == null) {
			application.set("APPLICATION_NAME", name);
			application.set("DETECTED_TIME", System.currentTimeMillis());
			populator.getDataObject().updateRow(application);
		}
		return application;
	}
}
