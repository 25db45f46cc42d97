package com.me.bmp.server.transform.firefox;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.firefox.FirefoxContentPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the Firefox content payload, the default permissions of web sites, from
 * FirefoxContentRestriction rows. A column left null stays out of the payload.
 */
public class DO2FirefoxContentPayload {

    /**
     * Returns null when there is no FirefoxContentRestriction row or an exception is thrown; otherwise the
     * last row's payload.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        FirefoxContentPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("FirefoxContentRestriction");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                Long configdataItem = (Long) rule.get("CONFIG_DATA_ITEM_ID");
                Integer defaultGeolocationSetting = (Integer) rule.get("DEFAULT_GEOLOCATION_SETTING");
                Integer defaultNotificationsSetting = (Integer) rule.get("DEFAULT_NOTIFICATIONS_SETTING");
                Integer audioCaptureAllowed = (Integer) rule.get("AUDIO_CAPTURE_ALLOWED");
                Integer videoCaptureAllowed = (Integer) rule.get("VIDEO_CAPTURE_ALLOWED");
                Integer autoplayAllowed = (Integer) rule.get("AUTOPLAY_ALLOWED");
                Integer defaultPopupsSetting = (Integer) rule.get("DEFAULT_POPUPS_SETTING");
                payload = new FirefoxContentPayload("1.0", "com.me.bmp.server.payload.firefox.FirefoxContentPayload", "Firefox Content Payload");
                if (defaultGeolocationSetting != null) {
                    payload.setGeolocationSettings(defaultGeolocationSetting);
                }
                if (defaultNotificationsSetting != null) {
                    payload.setNotificationSettings(defaultNotificationsSetting);
                }
                if (audioCaptureAllowed != null) {
                    payload.setAudioCapture(audioCaptureAllowed);
                }
                if (videoCaptureAllowed != null) {
                    payload.setVideoCapture(videoCaptureAllowed);
                }
                if (autoplayAllowed != null) {
                    payload.setAutoplayAllowed(autoplayAllowed);
                }
                if (defaultPopupsSetting != null) {
                    payload.setDefaultPopUpsSettings(defaultPopupsSetting);
                }
                payload.setPayloadContent();
                payload.setPayloadUUID(configdataItem);
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2FirefoxContentPayload", e);
        }
        return payload;
    }
}
