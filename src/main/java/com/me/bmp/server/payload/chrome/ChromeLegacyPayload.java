/*
 * Collects Chrome legacy policies, covering SameSite cookie domains, minimum SSL version and
 * CT-exempt legacy CAs, into a private JSONObject. setPayloadContent then passes that object to
 * CommonPayload.
 */
package com.me.bmp.server.payload.chrome;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChromeLegacyPayload extends CommonPayload {

	JSONObject payload = new JSONObject();

	public ChromeLegacyPayload(String payloadVersion, String payloadType, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, payloadType, payloadIdentifier, payloadDisplayName);
	}

	public void setURLSpecificSameSiteCookieBehavior(Object value) throws JSONException {
		// The domain list is stored exactly as the caller supplies it.
		payload.put("LegacySameSiteCookieBehaviorEnabledForDomainList",value);
	}

	public void setSSLVersionMin(String value) throws JSONException {
		// An empty string leaves SSLVersionMin out of the payload. A null string throws
		// NullPointerException on isEmpty().
		if(!value.isEmpty()) {
			payload.put("SSLVersionMin", value);
		}
	}

	public void setCertificateTransparencyEnforcementDisabledForLegacyCas(JSONArray value) {
		// An empty array is written as the marker "-1" instead of []. A non-empty array is stored
		// as is.
		payload.put("CertificateTransparencyEnforcementDisabledForLegacyCas", value.isEmpty() ? "-1" : value);
	}

	public void setPayloadContent() throws JSONException {
		setPayloadContent(payload);
	}
}
