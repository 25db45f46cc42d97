/*
 * Collects browser content policies for a Mac Chromium profile by writing each setter's value
 * under a fixed policy key into a ChromiumIOSPayload that the constructor creates. Some setters
 * pass the integer through unchanged. Others store a boolean that is true only for 1, and the
 * guard-style setters remap 0 and 1 to 2 and 3. getPayloadArray hands back whatever the wrapped
 * payload builds.
 */
package com.me.bmp.server.payload.chromium;

import com.me.bmp.server.payload.ChromiumIOSPayload;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromiumContentPayload extends IOSPayload{

	/**
	 * Assigned once by the constructor, and every setter writes through it. No setter here touches
	 * this object's inherited IOSPayload state.
	 */
	ChromiumIOSPayload payload = null;
	
	public MacChromiumContentPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName){
		payload = new ChromiumIOSPayload(payloadVersion, payloadOrganization, payloadIdentifier, payloadDisplayName);
	}
	
	public void setCookiesSettings(Integer value) throws JSONException{
		payload.setProperty("DefaultCookiesSetting",  value);
	}
	
	public void setJavaScriptSettings(Integer value) throws JSONException{
		payload.setProperty("DefaultJavaScriptSetting",  value);
	}
	
	public void setGeolocationSettings(Integer value) throws JSONException{
		payload.setProperty("DefaultGeolocationSetting",  value);
	}
	
	public void setImageSettings(Integer value) throws JSONException{
		payload.setProperty("DefaultImagesSetting",  value);
	}
	
	public void setNotificationSettings(Integer value) throws JSONException{
		payload.setProperty("DefaultNotificationsSetting",  value);
	}
	
	public void setDefaultPopUpsSettings(Integer value) throws JSONException{
		payload.setProperty("DefaultPopupsSetting",  value);
	}
	
	public void setDefaultBluetoothGuard(Integer value) throws JSONException{
		payload.setProperty("DefaultWebBluetoothGuardSetting",  value);
	}
	
	/**
	 * Any value other than 1, such as 0 or 2, yields false. A null Integer throws
	 * NullPointerException when unboxed for the comparison.
	 */
	public void setAudioCapture(Integer value) throws JSONException{
		boolean val = false;
		if(value == 1) { val=true; }
		payload.setProperty("AudioCaptureAllowed", val);
	}
	
	public void setVideoCapture(Integer value) throws JSONException{
		boolean val = false;
		if(value == 1) { val=true; }
		payload.setProperty("VideoCaptureAllowed",  val);
	}
	
	public void setAutoplayAllowed(Integer value){
		payload.setProperty("AutoplayAllowed", (value == 1));
	}
	
	/**
	 * 0 becomes 2 and 1 becomes 3. Any other number, say 2, is written unchanged, so a caller
	 * already using the 2/3 codes passes straight through.
	 */
	public void setDefaultSerialGuardSetting(Integer value){
		if(value == 0){ value = 2; }
		else if(value == 1){ value = 3; }
		
		payload.setProperty("DefaultSerialGuardSetting", value);
	}
	
	/**
	 * Only 0 is remapped, to 2, and 1 is written as 1. This differs from the serial,
	 * insecure-content and WebUSB setters, which also map 1 to 3.
	 */
	public void setDefaultSensorsSetting(Integer value){
		if(value == 0){ value = 2; }
		
		payload.setProperty("DefaultSensorsSetting", value);
	}
	
	public void setDefaultInsecureContentSetting(Integer value){
		if(value == 0){ value=2; }
		else if (value == 1){ value=3; }
		
		payload.setProperty("DefaultInsecureContentSetting", value);
	}
	
	public void setDefaultWebUSBGuardSetting(Integer value){
		if(value == 0){ value = 2; }
		else if(value == 1){ value =3; }
		
		payload.setProperty("DefaultWebUsbGuardSetting", value);
	}
    
    /**
     * Returns the wrapped payload's array, not one built from this object's own IOSPayload state.
     */
    public IOSPayload[] getPayloadArray() {
        return payload.getPayloadArray();
    }
}
