/*
 * Builds a Mac Chromium homepage payload from ChromeHomePageRestrictions rows, covering locations,
 * startup behaviour, the home button and import options. For each row it gathers the sites linked
 * through ConfigSiteRel, looks up each site's type in the Sites table and expands the site into
 * URL strings through WebDomainsUtil. Those URLs form the restore-on-startup list. The last row
 * processed determines the returned payload, and any exception yields null.
 */
package com.me.bmp.server.transform.chromium;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.chromium.MacChromiumHomepagePayload;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2MacChromiumHomePageURLPayload
{
    public IOSPayload[] createPayload(final DataObject dataObject)
    {
        MacChromiumHomepagePayload chromeHomepageLocationPayload = null;
        try
        {
            Iterator iter = dataObject.getRows("ChromeHomePageRestrictions");
            // A new payload and a new sites list are made on every pass, so earlier rows are
            // discarded and only the last row's settings and sites are returned.
            while (iter.hasNext())
            {
                final Row ChromehomepageURLRestrictionsRow = (Row) iter.next();
                Long configdataItem = (Long) ChromehomepageURLRestrictionsRow.get("CONFIG_DATA_ITEM_ID");
                String homepageLocation = (String) ChromehomepageURLRestrictionsRow.get("HOME_PAGE_LOCATION");
                Integer homepageIsNewtab = (Integer) ChromehomepageURLRestrictionsRow.get("HOME_PAGE_IS_NEWTABPAGE");
                Integer restoreOnStartup = (Integer) ChromehomepageURLRestrictionsRow.get("RESTORE_ON_STARTUP");
                String newTabPageLocation =  (String) ChromehomepageURLRestrictionsRow.get("NEW_TAB_PAGE_LOCATION");
                Integer showHomeButton =  (Integer) ChromehomepageURLRestrictionsRow.get("SHOW_HOME_BUTTON");
                Integer importSavedPasswords = (Integer) ChromehomepageURLRestrictionsRow.get("IMPORT_SAVED_PASSWORDS");
                Integer importAutofillFormData = (Integer) ChromehomepageURLRestrictionsRow.get("IMPORT_AUTOFILL_FORM_DATA");
                Integer importHomepage = (Integer) ChromehomepageURLRestrictionsRow.get("IMPORT_HOME_PAGE");
                chromeHomepageLocationPayload = new MacChromiumHomepagePayload(1, "BSP", "Chromium Homepage Policy", "Chromium Homepage");
                // Filters ConfigSiteRel rows on this restriction row's CONFIG_DATA_ITEM_ID, so
                // each row collects only its own linked sites.
                Iterator sitesItr = dataObject.getRows("ConfigSiteRel", new Criteria(Column.getColumn("ConfigSiteRel", "CONFIG_DATA_ITEM_ID"), configdataItem, 0));
                ArrayList<String> sites = new ArrayList<String>();
                while (sitesItr.hasNext())
                {
                    Boolean exclude = false;
                    Row siteConfigRow = (Row)sitesItr.next();
                    Long siteID = (Long)siteConfigRow.get("SITE_ID");
                    // This makes one database lookup per linked site. If the lookup yields null,
                    // unboxing in the bitwise test throws NullPointerException, and the catch then
                    // returns null for the whole payload.
                    Integer siteType_val = (Integer)DBUtil.getValueFromDB("Sites", "SITE_ID", siteID, "SITE_TYPE");
                    // an excluded site carries the 0xfa00 flag on top of its base type
                    exclude = (siteType_val&0xfa00)==64000;
                    // The test holds only when every bit of 0xfa00 is set, and XOR then clears
                    // those bits to recover the base type. For example, a stored 64064 gives 64064
                    // & 0xfa00 = 64000, so exclude is true and 64064 ^ 0xfa00 = 64.
                    if (exclude) {
                        siteType_val^=0xfa00;
                    }
                    // Base type 64 is expanded through getSiteList into every site in its list,
                    // and continue skips the single-domain branch below.
                    if (siteType_val.intValue() == 64) {
                        sites.addAll(Arrays.asList(new WebDomainsUtil().getSiteList(siteID)));
                        continue;
                    }
                    // Types other than these four WebDomainsUtil constants add nothing, so such
                    // sites are left out of the URL list without notice.
                    if (siteType_val == WebDomainsUtil.tldTYPE || siteType_val == WebDomainsUtil.subdomainTYPE ||siteType_val==WebDomainsUtil.fullyDEFINEDURLTYPE ||siteType_val== WebDomainsUtil.domainTYPE ) {
                        sites.add(new WebDomainsUtil().getWebDomain(siteID).getString("url"));
                    }
                }
                // The string "--", compared ignoring case, is treated like null and the homepage
                // location is skipped.
                if (homepageLocation != null && !homepageLocation.equalsIgnoreCase("--"))
                {
                    chromeHomepageLocationPayload.setHomepageLocation(homepageLocation);                
                }
                if (homepageIsNewtab != null && homepageIsNewtab != -1)
                {
                    chromeHomepageLocationPayload.setHomepageIsNewTabPage(homepageIsNewtab);
                }

                if (restoreOnStartup != null && restoreOnStartup != -1)
                {
                    chromeHomepageLocationPayload.setRestoreOnStartup(restoreOnStartup);
                }
                // setRestoreOnStartupURLs receives an Object[] from toArray() and is skipped when
                // no linked site produced a URL.
                if (sites.size() > 0)
                {
                    chromeHomepageLocationPayload.setRestoreOnStartupURLs(sites.toArray());
                }
                if (!SyMUtil.isStringEmpty(newTabPageLocation))
                {
                    chromeHomepageLocationPayload.setNewTabPageLocation(newTabPageLocation);
                }
                if (showHomeButton != null && showHomeButton != -1)
                {
                    chromeHomepageLocationPayload.setHomeButton(showHomeButton);
                }
                if (importSavedPasswords != null && importSavedPasswords != -1)
                {
                    chromeHomepageLocationPayload.setImportSavedPasswords(importSavedPasswords);
                }
             
                if (importAutofillFormData != null && importAutofillFormData != -1)
                {
                    chromeHomepageLocationPayload.setImportAutofillFormData(
                            importAutofillFormData);
                }
                if (importHomepage!=null && importHomepage != -1) {
                    chromeHomepageLocationPayload.setImportHomepage(
                            importHomepage);
                }
            }
        }
        catch(Exception e)
        {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2MacHomePageURLPayload", e);
            // Clearing the payload makes any failure return null instead of a partial payload,
            // even when several settings were already applied.
            chromeHomepageLocationPayload = null;
        }
        return chromeHomepageLocationPayload == null ? null : chromeHomepageLocationPayload.getPayloadArray();
    }
}
