package com.me.bmp.server.payload.chrome;

import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

/**
 * URL-list security settings, written into an inner IOSPayload of the given browser domain.
 * Method names do not always match the keys written: setSelectCertificate writes
 * AutoSelectCertificateForUrls.
 */
public class MacChromeURLSpecificSecurityPayload extends IOSPayload {

	IOSPayload payload = null;

	public MacChromeURLSpecificSecurityPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName, String payloadType) {
		payload = new IOSPayload(payloadVersion, payloadType, payloadOrganization, payloadIdentifier, payloadDisplayName);
	}

	public void setSelectCertificate(Object value) throws JSONException {
		payload.getPayloadDict().put("AutoSelectCertificateForUrls", value);
	}

	public void setCertificateTransportEnforcement(Object value) throws JSONException {
		payload.getPayloadDict().put("CertificateTransparencyEnforcementDisabledForUrls", value);
	}

	public void setInsecureContentAllowedForUrls(Object value) throws JSONException {
		payload.getPayloadDict().put("InsecureContentAllowedForUrls", value);
	}

	public void setSafeBrowsingAllowListDomains(Object value) {
		payload.getPayloadDict().put("SafeBrowsingAllowlistDomains", value);
	}

	public void setOverrideSecurityRestrictionsOnInsecureOrigin(Object value) {
		payload.getPayloadDict().put("OverrideSecurityRestrictionsOnInsecureOrigin", value);
	}

	public void setLookalikeWarningAllowlistDomains(Object value) {
		payload.getPayloadDict().put("LookalikeWarningAllowlistDomains", value);
	}

	public void setWebRtcLocalIpsAllowedUrls(Object value) {
		payload.getPayloadDict().put("WebRtcLocalIpsAllowedUrls", value);
	}

	@Override
	public IOSPayload[] getPayloadArray() {
		return new IOSPayload[] { payload };
	}
}
