package com.me.bmp.server.transform.chrome;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.dd.plist.NSDictionary;
import com.me.bmp.server.config.BSPSecurityRestrictionParamsUtil;
import com.me.bmp.server.config.ConfigRetriever;
import com.me.bmp.server.payload.IOSPayload;
import com.me.devicemanagement.framework.server.util.SyMUtil;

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
	 * Column and policy key of the on/off settings: 1 is written as true, any other value as false.
	 */
	private static final String[][] FLAG_POLICIES = {
		{"ALLOW_OUTDATED_PLUGINS", "AllowOutdatedPlugins"}, {"DISABLE_SCREENSHOTS", "DisableScreenshots"},
		{"PRINTING_ENABLED", "PrintingEnabled"}, {"SSL_ERROR_OVERRIDE_ALLOWED", "SSLErrorOverrideAllowed"},
		{"ENABLE_MEDIA_ROUTER", "EnableMediaRouter"}, {"SHOW_CAST_ICON_IN_TOOLBAR", "ShowCastIconInToolbar"},
		{"DISABLE_SAFE_BROWSING_PROCEED_ANYWAY", "DisableSafeBrowsingProceedAnyway"},
		{"ALLOW_FILE_SELECTION_DIALOGS", "AllowFileSelectionDialogs"}, {"BLOCK_THIRDPARTY_COOKIES", "BlockThirdPartyCookies"},
		{"DISABLE_3D_APIS", "Disable3DAPIs"}, {"FORCE_GOOGLE_SAFE_SEARCH", "ForceGoogleSafeSearch"},
		{"HARDWARE_ACCELERATION_MODE_ENABLED", "HardwareAccelerationModeEnabled"},
		{"SAVING_BROWSER_HISTORY_DISABLED", "SavingBrowserHistoryDisabled"},
		{"TASK_MANAGER_END_PROCESS_ENABLED", "TaskManagerEndProcessEnabled"},
		{"CLOUD_PRINT_SUBMIT_ENABLED", "CloudPrintSubmitEnabled"}, {"CLOUD_PRINT_PROXY_ENABLED", "CloudPrintProxyEnabled"},
		{"QUIC_ALLOWED", "QuicAllowed"}, {"DESKTOP_SHARING_HUB_ENABLED", "DesktopSharingHubEnabled"},
		{"BROWSER_NETWORK_TIME_QUERIES_ENABLED", "BrowserNetworkTimeQueriesEnabled"},
		{"AUDIO_SANDBOX_ENABLED", "AudioSandboxEnabled"}, {"DNS_INTERCEPTION_CHECKS_ENABLED", "DNSInterceptionChecksEnabled"},
		{"COMPONENT_UPDATES_ENABLED", "ComponentUpdatesEnabled"},
		{"ENABLE_ONLINE_REVOCATION_CHECKS", "EnableOnlineRevocationChecks"},
		{"COMMAND_LINE_FLAG_SECURITY_WARNINGS_ENABLED", "CommandLineFlagSecurityWarningsEnabled"},
		{"ENTERPRISE_HARDWARE_PLATFORM_API_ENABLED", "EnterpriseHardwarePlatformAPIEnabled"},
		{"SUPPRESS_UNSUPPORTED_OS_WARNING", "SuppressUnsupportedOSWarning"},
		{"PAYMENT_METHOD_QUERY_ENABLED", "PaymentMethodQueryEnabled"},
		{"ALTERNATE_ERROR_PAGES_ENABLED", "AlternateErrorPagesEnabled"}, {"TRANSLATE_ENABLED", "TranslateEnabled"},
		{"USER_FEEDBACK_ALLOWED", "UserFeedbackAllowed"}, {"SPELL_CHECK_SERVICE_ENABLED", "SpellCheckServiceEnabled"},
		{"WEBRTC_EVENT_LOG_COLLECTION_ALLOWED", "WebRtcEventLogCollectionAllowed"},
		{"BLOCK_EXTERNAL_EXTENSIONS", "BlockExternalExtensions"},
		{"SAFE_BROWSING_FOR_TRUSTED_SOURCES_ENABLED", "SafeBrowsingForTrustedSourcesEnabled"},
		{"ALLOW_CROSS_ORIGIN_AUTH_PROMPT", "AllowCrossOriginAuthPrompt"},
		{"ONLINE_REVOCATION_CHECKS_FOR_LOCAL_ANCHORS", "RequireOnlineRevocationChecksForLocalAnchors"},
		{"GLOBALLY_SCOPE_HTTP_AUTH_CACHE_ENABLED", "GloballyScopeHTTPAuthCacheEnabled"},
		{"SAFE_BROWSING_EXT_REPORT_ENABLED", "SafeBrowsingExtendedReportingEnabled"},
		{"PRIVACY_SANDBOX_PROMPT_ENABLED", "PrivacySandboxPromptEnabled"},
		{"PRIVACY_SANDBOX_AD_TOPICS_ENABLED", "PrivacySandboxAdTopicsEnabled"},
		{"PRIVACY_SANDBOX_AD_MEASUREMENT_ENABLED", "PrivacySandboxAdMeasurementEnabled"},
		{"PRIVACY_SANDBOX_SITE_ENABLED_ADS_ENABLED", "PrivacySandboxSiteEnabledAdsEnabled"}};

	/**
	 * Column and policy key of the settings whose stored number is the policy value itself.
	 */
	private static final String[][] VALUE_POLICIES = {
		{"INCOGNITO_MODE_AVAILABILITY", "IncognitoModeAvailability"}, {"SAFE_BROWSING_ENABLED", "SafeBrowsingProtectionLevel"},
		{"FORCE_YOUTUBE_RESTRICT", "ForceYouTubeRestrict"}, {"SAFE_SITES_FILTER_BEHAVIOR", "SafeSitesFilterBehavior"},
		{"CHROME_VARIATIONS", "ChromeVariations"}, {"RELAUNCH_NOTIFICATION", "RelaunchNotification"},
		{"DISK_CACHE_SIZE", "DiskCacheSize"}};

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

				for (String[] policy : FLAG_POLICIES) {
					Integer value = (Integer) row.get(policy[0]);
					if (value != null && value != -1) {
						dict.put(policy[1], value == 1);
					}
				}
				for (String[] policy : VALUE_POLICIES) {
					Integer value = (Integer) row.get(policy[0]);
					if (value != null && value != -1) {
						dict.put(policy[1], value);
					}
				}
				Integer autofill = (Integer) row.get("AUTO_FILL_ENABLED");
				if (autofill != null && autofill != -1) {
					dict.put("AutofillAddressEnabled", autofill == 1);
					dict.put("AutofillCreditCardEnabled", autofill == 1);
				}
				// Stored as "disabled": 1 becomes availability 2 (not allowed), 0 becomes 1
				// (allowed).
				Integer devtoolsdisabled = (Integer) row.get("DEVELOPER_TOOLS_DISABLED");
				if (devtoolsdisabled != null && devtoolsdisabled != -1) {
					dict.put("DeveloperToolsAvailability", devtoolsdisabled == 1 ? 2 : devtoolsdisabled == 0 ? 1 : devtoolsdisabled);
				}
				// A list of disabled sync types takes precedence over the plain sync flag.
				String[] syncDisabledTypes = BSPSecurityRestrictionParamsUtil.getPolicyValuesAsArray(dataObject, 1);
				Integer syncdisabled = (Integer) row.get("SYNC_DISABLED");
				if (syncDisabledTypes.length > 0) {
					dict.put("SyncTypesListDisabled", syncDisabledTypes);
				} else if (syncdisabled != null && syncdisabled != -1) {
					dict.put("SyncDisabled", syncdisabled == 1);
				}
				// Name and URL are sent only as a pair. The provider is enabled when the pair or at
				// least one encoding was sent.
				String defaultSearchProviderName = (String) row.get("DEFAULT_SEARCH_PROVIDER_NAME");
				String defaultSearchProviderUrl = (String) row.get("DEFAULT_SEARCH_PROVIDER_URL");
				String[] defaultSearchProviderEncodings = BSPSecurityRestrictionParamsUtil.getPolicyValuesAsArray(dataObject, 3);
				boolean searchProviderSet = !SyMUtil.isStringEmpty(defaultSearchProviderName) && !SyMUtil.isStringEmpty(defaultSearchProviderUrl);
				if (searchProviderSet) {
					dict.put("DefaultSearchProviderName", defaultSearchProviderName);
					dict.put("DefaultSearchProviderSearchURL", defaultSearchProviderUrl);
				}
				if (defaultSearchProviderEncodings.length > 0) {
					dict.put("DefaultSearchProviderEncodings", defaultSearchProviderEncodings);
				}
				if (searchProviderSet || defaultSearchProviderEncodings.length > 0) {
					dict.put("DefaultSearchProviderEnabled", true);
				}
				// "secure" mode needs templates; "automatic" and "off" take them optionally. Any
				// other mode is dropped.
				String dnsOverHttpsMode = (String) row.get("DNS_OVER_HTTPS_MODE");
				String dnsOverHttpsTemplates = (String) row.get("DNS_OVER_HTTPS_TEMPLATES");
				if (dnsOverHttpsMode != null && !dnsOverHttpsMode.equalsIgnoreCase("--")) {
					if (dnsOverHttpsMode.equals("secure") && !SyMUtil.isStringEmpty(dnsOverHttpsTemplates)) {
						dict.put("DnsOverHttpsMode", dnsOverHttpsMode);
						dict.put("DnsOverHttpsTemplates", dnsOverHttpsTemplates);
					} else if (dnsOverHttpsMode.equals("automatic") || dnsOverHttpsMode.equals("off")) {
						dict.put("DnsOverHttpsMode", dnsOverHttpsMode);
						if (!SyMUtil.isStringEmpty(dnsOverHttpsTemplates)) {
							dict.put("DnsOverHttpsTemplates", dnsOverHttpsTemplates);
						}
					}
				}
				// period in milliseconds, accepted from one hour up to 2000000000
				Integer relaunchNotificationPeriod = (Integer) row.get("RELAUNCH_NOTIFICATION_PERIOD");
				if (relaunchNotificationPeriod != null && relaunchNotificationPeriod >= 3600000 && relaunchNotificationPeriod <= 2000000000) {
					dict.put("RelaunchNotificationPeriod", relaunchNotificationPeriod);
				}
				// An empty list leaves its policy unset.
				String[] authSchemes = BSPSecurityRestrictionParamsUtil.getPolicyValuesAsArray(dataObject, 5);
				if (authSchemes.length > 0) {
					dict.put("AuthSchemes", String.join(",", authSchemes));
				}
				String[] certificateTransparencyEnforcementDisabledForCas = BSPSecurityRestrictionParamsUtil.getPolicyValuesAsArray(dataObject, 2);
				if (certificateTransparencyEnforcementDisabledForCas.length > 0) {
					dict.put("CertificateTransparencyEnforcementDisabledForCas", certificateTransparencyEnforcementDisabledForCas);
				}
				String[] hstsPolicyBypassList = BSPSecurityRestrictionParamsUtil.getPolicyValuesAsArray(dataObject, 4);
				if (hstsPolicyBypassList.length > 0) {
					dict.put("HSTSPolicyBypassList", hstsPolicyBypassList);
				}
				// Only 1 restricts the extension types; other values leave the policy unset.
				Integer blockInsecureExtensionTypes = (Integer) row.get("BLOCK_INSECURE_EXTENSION_TYPES");
				if (blockInsecureExtensionTypes != null && blockInsecureExtensionTypes == 1) {
					dict.put("ExtensionAllowedTypes", new String[] {"extension", "theme", "hosted_app", "platform_app"});
				}
				Integer httpsOnlyMode = (Integer) row.get("HTTPS_ONLY_MODE");
				if (httpsOnlyMode != null && httpsOnlyMode != -1) {
					dict.put("HttpsOnlyMode", httpsOnlyMode == 0 ? "disallowed" : httpsOnlyMode == 1 ? "force_enabled" : "-1");
				}
			}
		} catch (Exception exp) {
			Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2MacChromeSecurityPayload", exp);
		}
		return payload.getPayloadArray();
	}
}
