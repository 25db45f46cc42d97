/*
 * Converts the stored Chromium security restriction settings for Mac into a device payload.
 * createPayload walks the rows of the ChromeSecurityRestriction table in the given DataObject and
 * reads each policy column into a local. It then copies onto a fresh
 * MacChromiumSecuritySettingPayload only the values that are present and not the -1 marker, plus
 * list-valued policies fetched through BSPSecurityRestrictionParamsUtil. A few policies follow
 * their own rules: a sync-type list that overrides a sync flag, paired search-provider fields,
 * DNS-over-HTTPS mode and template pairing, and a bounded relaunch period. Any exception is
 * logged, and the method still returns whatever payload was built, or null.
 */
package com.me.bmp.server.transform.chromium;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.config.BSPSecurityRestrictionParamsUtil;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.chromium.MacChromiumSecuritySettingPayload;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no fields, so one instance can serve any number of calls, and each call works only from
 * the DataObject it is given.
 */
public class DO2MacChromiumSecurityPayload
{
    /**
     * Returns the array from getPayloadArray of the payload built for the last row read. It
     * returns null when the table has no rows or when a failure came before the first payload was
     * constructed. Each row creates a new payload in the same local, so earlier rows are
     * discarded: with two rows, only the second row's settings reach the result.
     */
    public IOSPayload[] createPayload(final DataObject dataObject) {
        // Stays null until the loop constructs a payload; the return statement treats that null as
        // the sign that nothing was produced.
        MacChromiumSecuritySettingPayload macChromeSecuritySettingPayload = null;
        try {
            // getRows is asked only for rows of this table; an empty iterator skips the loop and
            // leads straight to a null return.
            final Iterator iterator = dataObject.getRows("ChromeSecurityRestriction");
            while (iterator.hasNext()) {
                final Row row = (Row) iterator.next();
                // Each column is cast straight to Integer, so a column holding another type throws
                // ClassCastException and lands in the catch below, which ends all further
                // settings. A null value is later skipped the same way as -1.
                final Integer allowoutdatedplugins = (Integer) row.get("ALLOW_OUTDATED_PLUGINS");
                final Integer autofill = (Integer) row.get("AUTO_FILL_ENABLED");
                final Integer devtoolsdisabled = (Integer) row.get("DEVELOPER_TOOLS_DISABLED");
                final Integer disablescreenshots = (Integer) row.get("DISABLE_SCREENSHOTS");
                final Integer incognitomodeavail = (Integer) row.get("INCOGNITO_MODE_AVAILABILITY");
                final Integer safebrowsing = (Integer) row.get("SAFE_BROWSING_ENABLED");
                final Integer printenabled = (Integer) row.get("PRINTING_ENABLED");
                // Despite the local's name, this holds the SYNC_DISABLED column, and it is passed
                // to setSyncDisabled unchanged.
                final Integer syncenabled = (Integer) row.get("SYNC_DISABLED");
                final Integer sslerroroverrideenabled = (Integer) row.get("SSL_ERROR_OVERRIDE_ALLOWED");
                final Integer enablemediarouter = (Integer) row.get("ENABLE_MEDIA_ROUTER");
                final Integer showcasticon = (Integer) row.get("SHOW_CAST_ICON_IN_TOOLBAR");

                final Integer disablesafebrowsing = (Integer) row.get("DISABLE_SAFE_BROWSING_PROCEED_ANYWAY");
                final Integer allowfileselectiondialog = (Integer) row.get("ALLOW_FILE_SELECTION_DIALOGS");
                final Integer blockthirdpartycookies = (Integer) row.get("BLOCK_THIRDPARTY_COOKIES");
                final Integer disable3dapis = (Integer) row.get("DISABLE_3D_APIS");
                final Integer forcegooglesafesearch = (Integer) row.get("FORCE_GOOGLE_SAFE_SEARCH");
                final Integer forceyoutuberestrict = (Integer) row.get("FORCE_YOUTUBE_RESTRICT");
                final Integer hardwareaccelerationmodeenabled = (Integer) row.get("HARDWARE_ACCELERATION_MODE_ENABLED");
                final Integer savingbrowserhistorydisabled = (Integer) row.get("SAVING_BROWSER_HISTORY_DISABLED");
                final Integer taskmanagerendprocessenabled = (Integer) row.get("TASK_MANAGER_END_PROCESS_ENABLED");
                final Integer cloudprintsubmitenabled = (Integer) row.get("CLOUD_PRINT_SUBMIT_ENABLED");
                final Integer cloudprintproxyenabled = (Integer) row.get("CLOUD_PRINT_PROXY_ENABLED");
                final Integer quicallowed = (Integer) row.get("QUIC_ALLOWED");
                final Integer desktopsharinghub = (Integer) row.get("DESKTOP_SHARING_HUB_ENABLED");
                
                // The two provider strings are used only as a pair further down; either one on its
                // own is dropped.
                String defaultSearchProviderName = (String)row.get("DEFAULT_SEARCH_PROVIDER_NAME");
                String defaultSearchProviderUrl = (String)row.get("DEFAULT_SEARCH_PROVIDER_URL");
                // Unlike the column reads, this list comes from the whole DataObject rather than
                // the current row, so every pass of the loop gets the same encodings. Its length
                // is read without a null check, so the helper must hand back an array, empty when
                // no values are stored.
                String[] defaultSearchProviderEncodings = BSPSecurityRestrictionParamsUtil.getPolicyValuesAsArray(dataObject, 3);

                // Later comparisons use exact literals, so the mode's letter case matters, except
                // for the "--" marker, which is matched ignoring case.
                String dnsOverHttpsMode = (String)row.get("DNS_OVER_HTTPS_MODE");
                String dnsOverHttpsTemplates = (String)row.get("DNS_OVER_HTTPS_TEMPLATES");
                
                Integer browserNetworkTimeQueriesEnabled = (Integer)row.get("BROWSER_NETWORK_TIME_QUERIES_ENABLED");
                Integer audioSandboxEnabled = (Integer)row.get("AUDIO_SANDBOX_ENABLED");
                Integer safeSitesFilterBehavior = (Integer)row.get("SAFE_SITES_FILTER_BEHAVIOR");
                Integer chromeVariations = (Integer)row.get("CHROME_VARIATIONS");
                Integer dnsInterceptionChecksEnabled = (Integer)row.get("DNS_INTERCEPTION_CHECKS_ENABLED");
                Integer componentUpdatesEnabled = (Integer)row.get("COMPONENT_UPDATES_ENABLED");
                Integer enableOnlineRevocationChecks = (Integer)row.get("ENABLE_ONLINE_REVOCATION_CHECKS");
                Integer commandLineFlagSecurityWarningsEnabled = (Integer)row.get("COMMAND_LINE_FLAG_SECURITY_WARNINGS_ENABLED");
                Integer enterpriseHardwarePlatformAPIEnabled = (Integer)row.get("ENTERPRISE_HARDWARE_PLATFORM_API_ENABLED");
                Integer suppressUnsupportedOSWarning = (Integer)row.get("SUPPRESS_UNSUPPORTED_OS_WARNING");
                Integer relaunchNotification = (Integer)row.get("RELAUNCH_NOTIFICATION");
                // Read like the other integers, but before use it is checked against a numeric
                // range instead of the -1 marker.
                Integer relaunchNotificationPeriod = (Integer)row.get("RELAUNCH_NOTIFICATION_PERIOD");
                Integer paymentMethodQueryEnabled = (Integer)row.get("PAYMENT_METHOD_QUERY_ENABLED");
                Integer alternateErrorPagesEnabled = (Integer)row.get("ALTERNATE_ERROR_PAGES_ENABLED");
                Integer translateEnabled = (Integer)row.get("TRANSLATE_ENABLED");
                Integer userFeedbackAllowed = (Integer)row.get("USER_FEEDBACK_ALLOWED");
                Integer spellCheckServiceEnabled = (Integer)row.get("SPELL_CHECK_SERVICE_ENABLED");
                Integer webRtcEventLogCollectionAllowed = (Integer)row.get("WEBRTC_EVENT_LOG_COLLECTION_ALLOWED");
                Integer blockExternalExtensions = (Integer)row.get("BLOCK_EXTERNAL_EXTENSIONS");
                Integer safeBrowsingForTrustedSourcesEnabled = (Integer)row.get("SAFE_BROWSING_FOR_TRUSTED_SOURCES_ENABLED");
                Integer allowCrossOriginAuthPrompt = (Integer)row.get("ALLOW_CROSS_ORIGIN_AUTH_PROMPT");
                Integer diskCacheSize = (Integer)row.get("DISK_CACHE_SIZE");
                Integer onlineRevocationCheckForLocalAnchors = (Integer)row.get("ONLINE_REVOCATION_CHECKS_FOR_LOCAL_ANCHORS");
                Integer globallyScopeHTTPAuthCacheEnabled = (Integer)row.get("GLOBALLY_SCOPE_HTTP_AUTH_CACHE_ENABLED");
                Integer safeBrowsingExtendedReportingEnabled = (Integer)row.get("SAFE_BROWSING_EXT_REPORT_ENABLED");
                Integer blockInsecureExtensionTypes = (Integer)row.get("BLOCK_INSECURE_EXTENSION_TYPES");
                // These three lists, like the encodings and the sync types, depend only on
                // dataObject and the number passed to the helper, not on the row. Each one is
                // applied only when it is non-empty.
                String[] certificateTransparencyEnforcementDisabledForCas = BSPSecurityRestrictionParamsUtil.getPolicyValuesAsArray(dataObject, 2);
                String[] hstsPolicyBypassList = BSPSecurityRestrictionParamsUtil.getPolicyValuesAsArray(dataObject, 4);
                String[] authSchemes = BSPSecurityRestrictionParamsUtil.getPolicyValuesAsArray(dataObject, 5);

                // All column reads finish before the payload is constructed. A cast failure
                // anywhere in them therefore leaves the result variable holding the previous row's
                // payload, or null on the first row.
                final Integer privacySandboxPromptEnabled = (Integer) row.get("PRIVACY_SANDBOX_PROMPT_ENABLED");
                final Integer privacySandboxAdTopicsEnabled = (Integer) row.get("PRIVACY_SANDBOX_AD_TOPICS_ENABLED");
                final Integer privacySandboxAdMeasurementEnabled = (Integer) row.get("PRIVACY_SANDBOX_AD_MEASUREMENT_ENABLED");
                final Integer privacySandboxSiteEnabledAdsEnabled = (Integer) row.get("PRIVACY_SANDBOX_SITE_ENABLED_ADS_ENABLED");

                final Integer httpsOnlyMode = (Integer) row.get("HTTPS_ONLY_MODE");
                
                // A new payload is built on every pass, so settings never carry over from one row
                // to the next. All the setters below target this instance.
                macChromeSecuritySettingPayload = new MacChromiumSecuritySettingPayload(1, "BSP", "Chromium Security Policy", "Chromium Security");
                                // A list of disabled sync types takes precedence over the plain sync flag
                                String[] syncDisabledTypes = BSPSecurityRestrictionParamsUtil.getPolicyValuesAsArray(dataObject, 1);
                                // An empty array means no types were chosen, which lets the single
                                // flag apply instead. When the list is non-empty, the flag is
                                // ignored entirely, whatever value it holds.
                                if(syncDisabledTypes.length > 0){
                                    macChromeSecuritySettingPayload.setSyncTypeDisabledList(syncDisabledTypes);
                                }
                                else if((syncenabled!=null)&&(syncenabled != -1)){
                                    // Reached only when the list was empty and the flag is neither
                                    // null nor -1.
                                    macChromeSecuritySettingPayload.setSyncDisabled(syncenabled);
                                }
                
                                 // A value of -1 leaves the policy unset
                                 if((allowoutdatedplugins!=null)&&(allowoutdatedplugins != -1)){
                                    // Each block from here on uses the same guard: a null column
                                    // leaves the setter uncalled just as -1 does. Any other value,
                                    // including 0, is forwarded unchanged, with no range check.
                                    macChromeSecuritySettingPayload.setAllowOutdatedPlugins(allowoutdatedplugins);
                                }
                                 if((autofill!=null)&&(autofill != -1)){
                                     macChromeSecuritySettingPayload.setAllowAutoFillChrome(autofill);
                                 }
                                 if((devtoolsdisabled!=null)&&(devtoolsdisabled != -1)){
                                     macChromeSecuritySettingPayload.setDeveloperToolsDisabled(devtoolsdisabled);
                                 }
                                 if((disablescreenshots!=null)&&(disablescreenshots != -1)){
                                     macChromeSecuritySettingPayload.setDisableScreenshots(disablescreenshots);
                                 }
                                 if((incognitomodeavail!=null)&&(incognitomodeavail != -1)){
                                     // The stored number is forwarded as it is rather than reduced
                                     // to true or false, so values other than 0 and 1 also reach
                                     // the payload.
                                     macChromeSecuritySettingPayload.setIncognitoModeAvailability(incognitomodeavail);
                                 }
                                 if((safebrowsing!=null)&&(safebrowsing != -1)){
                                     macChromeSecuritySettingPayload.setSafeBrowsingEnabled(safebrowsing);
                                 }
                                 if((printenabled!=null)&&(printenabled != -1)){
                                     macChromeSecuritySettingPayload.setPrintingEnabled(printenabled);
                                 }
                                 if((sslerroroverrideenabled!=null)&&(sslerroroverrideenabled != -1)){
                                     macChromeSecuritySettingPayload.setSSLErrorOverrideAllowed(sslerroroverrideenabled);
                                 }
                                 if((enablemediarouter!=null)&&(enablemediarouter != -1)){
                                     macChromeSecuritySettingPayload.setEnableMediaRouter(enablemediarouter);
                                 }
                                 if((showcasticon!=null)&&(showcasticon != -1)){
                                     macChromeSecuritySettingPayload.setShowCastIconInToolbar(showcasticon);
                                 }
                                 if((disablesafebrowsing!=null)&&(disablesafebrowsing != -1)){
                                     macChromeSecuritySettingPayload.setDisableSafeBrowsingProceedAnyway(disablesafebrowsing);
                                 }
                                 if((allowfileselectiondialog!=null)&&(allowfileselectiondialog != -1)){
                                     macChromeSecuritySettingPayload.setAllowFileSelectionDialogs(allowfileselectiondialog);
                                 }
                                 if((blockthirdpartycookies!=null)&&(blockthirdpartycookies != -1)){
                                     macChromeSecuritySettingPayload.setBlockThirdPartyCookies(blockthirdpartycookies);
                                 }
                                 if((disable3dapis!=null)&&(disable3dapis != -1)){
                                     macChromeSecuritySettingPayload.setDisable3DAPIs(disable3dapis);
                                 }
                                 if((forcegooglesafesearch!=null)&&(forcegooglesafesearch != -1)){
                                     macChromeSecuritySettingPayload.setForceGoogleSafeSearch(forcegooglesafesearch);
                                 }
                                 if((forceyoutuberestrict!=null)&&(forceyoutuberestrict != -1)){
                                     macChromeSecuritySettingPayload.setForceYouTubeRestrict(forceyoutuberestrict);
                                 }
                                        
                                 if((hardwareaccelerationmodeenabled!=null)&&(hardwareaccelerationmodeenabled != -1)){
                                     macChromeSecuritySettingPayload.setHardwareAccelerationModeEnabled(hardwareaccelerationmodeenabled);
                                 }
                                 if((savingbrowserhistorydisabled!=null)&&(savingbrowserhistorydisabled != -1)){
                                     macChromeSecuritySettingPayload.setSavingBrowserHistoryDisabled(savingbrowserhistorydisabled);
                                 }
                                 if((taskmanagerendprocessenabled!=null)&&(taskmanagerendprocessenabled != -1)){
                                     macChromeSecuritySettingPayload.setTaskManagerEndProcessEnabled(taskmanagerendprocessenabled);
                                 }
                                 
                                 // The two cloud print flags are checked independently; either one
                                 // can be set while the other stays off the payload.
                                 if((cloudprintsubmitenabled!=null)&&(cloudprintsubmitenabled != -1)){
                                     macChromeSecuritySettingPayload.setCloudPrintSubmitEnabled(cloudprintsubmitenabled);
                                 }
                                 if((cloudprintproxyenabled!=null)&&(cloudprintproxyenabled != -1)){
                                     macChromeSecuritySettingPayload.setCloudPrintProxyEnabled(cloudprintproxyenabled);
                                 }
                                 if((quicallowed!=null)&&(quicallowed != -1)){
                                     macChromeSecuritySettingPayload.setQuicAllowed(quicallowed);
                                 }       
                                 
                                 if((desktopsharinghub!=null)&&(desktopsharinghub != -1)){
                                     macChromeSecuritySettingPayload.setDesktopSharingHubEnabled(desktopsharinghub);
                                 }       
                                // Name and URL are set together or not at all; when isStringEmpty
                                // reports either one empty, both are dropped.
                                if (!SyMUtil.isStringEmpty(defaultSearchProviderName) && !SyMUtil.isStringEmpty(defaultSearchProviderUrl)) {
                                    macChromeSecuritySettingPayload.setDefaultSearchProviderName(defaultSearchProviderName);
                                    macChromeSecuritySettingPayload.setDefaultSearchProviderUrl(defaultSearchProviderUrl);
                                }
                                // Encodings are applied independently of whether the name and URL
                                // pair was set.
                                if (defaultSearchProviderEncodings.length > 0) {
                                    macChromeSecuritySettingPayload.setDefaultSearchProviderEncodings(defaultSearchProviderEncodings);
                                }
                                // The enabled flag turns on when either the complete pair or at
                                // least one encoding was set. Example: a name, an empty URL and
                                // one stored encoding give the encodings plus enabled true, but no
                                // name or URL. Empty name and URL with no encodings leave the
                                // whole default-search group unset.
                                if((!SyMUtil.isStringEmpty(defaultSearchProviderName) && !SyMUtil.isStringEmpty(defaultSearchProviderUrl))||defaultSearchProviderEncodings.length > 0) {
                                    macChromeSecuritySettingPayload.setDefaultSearchProviderEnabled(true);
                                }
                                 // "secure" mode needs templates; "automatic" and "off" take them optionally
                                 if ((dnsOverHttpsMode != null) && (!dnsOverHttpsMode.equalsIgnoreCase("--"))) {
                                     // The match is case-sensitive, so "Secure" falls through both
                                     // branches and sets nothing. With "secure" but empty
                                     // templates, the mode is dropped too, so this path never sets
                                     // secure mode without templates.
                                     if (dnsOverHttpsMode.equals("secure") && !SyMUtil.isStringEmpty(dnsOverHttpsTemplates)) {
                                         macChromeSecuritySettingPayload.setDnsOverHttpsMode(dnsOverHttpsMode);
                                         macChromeSecuritySettingPayload.setDnsOverHttpsTemplates(dnsOverHttpsTemplates);
                                     } else if (dnsOverHttpsMode.equals("automatic") || dnsOverHttpsMode.equals("off")) {
                                         // Mode text other than the three literals and "--"
                                         // reaches neither branch and leaves DNS-over-HTTPS unset.
                                         macChromeSecuritySettingPayload.setDnsOverHttpsMode(dnsOverHttpsMode);
                                         if(!SyMUtil.isStringEmpty(dnsOverHttpsTemplates)) {
                                             macChromeSecuritySettingPayload.setDnsOverHttpsTemplates(dnsOverHttpsTemplates);
                                         }
                                     }
                                 }
                                 if((browserNetworkTimeQueriesEnabled!=null)&&(browserNetworkTimeQueriesEnabled != -1)){
                                     macChromeSecuritySettingPayload.setBrowserNetworkTimeQueriesEnabled(browserNetworkTimeQueriesEnabled);
                                 }
                                 if ((audioSandboxEnabled != null) && (audioSandboxEnabled != -1)) {
                                     macChromeSecuritySettingPayload.setAudioSandboxEnabled(audioSandboxEnabled);
                                 }
                                 if ((safeSitesFilterBehavior != null) && (safeSitesFilterBehavior != -1)) {
                                     // Forwarded as the stored number, with only null and -1
                                     // excluded, like the flags above.
                                     macChromeSecuritySettingPayload.setSafeSitesFilterBehavior(safeSitesFilterBehavior);
                                 }
                                 if ((chromeVariations != null) && (chromeVariations != -1)) {
                                     macChromeSecuritySettingPayload.setChromeVariations(chromeVariations);
                                 }
                                 if ((dnsInterceptionChecksEnabled != null) && (dnsInterceptionChecksEnabled != -1)) {
                                     macChromeSecuritySettingPayload.setDNSInterceptionChecksEnabled(dnsInterceptionChecksEnabled);
                                 }
                                 if ((componentUpdatesEnabled != null) && (componentUpdatesEnabled != -1)) {
                                     macChromeSecuritySettingPayload.setComponentUpdatesEnabled(componentUpdatesEnabled);
                                 }
                                 if ((enableOnlineRevocationChecks != null) && (enableOnlineRevocationChecks != -1)) {
                                     macChromeSecuritySettingPayload.setEnableOnlineRevocationChecks(enableOnlineRevocationChecks);
                                 }
                                 if ((commandLineFlagSecurityWarningsEnabled != null) && (commandLineFlagSecurityWarningsEnabled != -1)) {
                                     macChromeSecuritySettingPayload.setCommandLineFlagSecurityWarningsEnabled(commandLineFlagSecurityWarningsEnabled);
                                 }
                                 if ((enterpriseHardwarePlatformAPIEnabled != null) && (enterpriseHardwarePlatformAPIEnabled != -1)) {
                                     macChromeSecuritySettingPayload.setEnterpriseHardwarePlatformAPIEnabled(enterpriseHardwarePlatformAPIEnabled);
                                 }
                                 if ((suppressUnsupportedOSWarning != null) && (suppressUnsupportedOSWarning != -1)) {
                                     macChromeSecuritySettingPayload.setSuppressUnsupportedOSWarning(suppressUnsupportedOSWarning);
                                 }
                                 if ((relaunchNotification != null) && (relaunchNotification != -1)) {
                                     // The notification flag and its period are guarded
                                     // separately, so either one can reach the payload without the
                                     // other.
                                     macChromeSecuritySettingPayload.setRelaunchNotification(relaunchNotification);
                                 }
                                 // Unlike the other integers, this one has no -1 check; only
                                 // values from 3600000 through 2000000000 inclusive are forwarded.
                                 // Examples: 3600000 is set; 3599999 and -1 are both dropped as
                                 // below the floor; 2000000001 is dropped as above the ceiling.
                                 if((relaunchNotificationPeriod != null) && (relaunchNotificationPeriod >= 3600000) && (relaunchNotificationPeriod <= 2000000000)){
                                     macChromeSecuritySettingPayload.setRelaunchNotificationPeriod(relaunchNotificationPeriod);
                                 }
                                 if ((paymentMethodQueryEnabled != null) && (paymentMethodQueryEnabled != -1)) {
                                     macChromeSecuritySettingPayload.setPaymentMethodQueryEnabled(paymentMethodQueryEnabled);
                                 }
                                 if ((alternateErrorPagesEnabled != null) && (alternateErrorPagesEnabled != -1)) {
                                     macChromeSecuritySettingPayload.setAlternateErrorPagesEnabled(alternateErrorPagesEnabled);
                                 }
                                 if ((translateEnabled != null) && (translateEnabled != -1)) {
                                     macChromeSecuritySettingPayload.setTranslateEnabled(translateEnabled);
                                 }
                                 if ((userFeedbackAllowed != null) && (userFeedbackAllowed != -1)) {
                                     macChromeSecuritySettingPayload.setUserFeedbackAllowed(userFeedbackAllowed);
                                 }
                                 if ((spellCheckServiceEnabled != null) && (spellCheckServiceEnabled != -1)) {
                                     macChromeSecuritySettingPayload.setSpellCheckServiceEnabled(spellCheckServiceEnabled);
                                 }
                                 if ((webRtcEventLogCollectionAllowed != null) && (webRtcEventLogCollectionAllowed != -1)) {
                                     macChromeSecuritySettingPayload.setWebRtcEventLogCollectionAllowed(webRtcEventLogCollectionAllowed);
                                 }
                                 if ((blockExternalExtensions != null) && (blockExternalExtensions != -1)) {
                                     macChromeSecuritySettingPayload.setBlockExternalExtensions(blockExternalExtensions);
                                 }
                                 if ((safeBrowsingForTrustedSourcesEnabled != null) && (safeBrowsingForTrustedSourcesEnabled != -1)) {
                                     macChromeSecuritySettingPayload.setSafeBrowsingForTrustedSourcesEnabled(safeBrowsingForTrustedSourcesEnabled);
                                 }
                                 if ((allowCrossOriginAuthPrompt != null) && (allowCrossOriginAuthPrompt != -1)) {
                                     macChromeSecuritySettingPayload.setAllowCrossOriginAuthPrompt(allowCrossOriginAuthPrompt);
                                 }
                                 // The auth scheme list is applied only when the helper returned
                                 // at least one entry; an empty array leaves this policy off the
                                 // payload.
                                 if (authSchemes.length > 0) {
                                     macChromeSecuritySettingPayload.setAuthSchemes(authSchemes);
                                 }
                                 // Only null and -1 are excluded, so 0 is forwarded as a real size
                                 // rather than treated as unset.
                                 if ((diskCacheSize != null) && (diskCacheSize != -1)) {
                                     macChromeSecuritySettingPayload.setDiskCacheSize(diskCacheSize);
                                 }
                                 if ((onlineRevocationCheckForLocalAnchors != null) && (onlineRevocationCheckForLocalAnchors != -1)) {
                                     macChromeSecuritySettingPayload.setRequireOnlineRevocationChecksForLocalAnchors(onlineRevocationCheckForLocalAnchors);
                                 }
                                 if ((globallyScopeHTTPAuthCacheEnabled != null) && (globallyScopeHTTPAuthCacheEnabled != -1)) {
                                     macChromeSecuritySettingPayload.setGloballyScopeHTTPAuthCacheEnabled(globallyScopeHTTPAuthCacheEnabled);
                                 }
                                 // Applied only when non-empty, the same way as the other
                                 // list-valued policies.
                                 if (certificateTransparencyEnforcementDisabledForCas.length > 0) {
                                     macChromeSecuritySettingPayload.setCertificateTransparencyEnforcementDisabledForCas(certificateTransparencyEnforcementDisabledForCas);
                                 }
                                 if (hstsPolicyBypassList.length > 0) {
                                     macChromeSecuritySettingPayload.setHSTSPolicyBypassList(hstsPolicyBypassList);
                                 }
                                 if ((safeBrowsingExtendedReportingEnabled != null) && (safeBrowsingExtendedReportingEnabled != -1)) {
                                     macChromeSecuritySettingPayload.setSafeBrowsingExtendedReportingEnabled(safeBrowsingExtendedReportingEnabled);
                                 }
                                 if ((blockInsecureExtensionTypes != null) && (blockInsecureExtensionTypes != -1)) {
                                     macChromeSecuritySettingPayload.setBlockInsecureExtensionTypes(blockInsecureExtensionTypes);
                                 }
                                 // Each of the four privacy sandbox flags is guarded on its own,
                                 // so any subset of them can reach the payload.
                                 if((privacySandboxPromptEnabled != null) && (privacySandboxPromptEnabled != -1)) {
                                     macChromeSecuritySettingPayload.setPrivacySandboxPromptEnabled(privacySandboxPromptEnabled);
                                 }
                                 if ((privacySandboxAdTopicsEnabled != null) && (privacySandboxAdTopicsEnabled != -1)) {
                                     macChromeSecuritySettingPayload.setPrivacySandboxAdTopicsEnabled(privacySandboxAdTopicsEnabled);
                                 }
                                 if((privacySandboxAdMeasurementEnabled != null) && (privacySandboxAdMeasurementEnabled != -1)) {
                                     macChromeSecuritySettingPayload.setPrivacySandboxAdMeasurementEnabled(privacySandboxAdMeasurementEnabled);
                                 }
                                 if((privacySandboxSiteEnabledAdsEnabled != null) && (privacySandboxSiteEnabledAdsEnabled != -1)) {
                                     macChromeSecuritySettingPayload.setPrivacySandboxSiteEnabledAdsEnabled(privacySandboxSiteEnabledAdsEnabled);
                                 }
                                 // HTTPS-only mode is the last setting applied. A setting added
                                 // after it needs the same null and -1 guard, unless it needs its
                                 // own rule as the period and DNS blocks do.
                                 if((httpsOnlyMode != null) && (httpsOnlyMode != -1)){
                                     macChromeSecuritySettingPayload.setHttpsOnlyMode(httpsOnlyMode);
                                 }
            }
        } catch (final Exception exp) {
            // Any exception from reading rows, casting a column, calling the helper or calling a
            // setter ends the loop here. It is logged with its stack trace and not rethrown, so
            // callers see only the return value.
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2MacChromeSecurityPayload", exp);
        }
        // When the failure came after a payload was constructed, the settings applied before it
        // are still returned. A null payload maps to a null result rather than to an empty array.
        return macChromeSecuritySettingPayload == null ? null : macChromeSecuritySettingPayload.getPayloadArray();
    }
}
