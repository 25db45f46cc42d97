/*
 * Configuration payload whose content is a JSON array of individual payloads.
 */
package com.me.bmp.server.payload;

import org.json.JSONArray;
import org.json.JSONException;

public class ConfigurationPayload extends BasePayload {

	public ConfigurationPayload(int payloadVersion, String commandType, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, commandType, payloadIdentifier, payloadDisplayName);
	}
	/**
	 * Stores the array under PayloadContent, the key that PayloadHandler reads entries from.
	 */
	public void setPayloadContent(JSONArray arrayJson) throws JSONException {
	        getPayloadJSON().put("PayloadContent", arrayJson);
	}
	
}
