/*
 * Collects Firefox site-permission defaults (location, notifications, microphone, camera,
 * autoplay, pop-ups) as string values in one JSONObject, which setPayloadContent passes to the
 * CommonPayload parent under FIREFOX_ADDITIONAL_POLICY. Each setter stores its value and, unless
 * the value is -1 (not set), also stores a lock flag of "1".
 */
package com.me.bmp.server.payload.firefox;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class FirefoxContentPayload extends CommonPayload {
	JSONObject payload = new JSONObject();

	public FirefoxContentPayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, "FIREFOX_ADDITIONAL_POLICY", payloadIdentifier, payloadDisplayName);
	}

	/**
	 * A null value is stored as "null" and then throws NullPointerException when it is unboxed for
	 * the -1 check.
	 */
	public void setGeolocationSettings(Integer value) throws JSONException {
		payload.put("FFLocationAllowed", String.valueOf(value));
		if (value != -1)
			payload.put("FFLocationLock", String.valueOf(1));
	}

	public void setNotificationSettings(Integer value) throws JSONException {
		payload.put("FFNotificationsAllowed", String.valueOf(value));
		if (value != -1)
			payload.put("FFNotificationsLock", String.valueOf(1));
	}

	public void setAudioCapture(Integer value) throws JSONException {
		payload.put("FFAudioCaptureAllowed", String.valueOf(value));
		if (value != -1)
			payload.put("FFAudioCaptureLock", String.valueOf(1));
	}

	public void setVideoCapture(Integer value) throws JSONException {
		payload.put("FFVideoCaptureAllowed", String.valueOf(value));
		if (value != -1)
			payload.put("FFVideoCaptureLock", String.valueOf(1));
	}

	public void setAutoplayAllowed(Integer value) {
		// -1 writes "-1" to both keys; any other value locks the setting and maps 0 to
		// block-audio-video, 1 to block-audio and anything else, e.g. 2, to allow-audio-video.
		if (value == -1) {
			payload.put("FFAutoplayAllowed", String.valueOf(value));
			payload.put("FFAutoplayLocked", String.valueOf(value));//-1 for not set
		} else {
			payload.put("FFAutoplayLocked", String.valueOf(1));
			String status = "";
			if (value == 0) {
				status = "block-audio-video";
			} else if (value == 1) {
				status = "block-audio";
			} else {
				status = "allow-audio-video";
			}
			payload.put("FFAutoplayAllowed", status);
		}
	}

	public void setDefaultPopUpsSettings(Integer value) throws JSONException {
		// The flag is inverted before it is stored: input 1 becomes "0" and 0 becomes "1", while
		// -1 and other values pass through unchanged, and -1 still skips the lock.
		if (value == 1) {
			value = 0;
		} else if (value == 0) {
			value = 1;
		}
		payload.put("FFPopupBlocking", String.valueOf(value));
		if (value != -1)
			payload.put("FFPopupBlockingLock", String.valueOf(1));
	}

	@Override
	public void setPayloadContent() throws JSONException {
		super.setPayloadContent(payload);
	}

}
