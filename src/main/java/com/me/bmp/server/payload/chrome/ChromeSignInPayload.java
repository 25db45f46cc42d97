/*
 * Collects Chrome sign-in and profile policies into a private JSONObject: add-person, guest mode,
 * ephemeral profiles, sign-in pattern, download directory, allowed app domains, search-engine
 * import and CloudAP authentication. Flags are stored as strings and text values as given.
 * setPayloadContent should be called after every setter has run so the full object reaches
 * CommonPayload.
 */
package com.me.bmp.server.payload.chrome;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromeSignInPayload extends CommonPayload {

	JSONObject payload = new JSONObject();

	public ChromeSignInPayload(String payloadVersion, String payloadType, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, payloadType, payloadIdentifier, payloadDisplayName);
	}

	public void setAddPerson(Integer value) throws JSONException {
		payload.put("BrowserAddPersonEnabled", String.valueOf(value));
	}

	public void setBrowserSignin(Integer value) throws JSONException {
		// Writes the key "BrowserSignIn", with a capital I, as the string of the value.
		payload.put("BrowserSignIn", String.valueOf(value));
	}

	public void setGuestMode(Integer value) throws JSONException {
		payload.put("BrowserGuestModeEnabled", String.valueOf(value));
	}

	public void setForceEphemeral(Integer value) throws JSONException {
		payload.put("ForceEphemeralProfiles", String.valueOf(value));
	}

	/**
	 * The pattern and directory strings are stored unchanged. A null value removes the key rather
	 * than storing null.
	 */
	public void setSignInPattern(String value) throws JSONException {
		payload.put("SignInPattern", value);
	}

	public void setDownloadDirectory(String value) throws JSONException {
		payload.put("DownloadDirectory", value);
	}

	public void setPayloadContent() throws JSONException {
    	setPayloadContent(payload);
	}

	/**
	 * The string goes under the AllowedDomainsForApps key as given.
	 */
	public void setConsumerAccount(String value) {
		payload.put("AllowedDomainsForApps", value);		
	}

	public void setImportSearchEngine(Integer value) {
		payload.put("ImportSearchEngine", String.valueOf(value));
	}

	/**
	 * Writes the flag to the CloudAPAuthEnabled key as a string.
	 */
	public void setSingleSignOn(Integer value) {
		payload.put("CloudAPAuthEnabled", String.valueOf(value));	
	}
}
