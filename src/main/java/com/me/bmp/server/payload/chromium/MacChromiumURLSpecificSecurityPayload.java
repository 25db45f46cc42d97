/*
 * Builds a Mac Chromium policy payload for URL-specific security settings by wrapping a
 * ChromiumIOSPayload and forwarding each setter's value, unchanged, under a fixed key. Setters run
 * in any order after construction, and getPayloadArray returns what the wrapped payload produces.
 */
package com.me.bmp.server.payload.chromium;

import com.me.bmp.server.payload.ChromiumIOSPayload;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromiumURLSpecificSecurityPayload extends IOSPayload {

    ChromiumIOSPayload payload = null;

    public MacChromiumURLSpecificSecurityPayload(final int payloadVersion, final String payloadOrganization, final String payloadIdentifier, final String payloadDisplayName) {
        payload = new ChromiumIOSPayload(payloadVersion, payloadOrganization, payloadIdentifier, payloadDisplayName);
    }

    /**
     * The key written is AutoSelectCertificateForUrls, not a name built from the method.
     */
    public void setSelectCertificate(final Object value) throws JSONException {
        payload.setProperty("AutoSelectCertificateForUrls", value);
    }

    /**
     * The key written is CertificateTransparencyEnforcementDisabledForUrls, even though the method
     * name says Transport.
     */
    public void setCertificateTransportEnforcement(final Object value) throws JSONException {
        payload.setProperty("CertificateTransparencyEnforcementDisabledForUrls", value);
    }

    public void setInsecureContentAllowedForUrls(final Object value) throws JSONException {
        payload.setProperty("InsecureContentAllowedForUrls", value);
    }

    public void setSafeBrowsingAllowListDomains(final Object value) {
        payload.setProperty("SafeBrowsingAllowlistDomains", value);
    }

    public void setOverrideSecurityRestrictionsOnInsecureOrigin(final Object value) {
        payload.setProperty("OverrideSecurityRestrictionsOnInsecureOrigin", value);
    }

    public void setLookalikeWarningAllowlistDomains(final Object value) {
        payload.setProperty("LookalikeWarningAllowlistDomains", value);
    }

    public void setWebRtcLocalIpsAllowedUrls(final Object value) {
        payload.setProperty("WebRtcLocalIpsAllowedUrls", value);
    }

    /**
     * Delegates to the wrapped payload, so only keys set through these setters are returned.
     */
    @Override
    public IOSPayload[] getPayloadArray() {
        return payload.getPayloadArray();
    }

}
