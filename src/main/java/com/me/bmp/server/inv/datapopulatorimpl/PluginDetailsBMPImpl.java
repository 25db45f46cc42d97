package com.me.bmp.server.inv.datapopulatorimpl;

import com.adventnet.persistence.Row;
import com.me.bmp.server.inv.datapopulator.BMPInvDataPopulator;
import com.me.bmp.server.inv.datapopulator.BMPInvdetails;
import com.me.bmp.server.inv.datapopulator.BMPInventory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "Plugins" section: each plug-in as {"ClsId":"{...}","Name":"...","Version":"11.2.1",
 * "Type":"ActiveX","Signed":"Signed","LastAccessTime":1700000000000,"BrowserType":3,
 * "BrowserVersion":"11.0"}. Signed is "Signed", "UnSigned" or "unknown" (SIGN 1, -1, 0); a
 * missing LastAccessTime is stored as -1. A plug-in id (ClsId) is a PluginGroups row of the
 * customer whose id is a new type 100 binary; its major versions are PluginVersionGroups rows and
 * its versions PluginDetails rows. ResourceToPluginRel links the computer to the version and
 * BrowserPluginRel the browser version the plug-in runs in.
 */
public class PluginDetailsBMPImpl implements BMPInventory {

	public boolean populateInventoryData(BMPInvdetails inventoryObject) throws Exception {
		BMPInvDataPopulator populator = inventoryObject.getPopulator();
		populator.addReportedTable("ResourceToPluginRel");
		JSONArray plugins = inventoryObject.getResponseDataArray();
		for (int i = 0; i < plugins.length(); i++) {
			JSONObject plugin = plugins.getJSONObject(i);
			String version = plugin.optString("Version", "--");
			Row group = populator.getOrAddCatalogRow("PluginGroups", new String[]{"CLS_ID", "CUSTOMER_ID"}, new Object[]{plugin.getString("ClsId"), populator.getCustomerID()});
			if (group.get("PLUGIN_GROUP_ID") == null) {
				JSONObject binary = new JSONObject();
				binary.put("binary_type", 100);
				Row binaryRow = populator.constructBinariesRow(binary);
				populator.getDataObject().addRow(binaryRow);
				group.set("PLUGIN_GROUP_ID", binaryRow.get("BINARY_ID"));
				group.set("PLUGIN_TYPE", plugin.optString("Type", "unknown"));
				populator.getDataObject().updateRow(group);
			}
			Row versionGroup = populator.getOrAddCatalogRow("PluginVersionGroups", new String[]{"PLUGIN_GROUP_ID", "MAJOR_VERSION"}, new Object[]{group.get("PLUGIN_GROUP_ID"), version.split("\\.")[0]});
			versionGroup.set("PLUGIN_NAME", plugin.optString("Name", "--"));
			populator.getDataObject().updateRow(versionGroup);
			Row details = populator.getOrAddCatalogRow("PluginDetails", new String[]{"PLUGIN_VERSION_GROUP_ID", "MINOR_PLUGIN_VERSION", "CUSTOMER_ID"}, new Object[]{versionGroup.get("PLUGIN_VERSION_GROUP_ID"), version, populator.getCustomerID()});
			if (details.get("DETECTED_TIME") == null) {
				details.set("DETECTED_TIME", System.currentTimeMillis());
				populator.getDataObject().updateRow(details);
			}
			String signature = plugin.optString("Signed", "unknown");
			Row relation = populator.getOrAddRow("ResourceToPluginRel", new String[]{"MANAGED_RESOURCE_ID", "INSTALLED_PLUGIN_ID"}, new Object[]{inventoryObject.getResourceID(), details.get("PLUGIN_ID")});
			relation.set("SIGNATURE", signature);
			relation.set("SIGN", signature.equalsIgnoreCase("Signed") ? 1 : signature.equalsIgnoreCase("UnSigned") ? -1 : 0);
			relation.set("LAST_ACCESS_TIME", plugin.optLong("LastAccessTime", -1L));
			populator.getDataObject().updateRow(relation);
			if (plugin.has("BrowserType")) {
				Row application = BrowserDetailsBMPInvImpl.getBrowserApplication(populator, plugin.get("BrowserType"), plugin.optString("BrowserVersion", "--"), plugin.optString("BrowserName", "--"));
				if (application != null) {
					populator.getOrAddCatalogRow("BrowserPluginRel", new String[]{"APPLICATION_ID", "INSTALLED_PLUGIN_ID"}, new Object[]{application.get("APPLICATION_ID"), details.get("PLUGIN_ID")});
				}
			}
		}
		return true;
	}
}
