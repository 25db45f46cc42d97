/*
 * Collects browser policy settings into one inner IOSPayload, created with the org.mozilla.firefox
 * identifier and with EnterprisePoliciesEnabled already set to true. Each setter turns an integer
 * or JSON option into the value a policy key needs. It writes that value into the inner payload's
 * dictionary, so a later call for the same key replaces the earlier value. The setters can run in
 * any order, and getPayloadArray returns only the inner payload, not this object's own inherited
 * state.
 */
package com.me.bmp.server.payload.firefox;

import com.dd.plist.NSDictionary;
import com.me.bmp.server.payload.IOSPayload;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MacFirefoxSecurityPayload extends IOSPayload {

    /**
     * Holds every setting, and the outer object only wraps it. It is assigned in the constructor,
     * so it is non-null for every setter.
     */
    IOSPayload payload = null;

    /**
     * No super(...) call is written, so the inherited part comes from IOSPayload's no-argument
     * constructor, while the payload actually returned is built separately here.
     */
    public MacFirefoxSecurityPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName) {
        payload = new IOSPayload(payloadVersion, "org.mozilla.firefox", payloadOrganization, payloadIdentifier, payloadDisplayName);
        payload.getPayloadDict().put("EnterprisePoliciesEnabled", true);

    }

    /**
     * Only 1 maps to true, and 0, 2, -1 or any other number writes false. A null argument throws
     * NullPointerException when value == 1 unboxes it. The other single-key boolean setters below
     * use the same mapping.
     */
    public void setBlockAboutAddons(Integer value) throws JSONException {
        boolean val = false;
        if (value == 1) {
            val = true;
        }
        payload.getPayloadDict().put("BlockAboutAddons",val);
    }

    public void setBlockAboutConfig(Integer value) throws JSONException {
        boolean val = false;
        if (value == 1) {
            val = true;
        }
        payload.getPayloadDict().put("BlockAboutConfig",val);
    }

    public void setBlockAboutSupport(Integer value) throws JSONException {
        boolean val = false;
        if (value == 1) {
            val = true;
        }
        payload.getPayloadDict().put("BlockAboutSupport",val);
    }

    public void setDisableDeveloperTools(Integer value) throws JSONException {
        boolean val = false;
        if (value == 1) {
            val = true;
        }
        payload.getPayloadDict().put("DisableDeveloperTools",val);
    }

    public void setDisableBuiltinPDFViewer(Integer value) throws JSONException {
        boolean val = false;
        if (value == 1) {
            val = true;
        }
        payload.getPayloadDict().put("DisableBuiltinPDFViewer",val);
    }

    public void setDisableFirefoxScreenshots(Integer value) throws JSONException {
        boolean val = false;
        if (value == 1) {
            val = true;
        }
        payload.getPayloadDict().put("DisableFirefoxScreenshots",val);
    }

    public void setDisablePrivateBrowsing(Integer value) throws JSONException {
        boolean val = false;
        if (value == 1) {
            val = true;
        }
        payload.getPayloadDict().put("DisablePrivateBrowsing", val);
    }

    public void setDisplayBookmarksToolbar(Integer value) throws JSONException {
        boolean val = false;
        if (value == 1) {
            val = true;
        }
        payload.getPayloadDict().put("DisplayBookmarksToolbar", val);
    }

    /**
     * Maps 0 to never, 1 to always, 2 to default-on and 3 to default-off. Any other number, such
     * as -1, still writes the key, with the placeholder string "--".
     */
    public void setDisplayMenuBar(Integer value) throws JSONException {
        String action = "--";
        if (value == 0) {
            action = "never";
        } else if (value == 1) {
            action = "always";
        } else if (value == 2) {
            action = "default-on";
        } else if (value == 3) {
            action = "default-off";
        }
        payload.getPayloadDict().put("DisplayMenuBar", action);
    }

    public void setDisableUpdates(Integer value) throws JSONException {
        boolean val = false;
        if (value == 1) {
            val = true;
        }
        payload.getPayloadDict().put("DisableAppUpdate",val);
    }

    public void setHardwareAccelerationModeEnabled(Integer value) throws JSONException {
        boolean val = false;
        if (value == 1) {
            val = true;
        }
        payload.getPayloadDict().put("HardwareAcceleration",val);
    }

    public void setSafeModeDisabled(Integer value) throws JSONException {
        boolean val = false;
        if (value == 1) {
            val = true;
        }
        payload.getPayloadDict().put("DisableSafeMode",val);

    }

    /**
     * Builds one search engine entry from name, url and an optional encoding. It makes that entry
     * the only element of the Add list and names the same engine as Default, so it is both added
     * and selected. Example: {name: X, url: U} yields SearchEngines = {Add: [{Name: X,
     * URLTemplate: U}], Default: X}. Each call replaces the whole SearchEngines entry, so only one
     * engine can be set this way.
     */
    public void setDefaultSearchProvider(JSONObject value) {
        ArrayList<NSDictionary> responseArray = new ArrayList<>();
        NSDictionary dictionary = new NSDictionary();
        dictionary.put("Name", value.opt("name"));
        dictionary.put("URLTemplate", value.opt("url"));
        // Without an encoding key in the input, Encoding is left out of the entry entirely rather
        // than written empty.
        if (value.has("encoding")) {
            dictionary.put("Encoding", value.getString("encoding"));
        }
        responseArray.add(dictionary);
        NSDictionary parentDict = new NSDictionary();
        parentDict.put("Add", responseArray);
        parentDict.put("Default", value.opt("name"));

        payload.getPayloadDict().put("SearchEngines",parentDict);
    }

    public void setDefaultSearchProviderEncodings(Object value) {
        payload.getPayloadDict().put("SearchEngineEncoding",value);
    }

    /**
     * FFDNSOverHTTPS is true only for 1. The Locked flag is written only for 0 or 1, so a value
     * such as -1 writes false and leaves FFDNSOverHTTPSLocked as it was.
     */
    public void setDnsOverHttps(Integer value) {
        boolean val = false;
        if (value == 1) {
            val = true;
        }
        payload.getPayloadDict().put("FFDNSOverHTTPS",val);

        if(value == 1 || value == 0){

            payload.getPayloadDict().put("FFDNSOverHTTPSLocked",true);

        }   
    }

    /**
     * Writes the nested DNSOverHTTPS form rather than the flat FFDNSOverHTTPS keys. getInt throws
     * JSONException when dnsOverHttps is missing. Enabled is true only when it equals 1, Locked is
     * always true, and ProviderURL is added only when template is present.
     */
    public void setDNSOverHttps(JSONObject jsonObject) {
        NSDictionary parentDict = new NSDictionary();
        parentDict.put("Enabled",(jsonObject.getInt("dnsOverHttps")==1));
        if(jsonObject.has("template")){
            parentDict.put("ProviderURL",jsonObject.getString("template"));
        }
        parentDict.put("Locked",true);
        payload.getPayloadDict().put("DNSOverHTTPS",parentDict);
    }

    public void setDnsOverHttpsTemplates(String value) {
        payload.getPayloadDict().put("FFDNSOverHTTPSProviderURL",value);
    }

    /**
     * The mapping is inverted: 0 means feedback is not allowed, so DisableFeedbackCommands is
     * true, and any other value writes false.
     */
    public void setUserFeedBackAllowed(Integer value) { // No I18N
        payload.getPayloadDict().put("DisableFeedbackCommands", (value == 0));
    }
    
    /**
     * Any value other than 0 or 1 writes the string "-1" rather than leaving the key out.
     */
    public void setHttpsOnlyMode(Integer value) { // No I18N
        // ENABLED = "force_enabled", DISABLED = "disallowed"
        String status ="";
        if(value == 0){
            status ="disallowed";
        }else if(value == 1){
            status ="force_enabled";
        }else{
            status = "-1";
        }
        payload.getPayloadDict().put("HttpsOnlyMode", status);
    }

    /**
     * Each call returns a fresh one-element array holding the same inner payload object.
     */
    public IOSPayload[] getPayloadArray() {

        return new IOSPayload[]{payload};
    }

}
