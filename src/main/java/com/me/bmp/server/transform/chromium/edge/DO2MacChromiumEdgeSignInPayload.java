/*
 * Builds an Edge user sign-in payload for Mac from the ChromeSigninPolicy rows of a configuration
 * data object. For each row it resolves the sites linked to that config item into domain names and
 * optionally adds a consumer_accounts marker. It joins them into one comma-separated consumer
 * account value alongside the other sign-in settings that are not marked unset. The last row's
 * payload array is returned, or null when there are no rows.
 */
package com.me.bmp.server.transform.chromium.edge;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.chromium.edge.MacChromiumEdgeUserSignInPayload;
import com.me.bmp.server.transform.PayloadHandlerUtils;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DO2MacChromiumEdgeSignInPayload {
    public IOSPayload[] createPayload(DataObject dataObject) throws JSONException,DataAccessException {
        MacChromiumEdgeUserSignInPayload payload = null;
        Iterator iterator=dataObject.getRows("ChromeSigninPolicy");
        while(iterator.hasNext()){
            Row row =(Row)iterator.next();
            Long configDataItem=(Long)row.get("CONFIG_DATA_ITEM_ID");
            Integer addPerson=(Integer)row.get("ADD_PERSON");
            Integer browserSignIn=(Integer)row.get("BROWSER_SIGNIN");
            Integer guestMode=(Integer)row.get("GUEST_MODE");
            Integer forceEphemeral=(Integer)row.get("FORCE_EPHEMERAL");
            String signInPattern=(String)row.get("SIGNIN_PATTERN");
            String downloadDirectory=(String)row.get("DOWNLOAD_DIRECTORY");
            Integer consumerAccount=(Integer)row.get("CONSUMER_ACCOUNT");
            Integer importSearchEngine=(Integer)row.get("IMPORT_SEARCH_ENGINE");
            Integer singleSignOn=(Integer)row.get("SINGLE_SIGN_ON");
            
            List siteList = PayloadHandlerUtils.getInstance().getSiteUrls(dataObject,configDataItem);
            // getWebDomains is queried once for the whole list, and the map is then read per site
            // id; an id missing from the map yields null, and getString on it throws
            // NullPointerException.
            HashMap urls=(new WebDomainsUtil()).getWebDomains(siteList);
            // A HashSet drops duplicate names but gives no fixed order, so the joined string can
            // list the same names in differing orders.
            Set<String> sites=new HashSet<String>();
            for(Object site : siteList){
                sites.add(((JSONObject)urls.get(((Long)site))).getString("webdomain_name"));
            }
            // Only the value 1 adds the marker; null, -1 or any other value leaves the set as the
            // site names alone.
            if(consumerAccount != null && consumerAccount == 1){
                sites.add("consumer_accounts");
            }

            payload=new MacChromiumEdgeUserSignInPayload(1,"MDM", "Chromium Edge Sign-In Policy", "Edge User Accounts");
            if(addPerson !=null && addPerson != -1) payload.setAddPerson(addPerson);
            if(browserSignIn !=null && browserSignIn != -1) payload.setBrowserSignin(browserSignIn);
            if(guestMode !=null && guestMode != -1) payload.setGuestMode(guestMode);
            if(forceEphemeral !=null && forceEphemeral != -1) payload.setForceEphemeral(forceEphemeral);
            if(signInPattern !=null && !signInPattern.equalsIgnoreCase("--")) payload.setSignInPattern(signInPattern);
            if(downloadDirectory !=null && !downloadDirectory.equalsIgnoreCase("--")) payload.setDownloadDirectory(downloadDirectory);
            // Example: the set {a.com, consumer_accounts} joins to "a.com,consumer_accounts" or
            // the reverse, and an empty set leaves the consumer account unset.
            if(!sites.isEmpty()) payload.setConsumerAccount(String.join(",",sites));
            if(importSearchEngine !=null && importSearchEngine != -1) payload.setImportSearchEngine(importSearchEngine);
            if(singleSignOn !=null && singleSignOn != -1) payload.setSingleSignOn(singleSignOn);
        }
        return payload == null ? null : payload.getPayloadArray();
    }
}
