package com.me.bmp.server.inv.datapopulatorimpl;

import com.adventnet.persistence.Row;
import com.me.bmp.server.inv.datapopulator.BMPInvDataPopulator;
import com.me.bmp.server.inv.datapopulator.BMPInvdetails;
import com.me.bmp.server.inv.datapopulator.BMPInventory;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The "DefaultBrowser" section: the scan user's default browser, as {"BrowserType":1}. It is kept
 * per computer and user in DefaultBrowserSettings. A browser type the Browsers table does not know
 * is logged and not kept.
 */
public class DefaultSettingsImpl implements BMPInventory {

	private Logger logger = Logger.getLogger("BMPInventoryLogger");

	public boolean populateInventoryData(BMPInvdetails inventoryObject) throws Exception {
		BMPInvDataPopulator populator = inventoryObject.getPopulator();
		if (populator.getComputerUserID() == null) {
			return false;
		}
		JSONObject defaultBrowser = inventoryObject.getResponseDataArray().getJSONObject(0);
		Object browserType = defaultBrowser.get("BrowserType");
		if (DBUtil.getValueFromDB("Browsers", "BROWSER_ID", browserType, "BROWSER_NAME") == null) {
			logger.log(Level.WARNING, "Unknown default browser type {0} reported by resource {1}", new Object[]{browserType, inventoryObject.getResourceID()});
			return true;
		}
		Row row = populator.getOrAddCatalogRow("DefaultBrowserSettings", new String[]{"MANAGED_RESOURCE_ID", "COMPUTER_USER_ID"}, new Object[]{inventoryObject.getResourceID(), populator.getComputerUserID()});
		row.set("BROWSER_ID", browserType);
		row.set("UPDATED_TIME", System.currentTimeMillis());
		populator.getDataObject().updateRow(row);
		return true;
	}
}
