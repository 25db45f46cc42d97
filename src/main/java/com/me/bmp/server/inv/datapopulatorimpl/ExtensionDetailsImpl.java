package com.me.bmp.server.inv.datapopulatorimpl;

import com.adventnet.persistence.Row;
import com.me.bmp.server.extension.ExtensionHandler;
import com.me.bmp.server.inv.datapopulator.BMPInvDataPopulator;
import com.me.bmp.server.inv.datapopulator.BMPInvdetails;
import com.me.bmp.server.inv.datapopulator.BMPInventory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "Extensions" section: each extension as {"Id":"...","Name":"...","Version":"1.2",
 * "BrowserType":1,"Description":"...","ShortName":"...","HomepageUrl":"...","UpdateUrl":"...",
 * "Type":"extension","Permissions":["tabs","webRequest"],"State":"Enabled","InstallType":"normal",
 * "InstallTime":1700000000000,"Profile":"Default"}. The extension and its version go into the
 * customer's ExtensionGroups and ExtensionDetails as ExtensionHandler keeps them; the computer's
 * copy is a ResourceToExtensions row with its state (InstalledExtensionDetailsInResource) and its
 * known permissions (InstalledExtensionPermissionsInResource).
 */
public class ExtensionDetailsImpl implements BMPInventory {

	public boolean populateInventoryData(BMPInvdetails inventoryObject) throws Exception {
		BMPInvDataPopulator populator = inventoryObject.getPopulator();
		ExtensionHandler extensionHandler = new ExtensionHandler();
		for (String table : new String[]{"ResourceToExtensions", "InstalledExtensionDetailsInResource", "InstalledExtensionPermissionsInResource"}) {
			populator.addReportedTable(table);
		}
		JSONArray extensions = inventoryObject.getResponseDataArray();
		for (int i = 0; i < extensions.length(); i++) {
			JSONObject extension = extensions.getJSONObject(i);
			JSONObject details = new JSONObject();
			details.put("Id", extension.getString("Id"));
			details.put("browser_type", extension.get("BrowserType"));
			details.put("customer_id", populator.getCustomerID());
			details.put("Type", extension.optString("Type", "--"));
			details.put("ExtensionName", extension.optString("Name", extension.getString("Id")));
			details.put("Description", extension.optString("Description", "--"));
			details.put("Version", extension.optString("Version", "--"));
			for (String key : new String[]{"ShortName", "HomepageUrl", "UpdateUrl"}) {
				if (extension.has(key)) {
					details.put(key, extension.get(key));
				}
			}
			details.put("Permissions", extension.optJSONArray("Permissions") == null ? new JSONArray() : extension.getJSONArray("Permissions"));
			extensionHandler.addOrUpdateExtension(details);
			extensionHandler.addOrUpdateExtensionDetails(details);
			extensionHandler.updateExtensionPermission(details);

			Row relation = populator.getOrAddRow("ResourceToExtensions", new String[]{"MANAGED_RESOURCE_ID", "EXTENSION_ID"}, new Object[]{inventoryObject.getResourceID(), details.get("extension_id")});
			relation.set("UPDATED_TIME", System.currentTimeMillis());
			populator.getDataObject().updateRow(relation);

			JSONObject state = new JSONObject();
			state.put("row", populator.getOrAddRow("InstalledExtensionDetailsInResource", new String[]{"RES_TO_EXTN_ID"}, new Object[]{relation.get("RES_TO_EXTN_ID")}));
			state.put("State", extension.optString("State", "Enabled").contains("Enable"));
			for (String key : new String[]{"InstallType", "InstallTime", "Profile"}) {
				if (extension.has(key)) {
					state.put(key, extension.get(key));
				}
			}
			populator.getDataObject().updateRow(populator.populate("com.me.bmp.server.inv.util.ExtensionToResourceDetailsMapper", state));

			JSONArray permissions = details.getJSONArray("Permissions");
			for (int p = 0; p < permissions.length(); p++) {
				Long permissionId = extensionHandler.getPermissionId(permissions.getString(p));
				if (permissionId != null) {
					populator.getOrAddRow("InstalledExtensionPermissionsInResource", new String[]{"RES_TO_EXTN_ID", "EXTN_PERMISSIONS"}, new Object[]{relation.get("RES_TO_EXTN_ID"), permissionId});
				}
			}
		}
		return true;
	}
}
