/*
 * Collects browser data-leakage settings as string values in one JSONObject and hands that object
 * to the inherited payload content. The constructor fixes the payload type. Each setter writes one
 * integer setting under one or more browser keys: plain, Edge-prefixed and FF-prefixed. Several
 * setters translate the integer before writing it. setPayloadContent passes the filled object on.
 * Setters may run in any order, and a later call to the same setter replaces the keys it wrote
 * before.
 */
package com.me.bmp.server.payload.dataleakagepolicy;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class DataLeakagePayload extends CommonPayload{
	/**
	 * Shared by every setter; JSONObject.put replaces an existing key, so only the last value
	 * written under each key is kept.
	 */
	JSONObject payload = new JSONObject();
	
	public DataLeakagePayload(String payloadVersion, String payloadIdentifier,
			String payloadDisplayName) throws JSONException {
		// The type string is fixed here, so callers supply only the version, identifier and
		// display name.
		super(payloadVersion, "DATA_LEAKAGE_PAYLOAD", payloadIdentifier, payloadDisplayName);
	}
	public void setPrintingEnabled(Integer value) throws JSONException {
		// String.valueOf on a null Integer picks the Object overload and yields the text null
		// rather than throwing, so a null value is stored as that string in setters that only
		// convert.
		payload.put("PrintingEnabled", String.valueOf(value));
		payload.put("EdgePrintingEnabled", String.valueOf(value));
	}
	public void setAudioCaptureAllowed(Integer value) throws JSONException {
		payload.put("AudioCaptureAllowed", String.valueOf(value));
	}
	public void setPasswordManagerEnabled(Integer value) throws JSONException {
		payload.put("PasswordManager", String.valueOf(value));
		payload.put("EdgePasswordManager", String.valueOf(value));
	}
	public void setPasswordManagerEnabledinFF(Integer value) throws JSONException {
		payload.put("FFOfferToSavePasswords", String.valueOf(value));
	}
	public void setPasswordManagerEnabledFF(Integer value) throws JSONException {
		payload.put("FFPasswordManagerEnabled", String.valueOf(value));
	}
	public void setSyncDisabled(Integer value) throws JSONException {
		payload.put("SyncDisabled", String.valueOf(value));
		payload.put("FFDisableFirefoxAccounts", String.valueOf(value));
		payload.put("EdgeSyncDisabled", String.valueOf(value));
	}
	public void setEnableMediaRouter(Integer value) throws JSONException {
		payload.put("EnableMediaRouter", String.valueOf(value));
		payload.put("EdgeEnableMediaRouter", String.valueOf(value));
		// Screenshot keys take the inverse of the media-router value: 1 becomes 0 and 0 becomes 1,
		// while any other number such as 2 passes through unchanged. A null value has already been
		// written above as text, but it throws NullPointerException here on unboxing.
		if(value == 1){
			value = 0;
		}
		else if(value == 0){
			value = 1;
		}
		payload.put("DisableScreenshots", String.valueOf(value));
		payload.put("EdgeDisableScreenshots", String.valueOf(value));
		payload.put("FFDisableFirefoxScreenshots", String.valueOf(value));
	}
	public void setVideoCaptureAllowed(Integer value) throws JSONException {
		payload.put("VideoCaptureAllowed", String.valueOf(value));
	}
	public void setAllowFileSelectionDialog(Integer value) throws JSONException {
		payload.put("AllowFileSelectionDialogs", String.valueOf(value));
		payload.put("EdgeAllowFileSelectionDialogs", String.valueOf(value));
	}
	public void setAllowAutoFillIE(Integer value) throws JSONException {
		String payloadValue = "-1";
		// Maps 0 to no and 1 to yes; any other number leaves the -1 placeholder in the key.
		if(value == 0){
			payloadValue = "no";
		}
		else if(value == 1){
			payloadValue = "yes";
		}
		payload.put("AllowAutofill", String.valueOf(payloadValue));
	}
	public void setAllowAutoFillAddressChrome(Integer value) throws JSONException {
		payload.put("AutofillAddressEnabled", String.valueOf(value));
		payload.put("EdgeAutofillAddressEnabled", String.valueOf(value));
	}
	public void setAllowAutoFillCreditCardChrome(Integer value) throws JSONException {
		payload.put("AutofillCreditCardEnabled", String.valueOf(value));
		payload.put("EdgeAutofillCreditCardEnabled", String.valueOf(value));
	}
	public void setAllowPasswordManagerIE(Integer value) throws JSONException {
		String payloadValue = "-1";
		if(value == 0){
			payloadValue = "no";
		}
		else if(value == 1){
			payloadValue = "yes";
		}
		payload.put("AllowPasswordManager", String.valueOf(payloadValue));
	}
	public void setSavingBrowsingHistoryDisabled(Integer value) throws JSONException {
		payload.put("SavingBrowserHistoryDisabled", String.valueOf(value));
		payload.put("EdgeSavingBrowserHistoryDisabled", String.valueOf(value));
	}
	public void setSavingBrowsingHistoryDisabledInFF(Integer value) throws JSONException {
		payload.put("FFSanitizeOnShutdown", String.valueOf(value));
	}
	public void setAllowThirdPartyCookies(Integer value) throws JSONException {
		// One input drives two encodings: FF gets a mode word and the Chrome and Edge keys get a
		// block flag. For example, 2 gives from-visited and 0, 0 gives never and 1, and an
		// unmatched value such as 3 leaves -1 in all three keys.
		String val = "-1", chromeVal = "-1";
		if(value == 1){
			val = "always";
			chromeVal = "0";
		}
		else if(value == 0){
			val = "never";
			chromeVal = "1";
		}
		else if(value == 2){
			val = "from-visited";
			chromeVal = "0";
		}
		payload.put("FFAcceptThirdPartyCookies", val);
		payload.put("BlockThirdPartyCookies", chromeVal);
		payload.put("EdgeBlockThirdPartyCookies", chromeVal);
	}
	public void setSitePerProcess(Integer value) throws JSONException {
		payload.put("SitePerProcess", String.valueOf(value));
		payload.put("EdgeSitePerProcess", String.valueOf(value));
	}
	public void setNetworkPrediction(Integer value) throws JSONException {
		// Only 1 is remapped, to 2, so 0 is written as 0 and the value 1 itself never reaches
		// these keys.
		if(value == 1){
			value = 2;
		}
		payload.put("NetworkPredictionOptions", String.valueOf(value));
		payload.put("EdgeNetworkPredictionOptions", String.valueOf(value));
	}
	public void setPromptForDownload(Integer value) throws JSONException {
		payload.put("PromptForDownloadLocation", String.valueOf(value));
		payload.put("EdgePromptForDownloadLocation", String.valueOf(value));
	}
	public void setAllowDeletingHistory(Integer value) throws JSONException {
		payload.put("AllowDeletingBrowserHistory", String.valueOf(value));
		payload.put("EdgeAllowDeletingBrowserHistory", String.valueOf(value));
	}
	
	public void setBackgroundModeEnabed(Integer value) throws JSONException {
		payload.put("BackgroundModeEnabled", String.valueOf(value));
		payload.put("EdgeBackgroundModeEnabled", String.valueOf(value));
	}
	
	public void setMetricsReportingEnabled(Integer value) throws JSONException {
		payload.put("MetricsReportingEnabled", String.valueOf(value));
		payload.put("EdgeMetricsReportingEnabled", String.valueOf(value));
	}
	public void setSearchSuggestEnabled(Integer value) throws JSONException {
		payload.put("SearchSuggestEnabled", String.valueOf(value));
		payload.put("EdgeSearchSuggestEnabled", String.valueOf(value));
	}
	
	public void setPayloadContent() throws JSONException{
		// Passes the same JSONObject the setters fill to the inherited setPayloadContent overload
		// that takes it.
		this.setPayloadContent(this.payload);
	}

}
