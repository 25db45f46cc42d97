package com.me.bmp.server.payload.chrome;

import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

/**
 * Sign-in and profile settings, written into an inner IOSPayload of the given browser domain. Flag
 * setters give true only for 1, and a null input throws when unboxed.
 */
public class MacChromeSignInPayload extends IOSPayload {

	IOSPayload payload = null;

	public MacChromeSignInPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName, String payloadType) {
		payload = new IOSPayload(payloadVersion, payloadType, payloadOrganization, payloadIdentifier, payloadDisplayName);
	}

	public void setAddPerson(Integer value) throws JSONException {
		payload.getPayloadDict().put("BrowserAddPersonEnabled", value == 1);
	}

	/**
	 * Unlike the flag setters, BrowserSignin takes the integer unchanged.
	 */
	public void setBrowserSignin(Integer value) throws JSONException {
		payload.getPayloadDict().put("BrowserSignin", value);
	}

	public void setGuestMode(Integer value) throws JSONException {
		payload.getPayloadDict().put("BrowserGuestModeEnabled", value == 1);
	}

	public void setForceEphemeral(Integer value) throws JSONException {
		payload.getPayloadDict().put("ForceEphemeralProfiles", value == 1);
	}

	public void setSignInPattern(String value) throws JSONException {
		payload.getPayloadDict().put("RestrictSigninToPattern", value);
	}

	public void setDownloadDirectory(String value) throws JSONException {
		payload.getPayloadDict().put("DownloadDirectory", value);
	}

	/**
	 * Writes the AllowedDomainsForApps key, storing the comma-joined string as given.
	 */
	public void setConsumerAccount(String value) {
		payload.getPayloadDict().put("AllowedDomainsForApps", value);
	}

	public void setImportSearchEngine(Integer value) {
		payload.getPayloadDict().put("ImportSearchEngine", value == 1);
	}

	@Override
	public IOSPayload[] getPayloadArray() {
		return new IOSPayload[] { payload };
	}
}
