package com.me.bmp.server.transform;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.dd.plist.NSDictionary;
import com.me.bmp.server.config.BSPSecurityRestrictionParamsUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Lookups shared by the payload builders.
 */
public class PayloadHandlerUtils {

	private static PayloadHandlerUtils payloadHandlerUtils = null;

	/**
	 * Column and policy key of the on/off settings the Chrome-like and Edge security rows share.
	 */
	private static final String[][] SECURITY_FLAG_POLICIES = {
		{"DISABLE_SCREENSHOTS", "DisableScreenshots"}, {"PRINTING_ENABLED", "PrintingEnabled"},
		{"SSL_ERROR_OVERRIDE_ALLOWED", "SSLErrorOverrideAllowed"}, {"ENABLE_MEDIA_ROUTER", "EnableMediaRouter"},
		{"SHOW_CAST_ICON_IN_TOOLBAR", "ShowCastIconInToolbar"},
		{"ALLOW_FILE_SELECTION_DIALOGS", "AllowFileSelectionDialogs"},
		{"BLOCK_THIRDPARTY_COOKIES", "BlockThirdPartyCookies"}, {"DISABLE_3D_APIS", "Disable3DAPIs"},
		{"FORCE_GOOGLE_SAFE_SEARCH", "ForceGoogleSafeSearch"},
		{"HARDWARE_ACCELERATION_MODE_ENABLED", "HardwareAccelerationModeEnabled"},
		{"SAVING_BROWSER_HISTORY_DISABLED", "SavingBrowserHistoryDisabled"},
		{"TASK_MANAGER_END_PROCESS_ENABLED", "TaskManagerEndProcessEnabled"}, {"QUIC_ALLOWED", "QuicAllowed"},
		{"DESKTOP_SHARING_HUB_ENABLED", "DesktopSharingHubEnabled"},
		{"BROWSER_NETWORK_TIME_QUERIES_ENABLED", "BrowserNetworkTimeQueriesEnabled"},
		{"AUDIO_SANDBOX_ENABLED", "AudioSandboxEnabled"},
		{"DNS_INTERCEPTION_CHECKS_ENABLED", "DNSInterceptionChecksEnabled"},
		{"COMPONENT_UPDATES_ENABLED", "ComponentUpdatesEnabled"},
		{"ENABLE_ONLINE_REVOCATION_CHECKS", "EnableOnlineRevocationChecks"},
		{"COMMAND_LINE_FLAG_SECURITY_WARNINGS_ENABLED", "CommandLineFlagSecurityWarningsEnabled"},
		{"ENTERPRISE_HARDWARE_PLATFORM_API_ENABLED", "EnterpriseHardwarePlatformAPIEnabled"},
		{"SUPPRESS_UNSUPPORTED_OS_WARNING", "SuppressUnsupportedOSWarning"},
		{"PAYMENT_METHOD_QUERY_ENABLED", "PaymentMethodQueryEnabled"},
		{"ALTERNATE_ERROR_PAGES_ENABLED", "AlternateErrorPagesEnabled"}, {"TRANSLATE_ENABLED", "TranslateEnabled"},
		{"USER_FEEDBACK_ALLOWED", "UserFeedbackAllowed"}, {"BLOCK_EXTERNAL_EXTENSIONS", "BlockExternalExtensions"},
		{"ALLOW_CROSS_ORIGIN_AUTH_PROMPT", "AllowCrossOriginAuthPrompt"},
		{"ONLINE_REVOCATION_CHECKS_FOR_LOCAL_ANCHORS", "RequireOnlineRevocationChecksForLocalAnchors"},
		{"GLOBALLY_SCOPE_HTTP_AUTH_CACHE_ENABLED", "GloballyScopeHTTPAuthCacheEnabled"}};

	/**
	 * Column and policy key of the shared settings whose stored number is the policy value itself.
	 */
	private static final String[][] SECURITY_VALUE_POLICIES = {
		{"FORCE_YOUTUBE_RESTRICT", "ForceYouTubeRestrict"}, {"RELAUNCH_NOTIFICATION", "RelaunchNotification"},
		{"DISK_CACHE_SIZE", "DiskCacheSize"}};

	public static PayloadHandlerUtils getInstance() {
		if (payloadHandlerUtils == null) {
			payloadHandlerUtils = new PayloadHandlerUtils();
		}
		return payloadHandlerUtils;
	}

	/**
	 * The SITE_ID of every ConfigSiteRel row of the DataObject linked to the given config data
	 * item, in row order. Only the rows already in the DataObject are read; an item with no linked
	 * site gives an empty list.
	 */
	public List<Long> getSiteUrls(DataObject dataObject, Long configDataItemId) throws DataAccessException {
		Iterator sitesItr = dataObject.getRows("ConfigSiteRel", new Criteria(Column.getColumn("ConfigSiteRel", "CONFIG_DATA_ITEM_ID"), configDataItemId, QueryConstants.EQUAL));
		return DBUtil.getColumnValuesAsList(sitesItr, "SITE_ID");
	}

	/**
	 * Puts the settings of a row that are set (neither null nor -1) under their policy keys: each
	 * pair names the column and the key. A flag is true only for 1; a value policy takes the stored
	 * number itself.
	 */
	public void putPolicies(NSDictionary dict, Row row, String[][] flagPolicies, String[][] valuePolicies) {
		for (String[] policy : flagPolicies) {
			Integer value = (Integer) row.get(policy[0]);
			if (value != null && value != -1) {
				dict.put(policy[1], value == 1);
			}
		}
		for (String[] policy : valuePolicies) {
			Integer value = (Integer) row.get(policy[0]);
			if (value != null && value != -1) {
				dict.put(policy[1], value);
			}
		}
	}

	/**
	 * The security policies the Chrome-like and Edge settings rows share, with the list values of
	 * the configuration's BSPSecurityRestrictionParams rows. An empty list leaves its policy unset.
	 */
	public void putSecurityPolicies(NSDictionary dict, Row row, DataObject dataObject) throws DataAccessException {
		putPolicies(dict, row, SECURITY_FLAG_POLICIES, SECURITY_VALUE_POLICIES);
		Integer autofill = (Integer) row.get("AUTO_FILL_ENABLED");
		if (autofill != null && autofill != -1) {
			dict.put("AutofillAddressEnabled", autofill == 1);
			dict.put("AutofillCreditCardEnabled", autofill == 1);
		}
		// A list of disabled sync types takes precedence over the plain sync flag.
		String[] syncDisabledTypes = BSPSecurityRestrictionParamsUtil.getPolicyValuesAsArray(dataObject, 1);
		Integer syncdisabled = (Integer) row.get("SYNC_DISABLED");
		if (syncDisabledTypes.length > 0) {
			dict.put("SyncTypesListDisabled", syncDisabledTypes);
		} else if (syncdisabled != null && syncdisabled != -1) {
			dict.put("SyncDisabled", syncdisabled == 1);
		}
		// Name and URL are sent only as a pair. The provider is enabled when the pair or at least
		// one encoding was sent.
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
		// "secure" mode needs templates; "automatic" and "off" take them optionally. Any other
		// mode, "--" among them, is dropped.
		String dnsOverHttpsMode = (String) row.get("DNS_OVER_HTTPS_MODE");
		String dnsOverHttpsTemplates = (String) row.get("DNS_OVER_HTTPS_TEMPLATES");
		if ("secure".equals(dnsOverHttpsMode) && !SyMUtil.isStringEmpty(dnsOverHttpsTemplates)) {
			dict.put("DnsOverHttpsMode", dnsOverHttpsMode);
			dict.put("DnsOverHttpsTemplates", dnsOverHttpsTemplates);
		} else if ("automatic".equals(dnsOverHttpsMode) || "off".equals(dnsOverHttpsMode)) {
			dict.put("DnsOverHttpsMode", dnsOverHttpsMode);
			if (!SyMUtil.isStringEmpty(dnsOverHttpsTemplates)) {
				dict.put("DnsOverHttpsTemplates", dnsOverHttpsTemplates);
			}
		}
		// period in milliseconds, accepted from one hour up to 2000000000
		Integer relaunchNotificationPeriod = (Integer) row.get("RELAUNCH_NOTIFICATION_PERIOD");
		if (relaunchNotificationPeriod != null && relaunchNotificationPeriod >= 3600000 && relaunchNotificationPeriod <= 2000000000) {
			dict.put("RelaunchNotificationPeriod", relaunchNotificationPeriod);
		}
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
	}
}
