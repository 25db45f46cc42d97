package com.me.bmp.server.payload.firefox;

import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

/**
 * Wraps one "org.mozilla.firefox" payload holding the legacy settings.
 */
public class MacFirefoxLegacyPayload extends IOSPayload {

	IOSPayload payload = null;

	public MacFirefoxLegacyPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName) {
		payload = new IOSPayload(payloadVersion, "org.mozilla.firefox", payloadOrganization, payloadIdentifier, payloadDisplayName);
		payload.getPayloadDict().put("EnterprisePoliciesEnabled", true);
	}

	/**
	 * An empty string leaves SSLVersionMin unset. A null string throws NullPointerException.
	 */
	public void setSSLVersionMin(String value) throws JSONException {
		if (!value.isEmpty()) {
			payload.getPayloadDict().put("SSLVersionMin", value);
		}
	}

	@Override
	public IOSPayload[] getPayloadArray() {
		return new IOSPayload[] { payload };
	}
}
