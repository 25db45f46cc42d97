package com.me.bmp.server.payload.edge;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects Edge policy keys in one JSON object, mostly as string values. Each setter overwrites
 * the keys it writes, so a later call for the same setting replaces the earlier value.
 */
public class EdgeContentPayload extends CommonPayload {

	/**
	 * Keys appear only once a setter has run. A setting whose setter is never called is absent
	 * from the object rather than written as "-1".
	 */
	JSONObject payload = new JSONObject();

	public EdgeContentPayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, "EDGE_CONTENT_PAYLOAD", payloadIdentifier, payloadDisplayName);
	}

	/**
	 * Allow the use of Adobe Flash.
	 * ---
	 * @param value with following options
	 *              -1 : Not Configured
	 *              0 : Blocked
	 *              1 : Always allowed
	 *              2 : Not allowed by default
	 *              3 : Click to Play
	 * @throws JSONException
	 */
	public void setAllowFlash(Integer value) throws JSONException {
		if (value == 0) {
			value = 2;
		}
		payload.put("AllowFlash", String.valueOf(value));
	}

	/**
	 * Control whether websites can save cookies on the user's device.
	 * ---
	 * @param value with following options
	 *              -1 : Not Configured
	 *              0 : Allow cookies
	 *              1 : Allow cookies for session only
	 *              2 : Do not allow cookies
	 * @throws JSONException
	 */
	public void setCookies(Integer value) throws JSONException {
		// Both keys start at "-1", so any value outside 0..2 is sent as Not Configured for both.
		// The two keys use different numbering: 0 gives Cookies "2" and EdgeDefaultCookiesSetting
		// "1"; 1 gives "1" and "4"; 2 gives "0" and "2".
		String val = String.valueOf(-1);
		String valueStr = String.valueOf(-1);
		// The boxed Integer is unboxed for the comparison, so a null value throws
		// NullPointerException before anything is written.
		if(value == 0) {
			valueStr = String.valueOf(1);
			val = String.valueOf(2);
		} else if (value == 2) {
			valueStr = String.valueOf(2);
			val = String.valueOf(0);
		} else if (value == 1) {
			valueStr = String.valueOf(4);
			val = String.valueOf(1);
		}
		payload.put("Cookies", val);
		payload.put("EdgeDefaultCookiesSetting", valueStr);
	}

	/**
	 * Open pop-up windows by default.
	 * ---
	 * @param value with following options
	 *              -1 : Not Configured
	 *              0 : Do not allow websites to show pop-up windows
	 *              1 : Allow websites to show pop-up windows
	 * @throws JSONException
	 */
	public void setAllowPopups(Integer value) throws JSONException {
		// The legacy key takes "No"/"Yes" and the Edge key takes numbers: 0 writes "No" and "2", 1
		// writes "Yes" and "1". Any other value writes "-1" to both keys. A null value throws
		// NullPointerException on the comparison.
		if(value==0) {
			payload.put("AllowPopups", "No");
			payload.put("EdgeDefaultPopupsSetting", "2");
		} else if (value==1) {
			payload.put("AllowPopups", "Yes");
			payload.put("EdgeDefaultPopupsSetting", "1");
		} else {
			payload.put("AllowPopups", "-1");
			payload.put("EdgeDefaultPopupsSetting", "-1");
		}
	}

	/**
	 * Allow the use of Adobe Flash click-to-run setting.
	 * ---
	 * @param value with following options
	 *              -1 : Not Configured
	 *              0 : Prevents Flash click-to-run from running
	 *              1 : Allows Flash click-to-run to run when Adobe Flash is enabled
	 * @throws JSONException
	 */
	public void setAllowFlashClickToRun(Integer value) throws JSONException {
		// The value is passed through untranslated as its string form. A null Integer becomes
		// "null" here rather than failing.
		payload.put("AllowFlashClickToRun", String.valueOf(value));
	}

	/**
	 * Clear browsing history on exit.
	 * ---
	 * @param value with following options
	 *              -1 : Not Configured
	 *              0 : Disabled
	 *              1 : Enabled
	 * @throws JSONException
	 */
	public void setAllowClearingBrowsingDataOnExit(Integer value) throws JSONException {
		payload.put("AllowClearingBrowsingDataOnExit", String.valueOf(value));
	}

	/**
	 * Allow search and site suggestions in Address bar.
	 * ---
	 * @param value with following options
	 *              -1 : Disabled
	 *              1 : Not Configured
	 * @throws JSONException
	 */
	public void setAllowSearchSuggestionsinAddressBar(Integer value) throws JSONException {
		// The same value goes to both keys unchanged, so -1 and 1 arrive as "-1" and "1".
		payload.put("AllowSearchSuggestionsinAddressBar", String.valueOf(value));
		payload.put("EdgeSearchSuggestEnabled", String.valueOf(value));
	}

	@Override
	public void setPayloadContent() throws JSONException {
		// Hands the object built by the setters to the superclass overload.
		setPayloadContent(payload);
	}

	/**
	 * Specify whether or not to let websites run the JavaScript on your managed browser.
	 * ---
	 * @param value with following options
	 *              -1 : Not Configured
	 *              0 : Do not allow websites to run the JavaScript
	 *              1 : Allow websites to run the JavaScript
	 * @throws JSONException
	 */
	public void setJavaScriptSettings(Integer value) throws JSONException {
		payload.put("EdgeDefaultJavaScriptSetting", String.valueOf(value));
	}

	/**
	 * Control if websites can ask for location.
	 * ---
	 * @param value with following options
	 *              -1 : Not Configured
	 *              0 : Allow websites to track the physical location
	 *              1 : Do not allow any site to track the physical location
	 *              2 : Ask whenever a site wants to track the physical location
	 * @throws JSONException
	 */
	public void setGeolocationSettings(Integer value) throws JSONException {
		payload.put("EdgeDefaultGeolocationSetting", String.valueOf(value));
	}

	/**
	 * Specify whether websites can display images.
	 * ---
	 * @param value with following options
	 *              -1 : Not Configured
	 *              0 : Do not allow websites to display images
	 *              1 : Allow websites to display all images (default)
	 * @throws JSONException
	 */
	public void setImageSettings(Integer value) throws JSONException {
		payload.put("EdgeDefaultImagesSetting", String.valueOf(value));
	}

	/**
	 * Set default value for the KeyGen HTML element.
	 * ---
	 * @param value with following options
	 *              -1 : Not Configured
	 *              0 : Do not allow KeyGen - attackers can retrieve private keys of cryptographically weak certificates
	 *              1 : Use recommended value - RSA-2048
	 * @throws JSONException
	 */
	public void setDefaultKeyGen(Integer value) throws JSONException {
		payload.put("EdgeDefaultKeygenSetting", String.valueOf(value));
	}

	/**
	 * Control if websites can show desktop notifications.
	 * ---
	 * @param value with following options
	 *              -1 : Not Configured
	 *              0 : Allow websites to show desktop notifications
	 *              1 : Do not allow any site to show desktop notifications
	 *              2 : Ask whenever a site wants to show desktop notifications
	 * @throws JSONException
	 */
	public void setNotificationSettings(Integer value) throws JSONException {
		payload.put("EdgeDefaultNotificationsSetting", String.valueOf(value));
	}

	/**
	 * Control whether sites can request access to nearby Bluetooth devices.
	 * ---
	 * @param value with following options
	 *              -1 : Not Configured
	 *              0 : Do not allow sites to request access to Bluetooth devices
	 *              1 : Allow sites to request access to Bluetooth devices
	 * @throws JSONException
	 */
	public void setDefaultBluetoothGuard(Integer value) throws JSONException {
		if(value==0) {
			value =2;
		}
		else if(value==1){
			value =3;
		}
		payload.put("EdgeDefaultWebBluetoothGuardSetting", String.valueOf(value));
	}

	/**
	 * Allow or deny use of the audio capture device.
	 * ---
	 * @param value with following options
	 *              -1 : Not Configured
	 *              0 : Block audio
	 *              1 : Allow audio
	 * @throws JSONException
	 */
	public void setAudioCapture(Integer value) throws JSONException {
		payload.put("EdgeAudioCaptureAllowed", String.valueOf(value));
	}

	/**
	 * Allow or deny use of the video capture device.
	 * ---
	 * @param value with following options
	 *              -1 : Not Configured
	 *              0 : Block video
	 *              1 : Allow video
	 * @throws JSONException
	 */
	public void setVideoCapture(Integer value) throws JSONException {
		payload.put("EdgeVideoCaptureAllowed", String.valueOf(value));
	}

	public void setAutoplayAllowed(Integer value) {
		payload.put("EdgeAutoplayAllowed", String.valueOf(value));
	}

	public void setDefaultSerialGuardSetting(Integer value) {
		// 0 and 1 are shifted to 2 and 3; -1 and any other value pass through unchanged. For
		// example, 1 is written as "3".
		if(value==0) {
			value =2;
		}
		else if(value==1){
			value =3;
		}
		payload.put("EdgeDefaultSerialGuardSetting", String.valueOf(value));
	}

	public void setDefaultSensorsSetting(Integer value) {
		// Only 0 is remapped, to 2. A value of 1 or -1 is written unchanged.
		if(value==0){
			value = 2;
		}
		payload.put("EdgeDefaultSensorsSetting", String.valueOf(value));
	}

	public void setDefaultInsecureContentSetting(Integer value) {
		// 0 becomes 2 and 1 becomes 3; other values are written as given.
		if(value==0){
			value = 2;
		}
		else if(value==1){
			value = 3;
		}
		payload.put("EdgeDefaultInsecureContentSetting", String.valueOf(value));
	}

	public void setDefaultWebUSBGuardSetting(Integer value) {
		// 0 becomes 2 and 1 becomes 3; other values are written as given.
		if(value==0) {
			value =2;
		}
		else if(value==1){
			value =3;
		}
		payload.put("EdgeDefaultWebUsbGuardSetting", String.valueOf(value));
	}
}
