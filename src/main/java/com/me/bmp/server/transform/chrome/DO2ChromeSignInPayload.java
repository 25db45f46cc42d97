package com.me.bmp.server.transform.chrome;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.chrome.ChromeSignInPayload;
import com.me.bmp.server.transform.PayloadHandlerUtils;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Builds the Chrome sign-in payload from ChromeSigninPolicy rows. The domains linked to a row in
 * ConfigSiteRel, plus the token "consumer_accounts" when CONSUMER_ACCOUNT is 1, form the
 * comma-joined list of domains allowed for apps.
 */
public class DO2ChromeSignInPayload {

    /**
     * Returns null when there is no ChromeSigninPolicy row or an exception is thrown; otherwise
     * the last row's payload.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        ChromeSignInPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("ChromeSigninPolicy");
            Row configRow = dataobject.getRow("ConfigData");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                Long configdataItem = (Long) rule.get("CONFIG_DATA_ITEM_ID");
                Integer addPerson = (Integer) rule.get("ADD_PERSON");
                Integer browserSignin = (Integer) rule.get("BROWSER_SIGNIN");
                Integer guestMode = (Integer) rule.get("GUEST_MODE");
                Integer forceEphemeral = (Integer) rule.get("FORCE_EPHEMERAL");
                String signInPattern = (String) rule.get("SIGNIN_PATTERN");
                String downloadDirectory = (String) rule.get("DOWNLOAD_DIRECTORY");
                Integer consumerAccount = (Integer) rule.get("CONSUMER_ACCOUNT");
                Integer importSearchEngine = (Integer) rule.get("IMPORT_SEARCH_ENGINE");
                Integer singleSignOn = (Integer) rule.get("SINGLE_SIGN_ON");
                payload = new ChromeSignInPayload("1.0", (String) configRow.get("LABEL"), "com.me.bmp.server.payload.chrome.ChromeSignInPayload", "Sign In Payload");
                if (addPerson != null) {
                    payload.setAddPerson(addPerson);
                }
                if (browserSignin != null) {
                    payload.setBrowserSignin(browserSignin);
                }
                if (guestMode != null) {
                    payload.setGuestMode(guestMode);
                }
                if (forceEphemeral != null) {
                    payload.setForceEphemeral(forceEphemeral);
                }
                if (signInPattern != null) {
                    payload.setSignInPattern(signInPattern);
                }
                if (downloadDirectory != null) {
                    payload.setDownloadDirectory(downloadDirectory);
                }
                String domains = getAllowedDomains(dataobject, configdataItem, consumerAccount);
                if (!domains.isEmpty()) {
                    payload.setConsumerAccount(domains);
                }
                if (importSearchEngine != null) {
                    payload.setImportSearchEngine(importSearchEngine);
                }
                if (singleSignOn != null) {
                    payload.setSingleSignOn(singleSignOn);
                }
                payload.setPayloadContent();
                payload.setPayloadUUID(configdataItem);
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2ChromeSignInPayload", e);
            payload = null;
        }
        return payload;
    }

    /**
     * Comma-joined domain names of the sites linked to the config item, each once, followed by
     * "consumer_accounts" when consumerAccount is 1. Empty when there is neither.
     */
    public static String getAllowedDomains(DataObject dataobject, Long configdataItem, Integer consumerAccount) throws Exception {
        List siteList = PayloadHandlerUtils.getInstance().getSiteUrls(dataobject, configdataItem);
        Set<String> domains = new LinkedHashSet<String>();
        if (!siteList.isEmpty()) {
            HashMap urls = new WebDomainsUtil().getWebDomains(siteList);
            for (Object site : siteList) {
                domains.add(((JSONObject) urls.get((Long) site)).getString("webdomain_name"));
            }
        }
        if (consumerAccount != null && consumerAccount == 1) {
            domains.add("consumer_accounts");
        }
        return String.join(",", domains);
    }
}
