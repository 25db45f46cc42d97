/*
 * Collects Chrome content-setting policies such as cookies, JavaScript, pop-ups and device guards
 * into a private JSONObject, one key per setter. setPayloadContent must be called after the
 * setters to hand the finished object to CommonPayload. Most setters store String.valueOf of the
 * given Integer, so 1 becomes "1" and a null Integer becomes "null".
 */
package com.me.bmp.server.payload.chrome;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromeContentPayload extends CommonPayload {

	/**
	 * Holds the policy keys in progress. Calling a setter again overwrites its key, because
	 * JSONObject.put replaces the earlier value.
	 */
	JSONObject payload = new JSONObject();

	public ChromeContentPayload(String payloadVersion, String payloadType, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, payloadType, payloadIdentifier, payloadDisplayName);
	}

	public void setCookiesSettings(Integer value) throws JSONException {
		payload.put("DefaultCookiesSetting", String.valueOf(value));
	}

	public void setJavaScriptSettings(Integer value) throws JSONException {
		payload.put("DefaultJavaScriptSetting", String.valueOf(value));
	}

	public void setGeolocationSettings(Integer value) throws JSONException {
		payload.put("DefaultGeolocationSetting", String.valueOf(value));
	}

	public void setImageSettings(Integer value) throws JSONException {
		payload.put("DefaultImagesSetting", String.valueOf(value));
	}

	public void setNotificationSettings(Integer value) throws JSONException {
		payload.put("DefaultNotificationsSetting", String.valueOf(value));
	}

	public void setDefaultPopUpsSettings(Integer value) throws JSONException {
		payload.put("DefaultPopupsSetting", String.valueOf(value));
	}

	public void setDefaultBluetoothGuard(Integer value) throws JSONException {
		payload.put("DefaultWebBluetoothGuardSetting", String.valueOf(value));
	}

	public void setAudioCapture(Integer value) throws JSONException {
		// AudioCaptureAllowed and VideoCaptureAllowed are passed through without remapping, unlike
		// the guard settings below.
		payload.put("AudioCaptureAllowed", String.valueOf(value));
	}

	public void setVideoCapture(Integer value) throws JSONException {
		payload.put("VideoCaptureAllowed", String.valueOf(value));
	}

	public void setAutoplayAllowed(Integer value) {
		payload.put("AutoplayAllowed", String.valueOf(value));
	}

	/**
	 * Maps the 0/1 input onto the policy's own scale: 0 is written as "2" and 1 as "3". Any other
	 * number is written unchanged, and a null value throws NullPointerException when unboxed in
	 * the comparison.
	 */
	public void setDefaultSerialGuardSetting(Integer value) {
		if(value == 0) {
		    value = 2;
		}
		else if(value ==1) {
			value = 3;
		}
		payload.put("DefaultSerialGuardSetting", String.valueOf(value));
	}

	/**
	 * Only 0 is remapped, to "2". The value 1 and all other numbers are written as given, and null
	 * fails on unboxing.
	 */
	public void setDefaultSensorsSetting(Integer value) {
		if(value ==0) {
		    value =2;
		}
		payload.put("DefaultSensorsSetting", String.valueOf(value));
	}

	/**
	 * Uses the same mapping as the serial guard: 0 gives "2", 1 gives "3", and anything else
	 * passes through.
	 */
	public void setDefaultInsecureContentSetting(Integer value) {
		if(value ==0) {
		    value =2;
		}
		else if(value ==1) {
			value = 3;
		}
		payload.put("DefaultInsecureContentSetting", String.valueOf(value));
	}

	/**
	 * The key is spelled "DefaultWebUsbGuardSetting", and the value uses the same 0→2, 1→3 mapping
	 * as the setters above.
	 */
	public void setDefaultWebUSBGuardSetting(Integer value) {
		if(value ==0) {
		    value =2;
		}
		else if(value ==1) {
			value = 3;
		}
		payload.put("DefaultWebUsbGuardSetting", String.valueOf(value));
	}

	/**
	 * Forwards the accumulated object to CommonPayload.
	 */
	public void setPayloadContent() throws JSONException {
		setPayloadContent(payload);
	}

}
