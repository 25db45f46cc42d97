/*
 * Collects per-URL content policy values for Chrome into a local JSONObject and passes that object
 * to the inherited CommonPayload content setter. Each setter writes one fixed key, the one named
 * in the comment above it. The Long argument is stored as its decimal string, so 5L becomes "5".
 * The constructor arguments go straight to CommonPayload, and setPayloadContent() is the step that
 * hands the accumulated object to the parent.
 */
package com.me.bmp.server.payload.chrome;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromeURLSpecificContentPayload extends CommonPayload{
	
	/**
	 * Every setter writes into this per-instance object. Because org.json's put replaces any
	 * earlier value under the same key, calling a setter twice keeps only the last value.
	 */
	JSONObject payload = new JSONObject();
	
	public ChromeURLSpecificContentPayload(String payloadVersion, String payloadType, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, payloadType, payloadIdentifier, payloadDisplayName);
	}

	//AudioCaptureAllowedUrls
	public void setAudioCaptureAllowedUrls(Long value) throws JSONException {
		// For a Long, String.valueOf resolves to the Object overload, so a null argument is stored
		// as the string "null" rather than being left out or raising an exception.
		payload.put("AudioCaptureAllowedUrls",String.valueOf(value));
	}

	//CookiesAllowedForUrls
    public void setCookiesAllowedForUrls(Long value) throws JSONException {
    	payload.put("CookiesAllowedForUrls", String.valueOf(value));
	}

    //CookiesBlockedForUrls
	public void setCookiesBlockedForUrls(Long value) throws JSONException {
		payload.put("CookiesBlockedForUrls", String.valueOf(value));
	}

	//CookiesSessionOnlyForUrls
	public void setCookiesSessionOnlyForUrls(Long value) throws JSONException {
		payload.put("CookiesSessionOnlyForUrls", String.valueOf(value));
	}

	//ImagesAllowedForUrls
	public void setImagesAllowedForUrls(Long value) throws JSONException {
		payload.put("ImagesAllowedForUrls", String.valueOf(value));
	}

	//ImagesBlockedForUrls
	public void setImagesBlockedForUrls(Long value) throws JSONException {
		payload.put("ImagesBlockedForUrls", String.valueOf(value));
	}

    //JavaScriptAllowedForUrls
	public void setJavaScriptAllowedForUrls(Long value) throws JSONException {
		payload.put("JavaScriptAllowedForUrls", String.valueOf(value));
	}

	//JavaScriptBlockedForUrls
	public void setJavaScriptBlockedForUrls(Long value) throws JSONException {
		payload.put("JavaScriptBlockedForUrls", String.valueOf(value));
	}

	//NotificationsAllowedForUrls
	public void setNotificationsAllowedForUrls(Long value) throws JSONException {
		payload.put("NotificationsAllowedForUrls", String.valueOf(value));
	}

	//NotificationsBlockedForUrls
	public void setNotificationsBlockedForUrls(Long value) throws JSONException {
		payload.put("NotificationsBlockedForUrls", String.valueOf(value));
	}

	//PopupsAllowedForUrls
	public void setPopupsAllowedForUrls(Long value) throws JSONException {
		payload.put("PopupsAllowedForUrls", String.valueOf(value));
	}

	//PopupsBlockedForUrls
	public void setPopupsBlockedForUrls(Long value) throws JSONException {
		payload.put("PopupsBlockedForUrls", String.valueOf(value));
	}

    //VideoCaptureAllowedUrls
	public void setVideoCaptureAllowedUrls(Long value) throws JSONException {
		payload.put("VideoCaptureAllowedUrls", String.valueOf(value));
	}
	
	//AutoplayAllowlist
	public void setAutoplayAllowlist(Long value) {
		payload.put("AutoplayAllowlist",String.valueOf(value));
	}

	/**
	 * CommonPayload lives in another package and cannot read this package-private field, so
	 * nothing the setters wrote reaches the parent until this forwards the object to the overload
	 * that takes a JSONObject.
	 */
	public void setPayloadContent() throws JSONException{
		setPayloadContent(payload);
	}
}
