/*
 * Turns the ChromeSigninPolicy rows of a DataObject into a MacChromiumSignInPayload and returns
 * that payload's array. For each row it reads the integer and string settings and resolves the
 * row's site ids to web domain names through PayloadHandlerUtils and WebDomainsUtil. Only the
 * values that are set are copied onto the payload. A new payload is made for every row, so the
 * result reflects the last row read; with no rows, or a failure before any payload exists, the
 * method returns null.
 */
package com.me.bmp.server.transform.chromium;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.chromium.MacChromiumSignInPayload;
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

public class DO2MacChromiumSignInPayload
{
    /**
     * Any exception is logged rather than thrown; if it happens after a payload was built, that
     * partly filled payload is still returned.
     */
    public IOSPayload[] createPayload(DataObject dobj)
    {
        MacChromiumSignInPayload signinPayload = null;
        try
        {
            Iterator it = dobj.getRows("ChromeSigninPolicy");

            while (it.hasNext())
            {
                Row signinPolicyRow = (Row) it.next();
                Long configId = (Long) signinPolicyRow.get("CONFIG_DATA_ITEM_ID");
                Integer addPerson = (Integer) signinPolicyRow.get("ADD_PERSON");
                Integer browserSignin = (Integer) signinPolicyRow.get("BROWSER_SIGNIN");
                Integer guestMode = (Integer) signinPolicyRow.get("GUEST_MODE");
                Integer forceEphemeral = (Integer) signinPolicyRow.get("FORCE_EPHEMERAL");
                String autoSigninPattern = (String) signinPolicyRow.get("SIGNIN_PATTERN");
                String downloadDirectory  = (String) signinPolicyRow.get("DOWNLOAD_DIRECTORY");
                Integer consumerAccount = (Integer) signinPolicyRow.get("CONSUMER_ACCOUNT");
                Integer importSearchEngine = (Integer) signinPolicyRow.get("IMPORT_SEARCH_ENGINE");
                // The site ids must be Long values, because each one is cast to Long when used as
                // a key into the domain map built from this same list.
                List sitesList = PayloadHandlerUtils.getInstance().getSiteUrls(dobj,configId);
                HashMap webDomainsSite = new WebDomainsUtil().getWebDomains(sitesList);
                Set<String> siteSet = new HashSet<>();
                // Every id needs an entry in webDomainsSite: a missing one gives a null
                // JSONObject, the getString call then throws, and processing ends in the catch
                // below.
                for(Object siteid :sitesList){
                    JSONObject jSONObject = (JSONObject) webDomainsSite.get((Long) siteid);
                    String webDomainName = jSONObject.getString("webdomain_name");
                    siteSet.add(webDomainName);
                }
                // The consumer_accounts marker goes into the same set as the domain names, so it
                // is joined into the same string; the set also drops duplicate domains.
                if(consumerAccount != null && consumerAccount == 1){
                    siteSet.add("consumer_accounts");
                }
                signinPayload = new MacChromiumSignInPayload(1, "BSP", "chromium sign in Policy", "Chromium User Accounts");

                // A stored value of -1 means the setting was left unset, and its setter is
                // skipped; the string fields use "--" the same way, compared ignoring case.
                if (addPerson != null && addPerson != -1)
                {
                    signinPayload.setAddPerson(addPerson);
                }
                if (browserSignin != null && browserSignin != -1)
                {
                    signinPayload.setBrowserSignin(browserSignin);
                }
                if (guestMode != null && guestMode != -1)
                {
                    signinPayload.setGuestMode(guestMode);
                }
                if (forceEphemeral != null && forceEphemeral != -1)
                {
                    signinPayload.setForceEphemeral(forceEphemeral);
                }
                if (autoSigninPattern != null && !autoSigninPattern.equalsIgnoreCase("--"))
                {
                    signinPayload.setSignInPattern(autoSigninPattern);
                }
                if (downloadDirectory != null && !downloadDirectory.equalsIgnoreCase("--")){
                    signinPayload.setDownloadDirectory(downloadDirectory);
                }
                if(!siteSet.isEmpty()){
                    // HashSet has no fixed order, so for domains a.com and b.com plus the marker
                    // the result may be "b.com,consumer_accounts,a.com" or any other order.
                    String consumerAccounts = String.join(",", siteSet);
                    signinPayload.setConsumerAccount(consumerAccounts);
                }
                if (importSearchEngine != null && importSearchEngine != -1)
                {
                    signinPayload.setImportSearchEngine(importSearchEngine);
                }
            }
        }
        catch (final Exception ex)
        {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2MacChromeSigninPayload", ex);
        }
        if (signinPayload == null)
        {
            return null;
        }
        return signinPayload.getPayloadArray();
    }
}
