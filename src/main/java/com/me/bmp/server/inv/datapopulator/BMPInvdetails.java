package com.me.bmp.server.inv.datapopulator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One inventory section handed to its populator: the computer, the user, the section's data as the
 * agent sent it, and the scan's BMPInvDataPopulator.
 */
public class BMPInvdetails {

	private JSONObject details;

	public BMPInvdetails(JSONObject details) {
		this.details = details;
	}

	public Long getResourceID() {
		return details.getLong("RESOURCE_ID");
	}

	public String getUserName() {
		return details.optString("UserName", "SYSTEM");
	}

	/**
	 * The section's value: a JSONObject or a JSONArray, as the agent sent it.
	 */
	public Object getResponseData() {
		return details.get("response_data");
	}

	/**
	 * The section's entries: the array as sent, or the one object as a one-entry array.
	 */
	public JSONArray getResponseDataArray() {
		Object data = getResponseData();
		return data instanceof JSONArray ? (JSONArray) data : new JSONArray().put(data);
	}

	public BMPInvDataPopulator getPopulator() {
		return (BMPInvDataPopulator) details.get("populatorObj");
	}
}
