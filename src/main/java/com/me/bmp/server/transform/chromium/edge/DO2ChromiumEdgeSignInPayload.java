package com.me.bmp.server.transform.chromium.edge;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.chromium.edge.ChromiumEdgeUserSignInPayload;
import com.me.bmp.server.transform.chrome.DO2ChromeSignInPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the Edge sign-in payload from the ChromeSigninPolicy rows it shares with Chrome, with the
 * domains allowed for apps taken as for Chrome.
 */
public class DO2ChromiumEdgeSignInPayload {

    /**
     * Returns null when there is no ChromeSigninPolicy row or an exception is thrown; otherwise the
     * last row's payload.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        ChromiumEdgeUserSignInPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("ChromeSigninPolicy");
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
                payload = new ChromiumEdgeUserSignInPayload("1.0", "com.me.bmp.server.payload.chromium.edge.ChromiumEdgeUserSignInPayload", "Edge Sign In Payload");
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
                String domains = DO2ChromeSignInPayload.getAllowedDomains(dataobject, configdataItem, consumerAccount);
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
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2ChromiumEdgeSignInPayload", e);
        }
        return payload;
    }
}
