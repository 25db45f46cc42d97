/*
 * Holds Firefox proxy settings as strings in a JSONObject that setPayloadContent passes to the
 * CommonPayload parent under FIREFOX_PROXY_PAYLOAD.
 */
package com.me.bmp.server.payload.firefox;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class FirefoxProxyPayload extends CommonPayload {
	JSONObject payload = new JSONObject();

	public FirefoxProxyPayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, "FIREFOX_PROXY_PAYLOAD", payloadIdentifier, payloadDisplayName);
	}

	public void setProxyMode(String value) throws JSONException {
		payload.put("FFProxyMode", value);
		// A non-empty mode adds FFProxyLock "1"; an empty mode is stored without a lock.
		if (!value.isEmpty())
			payload.put("FFProxyLock", String.valueOf(1));
	}

	public void setProxyPacUrl(String value) throws JSONException {
		payload.put("FFProxypacurl", value);
	}

	public void setProxyServer(String value) throws JSONException {
		payload.put("FFProxyServer", value);
		// A non-empty server also sets UseHTTPProxyForAllProtocols to "1", so one host serves
		// every protocol; the PAC URL and the bypass list are stored as given with no flag.
		if (!value.isEmpty())
			payload.put("UseHTTPProxyForAllProtocols", String.valueOf(1));
	}

	public void setProxyBypassList(String value) {
		payload.put("FFProxyBypassList", value);
	}

	@Override
	public void setPayloadContent() throws JSONException {
		super.setPayloadContent(payload);
	}

}
