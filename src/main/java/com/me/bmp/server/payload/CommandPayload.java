package com.me.bmp.server.payload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command for the agent, in the form the other command files of the add-on use:
 * {"CommandUUID": ..., "CommandVersion": "1.0", "Command": {"RequestType": ..., "RequestData": ...}}.
 * Scope and platform of the profile travel inside "Command" beside the request.
 */
public class CommandPayload extends BasePayload {

	private JSONObject command = new JSONObject();

	public CommandPayload() {
		super();
		getPayloadJSON().put("CommandVersion", "1.0");
		getPayloadJSON().put("Command", command);
	}

	public void setRequestType(String requestType) throws JSONException {
		command.put("RequestType", requestType);
	}

	public void setRequestData(JSONObject requestData) throws JSONException {
		command.put("RequestData", requestData);
	}

	/** The UUID names the request it carries: "InstallProfile;Collection=42", "AssetScan;AssetScan". */
	public void setCommandUUID(String commandUUID) throws JSONException {
		getPayloadJSON().put("CommandUUID", command.has("RequestType") ? command.getString("RequestType") + ";" + commandUUID : commandUUID);
	}

	public String getCommandUUID() throws JSONException {
		return getPayloadJSON().getString("CommandUUID");
	}

	public void setScope(Integer scope) throws JSONException {
		command.put("Scope", scope);
	}

	public void setPlatform(int platform) throws JSONException {
		command.put("Platform", platform);
	}
}
