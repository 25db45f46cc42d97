package com.me.bmp.server.payload.chrome;

import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

/**
 * URL-list content settings, written into an inner IOSPayload of the given browser domain. Every
 * setter stores the list it is given unchanged; an array becomes a property-list array.
 */
public class MacChromeURLSpecificContentPayload extends IOSPayload {

	IOSPayload payload = null;

	public MacChromeURLSpecificContentPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName, String payloadType) {
		payload = new IOSPayload(payloadVersion, payloadType, payloadOrganization, payloadIdentifier, payloadDisplayName);
	}

	public void setAudioCaptureAllowedUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("AudioCaptureAllowedUrls", value);
	}

	public void setCookiesAllowedForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("CookiesAllowedForUrls", value);
	}

	public void setCookiesBlockedForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("CookiesBlockedForUrls", value);
	}

	public void setCookiesSessionOnlyForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("CookiesSessionOnlyForUrls", value);
	}

	public void setImagesAllowedForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("ImagesAllowedForUrls", value);
	}

	public void setImagesBlockedForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("ImagesBlockedForUrls", value);
	}

	public void setJavaScriptAllowedForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("JavaScriptAllowedForUrls", value);
	}

	public void setJavaScriptBlockedForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("JavaScriptBlockedForUrls", value);
	}

	public void setNotificationsAllowedForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("NotificationsAllowedForUrls", value);
	}

	public void setNotificationsBlockedForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("NotificationsBlockedForUrls", value);
	}

	public void setPopupsAllowedForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("PopupsAllowedForUrls", value);
	}

	public void setPopupsBlockedForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("PopupsBlockedForUrls", value);
	}

	public void setVideoCaptureAllowedUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("VideoCaptureAllowedUrls", value);
	}

	public void setAutoplayAllowlist(Object value) {
		payload.getPayloadDict().put("AutoplayAllowlist", value);
	}

	@Override
	public IOSPayload[] getPayloadArray() {
		return new IOSPayload[] { payload };
	}
}
