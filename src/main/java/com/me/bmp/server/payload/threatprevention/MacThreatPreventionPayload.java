/*
 * Applies one set of threat-prevention choices to five payloads at once. chromePayload,
 * firefoxPayload, edgePayload and ulaaPayload are plain IOSPayload dictionaries, and
 * chromiumPayload is set through its setProperty method. Most setters turn an integer option into
 * a passed-through number or a boolean and write it to several payloads, under keys that can
 * differ per payload, such as SmartScreenEnabled for edgePayload. The two setters for
 * firefoxPayload's security bypass only stage values in disableSecurityByPass.
 * setDisableSecurityByPass must then attach those values before getPayloadArray gathers
 * everything.
 */
package com.me.bmp.server.payload.threatprevention;

import com.dd.plist.NSDictionary;
import com.me.bmp.server.payload.ChromiumIOSPayload;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacThreatPreventionPayload extends IOSPayload {

    IOSPayload chromePayload = null;
    IOSPayload firefoxPayload = null;
    IOSPayload edgePayload = null;
    ChromiumIOSPayload chromiumPayload = null;
    IOSPayload ulaaPayload = null;

    /**
     * Only firefoxPayload gets EnterprisePoliciesEnabled, and chromiumPayload is built without an
     * identifier string argument.
     */
    public MacThreatPreventionPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName) {
        chromePayload = new IOSPayload(payloadVersion, "com.google.Chrome", payloadOrganization, payloadIdentifier, payloadDisplayName);
        firefoxPayload = new IOSPayload(payloadVersion, "org.mozilla.firefox", payloadOrganization, payloadIdentifier, payloadDisplayName);
        edgePayload = new IOSPayload(payloadVersion, "com.microsoft.Edge", payloadOrganization, payloadIdentifier, payloadDisplayName);
        firefoxPayload.getPayloadDict().put("EnterprisePoliciesEnabled", true);
        chromiumPayload = new ChromiumIOSPayload(payloadVersion, payloadOrganization,payloadIdentifier,payloadDisplayName);
        ulaaPayload = new IOSPayload(payloadVersion, "com.primeum.Browser", payloadOrganization, payloadIdentifier, payloadDisplayName);
    }

    /**
     * The number goes unchanged to chromePayload, chromiumPayload and ulaaPayload, while
     * edgePayload gets a boolean that is true for 1 or 2. Example: 2 writes level 2 and
     * SmartScreenEnabled true, and 0 writes level 0 and false. firefoxPayload is not touched.
     */
    public void setSafeBrowsingEnabled(Integer value) throws JSONException {
        chromePayload.getPayloadDict().put("SafeBrowsingProtectionLevel", value);
        chromiumPayload.setProperty("SafeBrowsingProtectionLevel",value);
        ulaaPayload.getPayloadDict().put("SafeBrowsingProtectionLevel", value);
        boolean val = false;
        if (value == 1 || value == 2) {
            val = true;
        }
        edgePayload.getPayloadDict().put("SmartScreenEnabled", val);
    }

    /**
     * Only 1 yields true, and edgePayload receives it under PreventSmartScreenPromptOverride.
     */
    public void setDisableSafeBrowsingProceedAnyway(Integer value) throws JSONException {
        boolean val = false;
        if (value == 1) {
            val = true;
        }
        chromePayload.getPayloadDict().put("DisableSafeBrowsingProceedAnyway", val);
        chromiumPayload.setProperty("DisableSafeBrowsingProceedAnyway",val);
        edgePayload.getPayloadDict().put("PreventSmartScreenPromptOverride", val);
        ulaaPayload.getPayloadDict().put("DisableSafeBrowsingProceedAnyway", val);

    }

    /**
     * 1 is rewritten to 3 before any write, so all four payloads receive 3. 0, 2 and other values
     * pass through unchanged.
     */
    public void setDownloadRestriction(Integer value) throws JSONException {

        if (value == 1) {
            value = 3;
        }

        chromePayload.getPayloadDict().put("DownloadRestrictions", value);
        chromiumPayload.setProperty("DownloadRestrictions",value);
        edgePayload.getPayloadDict().put("DownloadRestrictions", value);
        ulaaPayload.getPayloadDict().put("DownloadRestrictions", value);

    }

    /**
     * FlashPlugin gets Default true only for 1, and Locked is always true.
     */
    public void setAllowFlashinFF(Integer value) throws JSONException {

        Boolean val = false;
        if (value == 1) {
            val = true;
        }
        NSDictionary flashDict = new NSDictionary();
        flashDict.put("Default", val);
        flashDict.put("Locked", Boolean.TRUE);
        firefoxPayload.getPayloadDict().put("FlashPlugin", flashDict);
    }

    /**
     * This only stages the value; it reaches firefoxPayload only if setDisableSecurityByPass runs
     * afterwards.
     */
    public void setFFSafeBrowsing(Integer value) throws JSONException { //No I18N

        boolean val = false;
        if (value == 1) {
            val = true;
        }
        disableSecurityByPass.put("SafeBrowsing", val); //No I18N
    }

    /**
     * Staging area shared by setFFSafeBrowsing and setPreventIgnoreCertErrorsInFireFox. It is
     * declared after those methods, but its initializer runs before the constructor body, so it
     * exists before any setter is called.
     */
    NSDictionary disableSecurityByPass = new NSDictionary();

    /**
     * The mapping is inverted: 0 stages InvalidCertificate true, and any other value stages false.
     */
    public void setPreventIgnoreCertErrorsInFireFox(Integer value) throws JSONException {

        boolean val = false;

        if (value == 0) {
            val = true;
        }
        disableSecurityByPass.put("InvalidCertificate", val);
    }

    /**
     * Call this after the two staging setters. If neither ran, the key is left out rather than
     * written as an empty dictionary.
     */
    public void setDisableSecurityByPass() {

        if (!disableSecurityByPass.isEmpty()) {
            firefoxPayload.getPayloadDict().put("DisableSecurityBypass", disableSecurityByPass);
        }
    }

    /**
     * True only for 1, and written to every payload except firefoxPayload.
     */
    public void setSSLErrorOverrideAllowed(Integer value) throws JSONException {
        boolean val = false;
        if (value == 1) {
            val = true;
        }
        chromePayload.getPayloadDict().put("SSLErrorOverrideAllowed", val);
        chromiumPayload.setProperty("SSLErrorOverrideAllowed",val);
        ulaaPayload.getPayloadDict().put("SSLErrorOverrideAllowed", val);
        edgePayload.getPayloadDict().put("SSLErrorOverrideAllowed", val);
    }

    /**
     * Passes the raw number through with no remapping.
     */
    public void setAdsSettings(Integer value) throws JSONException {
        chromePayload.getPayloadDict().put("AdsSettingForIntrusiveAdsSites", value);
        chromiumPayload.setProperty("AdsSettingForIntrusiveAdsSites", value);
        edgePayload.getPayloadDict().put("AdsSettingForIntrusiveAdsSites", value);
        ulaaPayload.getPayloadDict().put("AdsSettingForIntrusiveAdsSites", value);
    }

    /**
     * Written to chromePayload, ulaaPayload and chromiumPayload, but not to edgePayload.
     */
    public void setAbusiveExperienceIntervention(Integer value) throws JSONException {
        boolean val = false;
        if (value == 1) {
            val = true;
        }
        chromePayload.getPayloadDict().put("AbusiveExperienceInterventionEnforce", val);
        ulaaPayload.getPayloadDict().put("AbusiveExperienceInterventionEnforce", val);
        chromiumPayload.setProperty("AbusiveExperienceInterventionEnforce",val);
    }
    
    /**
     * The four plain payloads are passed in this order to getChromiumPayloadArray, which builds
     * the returned array. firefoxPayload carries DisableSecurityByPass only if
     * setDisableSecurityByPass ran first.
     */
    public IOSPayload[] getPayloadArray() {

        return chromiumPayload.getChromiumPayloadArray(new IOSPayload[]{chromePayload, firefoxPayload, edgePayload,ulaaPayload});

    }

}
