/*
 * Collects Windows Edge URL-specific security policies in a local JSONObject. Each setter stores
 * its Long as decimal text under an Edge-prefixed key, and setPayloadContent then passes the
 * object to CommonPayload.
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromiumEdgeURLSpecificSecurityPayload extends CommonPayload {

    JSONObject payload = new JSONObject();

    public ChromiumEdgeURLSpecificSecurityPayload(final String payloadVersion, final String payloadIdentifier, final String payloadDisplayName) throws JSONException {
        super(payloadVersion, "CHROMIUM_EDGE_SECURITY_RESTRICTION_FOR_URLS_PAYLOAD", payloadIdentifier, payloadDisplayName);
    }

    /**
     * Writes EdgeAutoSelectCertificateForUrls; 5L, for example, is stored as "5".
     */
    public void setSelectCertificate(final Long value) throws JSONException {
        payload.put("EdgeAutoSelectCertificateForUrls", String.valueOf(value));
    }

    /**
     * Writes EdgeCertificateTransparencyEnforcementDisabledForUrls, despite the Transport in the
     * method name.
     */
    public void setCertificateTransportEnforcement(final Long value) throws JSONException {
        payload.put("EdgeCertificateTransparencyEnforcementDisabledForUrls", String.valueOf(value));
    }

    public void setInsecureContentAllowedForUrls(final Long value) throws JSONException {
        payload.put("EdgeInsecureContentAllowedForUrls", String.valueOf(value));
    }

    /**
     * The method name says SafeBrowsing, but the key written is EdgeSmartScreenAllowListDomains.
     */
    public void setSafeBrowsingAllowListDomains(final Long value) {
        payload.put("EdgeSmartScreenAllowListDomains", String.valueOf(value));
    }


    public void setOverrideSecurityRestrictionsOnInsecureOrigin(final Long value) {
        payload.put("EdgeOverrideSecurityRestrictionsOnInsecureOrigin", String.valueOf(value));
    }


    public void setWebRtcLocalIpsAllowedUrls(final Long value) {
        payload.put("EdgeWebRtcLocalIpsAllowedUrls", String.valueOf(value));
    }

    @Override
    public void setPayloadContent() throws JSONException {
        setPayloadContent(payload);
    }

}
