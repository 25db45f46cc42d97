/*
 * Builds macOS managed-preference payloads for several browsers from the same integer settings
 * used by the JSON data-leakage payload. The constructor creates one IOSPayload per browser domain
 * string plus a ChromiumIOSPayload. Each setter turns its integer into a plist boolean or number
 * and writes it into the matching dictionaries, and the Chromium payload is filled through
 * setProperty. Not every setter touches every browser, and Firefox uses key names that differ from
 * the Chromium-family ones. After the setters have run, getPayloadArray hands the four per-browser
 * payloads to the Chromium payload, which assembles the final array.
 */
package com.me.bmp.server.payload.dataleakagepolicy;

import com.dd.plist.NSDictionary;
import com.me.bmp.server.payload.ChromiumIOSPayload;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacDataLeakagePayload extends IOSPayload {
	/**
	 * One payload per target browser; the setters write into these fields without null checks, so
	 * they rely on the constructor having filled all of them.
	 */
	IOSPayload chromePayload = null;
	IOSPayload firefoxPayload = null;
	IOSPayload edgePayload = null;
	ChromiumIOSPayload chromiumPayload = null;
	IOSPayload ulaaPayload = null;

	/**
	 * There is no explicit super call, so the superclass no-argument constructor runs. All five
	 * payloads share the caller's version, organization, identifier and display name and differ
	 * only in the domain string.
	 */
	public MacDataLeakagePayload(int payloadVersion,String payloadOrganization, String payloadIdentifier, String payloadDisplayName) {
		chromePayload = new IOSPayload(payloadVersion, "com.google.Chrome", payloadOrganization, payloadIdentifier, payloadDisplayName);
		firefoxPayload = new IOSPayload(payloadVersion, "org.mozilla.firefox", payloadOrganization, payloadIdentifier, payloadDisplayName);
		edgePayload = new IOSPayload(payloadVersion, "com.microsoft.Edge", payloadOrganization, payloadIdentifier, payloadDisplayName);
		ulaaPayload =new IOSPayload(payloadVersion, "com.primeum.Browser", payloadOrganization, payloadIdentifier, payloadDisplayName);
		// Firefox gets this flag once at build time rather than in any setter, so it is present
		// even when no Firefox setting is made.
		firefoxPayload.getPayloadDict().put("EnterprisePoliciesEnabled", Boolean.valueOf(true));
		chromiumPayload = new ChromiumIOSPayload(payloadVersion,payloadOrganization, payloadIdentifier, payloadDisplayName);
	}

	public void setPrintingEnabled(Integer value) throws JSONException {
		// Pattern shared by the boolean setters: only 1 yields true, so 0, 2 or -1 all give false,
		// and a null Integer throws NullPointerException at the comparison. Chrome, Ulaa and Edge
		// take a Boolean object in their dictionaries, while the Chromium payload receives the
		// primitive through setProperty.
		boolean val = false;
		if(value==1){
			val = true;
		}
		chromePayload.getPayloadDict().put("PrintingEnabled", Boolean.valueOf(val));
		ulaaPayload.getPayloadDict().put("PrintingEnabled", Boolean.valueOf(val));
		chromiumPayload.setProperty("PrintingEnabled",val);
		edgePayload.getPayloadDict().put("PrintingEnabled",Boolean.valueOf(val));
	}

	public void setAudioCaptureAllowed(Integer value) throws JSONException {
		boolean val = false;
		if(value==1){
			val = true;
		}
		// Audio capture is written only for Chrome and the Chromium payload; the Edge, Ulaa and
		// Firefox dictionaries get no key.
		chromePayload.getPayloadDict().put("AudioCaptureAllowed", Boolean.valueOf(val));
		chromiumPayload.setProperty("AudioCaptureAllowed",val);
	}

	public void setPasswordManagerEnabled(Integer value) throws JSONException {
		boolean val = false;
		if(value==1){
			val = true;
		}
		chromePayload.getPayloadDict().put("PasswordManagerEnabled", Boolean.valueOf(val));
		ulaaPayload.getPayloadDict().put("PasswordManagerEnabled", Boolean.valueOf(val));
		chromiumPayload.setProperty("PasswordManagerEnabled",val);
		edgePayload.getPayloadDict().put("PasswordManagerEnabled",Boolean.valueOf(val));
	}

	public void setPasswordManagerEnabledinFF(Integer value) throws JSONException {
		boolean val = false;
		if(value==1){
			val = true;
		}
		// Firefox uses its own key name here, and it is the only dictionary this setter writes.
		firefoxPayload.getPayloadDict().put("OfferToSaveLogins", Boolean.valueOf(val));
	}

	public void setSyncDisabled(Integer value) throws JSONException {
		boolean val = false;
		if(value==1){
			val = true;
		}
		chromePayload.getPayloadDict().put("SyncDisabled", Boolean.valueOf(val));
		ulaaPayload.getPayloadDict().put("SyncDisabled", Boolean.valueOf(val));
		chromiumPayload.setProperty("SyncDisabled",val);
		// Sync maps to DisableFirefoxAccounts for Firefox, so one input turns off both
		// Chromium-family sync and Firefox accounts.
		firefoxPayload.getPayloadDict().put("DisableFirefoxAccounts", Boolean.valueOf(val));
		edgePayload.getPayloadDict().put("SyncDisabled",Boolean.valueOf(val));
	}

	public void setEnableMediaRouter(Integer value) throws JSONException {
		boolean val = false;
		if(value==1){
			val = true;
		}
		chromePayload.getPayloadDict().put("EnableMediaRouter", Boolean.valueOf(val));
		ulaaPayload.getPayloadDict().put("EnableMediaRouter", Boolean.valueOf(val));
		chromiumPayload.setProperty("EnableMediaRouter",val);
		edgePayload.getPayloadDict().put("EnableMediaRouter",Boolean.valueOf(val));
		// val is reset so that screenshot blocking is true only for exactly 0. Input 1 gives media
		// router true and screenshots false, input 0 gives the reverse, and input 2 gives false
		// for both.
		val = false;
		if(value==0){
			val = true;
		}
		chromePayload.getPayloadDict().put("DisableScreenshots", Boolean.valueOf(val));
		ulaaPayload.getPayloadDict().put("DisableScreenshots", Boolean.valueOf(val));
		chromiumPayload.setProperty("DisableScreenshots",val);
		edgePayload.getPayloadDict().put("DisableScreenshots",Boolean.valueOf(val));
		firefoxPayload.getPayloadDict().put("DisableFirefoxScreenshots", Boolean.valueOf(val));
	}

	public void setVideoCaptureAllowed(Integer value) throws JSONException {
		boolean val = false;
		if(value==1){
			val = true;
		}
		chromePayload.getPayloadDict().put("VideoCaptureAllowed", Boolean.valueOf(val));
		chromiumPayload.setProperty("VideoCaptureAllowed",val);
	}

	public void setAllowFileSelectionDialog(Integer value) throws JSONException {
		boolean val = false;
		if(value==1){
			val = true;
		}
		chromePayload.getPayloadDict().put("AllowFileSelectionDialogs", Boolean.valueOf(val));
		ulaaPayload.getPayloadDict().put("AllowFileSelectionDialogs", Boolean.valueOf(val));
		chromiumPayload.setProperty("AllowFileSelectionDialogs",val);
		edgePayload.getPayloadDict().put("AllowFileSelectionDialogs",Boolean.valueOf(val));
	}

	public void setAllowAutoFillAddressChrome(Integer value) throws JSONException {
		boolean val = false;
		if(value==1){
			val = true;
		}
		chromePayload.getPayloadDict().put("AutofillAddressEnabled", Boolean.valueOf(val));
		ulaaPayload.getPayloadDict().put("AutofillAddressEnabled", Boolean.valueOf(val));
		chromiumPayload.setProperty("AutofillAddressEnabled",val);
		edgePayload.getPayloadDict().put("AutofillAddressEnabled",Boolean.valueOf(val));
	}

	public void setAllowAutoFillCreditCardChrome(Integer value) throws JSONException {
		boolean val = false;
		if(value==1){
			val = true;
		}
		chromePayload.getPayloadDict().put("AutofillCreditCardEnabled", Boolean.valueOf(val));
		ulaaPayload.getPayloadDict().put("AutofillCreditCardEnabled", Boolean.valueOf(val));
		chromiumPayload.setProperty("AutofillCreditCardEnabled",val);
		edgePayload.getPayloadDict().put("AutofillCreditCardEnabled",Boolean.valueOf(val));
	}

	

	public void setSavingBrowsingHistoryDisabled(Integer value) throws JSONException {
		boolean val = false;
		if(value==1){
			val = true;
		}
		chromePayload.getPayloadDict().put("SavingBrowserHistoryDisabled", Boolean.valueOf(val));
		ulaaPayload.getPayloadDict().put("SavingBrowserHistoryDisabled", Boolean.valueOf(val));
		chromiumPayload.setProperty("SavingBrowserHistoryDisabled",val);
		edgePayload.getPayloadDict().put("SavingBrowserHistoryDisabled",Boolean.valueOf(val));
	}

	public void setSavingBrowsingHistoryDisabledInFF(Integer value) throws JSONException {
		boolean val = false;
		if(value==1){
			val = true;
		}
		// Firefox takes this setting as SanitizeOnShutdown, written only to its dictionary.
		firefoxPayload.getPayloadDict().put("SanitizeOnShutdown", Boolean.valueOf(val));
	}

	public void setAllowThirdPartyCookies(Integer value) throws JSONException {
		// The defaults match the allow case, so an unmatched value such as 5 behaves like 1:
		// Firefox gets always and BlockThirdPartyCookies is false.
		String val = "always";
		boolean chromeVal = false;
		if(value==1){
			//allow
			val = "always";
			chromeVal = false;
		}else if(value==0){
			//disallow
			val = "never";
			chromeVal = true;
		}else if(value==2){
			//allow from visited
			val = "from-visited";
			chromeVal = false;
		}
		// Firefox expects the mode nested inside a Cookies dictionary; each call builds a fresh
		// one and puts it under the Cookies key.
		NSDictionary cookieDist = new NSDictionary();
		cookieDist.put("AcceptThirdParty", val);
		firefoxPayload.getPayloadDict().put("Cookies", cookieDist);
		chromePayload.getPayloadDict().put("BlockThirdPartyCookies", Boolean.valueOf(chromeVal));
		ulaaPayload.getPayloadDict().put("BlockThirdPartyCookies", Boolean.valueOf(chromeVal));
		chromiumPayload.setProperty("BlockThirdPartyCookies", chromeVal);
		edgePayload.getPayloadDict().put("BlockThirdPartyCookies", Boolean.valueOf(chromeVal));
	}

	public void setSitePerProcess(Integer value) throws JSONException {
		boolean val = false;
		if(value==1){
			val = true;
		}
		chromePayload.getPayloadDict().put("SitePerProcess", Boolean.valueOf(val));
		ulaaPayload.getPayloadDict().put("SitePerProcess", Boolean.valueOf(val));
		chromiumPayload.setProperty("SitePerProcess",val);
		edgePayload.getPayloadDict().put("SitePerProcess",Boolean.valueOf(val));
	}

	public void setNetworkPrediction(Integer value) throws JSONException {
		// The value is stored as an Integer rather than a Boolean, so 0 stays 0, 1 becomes 2 and
		// any other number is written unchanged.
		if(value==1){// enabled maps to option value 2
			value = 2;
		}
		chromePayload.getPayloadDict().put("NetworkPredictionOptions", value);
		ulaaPayload.getPayloadDict().put("NetworkPredictionOptions", value);
		chromiumPayload.setProperty("NetworkPredictionOptions",value);
		edgePayload.getPayloadDict().put("NetworkPredictionOptions",value);
	}

	public void setPromptForDownload(Integer value) throws JSONException {
		boolean val = false;
		if(value==1){
			val = true;
		}
		chromePayload.getPayloadDict().put("PromptForDownloadLocation", Boolean.valueOf(val));
		ulaaPayload.getPayloadDict().put("PromptForDownloadLocation", Boolean.valueOf(val));
		chromiumPayload.setProperty("PromptForDownloadLocation",val);
		edgePayload.getPayloadDict().put("PromptForDownloadLocation",Boolean.valueOf(val));
	}

	public void setAllowDeletingHistory(Integer value) throws JSONException {
		boolean val = false;
		if(value==1){
			val = true;
		}
		chromePayload.getPayloadDict().put("AllowDeletingBrowserHistory", Boolean.valueOf(val));
		ulaaPayload.getPayloadDict().put("AllowDeletingBrowserHistory", Boolean.valueOf(val));
		chromiumPayload.setProperty("AllowDeletingBrowserHistory",val);
		edgePayload.getPayloadDict().put("AllowDeletingBrowserHistory",Boolean.valueOf(val));
	}

		public void setMetricsReportingEnabled(Integer value) throws JSONException {
		boolean val = false;
		if(value==1){
			val = true;
		}
		chromePayload.getPayloadDict().put("MetricsReportingEnabled", Boolean.valueOf(val));
		ulaaPayload.getPayloadDict().put("MetricsReportingEnabled", Boolean.valueOf(val));
		chromiumPayload.setProperty("MetricsReportingEnabled",val);
		// Edge receives the same flag under a different key name than the other browsers.
		edgePayload.getPayloadDict().put("DiagnosticData",Boolean.valueOf(val));
	}
	public void setSearchSuggestEnabled(Integer value) throws JSONException {
		boolean val = false;
		if(value==1){
			val = true;
		}
		chromePayload.getPayloadDict().put("SearchSuggestEnabled", Boolean.valueOf(val));
		ulaaPayload.getPayloadDict().put("SearchSuggestEnabled", Boolean.valueOf(val));
		chromiumPayload.setProperty("SearchSuggestEnabled",val);
		edgePayload.getPayloadDict().put("SearchSuggestEnabled",Boolean.valueOf(val));
	}
	
	
	public IOSPayload[] getPayloadArray() {
		// Passes the four dictionary payloads in the order Chrome, Firefox, Edge, Ulaa and returns
		// the array the Chromium payload builds from them.
		return chromiumPayload.getChromiumPayloadArray(new IOSPayload[]{chromePayload, firefoxPayload, edgePayload,ulaaPayload});
	}

}
