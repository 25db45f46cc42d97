/*
 * Builds the Mac Edge legacy policy payload as a plain IOSPayload tagged com.microsoft.Edge, with
 * setters writing same-site cookie, SSL minimum and legacy CA values into its dictionary.
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromiumEdgeLegacyPayload extends IOSPayload {
    IOSPayload payload = null;

    public MacChromiumEdgeLegacyPayload(final int payloadVersion, final String payloadOrganization, final String payloadIdentifier, final String payloadDisplayName) {
        payload = new IOSPayload(payloadVersion, "com.microsoft.Edge", payloadOrganization, payloadIdentifier, payloadDisplayName);
    }

    public void setSameSiteCookieBehavior(final Integer value) throws JSONException {
        // The Integer is stored as decimal text, e.g. 1 becomes "1", rather than as a boolean or a
        // number.
        payload.getPayloadDict().put("LegacySameSiteCookieBehaviorEnabled", String.valueOf(value));
    }

    public void setURLSpecificSameSiteCookieBehavior(final Object value) throws JSONException {
        payload.getPayloadDict().put("LegacySameSiteCookieBehaviorEnabledForDomainList", value);
    }

    public void setSSLVersionMin(final String value) throws JSONException {
        // Empty strings are skipped, so no empty SSLVersionMin key is written; a null value throws
        // NullPointerException.
        if(!value.isEmpty()){
            payload.getPayloadDict().put("SSLVersionMin", value);
        }

    }

    /**
     * Stored as given; an empty collection is written as is, with no substitute value.
     */
    public void setCertificateTransparencyEnforcementDisabledForLegacyCas(final Object value) {
        payload.getPayloadDict().put("CertificateTransparencyEnforcementDisabledForLegacyCas", value);
    }

    @Override
    public IOSPayload[] getPayloadArray(){
        // Only the wrapped payload is returned, in a one-element array.
        return new IOSPayload[]{payload};
    }
}
