package com.me.bmp.server.transform.chrome;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.chrome.ChromeURLSpecificContentPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the Chrome URL-specific content payload from ChromeURLSpecificContentRestriction rows.
 * Each column holds the id of a site group, sent as is for the agent to expand; a null column is left
 * out.
 */
public class DO2ChromeURLContentPayload {

    /**
     * Returns null when there is no ChromeURLSpecificContentRestriction row or an exception is
     * thrown; otherwise the last row's payload.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        ChromeURLSpecificContentPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("ChromeURLSpecificContentRestriction");
            Row configRow = dataobject.getRow("ConfigData");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                Long configdataItem = (Long) rule.get("CONFIG_DATA_ITEM_ID");
                Long audioCaptureAllowedUrls = (Long) rule.get("AUDIO_CAPTURE_ALLOWED_URLS");
                Long cookiesAllowedForUrls = (Long) rule.get("COOKIES_ALLOWED_FOR_URLS");
                Long cookiesBlockedForUrls = (Long) rule.get("COOKIES_BLOCKED_FOR_URLS");
                Long cookiesSessionOnlyForUrls = (Long) rule.get("COOKIES_SESSION_ONLY_FOR_URLS");
                Long imagesAllowedForUrls = (Long) rule.get("IMAGES_ALLOWED_FOR_URLS");
                Long imagesBlockedForUrls = (Long) rule.get("IMAGES_BLOCKED_FOR_URLS");
                Long javascriptAllowedForUrls = (Long) rule.get("JAVASCRIPT_ALLOWED_FOR_URLS");
                Long javascriptBlockedForUrls = (Long) rule.get("JAVASCRIPT_BLOCKED_FOR_URLS");
                Long notificationsAllowedForUrls = (Long) rule.get("NOTIFICATIONS_ALLOWED_FOR_URLS");
                Long notificationsBlockedForUrls = (Long) rule.get("NOTIFICATIONS_BLOCKED_FOR_URLS");
                Long popupsAllowedForUrls = (Long) rule.get("POPUPS_ALLOWED_FOR_URLS");
                Long popupsBlockedForUrls = (Long) rule.get("POPUPS_BLOCKED_FOR_URLS");
                Long videoCaptureAllowedForUrls = (Long) rule.get("VIDEO_CAPTURE_ALLOWED_FOR_URLS");
                Long autoplayAllowlist = (Long) rule.get("AUTOPLAY_ALLOWLIST");
                payload = new ChromeURLSpecificContentPayload("1.0", (String) configRow.get("LABEL"), "com.me.bmp.server.payload.chrome.ChromeURLSpecificContentPayload", "URL Content Payload");
                if (audioCaptureAllowedUrls != null) {
                    payload.setAudioCaptureAllowedUrls(audioCaptureAllowedUrls);
                }
                if (cookiesAllowedForUrls != null) {
                    payload.setCookiesAllowedForUrls(cookiesAllowedForUrls);
                }
                if (cookiesBlockedForUrls != null) {
                    payload.setCookiesBlockedForUrls(cookiesBlockedForUrls);
                }
                if (cookiesSessionOnlyForUrls != null) {
                    payload.setCookiesSessionOnlyForUrls(cookiesSessionOnlyForUrls);
                }
                if (imagesAllowedForUrls != null) {
                    payload.setImagesAllowedForUrls(imagesAllowedForUrls);
                }
                if (imagesBlockedForUrls != null) {
                    payload.setImagesBlockedForUrls(imagesBlockedForUrls);
                }
                if (javascriptAllowedForUrls != null) {
                    payload.setJavaScriptAllowedForUrls(javascriptAllowedForUrls);
                }
                if (javascriptBlockedForUrls != null) {
                    payload.setJavaScriptBlockedForUrls(javascriptBlockedForUrls);
                }
                if (notificationsAllowedForUrls != null) {
                    payload.setNotificationsAllowedForUrls(notificationsAllowedForUrls);
                }
                if (notificationsBlockedForUrls != null) {
                    payload.setNotificationsBlockedForUrls(notificationsBlockedForUrls);
                }
                if (popupsAllowedForUrls != null) {
                    payload.setPopupsAllowedForUrls(popupsAllowedForUrls);
                }
                if (popupsBlockedForUrls != null) {
                    payload.setPopupsBlockedForUrls(popupsBlockedForUrls);
                }
                if (videoCaptureAllowedForUrls != null) {
                    payload.setVideoCaptureAllowedUrls(videoCaptureAllowedForUrls);
                }
                if (autoplayAllowlist != null) {
                    payload.setAutoplayAllowlist(autoplayAllowlist);
                }
                payload.setPayloadContent();
                payload.setPayloadUUID(configdataItem);
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2ChromeURLContentPayload", e);
        }
        return payload;
    }
}
