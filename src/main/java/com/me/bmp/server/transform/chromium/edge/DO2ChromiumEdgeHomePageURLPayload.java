package com.me.bmp.server.transform.chromium.edge;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.chromium.edge.ChromiumEdgeHomepagePayload;
import com.me.bmp.server.transform.chrome.DO2HomePageURLPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the Edge homepage payload from the ChromeHomePageRestrictions rows it shares with Chrome,
 * with the ConfigSiteRel sites of each row as the restore-on-startup URLs.
 */
public class DO2ChromiumEdgeHomePageURLPayload {

    /**
     * Returns null when there is no ChromeHomePageRestrictions row or an exception is thrown;
     * otherwise the last row's payload.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        ChromiumEdgeHomepagePayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("ChromeHomePageRestrictions");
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
                payload = new ChromiumEdgeHomepagePayload("1.0", "com.me.bmp.server.payload.chromium.edge.ChromiumEdgeHomepagePayload", "Edge Homepage Payload");
                if (homepageLocation != null) {
                    payload.setHomepageLocation(homepageLocation);
                }
                if (homepageIsNewtab != null) {
                    payload.setHomepageIsNewTabPage(homepageIsNewtab);
                }
                if (restoreOnStartup != null) {
                    payload.setRestoreOnStartup(restoreOnStartup);
                }
                Object startupUrls = DO2HomePageURLPayload.getStartupURLs(dataobject, configdataItem);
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
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2ChromiumEdgeHomePageURLPayload", e);
        }
        return payload;
    }
}
