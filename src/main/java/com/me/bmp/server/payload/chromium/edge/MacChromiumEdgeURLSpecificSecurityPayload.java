/*
 * Sets Edge per-URL security policies on a wrapped IOSPayload for the com.microsoft.Edge domain,
 * which getPayloadArray returns alone. Each setter stores its argument unchanged under one Edge
 * policy key.
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromiumEdgeURLSpecificSecurityPayload extends IOSPayload {
    IOSPayload payload = null;

    public MacChromiumEdgeURLSpecificSecurityPayload(int payloadVersion, String payloadOrganisation, String payloadIdentifier, String payloadDisplayName) {
        payload = new IOSPayload(payloadVersion, "com.microsoft.Edge", payloadOrganisation, payloadIdentifier, payloadDisplayName);
    }

    /**
     * Setter names and policy keys differ here, so search by key rather than by method name. This
     * method writes AutoSelectCertificateForUrls, the next writes
     * CertificateTransparencyEnforcementDisabledForUrls, and setSafeBrowsingAllowListDomains
     * writes SmartScreenAllowListDomains.
     */
    public void setSelectCertificate(Object selectCertificateForUrls) throws JSONException {
        this.payload.getPayloadDict().put("AutoSelectCertificateForUrls", selectCertificateForUrls);
    }

    public void setCertificateTransportEnforcement(Object transportEnforcementDisabledForUrls) throws JSONException {
        this.payload.getPayloadDict().put("CertificateTransparencyEnforcementDisabledForUrls", transportEnforcementDisabledForUrls);
    }

    public void setInsecureContentAllowedForUrls(Object insecureContentAllowedForUrls) throws JSONException {
        this.payload.getPayloadDict().put("InsecureContentAllowedForUrls", insecureContentAllowedForUrls);
    }

    /**
     * From here down the setters declare no JSONException, and they build the stored entry the
     * same way as above.
     */
    public void setSafeBrowsingAllowListDomains(Object smartScreenAllowListDomains) {
        this.payload.getPayloadDict().put("SmartScreenAllowListDomains", smartScreenAllowListDomains);
    }

    public void setOverrideSecurityRestrictionsOnInsecureOrigin(Object overrideSecurityRestrictionsOnInsecureOrigin) {
        this.payload.getPayloadDict().put("OverrideSecurityRestrictionsOnInsecureOrigin", overrideSecurityRestrictionsOnInsecureOrigin);
    }

    public void setWebRtcLocalIpsAllowedUrls(Object webRtcLocalIpsAllowedUrls) {
        // Reaches the wrapped payload through the field without "this.", which is the same object
        // the other setters use.
        payload.getPayloadDict().put("WebRtcLocalIpsAllowedUrls", webRtcLocalIpsAllowedUrls);
    }

    @Override
    public IOSPayload[] getPayloadArray() {
        return new IOSPayload[]{this.payload};
    }
}
