/*
 * Builds a MacChromeHomepagePayload from ChromeHomePageRestrictions rows. For each row it reads
 * the homepage and import options and creates a payload from the first ConfigData row. It then
 * walks the ConfigSiteRel rows tied to the row's CONFIG_DATA_ITEM_ID to collect startup URLs.
 * Sites of type 64 are expanded into every domain name of their group, while the four single-site
 * types from WebDomainsUtil add their one url. Set values are then copied to the payload; the last
 * row processed decides the result, which is null if there are no rows.
 */
package com.me.bmp.server.transform.chrome;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.config.ConfigRetriever;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.chrome.MacChromeHomepagePayload;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DO2MacHomePageURLPayload {

	/**
	 * An exception anywhere ends processing and is only logged; this includes a Sites row with no
	 * SITE_TYPE. A payload created before the failure is returned without the settings that would
	 * have followed.
	 */
	public IOSPayload[] createPayload(DataObject dataObject) {
		MacChromeHomepagePayload payload = null;
		try {
			for (Iterator<Row> iterator = dataObject.getRows("ChromeHomePageRestrictions"); iterator.hasNext();) {
				Row row = iterator.next();
				Long identifier = (Long) row.get("CONFIG_DATA_ITEM_ID");
				String homepageLocation = (String) row.get("HOME_PAGE_LOCATION");
				Integer homepageIsNewtab = (Integer) row.get("HOME_PAGE_IS_NEWTABPAGE");
				Integer restoreOnStartup = (Integer) row.get("RESTORE_ON_STARTUP");
				String newTabPageLocation = (String) row.get("NEW_TAB_PAGE_LOCATION");
				Integer showHomeButton = (Integer) row.get("SHOW_HOME_BUTTON");
				Integer importSavedPasswords = (Integer) row.get("IMPORT_SAVED_PASSWORDS");
				Integer importAutofillFormData = (Integer) row.get("IMPORT_AUTOFILL_FORM_DATA");
				Integer importHomepage = (Integer) row.get("IMPORT_HOME_PAGE");

				Row dataRow = dataObject.getFirstRow("ConfigData");
				int payloadId = (dataRow.get("CONFIG_ID") == null) ? 0 : (int) dataRow.get("CONFIG_ID");
				String label = (dataRow.get("LABEL") == null) ? "" : (String) dataRow.get("LABEL");
				payload = new MacChromeHomepagePayload(1, "MDM", label, label, ConfigRetriever.getPayloadForIOS(payloadId));

				// Only ConfigSiteRel rows selected by a criteria on CONFIG_DATA_ITEM_ID with this
				// row's identifier are walked, and each site costs one database read for its type.
				Iterator<Row> itr = dataObject.getRows("ConfigSiteRel", new Criteria(Column.getColumn("ConfigSiteRel", "CONFIG_DATA_ITEM_ID"), identifier, 0));
				ArrayList<String> siteIdsList = new ArrayList<>();
				while (itr.hasNext()) {
					Row dataDomain = itr.next();
					Long siteId = (Long) dataDomain.get("SITE_ID");

					Integer type = (Integer) DBUtil.getValueFromDB("Sites", "SITE_ID", siteId, "SITE_TYPE");

					// strip the exclusion flag bits to get the plain site type
					boolean exclude = ((type.intValue() & 0xFA00) == 64000);
					// Worked example: type 64064 masked with 0xFA00 gives 64000, so the XOR clears
					// those bits and leaves 64, which then takes the group branch. A type whose
					// masked bits differ is used unchanged.
					if (exclude) {
						type = Integer.valueOf(type.intValue() ^ 0xFA00);
					}

					if (type.intValue() == 64) {
						JSONObject siteObj = new WebDomainsUtil().getAvailableWebDomainInGroups(siteId);
						JSONArray siteArray = siteObj.getJSONArray("available_webdomains");

						for (int j = 0; j < siteArray.length(); j++) {
							JSONObject domainsObject = siteArray.getJSONObject(j);
							siteIdsList.add(domainsObject.getString("webdomain_name"));
						}

					} else if (type.intValue() == WebDomainsUtil.tldTYPE || type.intValue() == WebDomainsUtil.subdomainTYPE || type.intValue() == WebDomainsUtil.fullyDEFINEDURLTYPE || type.intValue() == WebDomainsUtil.domainTYPE) {
						JSONObject webDomain = new WebDomainsUtil().getWebDomain(siteId);
						siteIdsList.add(webDomain.getString("url"));
					}
				}
				// Null and the placeholder "--" (compared ignoring case) both leave the homepage
				// location unset.
				if (homepageLocation != null && !homepageLocation.equalsIgnoreCase("--")) {
					payload.setHomepageLocation(homepageLocation);
				}
				if (homepageIsNewtab != null && homepageIsNewtab != -1) {
					payload.setHomepageIsNewTabPage(homepageIsNewtab);
				}
				if (restoreOnStartup != null && restoreOnStartup != -1) {
					payload.setRestoreOnStartup(restoreOnStartup);
				}
				// The URL list is only sent when at least one site resolved, and it is passed as
				// an Object array holding strings.
				if (siteIdsList.size() > 0) {
					payload.setRestoreOnStartupURLs(siteIdsList.toArray());
				}
				// The new-tab location is checked with SyMUtil.isStringEmpty rather than against
				// the "--" placeholder.
				if (!SyMUtil.isStringEmpty(newTabPageLocation)) {
					payload.setNewTabPageLocation(newTabPageLocation);
				}
				if (showHomeButton != null && showHomeButton != -1) {
					payload.setHomeButton(showHomeButton);
				}
				if (importSavedPasswords != null && importSavedPasswords != -1) {
					payload.setImportSavedPasswords(importSavedPasswords);
				}
				if (importAutofillFormData != null && importAutofillFormData != -1) {
					payload.setImportAutofillFormData(importAutofillFormData);
				}
				if (importHomepage != null && importHomepage != -1) {
					payload.setImportHomepage(importHomepage);
				}
			}
		}
		catch (Exception e){
			Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2MacHomePageURLPayload", e);
		}
		return (payload == null) ? null : payload.getPayloadArray();
	}

}
