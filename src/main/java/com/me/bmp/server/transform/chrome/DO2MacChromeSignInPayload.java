/*
 * Turns the ChromeSigninPolicy rows of a configuration DataObject into a MacChromeSignInPayload
 * and returns its payload array. For each row it reads the policy columns and resolves the row's
 * linked site ids into domain names through PayloadHandlerUtils and WebDomainsUtil. It then builds
 * a new payload from the first ConfigData row and copies across only the values that are set. Each
 * row replaces the payload, so the returned array reflects the last row processed, and no rows
 * gives null.
 */
package com.me.bmp.server.transform.chrome;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.config.ConfigRetriever;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.chrome.MacChromeSignInPayload;
import com.me.bmp.server.transform.PayloadHandlerUtils;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DO2MacChromeSignInPayload {
	
	/**
	 * Any exception stops the loop and is only logged. The caller still gets whatever payload was
	 * last assigned, possibly with only some setters applied, or null if none was created.
	 */
	public IOSPayload[] createPayload(DataObject dataObject) {
		
		MacChromeSignInPayload MacChromeSignInPayload = null;
		try {
			for (Iterator<Row> iterator = dataObject.getRows("ChromeSigninPolicy"); iterator.hasNext();) {
				
				Row row = iterator.next();
				
				Long identifier = (Long) row.get("CONFIG_DATA_ITEM_ID");
				final Integer browserAddPerson = (Integer) row.get("ADD_PERSON");
				final Integer browserSignin = (Integer) row.get("BROWSER_SIGNIN");
				final Integer browserGuest = (Integer) row.get("GUEST_MODE");
				final Integer browserForceEphemeral = (Integer) row.get("FORCE_EPHEMERAL");
				final String browserSignInPattern = (String) row.get("SIGNIN_PATTERN");
				final String downloadDirectories = (String) row.get("DOWNLOAD_DIRECTORY");
				final Integer consumerAccount = (Integer) row.get("CONSUMER_ACCOUNT");
				final Integer browserImportSearchEngine = (Integer) row.get("IMPORT_SEARCH_ENGINE");
				
				// siteList holds the site ids tied to this row's CONFIG_DATA_ITEM_ID. webdomainMap
				// is keyed by those same ids, and each id is looked up in it below.
				List<Long> siteList = PayloadHandlerUtils.getInstance().getSiteUrls(dataObject, identifier);
				HashMap<Long, JSONObject> webdomainMap = new WebDomainsUtil().getWebDomains(siteList);
				
				// A HashSet drops repeated names and keeps no fixed order, so the joined string
				// below may list domains in any order.
				Set<String> webDomainNameList = new HashSet<String>();
				for (Object webDomainId : siteList) {
					// If an id has no entry in the map, dataJSON is null and getString throws,
					// which ends processing through the catch block.
					JSONObject dataJSON = webdomainMap.get((Long) webDomainId);
					webDomainNameList.add(dataJSON.getString("webdomain_name"));
				}
				
				// Only a value of exactly 1 adds the literal marker. For example, domains a.com
				// and b.com with consumerAccount 1 become a three-entry set.
				if(consumerAccount != null && consumerAccount ==1) {
					webDomainNameList.add("consumer_accounts");
				}

				// A null CONFIG_ID becomes 0 and a null LABEL becomes the empty string, which is
				// passed for both label arguments.
				Row dataRow = dataObject.getFirstRow("ConfigData");
				int payloadId = dataRow.get("CONFIG_ID") == null ? 0 : (int) dataRow.get("CONFIG_ID");
				String label = dataRow.get("LABEL") == null ? "" : (String) dataRow.get("LABEL");
				MacChromeSignInPayload = new MacChromeSignInPayload(1, "MDM", label, label, ConfigRetriever.getPayloadForIOS(payloadId));
				
				// A null or -1 column means the option was left unset, so the setter is skipped.
				if (browserAddPerson != null && browserAddPerson != -1) {
					MacChromeSignInPayload.setAddPerson(browserAddPerson);
				}
				if (browserSignin != null && browserSignin != -1) {
					MacChromeSignInPayload.setBrowserSignin(browserSignin);
				}
				if (browserGuest != null && browserGuest != -1) {
					MacChromeSignInPayload.setGuestMode(browserGuest);
				}
				if (browserForceEphemeral != null && browserForceEphemeral != -1) {
					MacChromeSignInPayload.setForceEphemeral(browserForceEphemeral);
				}
				// For the text columns, null or the placeholder "--" (compared ignoring case)
				// marks an unset value.
				if (browserSignInPattern != null && !browserSignInPattern.equalsIgnoreCase("--")) {
					MacChromeSignInPayload.setSignInPattern(browserSignInPattern);
				}
				if (downloadDirectories != null && !downloadDirectories.equalsIgnoreCase("--")) {
					MacChromeSignInPayload.setDownloadDirectory(downloadDirectories);
				}
				if (!webDomainNameList.isEmpty()) {
					// For example, {a.com, consumer_accounts} is passed as one string such as
					// "a.com,consumer_accounts".
					String webDomains = String.join(",", webDomainNameList);
					MacChromeSignInPayload.setConsumerAccount(webDomains);
				}
				if (browserImportSearchEngine != null && browserImportSearchEngine != -1) {
					MacChromeSignInPayload.setImportSearchEngine(browserImportSearchEngine);
				}
			}
		} catch (Exception ex) {
			Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2MacChromeSigninPayload", ex);
		}
		return MacChromeSignInPayload == null ? null : MacChromeSignInPayload.getPayloadArray();
	}

}
