/*
 * Builds Chrome per-URL security policy content for a CommonPayload. Each setter stores its Long
 * argument as a decimal string under one fixed key in a local JSONObject, and setPayloadContent()
 * forwards that object to the parent.
 */
package com.me.bmp.server.payload.chrome;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromeURLSpecificSecurityPayload extends CommonPayload{
	
	JSONObject payload = new JSONObject();
	
	public ChromeURLSpecificSecurityPayload(String payloadVersion, String payloadType, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, payloadType, payloadIdentifier, payloadDisplayName);
	}

	public void setSelectCertificate(Long value) throws JSONException {
		// The key differs from the method name, so the value lands under
		// AutoSelectCertificateForUrls.
		payload.put("AutoSelectCertificateForUrls",String.valueOf(value));
	}

	public void setCertificateTransportEnforcement(Long value) throws JSONException {
		// The value is stored under CertificateTransparencyEnforcementDisabledForUrls, whatever
		// the Transport wording in the method name suggests.
		payload.put("CertificateTransparencyEnforcementDisabledForUrls",String.valueOf(value));
	}

	public void setInsecureContentAllowedForUrls(Long value) throws JSONException {
		payload.put("InsecureContentAllowedForUrls",String.valueOf(value));
	}

	public void setSafeBrowsingAllowListDomains(Long value) {
		// The key is spelled SafeBrowsingAllowlistDomains, with a lowercase l in Allowlist, unlike
		// the method name.
		payload.put("SafeBrowsingAllowlistDomains",String.valueOf(value));
	}

	public void setOverrideSecurityRestrictionsOnInsecureOrigin(Long value) {
		payload.put("OverrideSecurityRestrictionsOnInsecureOrigin",String.valueOf(value));
	}
	
	public void setLookalikeWarningAllowlistDomains(Long value) {
		payload.put("LookalikeWarningAllowlistDomains",String.valueOf(value));
	}

	public void setWebRtcLocalIpsAllowedUrls(Long value) {
		payload.put("WebRtcLocalIpsAllowedUrls",String.valueOf(value));
	}

	public void setPayloadContent() throws JSONException{
		setPayloadContent(payload);
	}
}
