/*
 * Translates security and privacy switches for a Mac Chromium profile into Chromium policy keys on
 * a ChromiumIOSPayload created by the constructor. Most setters take an Integer flag and store a
 * boolean that is true only when the flag is 1. Others pass an integer, string, array or object
 * through unchanged. A few remap or reformat the value: developer tools, HTTPS-only mode, auth
 * schemes and extension types. Each setter writes its own keys and reads no other setter's value,
 * so they can be called in any order before getPayloadArray.
 */
package com.me.bmp.server.payload.chromium;

import com.me.bmp.server.payload.ChromiumIOSPayload;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;

public class MacChromiumSecuritySettingPayload extends IOSPayload{

	/**
	 * Assigned once by the constructor, and every setter writes through it. No setter here touches
	 * this object's inherited IOSPayload state.
	 */
	ChromiumIOSPayload payload = null;
	
	public MacChromiumSecuritySettingPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName){
		payload = new ChromiumIOSPayload(payloadVersion, payloadOrganization, payloadIdentifier, payloadDisplayName);
	}
	
	public void setAllowOutdatedPlugins(Integer value) throws JSONException{
		// Any flag other than 1 gives false. A null Integer throws NullPointerException on the
		// comparison, and that holds for every value == 1 test in this class.
		boolean val=false;
		if(value==1){val=true;}
		payload.setProperty("AllowOutdatedPlugins", val);
	}
	
	/**
	 * One flag drives two keys, so address autofill and credit card autofill are always switched
	 * together.
	 */
	public void setAllowAutoFillChrome(Integer value) throws JSONException{
		boolean val=false;
		if(value==1){val=true;}
		payload.setProperty("AutofillAddressEnabled", val);
		payload.setProperty("AutofillCreditCardEnabled", val);
	}
	
	/**
	 * Turns the disable flag into an availability code: 1 becomes 2 and 0 becomes 1. Any other
	 * number, say 3, is written unchanged as DeveloperToolsAvailability.
	 */
	public void setDeveloperToolsDisabled(Integer value) throws JSONException{
		if(value == 1){
			value =2 ;
		}
		else if (value ==0){
			value = 1;
		}
		payload.setProperty("DeveloperToolsAvailability", value);
	}
	
	public void setDisableScreenshots(Integer value) throws JSONException{
		boolean val=false;
		if(value==1){val=true;}
		payload.setProperty("DisableScreenshots", val);
	}
	
	public void setDisableSafeBrowsingProceedAnyway(Integer value) throws JSONException{
		boolean val=false;
		if(value==1){val=true;}
		payload.setProperty("DisableSafeBrowsingProceedAnyway", val);
	}
	
	/**
	 * Written as the raw integer with no range check, so the caller must already use the policy's
	 * own numeric codes.
	 */
	public void setIncognitoModeAvailability(Integer value) throws JSONException{
		payload.setProperty("IncognitoModeAvailability", value);
	}
	
	/**
	 * Despite the method name, the integer goes unchanged to SafeBrowsingProtectionLevel, so it
	 * acts as a level rather than an on/off flag.
	 */
	public void setSafeBrowsingEnabled(Integer value) throws JSONException{
		payload.setProperty("SafeBrowsingProtectionLevel", value);
	}
    
    public void setPrintingEnabled(Integer value) throws JSONException{
        boolean val=false;
        if(value == 1){val=true;}
        payload.setProperty("PrintingEnabled", val);
    }
    
    public void setSyncDisabled(Integer value) throws JSONException{
        boolean val=false;
        if(value == 1){val=true;}
        payload.setProperty("SyncDisabled", val);
    }
    
    public void setSSLErrorOverrideAllowed(Integer value) throws JSONException{
        boolean val=false;
        if(value == 1){val=true;}
        payload.setProperty("SSLErrorOverrideAllowed", val);
    }
    
    /**
     * The media router and cast icon are separate flags; nothing here ties one to the other.
     */
    public void setEnableMediaRouter(Integer value) throws JSONException{
        boolean val=false;
        if(value == 1){val=true;}
        payload.setProperty("EnableMediaRouter", val);
    }
    
    public void setShowCastIconInToolbar(Integer value) throws JSONException{
        boolean val=false;
        if(value == 1){val=true;}
        payload.setProperty("ShowCastIconInToolbar", val);
    }
    
    public void setAllowFileSelectionDialogs(Integer value) throws JSONException{
        boolean val=false;
        if(value == 1){val=true;}
        payload.setProperty("AllowFileSelectionDialogs", val);
    }
    
    public void setBlockThirdPartyCookies(Integer value) throws JSONException{
        boolean val=false;
        if(value == 1){val=true;}
        payload.setProperty("BlockThirdPartyCookies", val);
    }
    
    public void setDisable3DAPIs(Integer value) throws JSONException{
        boolean val=false;
        if(value == 1){val=true;}
        payload.setProperty("Disable3DAPIs", val);
    }
    
    public void setForceGoogleSafeSearch(Integer value) throws JSONException{
        boolean val=false;
        if(value == 1){val=true;}
        payload.setProperty("ForceGoogleSafeSearch", val);
    }
    
    /**
     * Unlike the neighbouring flags, the restriction level is passed through as an integer rather
     * than turned into a boolean.
     */
    public void setForceYouTubeRestrict(Integer value) throws JSONException{
        payload.setProperty("ForceYouTubeRestrict", value);
    }
    
    public void setHardwareAccelerationModeEnabled(Integer value) throws JSONException{
        boolean val=false;
        if(value == 1){val=true;}
        payload.setProperty("HardwareAccelerationModeEnabled", val);
    }
    
    public void setSavingBrowserHistoryDisabled(Integer value) throws JSONException{
        boolean val=false;
        if(value == 1){val=true;}
        payload.setProperty("SavingBrowserHistoryDisabled", val);
    }
    
    public void setTaskManagerEndProcessEnabled(Integer value) throws JSONException{
        boolean val=false;
        if(value == 1){val=true;}
        payload.setProperty("TaskManagerEndProcessEnabled", val);
    }
    
    public void setCloudPrintSubmitEnabled(Integer value) throws JSONException{
        boolean val=false;
        if(value == 1){val=true;}
        payload.setProperty("CloudPrintSubmitEnabled", val);
    }
    
    public void setCloudPrintProxyEnabled(Integer value) throws JSONException{
        boolean val=false;
        if(value == 1){val=true;}
        payload.setProperty("CloudPrintProxyEnabled", val);
    }
    
    public void setQuicAllowed(Integer value){
        boolean val=false;
        if(value == 1){val=true;}
        payload.setProperty("QuicAllowed", val);
    }
    
    public void setDesktopSharingHubEnabled(Integer value){
        boolean val=false;
        if(value == 1){val=true;}
        payload.setProperty("DesktopSharingHubEnabled", val);
    }
    
    public void setDefaultSearchProviderName(String value){
        payload.setProperty("DefaultSearchProviderName", value);
    }
    
    /**
     * The URL is stored under DefaultSearchProviderSearchURL, a key that differs from the method
     * name.
     */
    public void setDefaultSearchProviderUrl(String value){
        payload.setProperty("DefaultSearchProviderSearchURL", value);
    }
    
    /**
     * Takes an Object, so whatever the caller passes, boolean or otherwise, is stored without
     * conversion.
     */
    public void setDefaultSearchProviderEnabled(Object value){
        payload.setProperty("DefaultSearchProviderEnabled", value);
    }
    
    /**
     * The encodings are handed over as a String[]. setAuthSchemes differs: it joins its array into
     * one string.
     */
    public void setDefaultSearchProviderEncodings(String[] value){
        payload.setProperty("DefaultSearchProviderEncodings", value);
    }
    
    public void setDnsOverHttpsMode(String value){
        payload.setProperty("DnsOverHttpsMode", value);
    }
    
    /**
     * Passed as one string; nothing here splits or validates it.
     */
    public void setDnsOverHttpsTemplates(String value){
        payload.setProperty("DnsOverHttpsTemplates", value);
    }
    
    /**
     * The method name and key differ: the list is written under SyncTypesListDisabled.
     */
    public void setSyncTypeDisabledList(Object value) {
        payload.setProperty("SyncTypesListDisabled", value);
    }
    
    /**
     * Shorter form of the same rule: the expression value == 1 is the stored boolean.
     */
    public void setBrowserNetworkTimeQueriesEnabled(Integer value) throws JSONException {
        payload.setProperty("BrowserNetworkTimeQueriesEnabled", (value == 1));
    }
    
    public void setAudioSandboxEnabled(Integer value) throws JSONException {
        payload.setProperty("AudioSandboxEnabled", (value == 1));
    }

    /**
     * The filter behavior is passed through as a raw integer code, as are ChromeVariations,
     * RelaunchNotification and ForceYouTubeRestrict.
     */
    public void setSafeSitesFilterBehavior(Integer value) throws JSONException {
        payload.setProperty("SafeSitesFilterBehavior", value);
    }
    
    public void setChromeVariations(Integer value) throws JSONException {
        payload.setProperty("ChromeVariations", value);
    }
    
    public void setDNSInterceptionChecksEnabled(Integer value) throws JSONException {
        payload.setProperty("DNSInterceptionChecksEnabled", (value == 1));
    }
    
    public void setComponentUpdatesEnabled(Integer value) throws JSONException {
        payload.setProperty("ComponentUpdatesEnabled", (value == 1));
    }
    
    public void setEnableOnlineRevocationChecks(Integer value) throws JSONException {
        payload.setProperty("EnableOnlineRevocationChecks", (value == 1));
    }
    
    public void setCommandLineFlagSecurityWarningsEnabled(Integer value) throws JSONException {
        payload.setProperty("CommandLineFlagSecurityWarningsEnabled", (value == 1));
    }
    
    public void setEnterpriseHardwarePlatformAPIEnabled(Integer value) throws JSONException {
        payload.setProperty("EnterpriseHardwarePlatformAPIEnabled", (value == 1));
    }
    
    public void setSuppressUnsupportedOSWarning(Integer value) throws JSONException {
        payload.setProperty("SuppressUnsupportedOSWarning", (value == 1));
    }
    
    public void setRelaunchNotification(Integer value) throws JSONException {
        payload.setProperty("RelaunchNotification", value);
    }
    
    /**
     * The period is passed through as given, with no unit conversion or range check.
     */
    public void setRelaunchNotificationPeriod(Integer value) throws JSONException {
        payload.setProperty("RelaunchNotificationPeriod", value);
    }
    
    public void setPaymentMethodQueryEnabled(Integer value) throws JSONException {
        payload.setProperty("PaymentMethodQueryEnabled", (value==1));
    }
    
    public void setAlternateErrorPagesEnabled(Integer value) throws JSONException {
        payload.setProperty("AlternateErrorPagesEnabled", (value==1));
    }
    
    public void setTranslateEnabled(Integer value) throws JSONException {
        payload.setProperty("TranslateEnabled", (value==1));
    }
    
    public void setUserFeedbackAllowed(Integer value) throws JSONException {
        payload.setProperty("UserFeedbackAllowed", (value==1));
    }
    
    public void setSpellCheckServiceEnabled(Integer value) throws JSONException {
        payload.setProperty("SpellCheckServiceEnabled", (value==1));
    }
    
    public void setWebRtcEventLogCollectionAllowed(Integer value) throws JSONException {
        payload.setProperty("WebRtcEventLogCollectionAllowed", (value==1));
    }
    
    public void setBlockExternalExtensions(Integer value) throws JSONException {
        payload.setProperty("BlockExternalExtensions", (value==1));
    }
    
    public void setSafeBrowsingForTrustedSourcesEnabled(Integer value) throws JSONException {
        payload.setProperty("SafeBrowsingForTrustedSourcesEnabled", (value==1));
    }
    
    /**
     * Only a flag of 1 writes anything, and then ExtensionAllowedTypes becomes the four listed
     * types. For 0 or any other number, no setProperty call is made, so calling again with 0
     * leaves an earlier list in place.
     */
    public void setBlockInsecureExtensionTypes(Integer value) throws JSONException {
        if(value==1){
            String[] type={"extension","theme","hosted_app","platform_app"};
            payload.setProperty("ExtensionAllowedTypes", type);
        }
    }
    
    public void setAllowCrossOriginAuthPrompt(Integer value) {
        payload.setProperty("AllowCrossOriginAuthPrompt", (value==1));
    }
    
    /**
     * Joins the schemes with commas and no spaces: {"basic", "ntlm"} becomes "basic,ntlm". An
     * empty array gives an empty string, and a null array throws NullPointerException from
     * String.join.
     */
    public void setAuthSchemes(String[] value){
        String authSchemes = String.join(",", value);
        payload.setProperty("AuthSchemes", authSchemes);
    }

    /**
     * The cache size goes through as the given integer, with no unit scaling.
     */
    public void setDiskCacheSize(Integer value) {
        payload.setProperty("DiskCacheSize", value);
    }

    public void setRequireOnlineRevocationChecksForLocalAnchors(Integer value) {
        payload.setProperty("RequireOnlineRevocationChecksForLocalAnchors", (value==1));
    }
    
    public void setGloballyScopeHTTPAuthCacheEnabled(Integer value) {
        payload.setProperty("GloballyScopeHTTPAuthCacheEnabled", (value==1));
    }
    
    /**
     * Takes any Object, so the list's type and contents are not checked before being stored.
     */
    public void setCertificateTransparencyEnforcementDisabledForCas(Object value){
		payload.setProperty("CertificateTransparencyEnforcementDisabledForCas",  value);
	}
    
    /**
     * The bypass list object is passed through with no check of its entries.
     */
    public void setHSTSPolicyBypassList(Object value) {
        payload.setProperty("HSTSPolicyBypassList", value);
    }
    
    public void setSafeBrowsingExtendedReportingEnabled(Integer value) {
        payload.setProperty("SafeBrowsingExtendedReportingEnabled", (value==1));
    }

    public void setPrivacySandboxPromptEnabled(Integer value) {
        payload.setProperty("PrivacySandboxPromptEnabled", (value==1));
    }

    public void setPrivacySandboxAdTopicsEnabled(Integer value) {
        payload.setProperty("PrivacySandboxAdTopicsEnabled", (value==1));
    }

    public void setPrivacySandboxAdMeasurementEnabled(Integer value) {
        payload.setProperty("PrivacySandboxAdMeasurementEnabled", (value==1));
    }

    public void setPrivacySandboxSiteEnabledAdsEnabled(Integer value) {
        payload.setProperty("PrivacySandboxSiteEnabledAdsEnabled", (value==1));
    }

    /**
     * Maps the flag to the policy's string values: 0 gives "disallowed" and 1 gives
     * "force_enabled". Any other number, say 2, gives the string "-1".
     */
    public void setHttpsOnlyMode(Integer value) {

        String status;
        if(value ==0){
            status = "disallowed";
        }
        else if(value ==1){
            status = "force_enabled";
        }
        else {
            status = "-1";
        }
        payload.setProperty("HttpsOnlyMode", status);
    }
    
    
    /**
     * Returns the wrapped payload's array; the settings made above reach callers only through it.
     */
    public IOSPayload[] getPayloadArray() {
        return payload.getPayloadArray();
    }
}
