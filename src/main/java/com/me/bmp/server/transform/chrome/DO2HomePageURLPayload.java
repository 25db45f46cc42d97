package com.me.bmp.server.transform.chrome;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.chrome.ChromeHomepagePayload;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the Chrome homepage payload from ChromeHomePageRestrictions rows and the ConfigSiteRel
 * sites of each row, which become the restore-on-startup URLs.
 */
public class DO2HomePageURLPayload {

    /**
     * Returns null when there is no ChromeHomePageRestrictions row or an exception is thrown;
     * otherwise the last row's payload.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        ChromeHomepagePayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("ChromeHomePageRestrictions");
            Row configRow = dataobject.getRow("ConfigData");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                Long configdataItem = (Long) rule.get("CONFIG_DATA_ITEM_ID");
                String homepageLocation = (String) rule.get("HOME_PAGE_LOCATION");
                Integer homepageIsNewtab = (Integer) rule.get("HOME_PAGE_IS_NEWTABPAGE");
                Integer restoreOnStartup = (Integer) rule.get("RESTORE_ON_STARTUP");
                String newTabPageLocation = (String) rule.get("NEW_TAB_PAGE_LOCATION");
                Integer showHomeButton = (Integer) rule.get("SHOW_HOME_BUTTON");
                Integer importSavedPasswords = (Integer) rule.get("IMPORT_SAVED_PASSWORDS");
                Integer importAutofillFormData = (Integer) rule.get("IMPORT_AUTOFILL_FORM_DATA");
                Integer importHomepage = (Integer) rule.get("IMPORT_HOME_PAGE");
                payload = new ChromeHomepagePayload("1.0", (String) configRow.get("LABEL"), "com.me.bmp.server.payload.chrome.ChromeHomepagePayload", "Homepage Payload");
                if (homepageLocation != null) {
                    payload.setHomepageLocation(homepageLocation);
                }
                if (homepageIsNewtab != null) {
                    payload.setHomepageIsNewTabPage(homepageIsNewtab);
                }
                if (restoreOnStartup != null) {
                    payload.setRestoreOnStartup(restoreOnStartup);
                }
                Object startupUrls = getStartupURLs(dataobject, configdataItem);
                if (startupUrls != null) {
                    payload.setRestoreOnStartupURLs(startupUrls);
                }
                if (newTabPageLocation != null) {
                    payload.setNewTabPageLocation(newTabPageLocation);
                }
                if (showHomeButton != null) {
                    payload.setHomeButton(showHomeButton);
                }
                if (importSavedPasswords != null) {
                    payload.setImportSavedPasswords(importSavedPasswords);
                }
                if (importAutofillFormData != null) {
                    payload.setImportAutofillFormData(importAutofillFormData);
                }
                if (importHomepage != null) {
                    payload.setImportHomepage(importHomepage);
                }
                payload.setPayloadContent();
                payload.setPayloadUUID(configdataItem);
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2HomePageURLPayload", e);
        }
        return payload;
    }

    /**
     * The sites linked to the config item, as the legacy payload sends them: a linked site group
     * (SITE_TYPE 64) is sent as its id, which the agent expands, and otherwise the site URLs are
     * sent as an array. Returns null when no site is linked.
     */
    public static Object getStartupURLs(DataObject dataobject, Long configdataItem) throws Exception {
        Iterator sitesItr = dataobject.getRows("ConfigSiteRel", new Criteria(Column.getColumn("ConfigSiteRel", "CONFIG_DATA_ITEM_ID"), configdataItem, QueryConstants.EQUAL));
        List siteList = DBUtil.getColumnValuesAsList(sitesItr, "SITE_ID");
        if (siteList.isEmpty()) {
            return null;
        }
        Iterator itr = dataobject.getRows("Sites", new Criteria(Column.getColumn("Sites", "SITE_ID"), siteList.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("Sites", "SITE_TYPE"), Integer.valueOf(64), QueryConstants.EQUAL)));
        List groupList = DBUtil.getColumnValuesAsList(itr, "SITE_ID");
        if (!groupList.isEmpty()) {
            return String.valueOf(groupList.get(groupList.size() - 1));
        }
        HashMap urls = new WebDomainsUtil().getWebDomains(siteList);
        JSONArray sites = new JSONArray();
        for (Object site : siteList) {
            sites.put(((JSONObject) urls.get((Long) site)).getString("url"));
        }
        return sites;
    }
}
