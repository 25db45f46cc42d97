package com.me.bmp.server.transform.chrome;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.chrome.ChromeURLSpecificSecurityPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the Chrome URL-specific security payload from ChromeURLSpecificSecurityRestriction rows.
 * Each column holds the id of a site group, sent as is for the agent to expand; a null column is left
 * out.
 */
public class DO2ChromeURLSecurityPayload {

    /**
     * Returns null when there is no ChromeURLSpecificSecurityRestriction row or an exception is
     * thrown; otherwise the last row's payload.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        ChromeURLSpecificSecurityPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("ChromeURLSpecificSecurityRestriction");
            Row configRow = dataobject.getRow("ConfigData");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                Long configdataItem = (Long) rule.get("CONFIG_DATA_ITEM_ID");
                Long autoSelectCertificateForUrls = (Long) rule.get("AUTO_SELECT_CERTIFICATE_FOR_URLS");
                Long certificateTransparencyEnforcementDisabled = (Long) rule.get("CERTIFICATE_TRANSPARENCY_ENFORCEMENT_DISABLED");
                Long insecureContentAllowedForUrls = (Long) rule.get("INSECURE_CONTENT_ALLOWED_FOR_URLS");
                Long safeBrowsingAllowlistDomains = (Long) rule.get("SAFE_BROWSING_ALLOWLIST_DOMAINS");
                Long overrideSecurityRestrictionsOnInsecureOrigin = (Long) rule.get("OVERRIDE_SECURITY_RESTRICTIONS_ON_INSECURE_ORIGIN");
                Long lookalikeWarningAllowlistDomains = (Long) rule.get("LOOKALIKE_WARNING_ALLOWLIST_DOMAINS");
                Long webrtcLocalIpsAllowedUrls = (Long) rule.get("WEBRTC_LOCAL_IPS_ALLOWED_URLS");
                payload = new ChromeURLSpecificSecurityPayload("1.0", (String) configRow.get("LABEL"), "com.me.bmp.server.payload.chrome.ChromeURLSpecificSecurityPayload", "URL Security Payload");
                if (autoSelectCertificateForUrls != null) {
                    payload.setSelectCertificate(autoSelectCertificateForUrls);
                }
                if (certificateTransparencyEnforcementDisabled != null) {
                    payload.setCertificateTransportEnforcement(certificateTransparencyEnforcementDisabled);
                }
                if (insecureContentAllowedForUrls != null) {
                    payload.setInsecureContentAllowedForUrls(insecureContentAllowedForUrls);
                }
                if (safeBrowsingAllowlistDomains != null) {
                    payload.setSafeBrowsingAllowListDomains(safeBrowsingAllowlistDomains);
                }
                if (overrideSecurityRestrictionsOnInsecureOrigin != null) {
                    payload.setOverrideSecurityRestrictionsOnInsecureOrigin(overrideSecurityRestrictionsOnInsecureOrigin);
                }
                if (lookalikeWarningAllowlistDomains != null) {
                    payload.setLookalikeWarningAllowlistDomains(lookalikeWarningAllowlistDomains);
                }
                if (webrtcLocalIpsAllowedUrls != null) {
                    payload.setWebRtcLocalIpsAllowedUrls(webrtcLocalIpsAllowedUrls);
                }
                payload.setPayloadContent();
                payload.setPayloadUUID(configdataItem);
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2ChromeURLSecurityPayload", e);
        }
        return payload;
    }
}
