package com.me.bmp.server.payload.edge;

import com.me.bmp.server.payload.CommonPayload;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same pattern as the content payload: keys are collected in one JSON object. Several setters
 * write a legacy key and an Edge-prefixed key from a single value, sometimes with different
 * encodings.
 */
public class EdgeSecurityRestrictionPayload extends CommonPayload {

	/**
	 * Setters overwrite their own keys. A key never set is absent rather than "-1".
	 */
	JSONObject payload = new JSONObject();

	public EdgeSecurityRestrictionPayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, "EDGE_SECURITY_PAYLOAD", payloadIdentifier, payloadDisplayName);
	}

	/**
	 * Clear site data on exit.
	 * ---
	 * @param val with following options
	 *            -1 : Not Configured
	 *            0 : Disabled
	 *            1 : Enabled
	 * @throws JSONException
	 */
	public void setClearBrowsingDataOnExit(Integer val) throws JSONException {
		payload.put("EdgeClearBrowsingDataOnExit", String.valueOf(val));
	}

	/**
	 * Control if developer tools can be used.
	 * ---
	 * @param value with following options
	 *              -1 : Not Configured
	 *              0 : On
	 *              1 : Off
	 * @throws JSONException
	 */
	public void setAllowDeveloperTools(Integer value) throws JSONException {
		// The two keys use different encodings. 0 (On) writes EdgeDeveloperToolsDisabled "1" and
		// AllowDeveloperTools "1". 1 (Off) writes "2" and "0". Any other value writes "-1" to
		// both. A null value throws NullPointerException on the comparison.
		if(value==0) {
			payload.put("EdgeDeveloperToolsDisabled", String.valueOf(1));
			payload.put("AllowDeveloperTools", String.valueOf(1));
		} else if (value==1) {
			payload.put("EdgeDeveloperToolsDisabled", String.valueOf(2));
			payload.put("AllowDeveloperTools", String.valueOf(0));
		} else {
			payload.put("EdgeDeveloperToolsDisabled", String.valueOf(-1));
			payload.put("AllowDeveloperTools", String.valueOf(-1));
		}
	}

	/**
	 * Allow extensions
	 * ---
	 * @param value with following options
	 *				-1 : not configured
	 *              0 : Disabled
	 *              1 : Enabled
	 * @throws JSONException
	 */
	public void seAllowExtensions(Integer value) throws JSONException {
		payload.put("AllowExtensions", String.valueOf(value));
	}

	/**
	 * Allow InPrivate (Enterprise)
	 * ---
	 * @param value with following options
	 *				-1 : not configured
	 *              0 : off
	 *              1 : on
	 * @throws JSONException
	 */
	public void setAllowInPrivate(Integer value) throws JSONException {
		// Both keys receive the identical string of the raw value.
		payload.put("AllowInPrivate", String.valueOf(value));
		payload.put("EdgeIncognitoModeAvailability", String.valueOf(value));
	}

	/**
	 * Allow Microsoft Compatibility List
	 * ---
	 * @param value with following options
	 *				-1 : not configured
	 *              0 : off
	 *              1 : on
	 * @throws JSONException
	 */
	public void setAllowCVList(Integer value) throws JSONException {
		payload.put("AllowCVList", String.valueOf(value));
	}

	/**
	 * Allow to Send Do Not Track
	 * ---
	 * @param value with following options
	 *				-1 : not configured
	 *              0 : disabled
	 *              1 : enabled
	 * @throws JSONException
	 */
	public void setAllowDoNotTrack(Integer value) throws JSONException {
		payload.put("AllowDoNotTrack", String.valueOf(value));
		payload.put("EdgeMetricsReportingEnabled", String.valueOf(value));
	}

	/**
	 * Allow saving passwords
	 * ---
	 * @param value with following options
	 *				-1 : not configured
	 *              0 : disabled
	 *              1 : enabled
	 * @throws JSONException
	 */
	public void setAllowPasswordManager(Integer value) throws JSONException {
		// Only AllowPasswordManager is translated to "No"/"Yes"/"-1". EdgePasswordManager always
		// gets the raw number, so 0 yields "No" and "0".
		if(value==0) {
			payload.put("AllowPasswordManager", "No");
		} else if (value==1) {
			payload.put("AllowPasswordManager", "Yes");
		} else {
			payload.put("AllowPasswordManager", "-1");
		}
		payload.put("EdgePasswordManager", String.valueOf(value));
	}

	/**
	 * Allow Windows Defender SmartScreen
	 * ---
	 * @param value with following options
	 *				-1 : not configured
	 *              0 : disabled
	 *              1 : enabled
	 * @throws JSONException
	 */
	public void setAllowSmartScreen(Integer value) throws JSONException {
		payload.put("AllowSmartScreen", String.valueOf(value));
		payload.put("EdgeSafeBrowsingEnabled", String.valueOf(value));
	}

	/**
	 * Prevent access to the about:flags page in Microsoft Edge
	 * ---
	 * @param value with following options
	 *				-1 : not configured
	 *              0 : disabled
	 *              1 : enabled
	 * @throws JSONException
	 */
	public void setPreventAccessToAboutFlagsInMicrosoftEdge(Integer value) throws JSONException {
		payload.put("PreventAccessToAboutFlagsInMicrosoftEdge", String.valueOf(value));
	}

	/**
	 * Prevent bypassing Windows Defender SmartScreen prompts for sites
	 * ---
	 * @param value with following options
	 *				-1 : not configured
	 *              0 : disabled
	 *              1 : enabled
	 * @throws JSONException
	 */
	public void setPreventSmartScreenPromptOverride(Integer value) throws JSONException {
		payload.put("PreventSmartScreenPromptOverride", String.valueOf(value));
		payload.put("EdgeDisableSafeBrowsingProceedAnyway", String.valueOf(value));
	}

	/**
	 * Prevent bypassing Windows Defender SmartScreen prompts for files
	 * ---
	 * @param value with following options
	 *				-1 : not configured
	 *              0 : disabled
	 *              1 : enabled
	 * @throws JSONException
	 */
	public void setPreventSmartScreenPromptOverrideFiles(Integer value) throws JSONException {
		payload.put("PreventSmartScreenPromptOverrideForFiles", String.valueOf(value));
		payload.put("EdgePreventSmartScreenPromptOverrideForFiles", String.valueOf(value));
	}

	/**
	 * Always Authorize plugins
	 * ---
	 * @param value with following options
	 *				-1 : not configured
	 *              0 : disabled
	 *              1 : enabled
	 * @throws JSONException
	 */
	public void setAlwaysAuthorizePlugins(Integer value) throws JSONException {
		payload.put("EdgeAlwaysAuthorizePlugins", String.valueOf(value));
	}

	/**
	 * Allow AutoFill
	 * ---
	 * @param value with following options
	 *				-1 : not configured
	 *              0 : disabled
	 *              1 : enabled
	 * @throws JSONException
	 */
	public void setAllowAutoFillChrome(Integer value) throws JSONException {
		// Only AllowAutofill is translated to text. Both Edge autofill keys get the raw number, so
		// 1 yields "Yes", "1" and "1".
		if(value==0) {
			payload.put("AllowAutofill", "No");
		} else if (value==1) {
			payload.put("AllowAutofill", "Yes");
		} else {
			payload.put("AllowAutofill", "-1");
		}
		payload.put("EdgeAutofillAddressEnabled", String.valueOf(value));
		payload.put("EdgeAutofillCreditCardEnabled", String.valueOf(value));
	}

	/**
	 * Disable screenshot capture
	 * ---
	 * @param value with following options
	 *				-1 : not configured
	 *              0 : disabled
	 *              1 : enabled
	 * @throws JSONException
	 */
	public void setDisableScreenshots(Integer value) throws JSONException {
		payload.put("EdgeDisableScreenshots", String.valueOf(value));
	}

	/**
	 * Disable printing
	 * ---
	 * @param value with following options
	 *				-1 : not configured
	 *              0 : enabled
	 *              1 : disabled
	 * @throws JSONException
	 */
	public void setPrintingEnabled(Integer value) throws JSONException {
		payload.put("EdgePrintingEnabled", String.valueOf(value));
	}

	/**
	 * Disable synchronization of user data and settings
	 * ---
	 * @param value with following options
	 *				-1 : not configured
	 *              0 : enabled
	 *              1 : disabled
	 * @throws JSONException
	 */
	public void setSyncDisabled(Integer value) throws JSONException {
		payload.put("EdgeSyncDisabled", String.valueOf(value));
	}

	/**
	 * Allow proceeding past SSL error warnings
	 * ---
	 * @param value with following options
	 *				-1 : not configured
	 *              0 : disabled
	 *              1 : enabled
	 * @throws JSONException
	 */
	public void setSSLErrorOverrideAllowed(Integer value) throws JSONException {
		payload.put("EdgeSSLErrorOverrideAllowed", String.valueOf(value));
	}

	/**
	 * Enable the media router
	 * ---
	 * @param value with following options
	 *				-1 : not configured
	 *              0 : disabled
	 *              1 : enabled
	 * @throws JSONException
	 */
	public void setEnableMediaRouter(Integer value) throws JSONException {
		payload.put("EdgeEnableMediaRouter", String.valueOf(value));
	}

	/**
	 * Enable showing of Cast button in browser toolbar
	 * ---
	 * @param value with following options
	 *				-1 : not configured
	 *              0 : disabled
	 *              1 : enabled
	 * @throws JSONException
	 */
	public void setShowCastIconInToolbar(Integer value) throws JSONException {
		payload.put("EdgeShowCastIconInToolbar", String.valueOf(value));
	}

	/**
	 * Allow showing of file selection dialogs
	 * ---
	 * @param value with following options
	 *				-1 : not configured
	 *              0 : disabled
	 *              1 : enabled
	 * @throws JSONException
	 */
	public void setAllowFileSelectionDialogs(Integer value) throws JSONException {
		payload.put("EdgeAllowFileSelectionDialogs", String.valueOf(value));
	}

	/**
	 * Control third party cookies
	 * ---
	 * @param val with following options
	 *				0 : allow third party cookies to be set according to individual cookie settings. (default)
	 *				1 : explicitly allow third party cookies to always be set or read.
	 *		 		2 : explicitly prevent third party cookies from ever being set or read.
	 * @throws JSONException
	 */
	public void setBlockThirdPartyCookies(Integer val) throws JSONException {
		// The option list has no -1; whatever value arrives is written as its string.
		payload.put("EdgeBlockThirdPartyCookies", String.valueOf(val));
	}

	/**
	 * Control plugins using 3D
	 * ---
	 * @param val with following options
	 *				-1 : not configured
	 *              0 : disabled
	 *              1 : enabled
	 * @throws JSONException
	 */
	public void setDisable3DAPIs(Integer val) throws JSONException {
		payload.put("EdgeDisable3DAPIs", String.valueOf(val));
	}

	/**
	 * Enforce SafeSearch on Google
	 * ---
	 * @param val with following options
	 *				-1 : not configured
	 *              0 : disabled
	 *              1 : enabled
	 * @throws JSONException
	 */
	public void setForceGoogleSafeSearch(Integer val) throws JSONException {
		payload.put("EdgeForceGoogleSafeSearch", String.valueOf(val));
	}

	/**
	 * Force YouTube&#8482; to restrict access
	 * ---
	 * @param val with following options
	 *				-1 : not configured
	 *              0 : disabled
	 *              1 : enabled
	 * @throws JSONException
	 */
	public void setForceYouTubeRestrict(Integer val) throws JSONException {
		payload.put("EdgeForceYouTubeRestrict", String.valueOf(val));
	}

	/**
	 * Hardware acceleration
	 * ---
	 * @param val with following options
	 *				-1 : not configured
	 *              0 : disabled
	 *              1 : enabled
	 * @throws JSONException
	 */
	public void setHardwareAccelerationModeEnabled(Integer val) throws JSONException {
		payload.put("EdgeHardwareAccelerationModeEnabled", String.valueOf(val));
	}

	/**
	 * Disable saving browser history
	 * ---
	 * @param val with following options
	 *				-1 : not configured
	 *              0 : enabled
	 *              1 : disabled
	 * @throws JSONException
	 */
	public void setSavingBrowserHistoryDisabled(Integer val) throws JSONException {
		payload.put("EdgeSavingBrowserHistoryDisabled", String.valueOf(val));
	}

	/**
	 * Specify if tasks can be ended with Windows Task Manager
	 * ---
	 * @param val with following options
	 *				-1 : not configured
	 *              0 : disabled
	 *              1 : enabled
	 * @throws JSONException
	 */
	public void setTaskManagerEndProcessEnabled(Integer val) throws JSONException {
		payload.put("EdgeTaskManagerEndProcessEnabled", String.valueOf(val));
	}

	/**
	 * Allow Edge Update
	 * ---
	 * @param val with following options
	 *				-1 : not configured
	 *              0 : disabled
	 *              1 : enabled
	 * @throws JSONException
	 */
	public void setEdgeUpdate(Integer val) throws JSONException {
		payload.put("EdgeUpdate", String.valueOf(val));
	}

	/**
	 * Allow installation of the Microsoft Edge Developer channel
	 * ---
	 * @param val with following options
	 *				-1 : not configured
	 *              0 : disabled
	 *              1 : enabled
	 * @throws JSONException
	 */
	public void setAllowInstallEdgeDev(Integer val) throws JSONException {
		payload.put("AllowInstallEdgeDev", String.valueOf(val));
	}

	/**
	 * Allow installation of the Microsoft Edge Beta channel
	 * ---
	 * @param val with following options
	 *				-1 : not configured
	 *              0 : disabled
	 *              1 : enabled
	 * @throws JSONException
	 */
	public void setAllowInstallEdgeBeta(Integer val) throws JSONException {
		payload.put("AllowInstallEdgeBeta", String.valueOf(val));
	}

	/**
	 * Allow installation of the Microsoft Edge Canary channel
	 * ---
	 * @param val with following options
	 *				-1 : not configured
	 *              0 : disabled
	 *              1 : enabled
	 * @throws JSONException
	 */
	public void setAllowInstallEdgeCanary(Integer val) throws JSONException {
		payload.put("AllowInstallEdgeCanary", String.valueOf(val));
	}

	/**
	 * Disable synchronization of specified data types
	 * ---
	 * @param arr with following options
	 *			  [apps, autofill, bookmarks, extensions, favorites, history, passwords, settings]
	 */
	public void setSyncTypeDisabledList(JSONArray arr) {
		// An empty array is stored as the string "-1" and a non-empty one as the JSONArray itself,
		// so this key may hold either type. A null array throws NullPointerException on isEmpty.
		payload.put("EdgeSyncTypesListDisabled", arr.isEmpty() ? "-1": arr);
	}

	public void setSyncTypeDisabledList(Integer val) {
		// This overload stores the Integer itself, not its string form, and it replaces whatever
		// the array overload wrote. With org.json, a null value removes the key instead of storing
		// it.
		payload.put("EdgeSyncTypesListDisabled", val);
	}

	public void setQuicAllowed(Integer value) {
		payload.put("EdgeQuicAllowed", String.valueOf(value));
	}

	public void setDesktopSharingHubEnabled(Integer value) {
		payload.put("EdgeDesktopSharingHubEnabled", String.valueOf(value));
	}

	public void setDefaultSearchProviderName(String value) {
		// The string is stored exactly as given, with no "-1" substitution for empty input.
		payload.put("EdgeDefaultSearchProviderName", value);
	}

	public void setDefaultSearchProviderUrl(String value) {
		payload.put("EdgeDefaultSearchProviderSearchURL", value);
	}

	public void setDefaultSearchProviderEnabled(Integer value) {
		payload.put("EdgeDefaultSearchProviderEnabled", String.valueOf(value));
	}

	public void setDefaultSearchProviderEncodings(JSONArray value) {
		// An empty array becomes "-1"; otherwise the array is stored as is.
		payload.put("EdgeDefaultSearchProviderEncodings", value.isEmpty() ? "-1" : value);
	}

	public void setDnsOverHttpsMode(String value) {
		payload.put("EdgeDnsOverHttpsMode", value);
	}

	public void setDnsOverHttpsTemplates(String value) {
		payload.put("EdgeDnsOverHttpsTemplates", value);
	}

	public void setBrowserNetworkTimeQueriesEnabled(Integer value) throws JSONException {
		payload.put("EdgeBrowserNetworkTimeQueriesEnabled", String.valueOf(value));
	}

	public void setAudioSandboxEnabled(Integer value) throws JSONException {
		payload.put("EdgeAudioSandboxEnabled", String.valueOf(value));
	}

	public void setDNSInterceptionChecksEnabled(Integer value) throws JSONException {
		payload.put("EdgeDNSInterceptionChecksEnabled", String.valueOf(value));
	}

	public void setComponentUpdatesEnabled(Integer value) throws JSONException {
		payload.put("EdgeComponentUpdatesEnabled", String.valueOf(value));
	}

	public void setEnableOnlineRevocationChecks(Integer value) throws JSONException {
		payload.put("EdgeEnableOnlineRevocationChecks", String.valueOf(value));
	}

	public void setCommandLineFlagSecurityWarningsEnabled(Integer value) throws JSONException {
		payload.put("EdgeCommandLineFlagSecurityWarningsEnabled", String.valueOf(value));
	}

	public void setEnterpriseHardwarePlatformAPIEnabled(Integer value) throws JSONException {
		payload.put("EdgeEnterpriseHardwarePlatformAPIEnabled", String.valueOf(value));
	}

	public void setSuppressUnsupportedOSWarning(Integer value) throws JSONException {
		payload.put("EdgeSuppressUnsupportedOSWarning", String.valueOf(value));
	}

	public void setRelaunchNotification(Integer value) throws JSONException {
		payload.put("EdgeRelaunchNotification", String.valueOf(value));
	}

	public void setRelaunchNotificationPeriod(Integer value) throws JSONException {
		payload.put("EdgeRelaunchNotificationPeriod", String.valueOf(value));
	}

	public void setPaymentMethodQueryEnabled(Integer value) throws JSONException {
		payload.put("EdgePaymentMethodQueryEnabled", String.valueOf(value));
	}
	
	public void setAlternateErrorPagesEnabled(Integer value) throws JSONException {
		payload.put("EdgeAlternateErrorPagesEnabled", String.valueOf(value));
	}

	public void setTranslateEnabled(Integer value) throws JSONException {
		payload.put("EdgeTranslateEnabled", String.valueOf(value));
	}

	public void setUserFeedbackAllowed(Integer value) throws JSONException {
		payload.put("EdgeUserFeedbackAllowed", String.valueOf(value));
	}

	public void setBlockExternalExtensions(Integer value) throws JSONException {
		payload.put("EdgeBlockExternalExtensions", String.valueOf(value));
	}

	public void setSafeBrowsingForTrustedSourcesEnabled(Integer value) throws JSONException {
		payload.put("EdgeSafeBrowsingForTrustedSourcesEnabled", String.valueOf(value));
	}

	public void setBlockInsecureExtensionTypes(Integer value) {
		if(value ==1) {
			// Only 1 writes the fixed list of four allowed extension types. 0, -1 and every other
			// value write "-1". A null value throws NullPointerException on the comparison.
			payload.put("EdgeExtensionAllowedTypes", new JSONArray(Arrays.asList("extension", "theme", "hosted_app", "platform_app")));
		}
		else {
			payload.put("EdgeExtensionAllowedTypes", "-1");
		}
	}

	public void setAllowCrossOriginAuthPrompt(Integer value) {
		payload.put("EdgeAllowCrossOriginAuthPrompt",String.valueOf(value));
	}

	public void setAuthSchemes(String[] authSchemesArray) {
		// A non-empty array is joined with commas and no spaces, so {"basic","ntlm"} becomes
		// "basic,ntlm". An empty array writes "-1", and a null array throws NullPointerException.
		if(authSchemesArray.length>0) {
			String authSchemes=String.join(",", authSchemesArray);
			payload.put("EdgeAuthSchemes", authSchemes);
		}
		else {
			payload.put("EdgeAuthSchemes", "-1");
		}
	}

	public void setDiskCacheSize(Integer value) {
		payload.put("EdgeDiskCacheSize", String.valueOf(value));
	}

	public void setRequireOnlineRevocationChecksForLocalAnchors(Integer value) {
		payload.put("EdgeRequireOnlineRevocationChecksForLocalAnchors", String.valueOf(value));
	}

	public void setGloballyScopeHTTPAuthCacheEnabled(Integer value) {
		payload.put("EdgeGloballyScopeHTTPAuthCacheEnabled", String.valueOf(value));
	}

	public void setCertificateTransparencyEnforcementDisabledForCas(JSONArray value) {
		// An empty array becomes "-1"; otherwise the array is stored as is.
		payload.put("EdgeCertificateTransparencyEnforcementDisabledForCas", value.isEmpty() ? "-1" : value);
	}

	public void setHSTSPolicyBypassList(JSONArray value) {
		// An empty array becomes "-1"; otherwise the array is stored as is.
		payload.put("EdgeHSTSPolicyBypassList", value.isEmpty() ? "-1" : value);
	}

	public void setShowMicrosoftRewards(Integer value) {
		payload.put("EdgeShowMicrosoftRewards", String.valueOf(value));
	}

	public void setSmartScreenPuaEnabled(Integer value) {
		payload.put("EdgeSmartScreenPuaEnabled", String.valueOf(value));
	}

	public void setEdgeShoppingAssistantEnabled(Integer value) {
		payload.put("EdgeShoppingAssistantEnabled", String.valueOf(value));
	}

	public void setWalletDonationEnabled(Integer value) {
		payload.put("EdgeWalletDonationEnabled", String.valueOf(value));
	}

	public void setShowRecommendationsEnabled(Integer value) {
		payload.put("EdgeShowRecommendationsEnabled", String.valueOf(value));
	}

	public void setStartupBoostEnabled(Integer value) {
		payload.put("EdgeStartupBoostEnabled", String.valueOf(value));
	}

	public void setHttpsOnlyMode(Integer value) {
		// Only 1 is remapped, to "2". 0, -1 and other values pass through as their string, so 0
		// stays "0".
		payload.put("EdgeAutomaticHttpsDefault", value == 1? "2": String.valueOf(value));
	}

	@Override
	public void setPayloadContent() throws JSONException {
		// Hands the object built by the setters to the superclass overload.
		setPayloadContent(payload);
	}

}
