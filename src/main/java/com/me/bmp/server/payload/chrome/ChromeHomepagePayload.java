/*
 * Collects Chrome homepage, startup, new-tab and import policies into a private JSONObject.
 * Integer flags are stored as strings and URLs as given. setPayloadContent must run after the
 * setters so that CommonPayload receives the filled object.
 */
package com.me.bmp.server.payload.chrome;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromeHomepagePayload extends CommonPayload {

	JSONObject payload = new JSONObject();

	public ChromeHomepagePayload(String payloadVersion, String payloadType, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, payloadType, payloadIdentifier, payloadDisplayName);
	}

	public void setHomepageIsNewTabPage(Integer value) throws JSONException {
		payload.put("HomepageIsNewTabPage", String.valueOf(value));
	}

	/**
	 * A null location removes the key instead of storing null, because org.json's put treats a
	 * null value as removal.
	 */
	public void setHomepageLocation(String value) throws JSONException {
		payload.put("HomepageLocation", value);
	}

	public void setRestoreOnStartup(Integer value) throws JSONException {
		payload.put("RestoreOnStartup", String.valueOf(value));
	}

	/**
	 * The value is stored as the caller supplies it, with no string conversion. The caller
	 * therefore decides its JSON shape, for example a JSONArray of URLs.
	 */
	public void setRestoreOnStartupURLs(Object startUpUrlArray) throws JSONException {
		payload.put("RestoreOnStartupURLs", startUpUrlArray);
	}

	public void setNewTabPageLocation(String value) {
		payload.put("NewTabPageLocation", value);
	}

	/**
	 * Writes the key ShowHomeButton, whose name differs from the setter's.
	 */
	public void setHomeButton(Integer value) {
		payload.put("ShowHomeButton", String.valueOf(value));
	}

	/**
	 * The three import flags are independent keys, each stored as the string form of the Integer.
	 */
	public void setImportSavedPasswords(Integer value) {
		payload.put("ImportSavedPasswords", String.valueOf(value));
	}

	public void setImportAutofillFormData(Integer value) {
		payload.put("ImportAutofillFormData", String.valueOf(value));
	}

	public void setImportHomepage(Integer value) {
		payload.put("ImportHomepage", String.valueOf(value));
	}

	/**
	 * Forwards the accumulated object to CommonPayload.
	 */
	public void setPayloadContent() throws JSONException {
		setPayloadContent(payload);
	}

}
