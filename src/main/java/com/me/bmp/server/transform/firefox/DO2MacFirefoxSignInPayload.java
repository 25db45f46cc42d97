/*
 * Builds a Firefox sign-in payload from the FirefoxSigninPolicy rows of a device data object. For
 * each row it reads the profile and account flags and the download directory. It then resolves the
 * row's linked site ids to domain names through PayloadHandlerUtils and WebDomainsUtil, adds a
 * "consumer_accounts" marker when the consumer flag is 1, and joins the set into one
 * comma-separated string. Only the last row's payload is returned, and the result is null when
 * there are no rows.
 */
package com.me.bmp.server.transform.firefox;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.firefox.MacFirefoxSignInPayload;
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

public class DO2MacFirefoxSignInPayload {
    public IOSPayload[] createPayload(DataObject deviceDO) {
        MacFirefoxSignInPayload payload = null;
        try{
            Iterator itr = deviceDO.getRows("FirefoxSigninPolicy");
            while(itr.hasNext()){
                Row payloadRow = (Row)itr.next() ;

                // This id ties the row to its site entries, and getSiteUrls uses it with the data
                // object to list their ids.
                Long C_CONFIG_DATA_ITEM_ID = (Long) payloadRow.get("CONFIG_DATA_ITEM_ID");

                Integer C_FF_BLOCK_ABOUT_PROFILES = (Integer) payloadRow.get("FF_BLOCK_ABOUT_PROFILES");
                Integer C_FF_DISABLE_FIREFOX_ACCOUNTS = (Integer) payloadRow.get("FF_DISABLE_FIREFOX_ACCOUNTS");
                String C_DOWNLOAD_DIRECTORY = (String) payloadRow.get("DOWNLOAD_DIRECTORY");
                Integer C_CONSUMER_ACCOUNT = (Integer) payloadRow.get("CONSUMER_ACCOUNT");
                List siteIdList = PayloadHandlerUtils.getInstance().getSiteUrls(deviceDO, C_CONFIG_DATA_ITEM_ID);
                HashMap resultMap = new WebDomainsUtil().getWebDomains(siteIdList);
                // A HashSet drops duplicate names, so the joined order is not fixed. For example,
                // ids that resolve to "a.com" and "b.com", with the consumer flag set, give those
                // two names and "consumer_accounts" in set order.
                Set<String> siteUrlList = new HashSet<>();
                for(Object siteObj : siteIdList){
                    // Each listed id needs an entry in resultMap. A missing entry makes get return
                    // null and the call throw, which the catch below logs.
                    siteUrlList.add(((JSONObject) resultMap.get((Long)siteObj)).getString("webdomain_name"));
                }
                if(C_CONSUMER_ACCOUNT != null && C_CONSUMER_ACCOUNT == 1){
                    siteUrlList.add("consumer_accounts");
                }
                payload = new MacFirefoxSignInPayload(1, "MDM", "firefox sign in Policy", "FIrefox User Accounts");

                if(C_FF_BLOCK_ABOUT_PROFILES != null && C_FF_BLOCK_ABOUT_PROFILES != -1){
                    payload.setBlockAboutProfiles(C_FF_BLOCK_ABOUT_PROFILES);
                }
                if(C_FF_DISABLE_FIREFOX_ACCOUNTS != null && C_FF_DISABLE_FIREFOX_ACCOUNTS != -1){
                    payload.setDisableFirefoxAccounts(C_FF_DISABLE_FIREFOX_ACCOUNTS);
                }
                if(C_DOWNLOAD_DIRECTORY != null && !C_DOWNLOAD_DIRECTORY.equalsIgnoreCase("--")){
                    payload.setDownloadDirectory(C_DOWNLOAD_DIRECTORY);
                }
                // setConsumerAccount is skipped only when there are no sites and the consumer flag
                // is not 1.
                if(!siteUrlList.isEmpty()){
                    payload.setConsumerAccount(String.join(",", siteUrlList));
                }
            }
        }catch(Exception e){
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING,"Exception in publishing DO2MacFirefoxSignInPayload",e);
        }
        return payload == null ? null : payload.getPayloadArray();
    }
}
