/*
 * Builds the macOS form of the Firefox site-permission settings: one inner IOSPayload for
 * org.mozilla.firefox with EnterprisePoliciesEnabled set, and a shared NSDictionary that each
 * setter fills with one sub-dictionary per permission. setPayloadContent puts that dictionary
 * under Permissions in the inner payload. getPayloadArray returns only the inner payload, so
 * Permissions is present only after setPayloadContent has run.
 */
package com.me.bmp.server.payload.firefox;

import com.dd.plist.NSDictionary;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacFirefoxContentPayload extends IOSPayload{
	IOSPayload payload = null;

        public MacFirefoxContentPayload(int payloadVersion,String payloadOrganization,String payloadIdentifier, String payloadDisplayName){
                payload = new IOSPayload(payloadVersion, "org.mozilla.firefox", payloadOrganization, payloadIdentifier, payloadDisplayName);
                payload.getPayloadDict().put("EnterprisePoliciesEnabled", true);

	}

	/**
	 * Holds the Location, Notifications, Microphone, Camera and Autoplay entries; a second call
	 * for the same permission replaces the earlier entry.
	 */
	NSDictionary temp = new NSDictionary();

	public void setGeolocationSettings(Integer value) throws JSONException {
		// -1 (not set) adds nothing; 1 sets BlockNewRequests to true and any other value, e.g. 0
		// or 2, sets it to false, always locked.
		if (value != -1) {
			boolean val = false;
			if (value == 1) {
				val = true;
			}
			NSDictionary temp1 = new NSDictionary();
			temp1.put("BlockNewRequests", val);
			temp1.put("Locked", true);

			temp.put("Location", temp1);
		}
	}

	public void setNotificationSettings(Integer value) throws JSONException {
		if (value != -1) {
			boolean val = false;
			if (value == 1) {
				val = true;
			}
			NSDictionary temp1 = new NSDictionary();
			temp1.put("BlockNewRequests", val);
			temp1.put("Locked", true);

			temp.put("Notifications", temp1);
		}
	}

	public void setAudioCapture(Integer value) throws JSONException {
		if (value != -1) {
			boolean val = false;
			if (value == 1) {
				val = true;
			}
			NSDictionary temp1 = new NSDictionary();
			temp1.put("BlockNewRequests", val);
			temp1.put("Locked", true);

			temp.put("Microphone", temp1);
		}
	}

	public void setVideoCapture(Integer value) throws JSONException {
		if (value != -1) {
			boolean val = false;
			if (value == 1) {
				val = true;
			}
			NSDictionary temp1 = new NSDictionary();
			temp1.put("BlockNewRequests", val);
			temp1.put("Locked", true);

			temp.put("Camera", temp1);
		}
	}

	public void setAutoplayAllowed(Integer value) {
		String status = "";

		// There is no -1 case here: -1 falls through to the last branch and stores
		// "allow-audio-video", locked, like any value other than 0 or 1.
		if (value == 0) {
			status = "block-audio-video";
		} else if (value == 1) {
			status = "block-audio";
		} else {
			status = "allow-audio-video";
		}
		NSDictionary temp1 = new NSDictionary();
		temp1.put("Default", status);
		temp1.put("Locked", true);

		temp.put("Autoplay", temp1);
	}

	@Override
	public void setPayloadContent() {
                payload.getPayloadDict().put("Permissions",temp);
	}
	
        @Override
        public IOSPayload[] getPayloadArray(){
            return new IOSPayload[]{payload};
        }
	
}
