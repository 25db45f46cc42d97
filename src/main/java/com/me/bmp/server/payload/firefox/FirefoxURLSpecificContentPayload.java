/*
 * Records Firefox per-URL permission values as strings in a JSONObject, which setPayloadContent
 * passes to the CommonPayload parent under FIREFOX_CONTENT_URL_POLICY. Each setter takes a Long
 * and stores it as text, so 42 becomes "42". Only the autoplay setter adds a lock flag.
 */
package com.me.bmp.server.payload.firefox;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class FirefoxURLSpecificContentPayload extends CommonPayload {
	JSONObject payload = new JSONObject();

	public FirefoxURLSpecificContentPayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, "FIREFOX_CONTENT_URL_POLICY", payloadIdentifier, payloadDisplayName);
	}

	public void setAudioCaptureAllowedUrls(Long value) throws JSONException {
		// A null Long is stored as the text "null", because String.valueOf receives it as an
		// Object.
		payload.put("FFAudioCaptureAllowedUrls", String.valueOf(value));
	}

	public void setAudioCaptureBlockedUrls(Long value) throws JSONException {
		payload.put("FFAudioCaptureBlockedUrls", String.valueOf(value));
	}

	public void setNotificationsAllowedForUrls(Long value) throws JSONException {
		payload.put("FFNotificationsAllowedUrls", String.valueOf(value));
	}

	public void setNotificationsBlockedForUrls(Long value) throws JSONException {
		payload.put("FFNotificationsBlockedUrls", String.valueOf(value));
	}

	public void setVideoCaptureAllowedUrls(Long value) throws JSONException {
		payload.put("FFVideoCaptureAllowedUrls", String.valueOf(value));
	}

	public void setVideoCaptureBlockedUrls(Long value) throws JSONException {
		payload.put("FFVideoCaptureBlockedUrls", String.valueOf(value));
	}

	public void setGeolocationBlockedUrls(Long value) throws JSONException {
		payload.put("FFLocationBlockedUrls", String.valueOf(value));
	}

	public void setPopupsAllowedForUrls(Long value) throws JSONException {
		payload.put("FFPopupBlockingAllowedUrls", String.valueOf(value));
	}

	public void setAutoplayAllowlist(Long value) {
		// -1 (not set) writes the lock value "-1" and any other value writes "1", and the value
		// itself is stored as text either way; the lock key is the same one FirefoxContentPayload
		// writes, but each class keeps its own JSONObject.
		if (value == -1) {
			payload.put("FFAutoplayLocked", "-1");//-1 for not set
		} else {
			payload.put("FFAutoplayLocked", "1");
		}
		payload.put("FFAutoplayAllowlist", String.valueOf(value));
	}

	@Override
	public void setPayloadContent() throws JSONException {
		super.setPayloadContent(payload);
	}
}
