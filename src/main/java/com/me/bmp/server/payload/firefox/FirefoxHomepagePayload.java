/*
 * Holds Firefox homepage settings as strings in a JSONObject that setPayloadContent hands to the
 * CommonPayload parent under FIREFOX_HOMEPAGE_POLICY.
 */
package com.me.bmp.server.payload.firefox;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class FirefoxHomepagePayload extends CommonPayload {
	JSONObject payload = new JSONObject();

	public FirefoxHomepagePayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, "FIREFOX_HOMEPAGE_POLICY", payloadIdentifier, payloadDisplayName);
	}

	public void setHomepageLocation(String value) throws JSONException {
		payload.put("FFHomePage", value);
		// An empty URL is stored as "" without a lock; any non-empty URL also adds the lock flag
		// "1".
		if (!value.isEmpty())
			payload.put("FFHomePageLock", String.valueOf(1));
	}

	public void setHomeButton(Integer value) {
		payload.put("FFShowHomeButton", String.valueOf(value));
	}

	@Override
	public void setPayloadContent() throws JSONException {
		super.setPayloadContent(payload);
	}

}
