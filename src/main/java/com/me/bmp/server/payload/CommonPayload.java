package com.me.bmp.server.payload;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the Common Payload elements for MDM Command
 * 
 */
public abstract class CommonPayload {

	/**
	 * Created once per instance. Every setter writes into this object, and getPayloadJSON returns
	 * it directly, so changes made through it show in toString.
	 */
	private JSONObject json = null;

	public CommonPayload() {
		json = new JSONObject();
	}

	public JSONObject getPayloadJSON() {
		return json;
	}

	@Override
	public String toString() {
		return getPayloadJSON().toString();
	}

	/***************************************************************************
	 * Sets the PayloadUUID from the given payload id. Uniquely
	 * identifies this Payload structure
	 * 
	 * @throws JSONException
	 **************************************************************************/
	public void setPayloadUUID(Long payloadId) throws JSONException {
		// Replaces the random UUID set by the full constructor; a payload id of 42 gives
		// "Payload:42", and null gives "Payload:null".
		getPayloadJSON().put("PayloadUUID", "Payload:" + payloadId);
	}

	/***************************************************************************
	 * This specifies a unique identifier for the Payload. Identifies the system
	 * that is provisioning this Payload.
	 * 
	 * @throws JSONException
	 **************************************************************************/
	public void setPayloadIdentifier(String payloadIdentifier) throws JSONException {
		getPayloadJSON().put("PayloadIdentifier", payloadIdentifier);
	}

	/***************************************************************************
	 * This is the actual command specific payload content, stored under the
	 * key named by this payload's PayloadType.
	 * 
	 * @throws JSONException
	 **************************************************************************/
	public void setPayloadContent(JSONObject payload) throws JSONException {
		// PayloadType must already be set, and only the full constructor sets it here; without it
		// getString throws JSONException.
		getPayloadJSON().put(getPayloadJSON().getString("PayloadType"), payload);
	}

	/**
	 * Subclasses that collect their values in an object of their own pass it on here; this base
	 * form stores an empty content object under the PayloadType key.
	 */
	public void setPayloadContent() throws JSONException {
		setPayloadContent(new JSONObject());
	}

	/***************************************************************************
	 * Constructs the command payload with the common values.
	 * 
	 * @throws JSONException
	 * 
	 **************************************************************************/
	public CommonPayload(String payloadVersion, String payloadType, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		// Must run first so json exists before the puts below.
		this();
		// A fresh random UUID per instance, so two payloads built from equal values still differ.
		String payloadUUID = UUID.randomUUID().toString();
		json.put("PayloadVersion", payloadVersion);
		json.put("PayloadUUID", payloadUUID);
		json.put("PayloadType", payloadType);
		json.put("PayloadIdentifier", payloadIdentifier);
		json.put("PayloadDisplayName", payloadDisplayName);
	}

}
