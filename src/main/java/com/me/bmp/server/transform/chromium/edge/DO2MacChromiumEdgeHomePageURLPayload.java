/*
 * Turns the ChromeHomePageRestrictions rows of a configuration data object into an Edge homepage
 * payload for Mac and returns its payload array. For each row it reads the homepage, startup, new
 * tab, home button and import settings, and gathers the sites linked to that row through
 * ConfigSiteRel into a list of startup URLs. Only values not marked as unset are copied into the
 * payload. Each row replaces the payload built before it, so with several rows the result comes
 * from the last one, and with no rows the method returns null.
 */
package com.me.bmp.server.transform.chromium.edge;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.chromium.edge.MacChromiumEdgeHomepagePayload;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class DO2MacChromiumEdgeHomePageURLPayload {
    /**
     * Exceptions from the data object, the site lookups and JSON reads are not caught here and
     * reach the caller.
     */
    public IOSPayload[] createPayload(DataObject dataObject) throws DataAccessException,JSONException, Exception {
        MacChromiumEdgeHomepagePayload payload = null;
        Iterator iterator=dataObject.getRows("ChromeHomePageRestrictions");
        while(iterator.hasNext()){
            Row row =(Row)iterator.next();
            Long configdataItem=(Long)row.get("CONFIG_DATA_ITEM_ID");
            String homepageLocation=(String)row.get("HOME_PAGE_LOCATION");
            Integer homepageIsNewtab=(Integer)row.get("HOME_PAGE_IS_NEWTABPAGE");
            Integer restoreOnStartup=(Integer)row.get("RESTORE_ON_STARTUP");
            String newTabPageLocation=(String)row.get("NEW_TAB_PAGE_LOCATION");
            Integer showHomeButton=(Integer)row.get("SHOW_HOME_BUTTON");
            Integer importSavedPasswords=(Integer)row.get("IMPORT_SAVED_PASSWORDS");
            Integer importAutofillFormData=(Integer)row.get("IMPORT_AUTOFILL_FORM_DATA");
            Integer importHomepage=(Integer)row.get("IMPORT_HOME_PAGE");
    
            payload=new MacChromiumEdgeHomepagePayload(1,"MDM", "Edge Homepage Policy", "Edge Homepage");
            // Only ConfigSiteRel rows already held in this data object are scanned, filtered on
            // CONFIG_DATA_ITEM_ID with the current row's id, so sites of other config items stay
            // out of this row's list.
            Iterator sitesItr = dataObject.getRows("ConfigSiteRel", new Criteria(Column.getColumn("ConfigSiteRel", "CONFIG_DATA_ITEM_ID"), configdataItem, 0));
            ArrayList<String> sites=new ArrayList<String>();
            while (sitesItr.hasNext()) {
                Row dataDomain = (Row) sitesItr.next();
                Long siteId = (Long) dataDomain.get("SITE_ID");
                // The type comes from a separate Sites lookup for each site; a null result would
                // make the unboxing in the mask test below throw NullPointerException.
                Integer type = (Integer)DBUtil.getValueFromDB("Sites", "SITE_ID", siteId, "SITE_TYPE");
                // 0xfa00 marks an excluded site; strip it to get the base type
                boolean exclude = ((type & 0xfa00) == 64000);
                // Example: a stored type of 0xfa40 gives 0xfa40 & 0xfa00 = 0xfa00 = 64000, so the
                // XOR clears those bits and leaves 64.
                if (exclude) {
                    type = type ^ 0xfa00;
                }
                // Type 64 expands into every webdomain_name returned for it, while each of the
                // four single-domain types adds one url; any other type adds nothing.
                if (type == 64) { 
                    JSONArray domainsArr = (new WebDomainsUtil()).getAvailableWebDomainInGroups(siteId).getJSONArray("available_webdomains");
                    for(int i=0;i<domainsArr.length();i++){
                        sites.add(domainsArr.getJSONObject(i).getString("webdomain_name"));
                    }
                } else if (type == WebDomainsUtil.tldTYPE || type == WebDomainsUtil.subdomainTYPE || type == WebDomainsUtil.fullyDEFINEDURLTYPE || type == WebDomainsUtil.domainTYPE) {
                    sites.add((new WebDomainsUtil()).getWebDomain(siteId).getString("url"));
                }
            }
            // Strings use null or "--" (case-insensitive) as unset markers and the Integer
            // settings below use null or -1; an unset value leaves its setter uncalled, so the
            // payload keeps whatever default it has.
            if(homepageLocation !=null && !homepageLocation.equalsIgnoreCase("--")) payload.setHomepageLocation(homepageLocation);
            if(homepageIsNewtab !=null && homepageIsNewtab != -1) payload.setHomepageIsNewTabPage(homepageIsNewtab);
            if(restoreOnStartup !=null && restoreOnStartup != -1) payload.setRestoreOnStartup(restoreOnStartup);
            // The new tab location is tested with SyMUtil.isStringEmpty rather than the "--"
            // marker used for the homepage location.
            if(!SyMUtil.isStringEmpty(newTabPageLocation)) payload.setNewTabPageLocation(newTabPageLocation);
            if(showHomeButton !=null && showHomeButton != -1) payload.setHomeButton(showHomeButton);
            if(importSavedPasswords !=null && importSavedPasswords != -1) payload.setImportSavedPasswords(importSavedPasswords);
            if(importAutofillFormData !=null && importAutofillFormData != -1) payload.setImportAutofillFormData(importAutofillFormData);
            if(importHomepage !=null && importHomepage != -1) payload.setImportHomepage(importHomepage);
            // An empty list sets no startup URLs, so a row without resolvable sites leaves that
            // payload field untouched.
            if(sites.size() > 0) payload.setRestoreOnStartupURLs(sites);
        }
        
        return payload == null ? null : payload.getPayloadArray();
    }
}
