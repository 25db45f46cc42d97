package com.me.bmp.server.payload.firefox;

import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

/**
 * Wraps one "org.mozilla.firefox" payload holding the sign-in, account and download settings.
 * Flag setters give true only for 1, and a null input throws when unboxed.
 */
public class MacFirefoxSignInPayload extends IOSPayload {

	IOSPayload payload = null;

	public MacFirefoxSignInPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName) {
		payload = new IOSPayload(payloadVersion, "org.mozilla.firefox", payloadOrganization, payloadIdentifier, payloadDisplayName);
		payload.getPayloadDict().put("EnterprisePoliciesEnabled", true);
	}

	public void setBlockAboutProfiles(Integer value) throws JSONException {
		payload.getPayloadDict().put("BlockAboutProfiles", value == 1);
	}

	public void setDisableFirefoxAccounts(Integer value) throws JSONException {
		payload.getPayloadDict().put("DisableFirefoxAccounts", value == 1);
	}

	public void setDownloadDirectory(String value) throws JSONException {
		payload.getPayloadDict().put("DownloadDirectory", value);
	}

	/**
	 * The comma-joined domains are stored as given, under the same name as the Windows
	 * FFAllowedDomainsForApps key without its prefix.
	 */
	public void setConsumerAccount(String value) {
		payload.getPayloadDict().put("AllowedDomainsForApps", value);
	}

	@Override
	public IOSPayload[] getPayloadArray() {
		return new IOSPayload[] { payload };
	}
}
