package com.me.bmp.server.transform.firefox;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.firefox.FirefoxURLSpecificContentPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the Firefox URL-specific content payload from FirefoxURLSpecificContentRestriction rows.
 * Each column holds the id of a site group, sent as is for the agent to expand; a null column is
 * left out.
 */
public class DO2FirefoxURLContentPayload {

    /**
     * Returns null when there is no FirefoxURLSpecificContentRestriction row or an exception is thrown; otherwise the
     * last row's payload.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        FirefoxURLSpecificContentPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("FirefoxURLSpecificContentRestriction");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                Long configdataItem = (Long) rule.get("CONFIG_DATA_ITEM_ID");
                Long audioCaptureAllowedUrls = (Long) rule.get("AUDIO_CAPTURE_ALLOWED_URLS");
                Long audioCaptureBlockedUrls = (Long) rule.get("AUDIO_CAPTURE_BLOCKED_URLS");
                Long notificationsAllowedForUrls = (Long) rule.get("NOTIFICATIONS_ALLOWED_FOR_URLS");
                Long notificationsBlockedForUrls = (Long) rule.get("NOTIFICATIONS_BLOCKED_FOR_URLS");
                Long videoCaptureAllowedForUrls = (Long) rule.get("VIDEO_CAPTURE_ALLOWED_FOR_URLS");
                Long videoCaptureBlockedForUrls = (Long) rule.get("VIDEO_CAPTURE_BLOCKED_FOR_URLS");
                Long geolocationBlockedForUrls = (Long) rule.get("GEOLOCATION_BLOCKED_FOR_URLS");
                Long popupsAllowedForUrls = (Long) rule.get("POPUPS_ALLOWED_FOR_URLS");
                Long autoplayAllowlist = (Long) rule.get("AUTOPLAY_ALLOWLIST");
                payload = new FirefoxURLSpecificContentPayload("1.0", "com.me.bmp.server.payload.firefox.FirefoxURLSpecificContentPayload", "Firefox URL Content Payload");
                if (audioCaptureAllowedUrls != null) {
                    payload.setAudioCaptureAllowedUrls(audioCaptureAllowedUrls);
                }
                if (audioCaptureBlockedUrls != null) {
                    payload.setAudioCaptureBlockedUrls(audioCaptureBlockedUrls);
                }
                if (notificationsAllowedForUrls != null) {
                    payload.setNotificationsAllowedForUrls(notificationsAllowedForUrls);
                }
                if (notificationsBlockedForUrls != null) {
                    payload.setNotificationsBlockedForUrls(notificationsBlockedForUrls);
                }
                if (videoCaptureAllowedForUrls != null) {
                    payload.setVideoCaptureAllowedUrls(videoCaptureAllowedForUrls);
                }
                if (videoCaptureBlockedForUrls != null) {
                    payload.setVideoCaptureBlockedUrls(videoCaptureBlockedForUrls);
                }
                if (geolocationBlockedForUrls != null) {
                    payload.setGeolocationBlockedUrls(geolocationBlockedForUrls);
                }
                if (popupsAllowedForUrls != null) {
                    payload.setPopupsAllowedForUrls(popupsAllowedForUrls);
                }
                if (autoplayAllowlist != null) {
                    payload.setAutoplayAllowlist(autoplayAllowlist);
                }
                payload.setPayloadContent();
                payload.setPayloadUUID(configdataItem);
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2FirefoxURLContentPayload", e);
        }
        return payload;
    }
}
