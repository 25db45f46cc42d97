package com.me.bmp.server.payload;

import org.json.JSONException;

/**
 * Base of the payloads sent to the agent as a whole: the configuration payload of a collection
 * and the command that carries it. The version is given as a number and stored in its text form.
 */
public abstract class BasePayload extends CommonPayload {

	public BasePayload() {
		super();
	}

	public BasePayload(int payloadVersion, String payloadType, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(String.valueOf(payloadVersion), payloadType, payloadIdentifier, payloadDisplayName);
	}
}
