package com.me.bmp.server.transform.chrome;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.config.ConfigRetriever;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.chrome.MacChromeContentPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds a Mac Chrome content payload from ChromeContentRestriction rows. The browser domain comes
 * from the config id, so Chrome and Ulaa configs share this builder.
 */
public class DO2MacChromeContentPayload {

	/**
	 * A new payload is built for each row, so only the last row's settings are returned. An
	 * exception is logged at WARNING and the payload built so far is returned.
	 */
	public IOSPayload[] createPayload(DataObject dataObject) {
		MacChromeContentPayload payload = null;
		try {
			for (Iterator<Row> iterator = dataObject.getRows("ChromeContentRestriction"); iterator.hasNext();) {
				Row row = iterator.next();
				Integer cookiessettings = (Integer) row.get("DEFAULT_COOKIES_SETTING");
				Integer javascriptsettings = (Integer) row.get("DEFAULT_JAVASCRIPT_SETTING");
				Integer geolocationsettings = (Integer) row.get("DEFAULT_GEOLOCATION_SETTING");
				Integer defaultimagesettings = (Integer) row.get("DEFAULT_IMAGES_SETTING");
				Integer defaultnotificationsettings = (Integer) row.get("DEFAULT_NOTIFICATIONS_SETTING");
				Integer defaultpopupsettings = (Integer) row.get("DEFAULT_POPUPS_SETTING");
				Integer defaultbluetoothguard = (Integer) row.get("DEFAULT_WEB_BLUETOOTH_GUARD_SETTING");
				Integer audiocapture = (Integer) row.get("AUDIO_CAPTURE_ALLOWED");
				Integer videocapture = (Integer) row.get("VIDEO_CAPTURE_ALLOWED");
				Integer autoplayAllowed = (Integer) row.get("AUTOPLAY_ALLOWED");
				Integer defaultSerialGuardSetting = (Integer) row.get("DEFAULT_SERIAL_GUARD_SETTING");
				Integer defaultSensorsSetting = (Integer) row.get("DEFAULT_SENSORS_SETTING");
				Integer defaultInsecureContentSetting = (Integer) row.get("DEFAULT_INSECURE_CONTENT_SETTING");
				Integer defaultWebUSBGuardSetting = (Integer) row.get("DEFAULT_WEB_USB_GUARD_SETTING");

				Row dataRow = dataObject.getFirstRow("ConfigData");
				// A null CONFIG_ID falls back to 0 and a null LABEL falls back to "".
				int payloadId = dataRow.get("CONFIG_ID") == null ? 0 : (int) dataRow.get("CONFIG_ID");
				String label = dataRow.get("LABEL") == null ? "" : (String) dataRow.get("LABEL");
				payload = new MacChromeContentPayload(1, "MDM", label, label, ConfigRetriever.getPayloadForIOS(payloadId));

				// Null or -1 means the setting was left unset, so the setter is not called.
				if (cookiessettings != null && cookiessettings != -1) {
					payload.setCookiesSettings(cookiessettings);
				}
				if (javascriptsettings != null && javascriptsettings != -1) {
					payload.setJavaScriptSettings(javascriptsettings);
				}
				if (geolocationsettings != null && geolocationsettings != -1) {
					payload.setGeolocationSettings(geolocationsettings);
				}
				if (defaultimagesettings != null && defaultimagesettings != -1) {
					payload.setImageSettings(defaultimagesettings);
				}
				if (defaultnotificationsettings != null && defaultnotificationsettings != -1) {
					payload.setNotificationSettings(defaultnotificationsettings);
				}
				if (defaultpopupsettings != null && defaultpopupsettings != -1) {
					payload.setDefaultPopUpsSettings(defaultpopupsettings);
				}
				if (defaultbluetoothguard != null && defaultbluetoothguard != -1) {
					payload.setDefaultBluetoothGuard(defaultbluetoothguard);
				}
				if (audiocapture != null && audiocapture != -1) {
					payload.setAudioCapture(audiocapture);
				}
				if (videocapture != null && videocapture != -1) {
					payload.setVideoCapture(videocapture);
				}
				if (autoplayAllowed != null && autoplayAllowed != -1) {
					payload.setAutoplayAllowed(autoplayAllowed);
				}
				if (defaultSerialGuardSetting != null && defaultSerialGuardSetting != -1) {
					payload.setDefaultSerialGuardSetting(defaultSerialGuardSetting);
				}
				if (defaultSensorsSetting != null && defaultSensorsSetting != -1) {
					payload.setDefaultSensorsSetting(defaultSensorsSetting);
				}
				if (defaultInsecureContentSetting != null && defaultInsecureContentSetting != -1) {
					payload.setDefaultInsecureContentSetting(defaultInsecureContentSetting);
				}
				if (defaultWebUSBGuardSetting != null && defaultWebUSBGuardSetting != -1) {
					payload.setDefaultWebUSBGuardSetting(defaultWebUSBGuardSetting);
				}
			}
		} catch (Exception ex) {
			Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2MacChromeContentPayload", ex);
		}
		return payload == null ? null : payload.getPayloadArray();
	}
}
