/*
 * Gathers Firefox control-panel policies into one JSONObject of string values: clear-on-shutdown
 * items, blocked about: pages, feature switches, menu bar, updates, search engine, DNS over HTTPS,
 * feedback and HTTPS-only mode. Most setters store String.valueOf of their argument. A few turn
 * codes into the words their key expects or add a lock flag. setPayloadContent passes the object
 * to the CommonPayload parent under FIREFOX_CONTROLPANEL_PAYLOAD.
 */
package com.me.bmp.server.payload.firefox;

import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class FirefoxSecurityPayload extends CommonPayload {
	JSONObject payload = new JSONObject();

	public FirefoxSecurityPayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, "FIREFOX_CONTROLPANEL_PAYLOAD", payloadIdentifier, payloadDisplayName);
	}

	public void setBrowsingHistory(Integer value) throws JSONException {
		// The sanitize-on-shutdown setters store the integer as text, e.g. 1 becomes "1", with no
		// -1 handling and no lock flag.
		payload.put("FFSanitizeOnShutdownHistory", String.valueOf(value));
	}

	public void setDownloadHistory(Integer value) throws JSONException {
		payload.put("FFSanitizeOnShutdownDownload", String.valueOf(value));
	}

	public void setCookiesAndOtherSiteData(Integer value) throws JSONException {
		payload.put("FFSanitizeOnShutdownCookies", String.valueOf(value));
	}

	public void setCachedImagesAndFiles(Integer value) throws JSONException {
		payload.put("FFSanitizeOnShutdownCache", String.valueOf(value));
	}

	public void setAutofill(Integer value) throws JSONException {
		payload.put("FFSanitizeOnShutdownFormData", String.valueOf(value));
	}

	public void setSiteSettings(Integer value) throws JSONException {
		payload.put("FFSanitizeOnShutdownSiteSettings", String.valueOf(value));
	}

	public void setHostedAppData(Integer value) throws JSONException {
		payload.put("FFSanitizeOnShutdownOfflineApps", String.valueOf(value));
	}

	/**
	 * The block and disable setters from here on also store the integer unchanged as text.
	 */
	public void setBlockAboutAddons(Integer value) throws JSONException {
		payload.put("FFBlockAboutAddons", String.valueOf(value));
	}

	public void setBlockAboutConfig(Integer value) throws JSONException {
		payload.put("FFBlockAboutConfig", String.valueOf(value));
	}

	public void setBlockAboutSupport(Integer value) throws JSONException {
		payload.put("FFBlockAboutSupport", String.valueOf(value));
	}

	public void setDisableDeveloperTools(Integer value) throws JSONException {
		payload.put("FFDisableDeveloperTools", String.valueOf(value));
	}

	public void setDisableBuiltinPDFViewer(Integer value) throws JSONException {
		payload.put("FFDisableBuiltinPDFViewer", String.valueOf(value));
	}

	//Firefox Screenshots
	public void setDisableFirefoxScreenshots(Integer value) throws JSONException {
		payload.put("FFDisableFirefoxScreenshots", String.valueOf(value));
	}

	public void setDisablePrivateBrowsing(Integer value) throws JSONException {
		payload.put("FFDisablePrivateBrowsing", String.valueOf(value));
	}

	public void setDisplayBookmarksToolbar(Integer value) throws JSONException {
		payload.put("FFDisplayBookmarksToolbar", String.valueOf(value));
	}

	public void setDisplayMenuBar(Integer value) throws JSONException {
		// Codes 0 to 3 map to never, always, default-on and default-off; any other code, such as
		// -1, keeps the placeholder "--".
		String action = "--";
		if (value == 0) {
			action = "never";
		} else if (value == 1) {
			action = "always";
		} else if (value == 2) {
			action = "default-on";
		} else if (value == 3) {
			action = "default-off";
		}
		payload.put("FFDisplayMenuBar", action);
	}

	public void setDisableUpdates(Integer value) throws JSONException {
		payload.put("FFDisableAppUpdate", String.valueOf(value));
	}

	public void setHardwareAccelerationModeEnabled(Integer value) throws JSONException {
		payload.put("FFHardwareAcceleration", String.valueOf(value));
	}

	public void setSafeModeDisabled(Integer value) throws JSONException {
		payload.put("FFDisableSafeMode", String.valueOf(value));
	}

	//Search Engine
	public void setDefaultSearchProviderName(String value) {
		// String.valueOf turns a null name into the text "null"; the other search setters pass
		// their value through as is.
		payload.put("FFSearchEngineName", String.valueOf(value));
	}

	public void setDefaultSearchProviderUrl(String value) {
		payload.put("FFURLTemplate", value);
	}

	public void setSearchEngineDefault(String value) {
		payload.put("FFSearchEngineDefault", value);
	}

	public void setDefaultSearchProviderEncodings(String[] array) {
		// An empty array is stored as "-1" (not set); otherwise the entries are joined with
		// commas, so {"UTF-8","Shift_JIS"} becomes "UTF-8,Shift_JIS".
		String comma = array.length == 0 ? "-1" : String.join(",", array);
		payload.put("FFSearchEngineEncoding", comma);
	}

	public void setDnsOverHttps(Integer value) {
		payload.put("FFDNSOverHTTPS", String.valueOf(value));
		// Only 0 and 1 store the lock value "1"; any other value, such as -1, stores "-1" as the
		// lock value.
		if (value == 1 || value == 0) {
			payload.put("FFDNSOverHTTPSLocked", String.valueOf(1));
		} else {
			payload.put("FFDNSOverHTTPSLocked", "-1");
		}
	}

	public void setDnsOverHttpsTemplates(String value) {
		payload.put("FFDNSOverHTTPSProviderURL", value);
	}

	public void setUserFeedbackAllowed(Integer value) {
		// The value is inverted because the stored key disables feedback: allowing (1) stores "0",
		// forbidding (0) stores "1", and other values pass through.
		if (value == 1) {
			value = 0;
		} else if (value == 0) {
			value = 1;
		}
		payload.put("FFDisableFeedbackCommands", String.valueOf(value));
	}

	public void setHttpsOnlyMode(Integer value) {
		String status;
		// 0 becomes "disallowed", 1 becomes "force_enabled", and anything else, e.g. -1, becomes
		// "-1".
		if (value == 0) {
			status = "disallowed";
		} else if (value == 1) {
			status = "force_enabled";
		} else {
			status = "-1";
		}
		payload.put("FFHttpsOnlyMode", status);
	}

	@Override
	public void setPayloadContent() throws JSONException {
		super.setPayloadContent(payload);

	}
}
