package com.me.bmp.server.transform.firefox;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.firefox.FirefoxSignInPayload;
import com.me.bmp.server.transform.chrome.DO2ChromeSignInPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the Firefox sign-in payload from FirefoxSigninPolicy rows, with the domains allowed for
 * apps taken as for Chrome.
 */
public class DO2FirefoxSignInPayload {

    /**
     * Returns null when there is no FirefoxSigninPolicy row or an exception is thrown; otherwise
     * the last row's payload.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        FirefoxSignInPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("FirefoxSigninPolicy");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                Long configdataItem = (Long) rule.get("CONFIG_DATA_ITEM_ID");
                Integer blockAboutProfiles = (Integer) rule.get("FF_BLOCK_ABOUT_PROFILES");
                Integer disableFirefoxAccounts = (Integer) rule.get("FF_DISABLE_FIREFOX_ACCOUNTS");
                String downloadDirectory = (String) rule.get("DOWNLOAD_DIRECTORY");
                Integer consumerAccount = (Integer) rule.get("CONSUMER_ACCOUNT");
                Integer singleSignOn = (Integer) rule.get("SINGLE_SIGN_ON");
                payload = new FirefoxSignInPayload("1.0", "com.me.bmp.server.payload.firefox.FirefoxSignInPayload", "Firefox Sign In Payload");
                if (blockAboutProfiles != null) {
                    payload.setBlockAboutProfiles(blockAboutProfiles);
                }
                if (disableFirefoxAccounts != null) {
                    payload.setDisableFirefoxAccounts(disableFirefoxAccounts);
                }
                if (downloadDirectory != null) {
                    payload.setDownloadDirectory(downloadDirectory);
                }
                String domains = DO2ChromeSignInPayload.getAllowedDomains(dataobject, configdataItem, consumerAccount);
                if (!domains.isEmpty()) {
                    payload.setConsumerAccount(domains);
                }
                if (singleSignOn != null) {
                    payload.setSingleSignOn(singleSignOn);
                }
                payload.setPayloadContent();
                payload.setPayloadUUID(configdataItem);
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2FirefoxSignInPayload", e);
        }
        return payload;
    }
}
