package com.me.bmp.server.payload.chrome;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values collect in a local object and reach the base payload only through setPayloadContent.
 */
public class ChromeProxyPayload extends CommonPayload {

	JSONObject payload = new JSONObject();

	public ChromeProxyPayload(String payloadVersion, String payloadType, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, payloadType, payloadIdentifier, payloadDisplayName);
	}

	/**
	 * The bypass list is the id of a site group, sent as its decimal string.
	 */
	public void setProxyBypassList(Long value) throws JSONException {
		payload.put("ProxyBypassList", String.valueOf(value));
	}

	public void setProxyMode(String value) throws JSONException {
		payload.put("ProxyMode", value);
	}

	public void setProxyPacUrl(String value) throws JSONException {
		payload.put("ProxyPacUrl", value);
	}

	public void setProxyServer(String value) throws JSONException {
		payload.put("ProxyServer", value);
	}

	/**
	 * Call this after all setters so their values are passed on.
	 */
	public void setPayloadContent() throws JSONException {
		setPayloadContent(payload);
	}
}
