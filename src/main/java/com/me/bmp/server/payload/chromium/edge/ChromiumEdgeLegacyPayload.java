/*
 * Collects Windows Edge legacy policy values (same-site cookie domains, minimum SSL version,
 * legacy CA exemptions) in a local JSONObject, which setPayloadContent hands to CommonPayload.
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChromiumEdgeLegacyPayload extends CommonPayload {

    JSONObject payload = new JSONObject();

    public ChromiumEdgeLegacyPayload(final String payloadVersion, final String payloadIdentifier, final String payloadDisplayName) throws JSONException {
        super(payloadVersion, "CHROMIUM_EDGE_LEGACY_POLICY", payloadIdentifier, payloadDisplayName);
    }

    public void setURLSpecificSameSiteCookieBehavior(final Object value) throws JSONException {
        payload.put("EdgeLegacySameSiteCookieBehaviorEnabledForDomainList", value);
    }

    public void setSSLVersionMin(final String value) throws JSONException {
        // An empty string leaves EdgeSSLVersionMin unset, or keeps an earlier value; a null value
        // throws NullPointerException here.
        if (!value.isEmpty()) {
            payload.put("EdgeSSLVersionMin", value);
        }
    }

    public void setCertificateTransparencyEnforcementDisabledForLegacyCas(final JSONArray value) {
        // An empty array is replaced by the string "-1", and a non-empty one is stored as is. The
        // Object cast gives both branches of the conditional a common type.
        payload.put("EdgeCertificateTransparencyEnforcementDisabledForLegacyCas", value.isEmpty() ? "-1" : (Object) value);
    }


    @Override
    public void setPayloadContent() throws JSONException {
        setPayloadContent(payload);
    }
}
