package com.me.bmp.server.transform.edge;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.dd.plist.NSDictionary;
import com.me.bmp.server.config.BSPSecurityRestrictionParamsUtil;
import com.me.bmp.server.payload.IOSPayload;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mac counterpart of DO2EdgeSecurityContentPayload. It maps EdgeSecurityRestriction rows onto one
 * com.microsoft.Edge payload under the Edge policy names, with typed values: flags become booleans
 * where only 1 means true. The legacy Edge settings (compatibility list, extensions, about:flags)
 * and the Windows updater channels have no Mac policy and are not written.
 */
public class DO2MacEdgeSecurityContentPayload {

	/**
	 * Column and policy key of the on/off settings.
	 */
	private static final String[][] FLAG_POLICIES = {
		{"CLEAR_BROWSING_DATA_ON_EXIT", "ClearBrowsingDataOnExit"}, {"ALLOW_DONOT_TRACK", "MetricsReportingEnabled"},
		{"ALLOW_PASSWORD_MANAGER", "PasswordManagerEnabled"}, {"ALLOW_SMART_SCREEN", "SmartScreenEnabled"},
		{"PREVENT_SMART_SCREEN_PROMPT_OVERRIDE", "PreventSmartScreenPromptOverride"},
		{"PREVENT_SMART_SCREEN_PROMPT_OVERRIDE_FOR_FILES", "PreventSmartScreenPromptOverrideForFiles"},
		{"ALWAYS_AUTHORIZE_PLUGINS", "AlwaysAuthorizePlugins"}, {"DISABLE_SCREENSHOTS", "DisableScreenshots"},
		{"PRINTING_ENABLED", "PrintingEnabled"}, {"SSL_ERROR_OVERRIDE_ALLOWED", "SSLErrorOverrideAllowed"},
		{"ENABLE_MEDIA_ROUTER", "EnableMediaRouter"}, {"SHOW_CAST_ICON_IN_TOOLBAR", "ShowCastIconInToolbar"},
		{"ALLOW_FILE_SELECTION_DIALOGS", "AllowFileSelectionDialogs"}, {"BLOCK_THIRDPARTY_COOKIES", "BlockThirdPartyCookies"},
		{"DISABLE_3D_APIS", "Disable3DAPIs"}, {"FORCE_GOOGLE_SAFE_SEARCH", "ForceGoogleSafeSearch"},
		{"HARDWARE_ACCELERATION_MODE_ENABLED", "HardwareAccelerationModeEnabled"},
		{"SAVING_BROWSER_HISTORY_DISABLED", "SavingBrowserHistoryDisabled"},
		{"TASK_MANAGER_END_PROCESS_ENABLED", "TaskManagerEndProcessEnabled"}, {"QUIC_ALLOWED", "QuicAllowed"},
		{"DESKTOP_SHARING_HUB_ENABLED", "DesktopSharingHubEnabled"},
		{"BROWSER_NETWORK_TIME_QUERIES_ENABLED", "BrowserNetworkTimeQueriesEnabled"},
		{"AUDIO_SANDBOX_ENABLED", "AudioSandboxEnabled"}, {"DNS_INTERCEPTION_CHECKS_ENABLED", "DNSInterceptionChecksEnabled"},
		{"COMPONENT_UPDATES_ENABLED", "ComponentUpdatesEnabled"},
		{"ENABLE_ONLINE_REVOCATION_CHECKS", "EnableOnlineRevocationChecks"},
		{"COMMAND_LINE_FLAG_SECURITY_WARNINGS_ENABLED", "CommandLineFlagSecurityWarningsEnabled"},
		{"ENTERPRISE_HARDWARE_PLATFORM_API_ENABLED", "EnterpriseHardwarePlatformAPIEnabled"},
		{"SUPPRESS_UNSUPPORTED_OS_WARNING", "SuppressUnsupportedOSWarning"},
		{"PAYMENT_METHOD_QUERY_ENABLED", "PaymentMethodQueryEnabled"},
		{"ALTERNATE_ERROR_PAGES_ENABLED", "AlternateErrorPagesEnabled"}, {"TRANSLATE_ENABLED", "TranslateEnabled"},
		{"USER_FEEDBACK_ALLOWED", "UserFeedbackAllowed"}, {"BLOCK_EXTERNAL_EXTENSIONS", "BlockExternalExtensions"},
		{"SMART_SCREEN_FOR_TRUSTED_DOWNLOADS_ENABLED", "SmartScreenForTrustedDownloadsEnabled"},
		{"ALLOW_CROSS_ORIGIN_AUTH_PROMPT", "AllowCrossOriginAuthPrompt"},
		{"ONLINE_REVOCATION_CHECKS_FOR_LOCAL_ANCHORS", "RequireOnlineRevocationChecksForLocalAnchors"},
		{"GLOBALLY_SCOPE_HTTP_AUTH_CACHE_ENABLED", "GloballyScopeHTTPAuthCacheEnabled"},
		{"SHOW_MICROSOFT_REWARDS", "ShowMicrosoftRewards"}, {"SMART_SCREEN_PUA_ENABLED", "SmartScreenPuaEnabled"},
		{"EDGE_SHOPPING_ASSISTANT_ENABLED", "EdgeShoppingAssistantEnabled"}, {"WALLET_DONATION_ENABLED", "WalletDonationEnabled"},
		{"SHOW_RECOMMENDATIONS_ENABLED", "ShowRecommendationsEnabled"}, {"STARTUP_BOOST_ENABLED", "StartupBoostEnabled"}};

	/**
	 * Column and policy key of the settings whose stored number is the policy value itself.
	 */
	private static final String[][] VALUE_POLICIES = {
		{"FORCE_YOUTUBE_RESTRICT", "ForceYouTubeRestrict"}, {"RELAUNCH_NOTIFICATION", "RelaunchNotification"},
		{"DISK_CACHE_SIZE", "DiskCacheSize"}};

	/**
	 * Null and -1 leave a policy unset. Each row builds a fresh payload, so with several rows the
	 * last one wins. Exceptions are logged at WARNING and the payload built so far is returned.
	 */
	public IOSPayload[] createPayload(DataObject dataObject) {
		IOSPayload payload = null;
		try {
			Iterator itr = dataObject.getRows("EdgeSecurityRestriction");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				payload = new IOSPayload(1, "com.microsoft.Edge", "MDM", "EdgeSecurity Restriction Policy", "Edge Security");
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
				// 0 (On) becomes availability 1 (allowed) and 1 (Off) becomes 2 (not allowed).
				Integer devtools = (Integer) row.get("ALLOW_DEVELOPER_TOOLS");
				if (devtools != null && devtools != -1) {
					dict.put("DeveloperToolsAvailability", devtools == 0 ? 1 : devtools == 1 ? 2 : devtools);
				}
				// Stored as 0 off, 1 on; Edge counts 0 as available and 1 as disabled.
				Integer inprivate = (Integer) row.get("ALLOW_IN_PRIVATE");
				if (inprivate != null && inprivate != -1) {
					dict.put("InPrivateModeAvailability", inprivate == 1 ? 0 : 1);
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
				if (dnsOverHttpsMode != null) {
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
				// As on Windows, 1 becomes 2 (always upgrade); other values pass through.
				Integer httpsOnlyMode = (Integer) row.get("HTTPS_ONLY_MODE");
				if (httpsOnlyMode != null && httpsOnlyMode != -1) {
					dict.put("AutomaticHttpsDefault", httpsOnlyMode == 1 ? 2 : httpsOnlyMode);
				}
			}
		} catch (Exception exp) {
			Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2MacEdgeSecurityContentPayload", exp);
		}
		return payload.getPayloadArray();
	}
}
