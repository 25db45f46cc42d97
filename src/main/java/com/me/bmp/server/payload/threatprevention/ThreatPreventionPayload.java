/*
 * Records browser and security-zone options as string values in one JSONObject, under a payload
 * type passed to the superclass as THREAT_PREVENTION_PAYLOAD. Each setter converts its integer
 * option, sometimes inverting or remapping it, and stores String.valueOf of the result under one
 * or more keys. A repeated call replaces earlier values. Nothing reaches the superclass until
 * setPayloadContent hands over the finished JSONObject, so that call must come after every setter.
 */
package com.me.bmp.server.payload.threatprevention;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreatPreventionPayload extends CommonPayload {

    /**
     * Holds every setting as a string, numbers included. Keys written with a doubled backslash in
     * the literals contain a single backslash.
     */
    JSONObject payload = new JSONObject();
    
    public ThreatPreventionPayload(String payloadVersion,String payloadIdentifier,String payloadDisplayName) throws JSONException { //No I18N

        super(payloadVersion, "THREAT_PREVENTION_PAYLOAD", payloadIdentifier, payloadDisplayName);

    }

    /**
     * The raw value is stored first, then 2 is folded to 1 for the Edge key only. Example: 2
     * stores SafeBrowsingEnabled "2" and EdgeSafeBrowsingEnabled "1", while 0 stores "0" in both.
     * A null argument is stored as "null" by the first put and then throws when the comparison
     * unboxes it.
     */
    public void setSafeBrowsingEnabled(Integer value) throws JSONException { //No I18N
        payload.put("SafeBrowsingEnabled",String.valueOf(value));
        if(value == 2){
            value = 1;
        }
        payload.put("EdgeSafeBrowsingEnabled",String.valueOf(value));
    }

    public void setDisableSafeBrowsingProceedAnyway(Integer value) throws JSONException { //No I18N
        payload.put("DisableSafeBrowsingProceedAnyway",String.valueOf(value));
        payload.put("EdgeDisableSafeBrowsingProceedAnyway",String.valueOf(value));
    }

    /**
     * 1 becomes 3 for both keys, and every other value is stored as given.
     */
    public void setDownloadRestriction(Integer value) throws JSONException { //No I18N
       if(value == 1){
           value = 3;
       }
       payload.put("DownloadRestrictions",String.valueOf(value));
       payload.put("EdgeDownloadRestrictions",String.valueOf(value));
    }

    /**
     * Swaps 0 and 1 so the stored value means disable rather than allow. Other values, such as -1,
     * pass through unchanged.
     */
    public void setDisableFlashInIE(Integer value) throws JSONException { //No I18N
       if(value == 1){
            value =0;
       }else if(value == 0){
            value =1;
       }

       payload.put("DisableFlashInIE",String.valueOf(value)); //No I18N
    }

    /**
     * Pass-through setters like this one store the number as given, so a null argument is stored
     * as the string "null" instead of throwing.
     */
    public void setAllowFlash(Integer value) throws JSONException { //No I18N
       payload.put("AllowFlash",String.valueOf(value)); //No I18N
    }

    public void setAllowSmartScreen(Integer value) throws JSONException { //No I18N
       payload.put("AllowSmartScreen",String.valueOf(value)); //No I18N
    }

    public void setPreventSmartScreenPromptOverride(Integer value) throws JSONException { //No I18N
       payload.put("PreventSmartScreenPromptOverride",String.valueOf(value)); //No I18N
    }

    public void setPreventSmartScreenPromptOverrideForFiles(Integer value) throws JSONException { //No I18N
       payload.put("PreventSmartScreenPromptOverrideForFiles",String.valueOf(value)); //No I18N
    }

    /**
     * 1 stores yes, 0 stores no, and anything else stores "-1". The key contains spaces.
     */
    public void setEnableBrowserExtension(Integer value) throws JSONException { //No I18N
        String payloadValue = "-1";
        if(value == 1){ //No I18N
            payloadValue = "yes"; //No I18N
        }
        else if(value == 0){
            payloadValue = "no"; //No I18N
        }
       payload.put("Enable Browser Extensions",String.valueOf(payloadValue)); //No I18N
    }

    /**
     * Swaps 0 and 1 before storing, like the other inverted setters. The key is spelled
     * differently from the method name.
     */
    public void setWarnOnBadCertRecieving(Integer value) throws JSONException { //No I18N
        if( value == 1){
            value = 0;
        }
        else if(value ==0){
            value = 1;
        }
       payload.put("WarnOnBadCertRecving",String.valueOf(value)); //No I18N
    }

    public void setCertificateRevocation(Integer value) throws JSONException { //No I18N
       payload.put("CertificateRevocation",String.valueOf(value)); //No I18N
    }

    /**
     * The same value goes to three keys that differ only in their second segment.
     */
    public void setFeaturedZoneElevation(Integer value) throws JSONException { //No I18N
       payload.put("FEATURE_ZONE_ELEVATION\\(Reserved)",String.valueOf(value)); //No I18N
       payload.put("FEATURE_ZONE_ELEVATION\\iexplore.exe",String.valueOf(value)); //No I18N
       payload.put("FEATURE_ZONE_ELEVATION\\explorer.exe",String.valueOf(value)); //No I18N
    }

    /**
     * Zones 1 and 2 share one value and zones 3 and 4 share another, both starting at 3. Example:
     * 1 gives zones 1–2 "0" and zones 3–4 "3". -1 gives "-1" everywhere, and 0 or any other number
     * leaves "3" everywhere.
     */
    public void setZoneSettings(Integer value) throws JSONException { //No I18N
        int zone12_value = 3, zone34_value = 3;

        if(value == 1){
            zone12_value = 0;
        }
        if(value == -1){
            zone12_value = -1;
            zone34_value = -1;
        }
            payload.put("Zones\\1\\1201",String.valueOf(zone12_value)); //No I18N
            payload.put("Zones\\1\\1405",String.valueOf(zone12_value)); //No I18N

            payload.put("Zones\\2\\1201",String.valueOf(zone12_value)); //No I18N
            payload.put("Zones\\2\\1405",String.valueOf(zone12_value)); //No I18N

            payload.put("Zones\\3\\1201",String.valueOf(zone34_value)); //No I18N
            payload.put("Zones\\3\\1405",String.valueOf(zone34_value)); //No I18N

            payload.put("Zones\\4\\1201",String.valueOf(zone34_value)); //No I18N
            payload.put("Zones\\4\\1405",String.valueOf(zone34_value)); //No I18N
    }

    /**
     * Unlike setZoneSettings, 1 sets all four zones to 0 here, so both groups always end up with
     * the same value.
     */
    public void setZoneScripting(Integer value) throws JSONException { //No I18N
        int zone12_value = 3, zone34_value = 3;

        if(value == 1){
            zone12_value = 0;
            zone34_value = 0;
        }
        if(value == -1){
            zone12_value = -1;
            zone34_value = -1;
        }
            payload.put("Zones\\1\\1400",String.valueOf(zone12_value)); //No I18N

            payload.put("Zones\\2\\1400",String.valueOf(zone12_value)); //No I18N

            payload.put("Zones\\3\\1400",String.valueOf(zone34_value)); //No I18N

            payload.put("Zones\\4\\1400",String.valueOf(zone34_value)); //No I18N
    }


    /**
     * Uses the same mapping as setZoneSettings, applied to the 2301 key in each zone.
     */
    public void setZoneSmartScreenFilter(Integer value) throws JSONException { //No I18N
        int zone12_value = 3, zone34_value = 3;

        if(value == 1){
            zone12_value = 0;
        }
        if(value == -1){
            zone12_value = -1;
            zone34_value = -1;
        }
            payload.put("Zones\\1\\2301",String.valueOf(zone12_value)); //No I18N
            payload.put("Zones\\2\\2301",String.valueOf(zone12_value)); //No I18N

            payload.put("Zones\\3\\2301",String.valueOf(zone34_value)); //No I18N
            payload.put("Zones\\4\\2301",String.valueOf(zone34_value)); //No I18N
    }

    public void setFFSafeBrowsing(Integer value) throws JSONException { //No I18N
            payload.put("FFSafeBrowsing",String.valueOf(value)); //No I18N
    }

    /**
     * 1 and 2 both become 3, and the result is written to all four zones alike. Example: 2 stores
     * "3", 0 stores "0", and -1 stores "-1".
     */
    public void setZoneFileDownload(Integer value) throws JSONException { //No I18N
        if(value ==1 || value ==2){
            value = 3 ;
        }
            payload.put("Zones\\1\\1803",String.valueOf(value)); //No I18N
            payload.put("Zones\\2\\1803",String.valueOf(value)); //No I18N
            payload.put("Zones\\3\\1803",String.valueOf(value)); //No I18N
            payload.put("Zones\\4\\1803",String.valueOf(value)); //No I18N
    }

    public void setPreventOverride(Integer value) throws JSONException { //No I18N
            payload.put("PreventOverride",String.valueOf(value)); //No I18N
    }

    public void setEnabledV9(Integer value) throws JSONException { //No I18N
            payload.put("EnabledV9",String.valueOf(value)); //No I18N
    }

    public void setEnabledV8(Integer value) throws JSONException { //No I18N
            payload.put("EnabledV8",String.valueOf(value)); //No I18N
    }

    /**
     * Stores the raw value under RunInvalidSignatures first, then applies the setZoneSettings
     * mapping to the 1004 key. A null argument therefore stores "null" before the comparison
     * throws.
     */
    public void setRunInvalidActiveX(Integer value) throws JSONException { //No I18N
            payload.put("RunInvalidSignatures",String.valueOf(value)); //No I18N

            int zone12_value = 3, zone34_value = 3;

            if(value == 1){
                zone12_value = 0;
            }
            if(value == -1){
                zone12_value = -1;
                zone34_value = -1;
            }
                payload.put("Zones\\1\\1004",String.valueOf(zone12_value)); //No I18N

                payload.put("Zones\\2\\1004",String.valueOf(zone12_value)); //No I18N

                payload.put("Zones\\3\\1004",String.valueOf(zone34_value)); //No I18N

                payload.put("Zones\\4\\1004",String.valueOf(zone34_value)); //No I18N
    }

    /**
     * Inverts 0 and 1 before storing, and other values pass through.
     */
    public void setPreventIgnoreCertErrors(Integer value) throws JSONException { //No I18N
        if(value == 1){
            value = 0;
        }else if(value ==0){
            value = 1;
        }
        payload.put("PreventIgnoreCertErrors",String.valueOf(value));
    }

    /**
     * Uses the same inversion as setPreventIgnoreCertErrors, stored under FFInvalidCertificate.
     */
    public void setPreventIgnoreCertErrorsInFireFox(Integer value) throws JSONException { //No I18N

        if(value == 1){
            value = 0;
        }else if(value ==0){
            value = 1;
        }
        payload.put("FFInvalidCertificate",String.valueOf(value)); //No I18N
    }
    
    /**
     * The same raw value goes to the base key and the Edge-prefixed key.
     * setSafeBrowsingTrustedSources and setAdsSettings follow the same pattern.
     */
    public void setSSLErrorOverrideAllowed(Integer value) throws JSONException { //No I18N
        payload.put("SSLErrorOverrideAllowed",String.valueOf(value)); //No I18N
        payload.put("EdgeSSLErrorOverrideAllowed",String.valueOf(value)); //No I18N
    }
    
    public void setSafeBrowsingTrustedSources(Integer value) throws JSONException { //No I18N
        payload.put("SafeBrowsingForTrustedSourcesEnabled",String.valueOf(value)); //No I18N
        payload.put("EdgeSafeBrowsingForTrustedSourcesEnabled",String.valueOf(value)); //No I18N
    }
    
    /**
     * Writes a single key only, with no Edge-prefixed counterpart.
     */
    public void setAbusiveExperienceIntervention(Integer value) throws JSONException { //No I18N
        payload.put("AbusiveExperienceInterventionEnforce",String.valueOf(value)); //No I18N
    }
    
    public void setAdsSettings(Integer value) throws JSONException { //No I18N
        payload.put("AdsSettingForIntrusiveAdsSites",String.valueOf(value)); //No I18N
        payload.put("EdgeAdsSettingForIntrusiveAdsSites",String.valueOf(value)); //No I18N
    }
        
    public void setThirdPartyBlocking(Integer value) throws JSONException { //No I18N
        payload.put("ThirdPartyBlockingEnabled",String.valueOf(value)); //No I18N
    }

    /**
     * Call this once all setters have run; it passes the JSONObject to the inherited
     * setPayloadContent overload.
     */
    public void setPayloadContent() throws JSONException {

        setPayloadContent(payload);

    }

}
