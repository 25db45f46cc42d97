/*
 * Builds an Edge payload inside a wrapped IOSPayload for the com.microsoft.Edge domain, and
 * getPayloadArray returns that inner payload as its only element. The proxy setters write into a
 * separate dictionary, which reaches the payload only when setProxySetting stores it under
 * ProxySettings, so that call must come after them. The other two setters write straight into the
 * payload.
 */
package com.me.bmp.server.payload.chromium.edge;

import com.dd.plist.NSDictionary;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromiumEdgeProxyPayload extends IOSPayload {
    IOSPayload payload = null;
    NSDictionary proxySettings = new NSDictionary();

    public MacChromiumEdgeProxyPayload(int payloadVersion, String payloadOrganisation, String payloadIdentifier, String payloadDisplayName) {
        payload = new IOSPayload(payloadVersion, "com.microsoft.Edge", payloadOrganisation, payloadIdentifier, payloadDisplayName);
    }


    public void setMaxConnectionsPerProxy(Integer maxConnectionsPerProxy) throws JSONException {
        // String.valueOf stores the number as text, so 6 becomes "6" and a null argument becomes
        // "null". WPADQuickCheckEnabled below is stored the same way.
        this.payload.getPayloadDict().put("MaxConnectionsPerProxy", String.valueOf(maxConnectionsPerProxy));
    }

    public void setProxyBypassList(Object proxyBypassList) throws JSONException {
        this.proxySettings.put("ProxyBypassList", proxyBypassList);
    }


    public void setProxyMode(String proxyMode) throws JSONException {
        this.proxySettings.put("ProxyMode", proxyMode);
    }

    public void setProxyPacUrl(String proxyPacUrl) throws JSONException {
        this.proxySettings.put("ProxyPacUrl", proxyPacUrl);
    }

    public void setProxyServer(String proxyServer) throws JSONException {
        this.proxySettings.put("ProxyServer", proxyServer);
    }

    public void setProxySetting() throws JSONException {
        this.payload.getPayloadDict().put("ProxySettings", proxySettings);
    }

    public void setWPADQuickCheckEnabled(Integer webPADQuickCheckEnabled) throws JSONException {
        this.payload.getPayloadDict().put("WPADQuickCheckEnabled", String.valueOf(webPADQuickCheckEnabled));
    }

    @Override
    public IOSPayload[] getPayloadArray() {
        return new IOSPayload[]{this.payload};
    }
}
