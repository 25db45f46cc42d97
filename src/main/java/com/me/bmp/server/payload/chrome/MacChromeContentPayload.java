/*
 * Builds the Chrome default content-setting keys of a macOS profile payload. Each instance wraps a
 * second IOSPayload created in the constructor, and all setters write to that inner object's
 * dictionary. getPayloadArray() returns only that inner object, so the settings leave through it
 * rather than through this instance's own state. Each setter does one of three things: it stores
 * the Integer as given, turns it into a boolean that is true only for 1, or first remaps 0 and 1
 * to 2 and 3.
 */
package com.me.bmp.server.payload.chrome;

import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromeContentPayload extends IOSPayload{

	IOSPayload payload = null;
	
	public MacChromeContentPayload(int payloadVersion , String payloadOrganization, String payloadIdentifier,String payloadDisplayName, String payloadType){
		// The arguments are passed on in a different order from the one they arrive in: the type
		// moves to second place, ahead of the organization.
		payload = new IOSPayload(payloadVersion,payloadType,payloadOrganization,payloadIdentifier,payloadDisplayName);
	}

	public void setCookiesSettings(Integer value) throws JSONException {
		payload.getPayloadDict().put("DefaultCookiesSetting", value);
	}

	public void setJavaScriptSettings(Integer value) throws JSONException {
		payload.getPayloadDict().put("DefaultJavaScriptSetting", value);
	}

	public void setGeolocationSettings(Integer value) throws JSONException {
		payload.getPayloadDict().put("DefaultGeolocationSetting", value);
	}

	public void setImageSettings(Integer value) throws JSONException {
		payload.getPayloadDict().put("DefaultImagesSetting", value);
	}

	public void setNotificationSettings(Integer value) throws JSONException {
		payload.getPayloadDict().put("DefaultNotificationsSetting", value);
	}

	public void setDefaultPopUpsSettings(Integer value) throws JSONException {
		payload.getPayloadDict().put("DefaultPopupsSetting", value);
	}
	
	public void setDefaultBluetoothGuard(Integer value) throws JSONException {
		payload.getPayloadDict().put("DefaultWebBluetoothGuardSetting", value);
	}
	public void setAudioCapture(Integer value) throws JSONException{
		boolean val = false;
		// Comparing the Integer unboxes it, so a null argument throws NullPointerException. Any
		// value other than 1, such as 0 or 2, yields false.
		if(value ==1){
			val = true;
		}
		payload.getPayloadDict().put("AudioCaptureAllowed", val);
	}
	public void setVideoCapture(Integer value) throws JSONException{
		boolean val = false;
		if(value ==1){
			val = true;
		}
		payload.getPayloadDict().put("VideoCaptureAllowed",val);
	}
	
	public void setAutoplayAllowed(Integer value) {
		payload.getPayloadDict().put("AutoplayAllowed", value==1);
	}
	
	// Remaps 0 to 2 and 1 to 3; other values are passed through
	public void setDefaultSerialGuardSetting(Integer value) {
		if(value==0){
			value=2;
		}else if (value==1){
			value=3;
		}
		payload.getPayloadDict().put("DefaultSerialGuardSetting", value);
	}
	
	public void setDefaultSensorsSetting(Integer value) {
		// Only 0 is remapped here, to 2; 1 and every other value are stored unchanged.
		if(value==0){
			value=2;
		}
		payload.getPayloadDict().put("DefaultSensorsSetting", value);
	}
	
	public void setDefaultInsecureContentSetting(Integer value) {
		// For example, 0 is stored as 2, 1 as 3, and 3 stays 3.
		if (value==0){
			value=2;
		}else if(value==1){
			value=3;
		}
		payload.getPayloadDict().put("DefaultInsecureContentSetting", value);
	}
	
	public void setDefaultWebUSBGuardSetting(Integer value) {
		if (value==0){
			value=2;
		}else if(value==1){
			value=3;
		}
		payload.getPayloadDict().put("DefaultWebUsbGuardSetting", value);
	}
	
	@Override
	public IOSPayload[] getPayloadArray(){
		// Each call builds a new one-element array that holds the inner payload, not this
		// instance.
		IOSPayload[] payloadArray = {payload};

		return payloadArray;
	}
}
