package com.me.bmp.server.transform.chrome;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.dd.plist.NSDictionary;
import com.me.bmp.server.config.ConfigRetriever;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.transform.PayloadHandlerUtils;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps the ChromeSecurityRestriction rows of a DataObject, plus its list-valued policy entries,
 * onto one Mac payload of the browser domain given by the config id (Chrome or Ulaa). The keys
 * and value forms are those the Chromium builder writes.
 */
public class DO2MacChromeSecurityPayload {

	/**
	 * Column and policy key of the on/off settings only Chrome-like browsers have: 1 is written as
	 * true, any other value as false. PayloadHandlerUtils.putSecurityPolicies writes the shared ones.
	 */
	private static final String[][] FLAG_POLICIES = {
		{"ALLOW_OUTDATED_PLUGINS", "AllowOutdatedPlugins"},
		{"DISABLE_SAFE_BROWSING_PROCEED_ANYWAY", "DisableSafeBrowsingProceedAnyway"},
		{"CLOUD_PRINT_SUBMIT_ENABLED", "CloudPrintSubmitEnabled"}, {"CLOUD_PRINT_PROXY_ENABLED", "CloudPrintProxyEnabled"},
		{"SPELL_CHECK_SERVICE_ENABLED", "SpellCheckServiceEnabled"},
		{"WEBRTC_EVENT_LOG_COLLECTION_ALLOWED", "WebRtcEventLogCollectionAllowed"},
		{"SAFE_BROWSING_FOR_TRUSTED_SOURCES_ENABLED", "SafeBrowsingForTrustedSourcesEnabled"},
		{"SAFE_BROWSING_EXT_REPORT_ENABLED", "SafeBrowsingExtendedReportingEnabled"},
		{"PRIVACY_SANDBOX_PROMPT_ENABLED", "PrivacySandboxPromptEnabled"},
		{"PRIVACY_SANDBOX_AD_TOPICS_ENABLED", "PrivacySandboxAdTopicsEnabled"},
		{"PRIVACY_SANDBOX_AD_MEASUREMENT_ENABLED", "PrivacySandboxAdMeasurementEnabled"},
		{"PRIVACY_SANDBOX_SITE_ENABLED_ADS_ENABLED", "PrivacySandboxSiteEnabledAdsEnabled"}};

	/**
	 * Column and policy key of the Chrome settings whose stored number is the policy value itself.
	 */
	private static final String[][] VALUE_POLICIES = {
		{"INCOGNITO_MODE_AVAILABILITY", "IncognitoModeAvailability"},
		{"SAFE_BROWSING_ENABLED", "SafeBrowsingProtectionLevel"},
		{"SAFE_SITES_FILTER_BEHAVIOR", "SafeSitesFilterBehavior"}, {"CHROME_VARIATIONS", "ChromeVariations"}};

	/**
	 * Null and -1 leave a policy unset, so only configured settings reach the payload. Each row
	 * builds a fresh payload, so with several rows the last one wins. Exceptions are logged at
	 * WARNING and the payload built so far is returned.
	 */
	public IOSPayload[] createPayload(DataObject dataObject) {
		IOSPayload payload = null;
		try {
			Iterator iterator = dataObject.getRows("ChromeSecurityRestriction");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Row dataRow = dataObject.getFirstRow("ConfigData");
				int payloadId = dataRow.get("CONFIG_ID") == null ? 0 : (int) dataRow.get("CONFIG_ID");
				String label = dataRow.get("LABEL") == null ? "" : (String) dataRow.get("LABEL");
				payload = new IOSPayload(1, ConfigRetriever.getPayloadForIOS(payloadId), "MDM", label, label);
				NSDictionary dict = payload.getPayloadDict();

				PayloadHandlerUtils.getInstance().putPolicies(dict, row, FLAG_POLICIES, VALUE_POLICIES);
				// Stored as "disabled": 1 becomes availability 2 (not allowed), 0 becomes 1
				// (allowed).
				Integer devtoolsdisabled = (Integer) row.get("DEVELOPER_TOOLS_DISABLED");
				if (devtoolsdisabled != null && devtoolsdisabled != -1) {
					dict.put("DeveloperToolsAvailability", devtoolsdisabled == 1 ? 2 : devtoolsdisabled == 0 ? 1 : devtoolsdisabled);
				}
				PayloadHandlerUtils.getInstance().putSecurityPolicies(dict, row, dataObject);
				Integer httpsOnlyMode = (Integer) row.get("HTTPS_ONLY_MODE");
				if (httpsOnlyMode != null && httpsOnlyMode != -1) {
					dict.put("HttpsOnlyMode", httpsOnlyMode == 0 ? "disallowed" : httpsOnlyMode == 1 ? "force_enabled" : "-1");
				}
			}
		} catch (Exception exp) {
			Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2MacChromeSecurityPayload", exp);
		}
		return payload == null ? null : payload.getPayloadArray();
	}
}
