/*
 * Builds a Firefox URL-specific content payload from the FirefoxURLSpecificContentRestriction rows
 * of a device data object. Each of the eight columns holds a site group id. Every id that is
 * neither null nor -1 is expanded by getSiteList into an array of domain names and passed to the
 * matching allow or block setter for audio, video, notifications, geolocation or autoplay.
 * setPayloadContent runs after all setters for the row. Because each row makes a fresh payload,
 * only the last row's payload is returned, or null when there are no rows.
 */
package com.me.bmp.server.transform.firefox;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.firefox.MacFirefoxURLSpecificContentPayload;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DO2MacFirefoxURLContentPayload {
    public IOSPayload[] createPayload(DataObject deviceDO) {
        MacFirefoxURLSpecificContentPayload payload = null;
        try{
            Iterator itr = deviceDO.getRows("FirefoxURLSpecificContentRestriction");
            while(itr.hasNext()){
                Row payloadRow = (Row)itr.next() ;

                // These are group ids, not URLs; the URL lists exist only after getSiteList
                // resolves them.
                Long C_AUDIO_CAPTURE_ALLOWED_URLS = (Long)payloadRow.get("AUDIO_CAPTURE_ALLOWED_URLS") ;
                Long C_AUDIO_CAPTURE_BLOCKED_URLS= (Long)payloadRow.get("AUDIO_CAPTURE_BLOCKED_URLS") ;
                Long C_NOTIFICATIONS_ALLOWED_FOR_URLS = (Long)payloadRow.get("NOTIFICATIONS_ALLOWED_FOR_URLS") ;
                Long C_NOTIFICATIONS_BLOCKED_FOR_URLS = (Long)payloadRow.get("NOTIFICATIONS_BLOCKED_FOR_URLS") ;
                Long C_VIDEO_CAPTURE_ALLOWED_FOR_URLS = (Long)payloadRow.get("VIDEO_CAPTURE_ALLOWED_FOR_URLS") ;
                Long C_VIDEO_CAPTURE_BLOCKED_FOR_URLS = (Long)payloadRow.get("VIDEO_CAPTURE_BLOCKED_FOR_URLS") ;
                Long GEOLOCATION_BLOCKED_FOR_URLS = (Long)payloadRow.get("GEOLOCATION_BLOCKED_FOR_URLS") ;
                Long AUTOPLAY_ALLOWLIST = (Long)payloadRow.get("AUTOPLAY_ALLOWLIST") ;

                payload = new MacFirefoxURLSpecificContentPayload(1, "MDM","Firefox URL Content Policy" , "Firefox URL Content");
                // siteIdArr is reused for every setting and overwritten before each use, so its
                // initial empty array is never passed to a setter.
                String[] siteIdArr = new String[0] ;
                // A group that resolves to no domains still calls the setter, with an empty array.
                if(C_AUDIO_CAPTURE_ALLOWED_URLS != null && C_AUDIO_CAPTURE_ALLOWED_URLS != -1){
                    siteIdArr = getSiteList(C_AUDIO_CAPTURE_ALLOWED_URLS);
                    payload.setAudioCaptureAllowedUrls(siteIdArr);
                }
                if(C_AUDIO_CAPTURE_BLOCKED_URLS != null && C_AUDIO_CAPTURE_BLOCKED_URLS != -1){
                    siteIdArr = getSiteList(C_AUDIO_CAPTURE_BLOCKED_URLS);
                    payload.setAudioCaptureBlockedUrls(siteIdArr);
                }
                if(C_NOTIFICATIONS_ALLOWED_FOR_URLS != null && C_NOTIFICATIONS_ALLOWED_FOR_URLS != -1){
                    siteIdArr = getSiteList(C_NOTIFICATIONS_ALLOWED_FOR_URLS);
                    payload.setNotificationsAllowedForUrls(siteIdArr);
                }
                if(C_NOTIFICATIONS_BLOCKED_FOR_URLS != null && C_NOTIFICATIONS_BLOCKED_FOR_URLS != -1){
                    siteIdArr = getSiteList(C_NOTIFICATIONS_BLOCKED_FOR_URLS);
                    payload.setNotificationsBlockedForUrls(siteIdArr);
                }
                if(C_VIDEO_CAPTURE_ALLOWED_FOR_URLS != null && C_VIDEO_CAPTURE_ALLOWED_FOR_URLS != -1){
                    siteIdArr = getSiteList(C_VIDEO_CAPTURE_ALLOWED_FOR_URLS);
                    payload.setVideoCaptureAllowedUrls(siteIdArr);
                }
                if(C_VIDEO_CAPTURE_BLOCKED_FOR_URLS != null && C_VIDEO_CAPTURE_BLOCKED_FOR_URLS != -1){
                    siteIdArr = getSiteList(C_VIDEO_CAPTURE_BLOCKED_FOR_URLS);
                    payload.setVideoCaptureBlockedUrls(siteIdArr);
                }
                if(GEOLOCATION_BLOCKED_FOR_URLS != null && GEOLOCATION_BLOCKED_FOR_URLS != -1){
                    siteIdArr = getSiteList(GEOLOCATION_BLOCKED_FOR_URLS);
                    payload.setGeolocationBlockedUrls(siteIdArr);
                }
                if(AUTOPLAY_ALLOWLIST != null && AUTOPLAY_ALLOWLIST != -1){
                    siteIdArr = getSiteList(AUTOPLAY_ALLOWLIST);
                    payload.setAutoplayAllowlist(siteIdArr);
                }
                // This is called once per row, after all eight optional setters.
                payload.setPayloadContent();
            }

        }catch (Exception e){
            // On failure the warning is logged and the last payload assigned is returned, possibly
            // before setPayloadContent ran for it.
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING,"Exception in publishing DO2MacFirefoxURLContentPayload",e);
        }
        return payload == null ? null : payload.getPayloadArray();
    }

    /**
     * Resolves a site group id to its domain names. It reads the "available_webdomains" array that
     * WebDomainsUtil returns and takes each entry's "webdomain_name", keeping array order. For
     * example, entries named "a.com" then "b.com" give {"a.com", "b.com"}.
     */
    private String[] getSiteList(Long siteGroupId) {
        JSONObject siteJSON = new WebDomainsUtil().getAvailableWebDomainInGroups(siteGroupId);
        JSONArray siteArr = siteJSON.getJSONArray("available_webdomains");
        // The result is sized to the JSON array, so an empty group yields a zero-length array
        // rather than null.
        String[] siteList = new String[siteArr.length()];
        for(int i=0; i< siteArr.length(); i++){
            siteList[i] = siteArr.getJSONObject(i).getString("webdomain_name");
        }
        return siteList;
    }
}
