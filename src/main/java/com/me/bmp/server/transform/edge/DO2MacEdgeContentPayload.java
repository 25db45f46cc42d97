/*
 * Turns stored Edge browser content-restriction settings into a device payload. The DataObject
 * passed in is read for rows of the "EdgeContentRestriction" table, and each row's integer columns
 * are copied onto a MacEdgeContentPayload through its setters. Columns that are null or -1 are
 * left unset on the payload. The payload built from the last row read becomes the method's result,
 * as an IOSPayload array.
 */
package com.me.bmp.server.transform.edge;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.edge.MacEdgeContentPayload;

import java.util.Iterator;

import org.json.JSONException;

public class DO2MacEdgeContentPayload {
	/**
	 * Builds a fresh payload for each row, so a row does not inherit values from the row before
	 * it. When the table has several rows, only the payload from the final row is returned; when
	 * it has none, null is returned.
	 */
	public IOSPayload[] createPayload(DataObject dataObj) throws DataAccessException, JSONException{
		Iterator i = null;
		Row row = null;	
		MacEdgeContentPayload editPayload = null;

		// The iterator yields only rows of the named table, so other tables held in the same
		// DataObject do not affect the result.
		i = dataObj.getRows("EdgeContentRestriction");
		while(i.hasNext()){
			row = (Row)i.next();
			
			// Each column is read as a boxed Integer, so a missing value stays null here instead
			// of defaulting to 0.
			Integer allowFlash = (Integer)row.get("ALLOW_FLASH");
			Integer allowPopups = (Integer)row.get("ALLOW_POPUPS");
			Integer allowsearchsuggestion = (Integer)row.get("ALLOW_SEARCH_SUGGESTIONS_IN_ADDRESSBAR");
			Integer cookies = (Integer)row.get("COOKIES");
			Integer defaultJavaScriptSetting = (Integer)row.get("DEFAULT_JAVASCRIPT_SETTING");
			Integer defaultGeolocationSetting = (Integer)row.get("DEFAULT_GEOLOCATION_SETTING");
			Integer defaultImageSetting = (Integer)row.get("DEFAULT_IMAGES_SETTING");
			Integer defaultNotificationsetting = (Integer)row.get("DEFAULT_NOTIFICATIONS_SETTING");
			Integer defaultPluginsetting = (Integer)row.get("DEFAULT_PLUGINS_SETTING");
			Integer defaultWebBluetoothsetting = (Integer)row.get("DEFAULT_WEB_BLUETOOTH_GUARD_SETTING");
			Integer audicapture = (Integer)row.get("AUDIO_CAPTURE_ALLOWED");
			Integer videocapture = (Integer)row.get("VIDEO_CAPTURE_ALLOWED");
			Integer autoplayallowed = (Integer)row.get("AUTOPLAY_ALLOWED");
			Integer defautserielguardsetting = (Integer)row.get("DEFAULT_SERIAL_GUARD_SETTING");
			Integer defaultsensors = (Integer)row.get("DEFAULT_SENSORS_SETTING");
			Integer defautlinsecurecontentsetting = (Integer)row.get("DEFAULT_INSECURE_CONTENT_SETTING");
			Integer defaultwebusbguardsettings = (Integer)row.get("DEFAULT_WEB_USB_GUARD_SETTING");
			// The constructor arguments are fixed and taken from no column, so every payload built
			// here shares them. Assigning this variable also replaces any payload made for an
			// earlier row.
			editPayload = new MacEdgeContentPayload(1, "MDM", "EdgeContent Restriction Policy", "Edge Content");
			// The null test must come first, because the -1 comparison unboxes the Integer and
			// would throw NullPointerException on null. A value of -1 is skipped in the same way
			// as null. The same guard repeats for every column below.
			if(allowFlash!=null && allowFlash!=-1)
				editPayload.setAllowFlash(allowFlash);
			if(allowPopups!=null && allowPopups!=-1)
				editPayload.setAllowPopups(allowPopups);
			if(allowsearchsuggestion!=null && allowsearchsuggestion!=-1)
				editPayload.setAllowSearchSuggestionsinAddressBar(allowsearchsuggestion);
			if(cookies!=null && cookies!=-1)
				editPayload.setCookies(cookies);
			if(defaultJavaScriptSetting!=null && defaultJavaScriptSetting!=-1)
				editPayload.setJavaScriptSettings(defaultJavaScriptSetting);
			if(defaultGeolocationSetting!=null && defaultGeolocationSetting!=-1)
				editPayload.setGeolocationSettings(defaultGeolocationSetting);
			if(defaultImageSetting!=null && defaultImageSetting!=-1)
				editPayload.setImageSettings(defaultImageSetting);
			if(defaultNotificationsetting!=null && defaultNotificationsetting!=-1)
				editPayload.setNotificationSettings(defaultNotificationsetting);
			if(defaultPluginsetting!=null && defaultPluginsetting!=-1)
				editPayload.setDefaultPluginSettings(defaultPluginsetting);
			if(defaultWebBluetoothsetting!=null && defaultWebBluetoothsetting!=-1)
				editPayload.setDefaultBluetoothGuard(defaultWebBluetoothsetting);
			if(audicapture!=null && audicapture!=-1)
				editPayload.setAudioCapture(audicapture);
			if(videocapture!=null && videocapture!=-1)
				editPayload.setVideoCapture(videocapture);
			if(autoplayallowed!=null && autoplayallowed!=-1)
				editPayload.setAutoplayAllowed(autoplayallowed);
			if(defautserielguardsetting!=null && defautserielguardsetting!=-1)
				editPayload.setDefaultSerialGuardSetting(defautserielguardsetting);
			if(defaultsensors!=null && defaultsensors!=-1)
				editPayload.setDefaultSensorsSetting(defaultsensors);
			if(defautlinsecurecontentsetting!=null && defautlinsecurecontentsetting!=-1)
				editPayload.setDefaultInsecureContentSetting(defautlinsecurecontentsetting);
			if(defaultwebusbguardsettings!=null && defaultwebusbguardsettings!=-1)
				editPayload.setDefaultWebUSBGuardSetting(defaultwebusbguardsettings);
		}
		// getPayloadArray is called only when at least one row produced a payload.
		return editPayload == null ? null : editPayload.getPayloadArray();
	}
	
}
