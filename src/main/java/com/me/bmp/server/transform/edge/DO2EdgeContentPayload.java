package com.me.bmp.server.transform.edge;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.edge.EdgeContentPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the Edge content payload from EdgeContentRestriction rows. A column left null stays out of
 * the payload.
 */
public class DO2EdgeContentPayload {

    /**
     * Returns null when there is no EdgeContentRestriction row or an exception is thrown; otherwise the
     * last row's payload.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        EdgeContentPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("EdgeContentRestriction");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                Long configdataItem = (Long) rule.get("CONFIG_DATA_ITEM_ID");
                Integer allowFlash = (Integer) rule.get("ALLOW_FLASH");
                Integer allowFlashClickToRun = (Integer) rule.get("ALLOW_FLASH_CLICK_TO_RUN");
                Integer cookies = (Integer) rule.get("COOKIES");
                Integer allowPopups = (Integer) rule.get("ALLOW_POPUPS");
                Integer allowClearingBrowsingDataOnExit = (Integer) rule.get("ALLOW_CLEARING_BROWSING_DATA_ON_EXIT");
                Integer allowSearchSuggestionsInAddressbar = (Integer) rule.get("ALLOW_SEARCH_SUGGESTIONS_IN_ADDRESSBAR");
                Integer defaultJavascriptSetting = (Integer) rule.get("DEFAULT_JAVASCRIPT_SETTING");
                Integer defaultGeolocationSetting = (Integer) rule.get("DEFAULT_GEOLOCATION_SETTING");
                Integer defaultImagesSetting = (Integer) rule.get("DEFAULT_IMAGES_SETTING");
                Integer defaultKeygenSetting = (Integer) rule.get("DEFAULT_KEYGEN_SETTING");
                Integer defaultNotificationsSetting = (Integer) rule.get("DEFAULT_NOTIFICATIONS_SETTING");
                Integer defaultWebBluetoothGuardSetting = (Integer) rule.get("DEFAULT_WEB_BLUETOOTH_GUARD_SETTING");
                Integer audioCaptureAllowed = (Integer) rule.get("AUDIO_CAPTURE_ALLOWED");
                Integer videoCaptureAllowed = (Integer) rule.get("VIDEO_CAPTURE_ALLOWED");
                Integer autoplayAllowed = (Integer) rule.get("AUTOPLAY_ALLOWED");
                Integer defaultSerialGuardSetting = (Integer) rule.get("DEFAULT_SERIAL_GUARD_SETTING");
                Integer defaultSensorsSetting = (Integer) rule.get("DEFAULT_SENSORS_SETTING");
                Integer defaultInsecureContentSetting = (Integer) rule.get("DEFAULT_INSECURE_CONTENT_SETTING");
                Integer defaultWebUsbGuardSetting = (Integer) rule.get("DEFAULT_WEB_USB_GUARD_SETTING");
                payload = new EdgeContentPayload("1.0", "com.me.bmp.server.payload.edge.EdgeContentPayload", "Edge Content Payload");
                if (allowFlash != null) {
                    payload.setAllowFlash(allowFlash);
                }
                if (allowFlashClickToRun != null) {
                    payload.setAllowFlashClickToRun(allowFlashClickToRun);
                }
                if (cookies != null) {
                    payload.setCookies(cookies);
                }
                if (allowPopups != null) {
                    payload.setAllowPopups(allowPopups);
                }
                if (allowClearingBrowsingDataOnExit != null) {
                    payload.setAllowClearingBrowsingDataOnExit(allowClearingBrowsingDataOnExit);
                }
                if (allowSearchSuggestionsInAddressbar != null) {
                    payload.setAllowSearchSuggestionsinAddressBar(allowSearchSuggestionsInAddressbar);
                }
                if (defaultJavascriptSetting != null) {
                    payload.setJavaScriptSettings(defaultJavascriptSetting);
                }
                if (defaultGeolocationSetting != null) {
                    payload.setGeolocationSettings(defaultGeolocationSetting);
                }
                if (defaultImagesSetting != null) {
                    payload.setImageSettings(defaultImagesSetting);
                }
                if (defaultKeygenSetting != null) {
                    payload.setDefaultKeyGen(defaultKeygenSetting);
                }
                if (defaultNotificationsSetting != null) {
                    payload.setNotificationSettings(defaultNotificationsSetting);
                }
                if (defaultWebBluetoothGuardSetting != null) {
                    payload.setDefaultBluetoothGuard(defaultWebBluetoothGuardSetting);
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
                if (defaultSerialGuardSetting != null) {
                    payload.setDefaultSerialGuardSetting(defaultSerialGuardSetting);
                }
                if (defaultSensorsSetting != null) {
                    payload.setDefaultSensorsSetting(defaultSensorsSetting);
                }
                if (defaultInsecureContentSetting != null) {
                    payload.setDefaultInsecureContentSetting(defaultInsecureContentSetting);
                }
                if (defaultWebUsbGuardSetting != null) {
                    payload.setDefaultWebUSBGuardSetting(defaultWebUsbGuardSetting);
                }
                payload.setPayloadContent();
                payload.setPayloadUUID(configdataItem);
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2EdgeContentPayload", e);
        }
        return payload;
    }
}
