package com.me.bmp.server.transform.chrome;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.dd.plist.NSDictionary;
import com.me.bmp.server.config.ConfigRetriever;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.chrome.MacChromeProxyPayload;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds a Mac Chrome proxy payload from ChromeProxySettings rows. The set proxy columns are
 * collected into one ProxySettings dictionary.
 */
public class DO2MacChromeProxyPayload {

	/**
	 * A new payload is built for every row, so only the last row's settings are returned. An
	 * exception is logged at WARNING and the payload built so far is returned.
	 */
	public IOSPayload[] createPayload(DataObject dataObject) {
		MacChromeProxyPayload payload = null;
		try {
			Iterator iter = dataObject.getRows("ChromeProxySettings");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				Long proxyBypassList = (Long) row.get("PROXY_BYPASS_LIST");
				String proxyMode = (String) row.get("PROXY_MODE");
				String proxyPacUrl = (String) row.get("PROXY_PAC_URL");
				String proxyServer = (String) row.get("PROXY_SERVER");

				Row dataRow = dataObject.getFirstRow("ConfigData");
				int payloadId = dataRow.get("CONFIG_ID") == null ? 0 : (int) dataRow.get("CONFIG_ID");
				String label = dataRow.get("LABEL") == null ? "" : (String) dataRow.get("LABEL");
				payload = new MacChromeProxyPayload(1, "MDM", label, label, ConfigRetriever.getPayloadForIOS(payloadId));

				NSDictionary proxySettings = new NSDictionary();
				// The column holds a site list id; it is expanded into that list's entries, and
				// -1 means no bypass list.
				if (proxyBypassList != null && proxyBypassList != -1) {
					proxySettings.put("ProxyBypassList", new WebDomainsUtil().getSiteList(proxyBypassList));
				}
				// "--" marks an unset string and is compared case-insensitively.
				if (proxyMode != null && !proxyMode.equalsIgnoreCase("--")) {
					proxySettings.put("ProxyMode", proxyMode);
				}
				if (proxyPacUrl != null && !proxyPacUrl.equalsIgnoreCase("--")) {
					proxySettings.put("ProxyPacUrl", proxyPacUrl);
				}
				if (proxyServer != null && !proxyServer.equalsIgnoreCase("--")) {
					proxySettings.put("ProxyServer", proxyServer);
				}
				// Written even when empty, as the Chromium builder does.
				payload.setProxySetting(proxySettings);
			}
		} catch (Exception e) {
			Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2MacChromeProxyPayload", e);
		}
		return payload == null ? null : payload.getPayloadArray();
	}
}
