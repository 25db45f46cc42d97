/*
 * Collects a large set of Chrome security, privacy, network and update policies into one private
 * JSONObject, one key per setter. setPayloadContent must run last so that CommonPayload receives
 * it. Most Integer setters store String.valueOf(value). A few remap values first (developer tools,
 * HTTPS-only mode, extension types), and list setters write "-1" for an empty JSONArray.
 */
package com.me.bmp.server.payload.chrome;

import com.me.bmp.server.payload.CommonPayload;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChromeSecuritySettingPayload extends CommonPayload {

	/**
	 * Repeated writes to one key keep only the last value. This matters for the overloads that
	 * share a key.
	 */
	JSONObject payload = new JSONObject();

	public ChromeSecuritySettingPayload(String payloadVersion, String payloadType, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, payloadType, payloadIdentifier, payloadDisplayName);
	}

	/**
	 * The JSONArray overload stores the array as is, so an empty array stays []. The Integer
	 * overload below writes the same key as a string, and whichever is called last wins.
	 */
	public void setClearBrowsingDataOnExitList(JSONArray value) throws JSONException {
		payload.put("ClearBrowsingDataOnExitList", value);
	}

	public void setClearBrowsingDataOnExitList(Integer value) throws JSONException {
		payload.put("ClearBrowsingDataOnExitList", String.valueOf(value));
	}

	/**
	 * One input drives two keys: both AutofillAddressEnabled and AutofillCreditCardEnabled receive
	 * the same string.
	 */
	public void setAllowAutoFillChrome(Integer value) throws JSONException {
		payload.put("AutofillAddressEnabled", String.valueOf(value));
		payload.put("AutofillCreditCardEnabled", String.valueOf(value));
	}

	/**
	 * Inverts the 0/1 flag onto the availability scale: 1 is written as "2" and 0 as "1". Any
	 * other value passes through unchanged, and null fails on unboxing.
	 */
	public void setDeveloperToolsDisabled(Integer value) throws JSONException {
		if(value == 1) {
			value = 2;
		}
		else if(value == 0) {
			value = 1;
		}
		payload.put("DeveloperToolsAvailability", String.valueOf(value));
	}

	public void setDisableScreenshots(Integer value) throws JSONException {
		payload.put("DisableScreenshots", String.valueOf(value));
	}

	public void setDisableSafeBrowsingProceedAnyway(Integer value) throws JSONException {
		payload.put("DisableSafeBrowsingProceedAnyway", String.valueOf(value));
	}

	public void setIncognitoModeAvailability(Integer value) throws JSONException {
		payload.put("IncognitoModeAvailability", String.valueOf(value));
	}

	public void setSafeBrowsingEnabled(Integer value) throws JSONException {
		payload.put("SafeBrowsingEnabled", String.valueOf(value));
	}

	public void setPrintingEnabled(Integer value) throws JSONException {
		payload.put("PrintingEnabled", String.valueOf(value));
	}

	public void setSyncDisabled(Integer value) throws JSONException {
		payload.put("SyncDisabled", String.valueOf(value));
	}

	public void setSSLErrorOverrideAllowed(Integer value) throws JSONException {
		payload.put("SSLErrorOverrideAllowed", String.valueOf(value));
	}

	public void setEnableMediaRouter(Integer value) throws JSONException {
		payload.put("EnableMediaRouter", String.valueOf(value));
	}

	public void setShowCastIconInToolbar(Integer value) throws JSONException {
		payload.put("ShowCastIconInToolbar", String.valueOf(value));
	}

	public void setAllowFileSelectionDialogs(Integer value) throws JSONException {
		payload.put("AllowFileSelectionDialogs", String.valueOf(value));
	}

	public void setBlockThirdPartyCookies(Integer value) throws JSONException {
		payload.put("BlockThirdPartyCookies", String.valueOf(value));
	}

	public void setDisable3DAPIs(Integer value) throws JSONException {
		payload.put("Disable3DAPIs", String.valueOf(value));
	}

	public void setForceGoogleSafeSearch(Integer value) throws JSONException {
		payload.put("ForceGoogleSafeSearch", String.valueOf(value));
	}

	public void setForceYouTubeRestrict(Integer value) throws JSONException {
		payload.put("ForceYouTubeRestrict", String.valueOf(value));
	}

	public void setHardwareAccelerationModeEnabled(Integer value) throws JSONException {
		payload.put("HardwareAccelerationModeEnabled", String.valueOf(value));
	}

	public void setSavingBrowserHistoryDisabled(Integer value) throws JSONException {
		payload.put("SavingBrowserHistoryDisabled", String.valueOf(value));
	}

	public void setTaskManagerEndProcessEnabled(Integer value) throws JSONException {
		payload.put("TaskManagerEndProcessEnabled", String.valueOf(value));
	}

	/**
	 * Writes the key GoogleUpdate as the string of the value.
	 */
	public void setGoogleUpdates(Integer value) throws JSONException {
		payload.put("GoogleUpdate", String.valueOf(value));
	}

	public void setAllowInstallChromeDev(Integer value) throws JSONException {
		payload.put("AllowInstallChromeDev", String.valueOf(value));
	}

	public void setAllowInstallChromeBeta(Integer value) throws JSONException {
		payload.put("AllowInstallChromeBeta", String.valueOf(value));
	}

	public void setAllowInstallChromeCanary(Integer value) throws JSONException {
		payload.put("AllowInstallChromeCanary", String.valueOf(value));
	}

	/**
	 * An empty list becomes "-1"; otherwise the JSONArray is stored directly.
	 */
	public void setSyncTypeDisabledList(JSONArray value) {
		payload.put("SyncTypesListDisabled", value.isEmpty() ? "-1" : value);
	}

	/**
	 * Unlike the other Integer setters, this stores the Integer object itself, not its string
	 * form. A null value therefore removes the key.
	 */
	public void setSyncTypeDisabledList(Integer value) {
		payload.put("SyncTypesListDisabled", value);
	}

	public void setQuicAllowed(Integer value) {
		payload.put("QuicAllowed", String.valueOf(value));
	}

	public void setDesktopSharingHubEnabled(Integer value) {
		payload.put("DesktopSharingHubEnabled", String.valueOf(value));
	}

	/**
	 * The search provider name, URL and DNS-over-HTTPS strings are stored as given. A null string
	 * removes the key under org.json's put.
	 */
	public void setDefaultSearchProviderName(String value) {
		payload.put("DefaultSearchProviderName", value);
	}

	public void setDefaultSearchProviderUrl(String value) {
		payload.put("DefaultSearchProviderSearchURL", value);
	}

	public void setDefaultSearchProviderEnabled(Integer value) {
		payload.put("DefaultSearchProviderEnabled", String.valueOf(value));
	}

	/**
	 * An empty encodings array is written as "-1", the same rule as the other list setters.
	 */
	public void setDefaultSearchProviderEncodings(JSONArray value){
		payload.put("DefaultSearchProviderEncodings", value.isEmpty() ? "-1" : value);
	}

	public void setDnsOverHttpsMode(String value) {
		payload.put("DnsOverHttpsMode", value);
	}

	public void setDnsOverHttpsTemplates(String value) {
		payload.put("DnsOverHttpsTemplates", value);
	}

	public void setBrowserNetworkTimeQueriesEnabled(Integer value) throws JSONException {
		payload.put("BrowserNetworkTimeQueriesEnabled", String.valueOf(value));
	}

	public void setAudioSandboxEnabled(Integer value) throws JSONException {
		payload.put("AudioSandboxEnabled", String.valueOf(value));
	}

	public void setSafeSitesFilterBehavior(Integer value) throws JSONException {
		payload.put("SafeSitesFilterBehavior", String.valueOf(value));
	}

	public void setChromeVariations(Integer value) throws JSONException {
		payload.put("ChromeVariations", String.valueOf(value));
	}

	public void setDNSInterceptionChecksEnabled(Integer value) throws JSONException {
		payload.put("DNSInterceptionChecksEnabled", String.valueOf(value));
	}

	public void setComponentUpdatesEnabled(Integer value) throws JSONException {
		payload.put("ComponentUpdatesEnabled", String.valueOf(value));
	}

	public void setEnableOnlineRevocationChecks(Integer value) throws JSONException {
		payload.put("EnableOnlineRevocationChecks", String.valueOf(value));
	}

	public void setCommandLineFlagSecurityWarningsEnabled(Integer value) throws JSONException {
		payload.put("CommandLineFlagSecurityWarningsEnabled", String.valueOf(value));
	}

	public void setEnterpriseHardwarePlatformAPIEnabled(Integer value) throws JSONException {
		payload.put("EnterpriseHardwarePlatformAPIEnabled", String.valueOf(value));
	}

	public void setSuppressUnsupportedOSWarning(Integer value) throws JSONException {
		payload.put("SuppressUnsupportedOSWarning", String.valueOf(value));
	}

	public void setRelaunchNotification(Integer value) throws JSONException {
		payload.put("RelaunchNotification", String.valueOf(value));
	}

	/**
	 * The period is not validated or range-checked; the number is written as text, so 3600 gives
	 * "3600".
	 */
	public void setRelaunchNotificationPeriod(Integer value) throws JSONException {
		payload.put("RelaunchNotificationPeriod", String.valueOf(value));
	}

	public void setPaymentMethodQueryEnabled(Integer value) throws JSONException {
		payload.put("PaymentMethodQueryEnabled", String.valueOf(value));
	}

	public void setAlternateErrorPagesEnabled(Integer value) throws JSONException {
		payload.put("AlternateErrorPagesEnabled", String.valueOf(value));
	}

	public void setTranslateEnabled(Integer value) throws JSONException {
		payload.put("TranslateEnabled", String.valueOf(value));
	}

	public void setUrlKeyedAnonymizedDataCollectionEnabled(Integer value) throws JSONException {
		payload.put("UrlKeyedAnonymizedDataCollectionEnabled", String.valueOf(value));
	}

	public void setUserFeedbackAllowed(Integer value) throws JSONException {
		payload.put("UserFeedbackAllowed", String.valueOf(value));
	}

	public void setSpellCheckServiceEnabled(Integer value) throws JSONException {
		payload.put("SpellCheckServiceEnabled", String.valueOf(value));
	}

	public void setWebRtcEventLogCollectionAllowed(Integer value) throws JSONException {
		payload.put("WebRtcEventLogCollectionAllowed", String.valueOf(value));
	}

	public void setRemoteAccessHostAllowRemoteAccessConnections(Integer value) throws JSONException {
		payload.put("RemoteAccessHostAllowRemoteAccessConnections", String.valueOf(value));
	}

	public void setBlockExternalExtensions(Integer value) throws JSONException {
		payload.put("BlockExternalExtensions", String.valueOf(value));
	}

	public void setSafeBrowsingForTrustedSourcesEnabled(Integer value) throws JSONException {
		payload.put("SafeBrowsingForTrustedSourcesEnabled", String.valueOf(value));
	}

	/**
	 * Only 1 writes an allow-list of four extension types (extension, theme, hosted_app,
	 * platform_app). Every other value writes "-1", and null fails on unboxing.
	 */
	public void setBlockInsecureExtensionTypes(Integer value) {
		if (value == 1) {
			payload.put("ExtensionAllowedTypes", new JSONArray(Arrays.asList("extension", "theme", "hosted_app", "platform_app")));
		} else {
			payload.put("ExtensionAllowedTypes", "-1");
		}
	}

	public void setAllowCrossOriginAuthPrompt(Integer value) {
		payload.put("AllowCrossOriginAuthPrompt", String.valueOf(value));
	}

	/**
	 * Joins the schemes with commas, so {"basic", "ntlm"} becomes "basic,ntlm". An empty array
	 * writes "--", and a null array throws on length.
	 */
	public void setAuthSchemes(String[] value) {
		if(value.length>0) {
			String authSchemes = String.join(",", value);
			payload.put("AuthSchemes", authSchemes);
		}
		else {
			payload.put("AuthSchemes", "--");
		}
	}

	/**
	 * The cache size is written as text with no unit conversion.
	 */
	public void setDiskCacheSize(Integer value) {
		payload.put("DiskCacheSize", String.valueOf(value));
	}

	public void setRequireOnlineRevocationChecksForLocalAnchors(Integer value) {
		payload.put("RequireOnlineRevocationChecksForLocalAnchors", String.valueOf(value));
	}

	public void setGloballyScopeHTTPAuthCacheEnabled(Integer value) {
		payload.put("GloballyScopeHTTPAuthCacheEnabled", String.valueOf(value));
	}

	/**
	 * The CA list and HSTS bypass list both follow the empty-array-to-"-1" rule.
	 */
	public void setCertificateTransparencyEnforcementDisabledForCas(JSONArray value) {
		payload.put("CertificateTransparencyEnforcementDisabledForCas", value.isEmpty() ? "-1" : value);
	}

	public void setHSTSPolicyBypassList(JSONArray value) {
		payload.put("HSTSPolicyBypassList", value.isEmpty() ? "-1" : value);
	}

	public void setSafeBrowsingExtendedReportingEnabled(Integer value) {
		payload.put("SafeBrowsingExtendedReportingEnabled", String.valueOf(value));
	}

	/**
	 * The four Privacy Sandbox flags are separate keys, each holding the string of its Integer.
	 */
	public void setPrivacySandboxPromptEnabled(Integer value) {
		payload.put("PrivacySandboxPromptEnabled", String.valueOf(value));
	}

	public void setPrivacySandboxAdTopicsEnabled(Integer value) {
		payload.put("PrivacySandboxAdTopicsEnabled", String.valueOf(value));
	}

	public void setPrivacySandboxAdMeasurementEnabled(Integer value) {
		payload.put("PrivacySandboxAdMeasurementEnabled", String.valueOf(value));
	}

	public void setPrivacySandboxSiteEnabledAdsEnabled(Integer value) {
		payload.put("PrivacySandboxSiteEnabledAdsEnabled", String.valueOf(value));
	}

	/**
	 * Translates the flag into the policy's string values: 0 gives "disallowed" and 1 gives
	 * "force_enabled". Any other number, such as 2, gives "-1", and null fails on unboxing.
	 */
	public void setHttpsOnlyMode(Integer value) {
		String status;
		if (value == 0) {
			status = "disallowed";
		} else if (value == 1) {
			status = "force_enabled";
		} else {
			status = "-1";
		}
		payload.put("HttpsOnlyMode", status);
	}

	/**
	 * Forwards the accumulated object to CommonPayload.
	 */
	public void setPayloadContent() throws JSONException {
		setPayloadContent(payload);
	}

}
