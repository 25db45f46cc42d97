/*
 * Holds Firefox sign-in and account settings as strings in a JSONObject that setPayloadContent
 * passes to the CommonPayload parent under FIREFOX_SIGN_IN_POLICY; each setter writes one key and
 * no lock flag.
 */
package com.me.bmp.server.payload.firefox;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class FirefoxSignInPayload extends CommonPayload {

	JSONObject payload = new JSONObject();

	public FirefoxSignInPayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, "FIREFOX_SIGN_IN_POLICY", payloadIdentifier, payloadDisplayName);
	}

	public void setBlockAboutProfiles(Integer value) throws JSONException {
		payload.put("FFBlockAboutProfiles", String.valueOf(value));
	}

	public void setDisableFirefoxAccounts(Integer value) throws JSONException {
		payload.put("FFDisableFirefoxAccounts", String.valueOf(value));
	}

	public void setDownloadDirectory(String value) throws JSONException {
		payload.put("FFDownloadDirectory", value);
	}

	public void setSingleSignOn(Integer value) {
		// Unlike the other keys here, this key has no FF prefix; the integer is stored as text.
		payload.put("WindowsSSO", String.valueOf(value));
	}

	public void setConsumerAccount(String value) {
		// The domain string goes under FFAllowedDomainsForApps exactly as given.
		payload.put("FFAllowedDomainsForApps", value);
	}

	@Override
	public void setPayloadContent() throws JSONException {
		super.setPayloadContent(this.payload);
	}
}
