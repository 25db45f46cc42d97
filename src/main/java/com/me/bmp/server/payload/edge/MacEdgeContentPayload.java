package com.me.bmp.server.payload.edge;

import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

/**
 * Setters write typed values (Integer or Boolean) into the dictionary of a separate inner
 * IOSPayload. getPayloadArray returns only that inner payload.
 */
public class MacEdgeContentPayload extends IOSPayload {

	IOSPayload payload=null;

	public MacEdgeContentPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName) {
		// The payload type is fixed to com.microsoft.Edge; the other header fields come from the
		// caller.
		payload = new IOSPayload(payloadVersion, "com.microsoft.Edge", payloadOrganization, payloadIdentifier, payloadDisplayName);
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
		// 0 (Blocked) is rewritten to 2 before storing, so 0 and 2 produce the same result; other
		// values are stored as given. This shares the DefaultPluginsSetting key with
		// setDefaultPluginSettings, so whichever runs last wins.
		if (value == 0) {
			value = 2;
		}
		payload.getPayloadDict().put("DefaultPluginsSetting", value);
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
		// Uses the same numbering as EdgeDefaultCookiesSetting: 0 becomes 1, 1 becomes 4 and 2
		// stays 2. Anything else stays -1. The result is stored as an Integer, not a string.
		Integer valueStr = -1;
		if(value == 0) {
			valueStr = 1;
		} else if (value == 2) {
			valueStr = 2;
		} else if (value == 1) {
			valueStr = 4;
		}
		payload.getPayloadDict().put("DefaultCookiesSetting", valueStr);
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
		// 0 writes 2, 1 writes 1, and any other value writes -1.
		if(value==0) {
			payload.getPayloadDict().put("DefaultPopupsSetting", 2);
		} else if (value==1) {
			payload.getPayloadDict().put("DefaultPopupsSetting", 1);
		} else {
			payload.getPayloadDict().put("DefaultPopupsSetting", -1);
		}
	}

	/**
	 * Allow search and site suggestions in Address bar. 
	 * ---
	 * @param value with following options 
	 *              * -1 : Disabled
	 *              *  1 : Not Configured
	 * @throws JSONException
	 */
	public void setAllowSearchSuggestionsinAddressBar(Integer value) throws JSONException {
		// Only 1 becomes true. -1 and every other value become false, so an explicit false is
		// always written. A null value throws NullPointerException on the comparison.
		boolean val = false;
		if(value==1) {
			val = true;
		}
		payload.getPayloadDict().put("SearchSuggestEnabled", val);
	}

	/**
	 * Specify whether or not to let websites run the JavaScript on your managed browser.   
	 * ---
	 * @param value with following options 
	 *                1 : Not Configured
	 *              * 0 : Do not allow websites to run the JavaScript 
	 *              * 1 : Allow websites to run the JavaScript 
	 * @throws JSONException
	 */
	public void setJavaScriptSettings(Integer value) throws JSONException {
		// The value is stored as the Integer itself, unchanged.
		payload.getPayloadDict().put("DefaultJavaScriptSetting", value);
	}
	
	/**
	 * Control if websites can ask for location.   
	 * ---
	 * @param value with following options 
	 *                2 : Not Configured
	 *              * 0 : Allow websites to track the physical location 
	 *              * 1 : Do not allow any site to track the physical location 
	 *              * 2 : Ask whenever a site wants to track the physical location
	 * @throws JSONException
	 */
	public void setGeolocationSettings(Integer value) throws JSONException {
		payload.getPayloadDict().put("DefaultGeolocationSetting", value);
	}
	
	/**
	 * Specify whether websites can display images.   
	 * ---
	 * @param value with following options 
	 *                1 : Not Configured
	 *              * 0 : Do not allow websites to display images 
	 *              * 1 : Allow websites to display all images (default)
	 * @throws JSONException
	 */
	public void setImageSettings(Integer value) throws JSONException {
		payload.getPayloadDict().put("DefaultImagesSetting", value);
	}
	
	/**
	 * Control if websites can show desktop notifications.   
	 * ---
	 * @param value with following options 
	 *                2 : Not Configured
	 *              * 0 : Allow websites to show desktop notifications 
	 *              * 1 : Do not allow any site to show desktop notifications 
	 *              * 2 : Ask whenever a site wants to show desktop notifications
	 * @throws JSONException
	 */
	public void setNotificationSettings(Integer value) throws JSONException {
		payload.getPayloadDict().put("DefaultNotificationsSetting", value);
	}
	
	/**
	 * Specify whether or not plugin content will run automatically.   
	 * ---
	 * @param value with following options 
	 *                5 : Not Configured
	 *              * 1 : Block the initial load of plugin content and inform the user 
	 *              * 2 : Allow plugins automatically 
	 *              * 3 : Click to Play
	 * @throws JSONException
	 */
	public void setDefaultPluginSettings(Integer value) throws JSONException {
		payload.getPayloadDict().put("DefaultPluginsSetting", value);
	}

	/**
	 * Control whether sites can request access to nearby Bluetooth devices.   
	 * ---
	 * @param value with following options 
	 *                2 : Not Configured
	 *              * 0 : Do not allow sites to request access to Bluetooth devices 
	 *              * 1 : Allow sites to request access to Bluetooth devices 
	 * @throws JSONException
	 */
	public void setDefaultBluetoothGuard(Integer value) throws JSONException {
		// 0 becomes 2 and 1 becomes 3; other values are stored as given.
		if(value==0) {
			value = 2;
		}
		else if(value==1){
			value = 3;
		}
		payload.getPayloadDict().put("DefaultWebBluetoothGuardSetting", value);
	}

	/**
	 * Allow or deny use of the audio capture device.   
	 * ---
	 * @param value with following options 
	 *                0 : Not Configured
	 *              * 0 : Block audio 
	 *              * 1 : Allow audio  
	 * @throws JSONException
	 */
	public void setAudioCapture(Integer value) throws JSONException {
		// Only 1 allows capture; every other value, including -1, stores false.
		boolean val = false;
		if(value==1) {
			val = true;
		}
		payload.getPayloadDict().put("AudioCaptureAllowed", val);
	}

	/**
	 * Allow or deny use of the video capture device.   
	 * ---
	 * @param value with following options 
	 *                0 : Not Configured
	 *              * 0 : Block video 
	 *              * 1 : Allow video  
	 * @throws JSONException
	 */
	public void setVideoCapture(Integer value) throws JSONException {
		// Only 1 allows capture; every other value, including -1, stores false.
		boolean val = false;
		if(value==1) {
			val = true;
		}
		payload.getPayloadDict().put("VideoCaptureAllowed", val);
	}

	public void setAutoplayAllowed(Integer value) {
		// Unboxes for the comparison, so a null value throws NullPointerException. Anything but 1
		// stores false.
		payload.getPayloadDict().put("AutoplayAllowed", value==1);
	}

	public void setDefaultSerialGuardSetting(Integer value) {
		// 0 becomes 2 and 1 becomes 3; other values are stored as given.
		if(value==0) {
			value = 2;
		}
		else if(value==1){
			value = 3;
		}
		payload.getPayloadDict().put("DefaultSerialGuardSetting", value);
	}
	
	public void setDefaultSensorsSetting(Integer value) {
		// Only 0 is remapped, to 2.
		if(value==0){
			value = 2;
		}
		payload.getPayloadDict().put("DefaultSensorsSetting", value);
	}

	public void setDefaultInsecureContentSetting(Integer value) {
		// 0 becomes 2 and 1 becomes 3; other values are stored as given.
		if(value==0){
			value = 2;
		}
		else if(value==1){
			value = 3;
		}
		payload.getPayloadDict().put("DefaultInsecureContentSetting", value);
	}

	public void setDefaultWebUSBGuardSetting(Integer value) {
		// 0 becomes 2 and 1 becomes 3; other values are stored as given.
		if(value==0) {
			value =2;
		}
		else if(value==1){
			value =3;
		}
		payload.getPayloadDict().put("DefaultWebUsbGuardSetting", value);
	}

	@Override
	public IOSPayload[] getPayloadArray() {
		// A one-element array holding the inner payload that the setters filled.
		return new IOSPayload[] {payload};
	}
}
