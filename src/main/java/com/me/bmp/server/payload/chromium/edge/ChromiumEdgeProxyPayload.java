/*
 * Collects Windows Edge proxy policy values in a local JSONObject, which setPayloadContent hands
 * to CommonPayload once the setters have run.
 */
package com.me.bmp.server.payload.chromium.edge;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromiumEdgeProxyPayload extends CommonPayload {

    JSONObject payload = new JSONObject();

    public ChromiumEdgeProxyPayload(final String payloadVersion, final String payloadIdentifier, final String payloadDisplayName) throws JSONException {
        super(payloadVersion, "CHROMIUM_EDGE_PROXY_PAYLOAD", payloadIdentifier, payloadDisplayName);
    }

    /**
     * The Long is written as decimal text, e.g. 42 becomes "42"; null becomes "null".
     */
    public void setProxyBypassList(final Long value) throws JSONException {
        payload.put("EdgeProxyBypassList", String.valueOf(value));
    }

    /**
     * String values, including the PAC URL and server below, are stored unchanged.
     */
    public void setProxyMode(final String value) throws JSONException {
        payload.put("EdgeProxyMode", value);
    }

    public void setProxyPacUrl(final String value) throws JSONException {
        payload.put("EdgeProxyPacUrl", value);
    }

    public void setProxyServer(final String value) throws JSONException {
        payload.put("EdgeProxyServer", value);
    }

    @Override
    public void setPayloadContent() throws JSONException {
        setPayloadContent(payload);
    }

}
