/*
 * Maps each ChromeContentRestriction row of a configuration DataObject onto a ChromeContentPayload
 * that carries default content settings such as cookies, JavaScript, pop-ups, media capture and
 * device guards. Every column that holds a value goes to its matching setter, then
 * setPayloadContent runs and the UUID is set from the row's CONFIG_DATA_ITEM_ID. The payload name
 * comes from the LABEL of the one ConfigData row, shared by all rows. A fresh payload is made per
 * row, so the last row's payload is returned, or null when there are none.
 */
package com.me.bmp.server.transform.chrome;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.chrome.ChromeContentPayload;

import java.util.Iterator;

public class DO2ChromeContentPayload {

    public CommonPayload createPayload(DataObject dataobject) {
        ChromeContentPayload payload = null;
        try {
            //ContentRestrictionPayload
            Iterator iterator = dataobject.getRows("ChromeContentRestriction");
            // This single ConfigData row supplies the label for every payload built in the loop.
            Row configRow = dataobject.getRow("ConfigData");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                // All fourteen setting columns are read as nullable Integer values straight from
                // the rule row.
                Long configdataItem = (Long) rule.get("CONFIG_DATA_ITEM_ID");
                Integer cookiessettings = (Integer) rule.get("DEFAULT_COOKIES_SETTING");
                Integer javascriptsettings = (Integer) rule.get("DEFAULT_JAVASCRIPT_SETTING");
                Integer geolocationsettings = (Integer) rule.get("DEFAULT_GEOLOCATION_SETTING");
                Integer defaultimagesettings = (Integer) rule.get("DEFAULT_IMAGES_SETTING");
                Integer defaultnotificationsettings = (Integer) rule.get("DEFAULT_NOTIFICATIONS_SETTING");
                Integer defaultpopupsettings = (Integer) rule.get("DEFAULT_POPUPS_SETTING");
                Integer defaultbluetoothguard = (Integer) rule.get("DEFAULT_WEB_BLUETOOTH_GUARD_SETTING");
                Integer audiocapture = (Integer) rule.get("AUDIO_CAPTURE_ALLOWED");
                Integer videocapture = (Integer) rule.get("VIDEO_CAPTURE_ALLOWED");
                Integer autoplayAllowed = (Integer) rule.get("AUTOPLAY_ALLOWED");
                Integer defaultSerialGuardSetting = (Integer) rule.get("DEFAULT_SERIAL_GUARD_SETTING");
                Integer defaultSensorsSetting = (Integer) rule.get("DEFAULT_SENSORS_SETTING");
                Integer defaultInsecureContentSetting = (Integer) rule.get("DEFAULT_INSECURE_CONTENT_SETTING");
                Integer defaultWebUSBGuardSetting = (Integer) rule.get("DEFAULT_WEB_USB_GUARD_SETTING");
                // Creating the payload inside the loop replaces any payload from an earlier row.
                payload = new ChromeContentPayload("1.0", (String) configRow.get("LABEL"), "com.me.bmp.server.payload.chrome.ChromeContentPayload", "Content Restriction Payload");
                // Each null check below only skips the setter for that column; values that are
                // present are passed through without range checks.
                if (cookiessettings != null) {
                    payload.setCookiesSettings(cookiessettings);
                }
                if (javascriptsettings != null) {
                    payload.setJavaScriptSettings(javascriptsettings);
                }
                if (geolocationsettings != null) {
                    payload.setGeolocationSettings(geolocationsettings);
                }
                if (defaultimagesettings != null) {
                    payload.setImageSettings(defaultimagesettings);
                }
                if (defaultnotificationsettings != null) {
                    payload.setNotificationSettings(defaultnotificationsettings);
                }
                if (defaultpopupsettings != null) {
                    payload.setDefaultPopUpsSettings(defaultpopupsettings);
                }
                if (defaultbluetoothguard != null) {
                    payload.setDefaultBluetoothGuard(defaultbluetoothguard);
                }
                if (audiocapture != null) {
                    payload.setAudioCapture(audiocapture);
                }
                if (videocapture != null) {
                    payload.setVideoCapture(videocapture);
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
                if(defaultInsecureContentSetting != null) {
                    payload.setDefaultInsecureContentSetting(defaultInsecureContentSetting);
                }
                 if(defaultWebUSBGuardSetting != null) {
                    payload.setDefaultWebUSBGuardSetting(defaultWebUSBGuardSetting);
                }
                // setPayloadContent is called only after every setter has run, and the UUID is
                // assigned last from CONFIG_DATA_ITEM_ID.
                payload.setPayloadContent();
                payload.setPayloadUUID(configdataItem);
            }
        } catch (Exception e) {

        }
        // An exception ends the loop without logging; the payload assigned before it, possibly
        // null, is what the caller gets.
        return payload;
    }
}
