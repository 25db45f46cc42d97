package com.me.bmp.server.agent.message.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.agent.message.MessageProcessor;
import com.me.bmp.server.inv.datapopulator.BMPInvDataHandler;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AssetScan and UserActivity messages. Both carry the computer as RESOURCE_ID and the agent's data
 * as MessageData; MessageHandler names the method to run.
 */
public class InventoryMessageProcessor extends MessageProcessor {

	/**
	 * MessageData is the inventory: UserName, BrowserInventory and Inetcpl, stored by
	 * BMPInvDataHandler. A UserName on the message itself is used when MessageData has none.
	 */
	public void updateInventoryData(JSONObject message) throws Exception {
		JSONObject inventory = message.getJSONObject("MessageData");
		inventory.put("RESOURCE_ID", message.get("RESOURCE_ID"));
		if (!inventory.has("UserName") && message.has("UserName")) {
			inventory.put("UserName", message.get("UserName"));
		}
		new BMPInvDataHandler().updateInventoryData(inventory);
	}

	/**
	 * MessageData holds the browsing since the last report: "History", each {"Url","Visits",
	 * "LastVisit"}, and "Downloads", each {"Url","Referrer","FileName","FileSize","StartTime",
	 * "EndTime","Type"} with Type 1 for a download and 2 for an upload. Each URL is kept as a
	 * detected web domain of the computer's customer. Visits add up per computer and URL in
	 * ResourceToWebDomains; each download or upload is a DownloadsInfo row with its FileInfo. An
	 * entry whose URL cannot be stored is logged and skipped.
	 */
	public void updateBrowserHistory(JSONObject message) throws Exception {
		Long resourceID = message.getLong("RESOURCE_ID");
		Long customerID = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
		JSONObject activity = message.getJSONObject("MessageData");
		WebDomainsUtil webDomainsUtil = new WebDomainsUtil();
		DataObject historyDO = DataAccess.get("ResourceToWebDomains", new Criteria(Column.getColumn("ResourceToWebDomains", "MANAGED_RESOURCE_ID"), resourceID, 0));
		JSONArray history = activity.optJSONArray("History") == null ? new JSONArray() : activity.getJSONArray("History");
		for (int i = 0; i < history.length(); i++) {
			JSONObject visit = history.getJSONObject(i);
			Long urlID = getUrlID(webDomainsUtil, visit.getString("Url"), customerID);
			if (urlID == null) {
				continue;
			}
			Row row = historyDO.getRow("ResourceToWebDomains", new Criteria(Column.getColumn("ResourceToWebDomains", "WEB_DOMAIN_ID"), urlID, 0));
			if (row == null) {
				row = new Row("ResourceToWebDomains");
				row.set("MANAGED_RESOURCE_ID", resourceID);
				row.set("WEB_DOMAIN_ID", urlID);
				row.set("NO_OF_VISITS", 0);
				historyDO.addRow(row);
			}
			row.set("NO_OF_VISITS", (Integer) row.get("NO_OF_VISITS") + visit.optInt("Visits", 1));
			Long lastVisit = visit.optLong("LastVisit", System.currentTimeMillis());
			if (row.get("LAST_VISIT") == null || (Long) row.get("LAST_VISIT") < lastVisit) {
				row.set("LAST_VISIT", lastVisit);
			}
			row.set("UPDATED_TIME", System.currentTimeMillis());
			historyDO.updateRow(row);
		}
		JSONArray downloads = activity.optJSONArray("Downloads") == null ? new JSONArray() : activity.getJSONArray("Downloads");
		for (int i = 0; i < downloads.length(); i++) {
			JSONObject download = downloads.getJSONObject(i);
			Long urlID = getUrlID(webDomainsUtil, download.getString("Url"), customerID);
			if (urlID == null) {
				continue;
			}
			Row file = new Row("FileInfo");
			file.set("FILE_NAME", download.optString("FileName", "--"));
			file.set("FILE_SIZE", download.optLong("FileSize", -1L));
			historyDO.addRow(file);
			Row row = new Row("DownloadsInfo");
			row.set("MANAGED_RESOURCE_ID", resourceID);
			row.set("DOWNLOAD_URL_ID", urlID);
			if (download.has("Referrer")) {
				row.set("REFERRER_URL_ID", getUrlID(webDomainsUtil, download.getString("Referrer"), customerID));
			}
			row.set("FILE_ID", file.get("FILE_ID"));
			row.set("USER_NAME", activity.optString("UserName", message.optString("UserName", "SYSTEM")));
			row.set("START_TIME", download.optLong("StartTime", System.currentTimeMillis()));
			row.set("END_TIME", download.optLong("EndTime", download.optLong("StartTime", System.currentTimeMillis())));
			row.set("WEB_HISTORY_TYPE", download.optInt("Type", 1));
			historyDO.addRow(row);
		}
		DataAccess.update(historyDO);
		logger.log(Level.INFO, "Browser history of resource {0}: {1} sites, {2} file activities", new Object[]{resourceID, history.length(), downloads.length()});
	}

	/**
	 * The id of the URL's full web domain (WebDomainDetails), added as detected by the agent when
	 * new; null when it cannot be stored.
	 */
	private Long getUrlID(WebDomainsUtil webDomainsUtil, String url, Long customerID) {
		try {
			JSONObject webDomain = new JSONObject();
			webDomain.put("webdomain", url);
			webDomain.put("customer_id", customerID);
			webDomain.put("type", WebDomainsUtil.fullyDEFINEDURLTYPE);
			Long urlID = webDomainsUtil.addWebDomain(webDomain);
			return urlID == null || urlID == -1L ? null : urlID;
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Cannot store the visited URL " + url, ex);
			return null;
		}
	}
}
