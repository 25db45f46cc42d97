package com.me.bmp.server.transform.chrome;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.config.BSPSecurityRestrictionParamsUtil;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.chrome.ChromeSecuritySettingPayload;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Builds the Chrome security payload from ChromeSecurityRestriction rows and the list-valued
 * policies kept in the security restriction params of the DataObject (1 sync types, 2 certificate
 * authorities, 3 search provider encodings, 4 HSTS bypass list, 5 auth schemes). A column left
 * null stays out of the payload.
 */
public class DO2ChromeSecurityPayload {

    /**
     * Returns null when there is no ChromeSecurityRestriction row or an exception is thrown;
     * otherwise the last row's payload.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        ChromeSecuritySettingPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("ChromeSecurityRestriction");
            Row configRow = dataobject.getRow("ConfigData");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long configdataItem = (Long) row.get("CONFIG_DATA_ITEM_ID");
                Integer syncDisabled = (Integer) row.get("SYNC_DISABLED");
                Integer clearBrowsingDataOnExit = (Integer) row.get("CLEAR_BROWSING_DATA_ON_EXIT");
                Integer autoFillEnabled = (Integer) row.get("AUTO_FILL_ENABLED");
                Integer developerToolsDisabled = (Integer) row.get("DEVELOPER_TOOLS_DISABLED");
                Integer disableScreenshots = (Integer) row.get("DISABLE_SCREENSHOTS");
                Integer disableSafeBrowsingProceedAnyway = (Integer) row.get("DISABLE_SAFE_BROWSING_PROCEED_ANYWAY");
                Integer incognitoModeAvailability = (Integer) row.get("INCOGNITO_MODE_AVAILABILITY");
                Integer safeBrowsingEnabled = (Integer) row.get("SAFE_BROWSING_ENABLED");
                Integer printingEnabled = (Integer) row.get("PRINTING_ENABLED");
                Integer sslErrorOverrideAllowed = (Integer) row.get("SSL_ERROR_OVERRIDE_ALLOWED");
                Integer enableMediaRouter = (Integer) row.get("ENABLE_MEDIA_ROUTER");
                Integer showCastIconInToolbar = (Integer) row.get("SHOW_CAST_ICON_IN_TOOLBAR");
                Integer allowFileSelectionDialogs = (Integer) row.get("ALLOW_FILE_SELECTION_DIALOGS");
                Integer blockThirdpartyCookies = (Integer) row.get("BLOCK_THIRDPARTY_COOKIES");
                Integer disable3dApis = (Integer) row.get("DISABLE_3D_APIS");
                Integer forceGoogleSafeSearch = (Integer) row.get("FORCE_GOOGLE_SAFE_SEARCH");
                Integer forceYoutubeRestrict = (Integer) row.get("FORCE_YOUTUBE_RESTRICT");
                Integer hardwareAccelerationModeEnabled = (Integer) row.get("HARDWARE_ACCELERATION_MODE_ENABLED");
                Integer savingBrowserHistoryDisabled = (Integer) row.get("SAVING_BROWSER_HISTORY_DISABLED");
                Integer taskManagerEndProcessEnabled = (Integer) row.get("TASK_MANAGER_END_PROCESS_ENABLED");
                Integer googleUpdate = (Integer) row.get("GOOGLE_UPDATE");
                Integer allowInstallChromeDev = (Integer) row.get("ALLOW_INSTALL_CHROME_DEV");
                Integer allowInstallChromeBeta = (Integer) row.get("ALLOW_INSTALL_CHROME_BETA");
                Integer allowInstallChromeCanary = (Integer) row.get("ALLOW_INSTALL_CHROME_CANARY");
                Integer quicAllowed = (Integer) row.get("QUIC_ALLOWED");
                Integer desktopSharingHubEnabled = (Integer) row.get("DESKTOP_SHARING_HUB_ENABLED");
                Integer browserNetworkTimeQueriesEnabled = (Integer) row.get("BROWSER_NETWORK_TIME_QUERIES_ENABLED");
                Integer audioSandboxEnabled = (Integer) row.get("AUDIO_SANDBOX_ENABLED");
                Integer safeSitesFilterBehavior = (Integer) row.get("SAFE_SITES_FILTER_BEHAVIOR");
                Integer chromeVariations = (Integer) row.get("CHROME_VARIATIONS");
                Integer dnsInterceptionChecksEnabled = (Integer) row.get("DNS_INTERCEPTION_CHECKS_ENABLED");
                Integer componentUpdatesEnabled = (Integer) row.get("COMPONENT_UPDATES_ENABLED");
                Integer enableOnlineRevocationChecks = (Integer) row.get("ENABLE_ONLINE_REVOCATION_CHECKS");
                Integer commandLineFlagSecurityWarningsEnabled = (Integer) row.get("COMMAND_LINE_FLAG_SECURITY_WARNINGS_ENABLED");
                Integer enterpriseHardwarePlatformApiEnabled = (Integer) row.get("ENTERPRISE_HARDWARE_PLATFORM_API_ENABLED");
                Integer suppressUnsupportedOsWarning = (Integer) row.get("SUPPRESS_UNSUPPORTED_OS_WARNING");
                Integer relaunchNotification = (Integer) row.get("RELAUNCH_NOTIFICATION");
                Integer paymentMethodQueryEnabled = (Integer) row.get("PAYMENT_METHOD_QUERY_ENABLED");
                Integer alternateErrorPagesEnabled = (Integer) row.get("ALTERNATE_ERROR_PAGES_ENABLED");
                Integer translateEnabled = (Integer) row.get("TRANSLATE_ENABLED");
                Integer urlKeyedAnonymizedDataCollectionEnabled = (Integer) row.get("URL_KEYED_ANONYMIZED_DATA_COLLECTION_ENABLED");
                Integer userFeedbackAllowed = (Integer) row.get("USER_FEEDBACK_ALLOWED");
                Integer spellCheckServiceEnabled = (Integer) row.get("SPELL_CHECK_SERVICE_ENABLED");
                Integer webrtcEventLogCollectionAllowed = (Integer) row.get("WEBRTC_EVENT_LOG_COLLECTION_ALLOWED");
                Integer remoteAccessHostAllowRemoteAccessConnections = (Integer) row.get("REMOTE_ACCESS_HOST_ALLOW_REMOTE_ACCESS_CONNECTIONS");
                Integer blockExternalExtensions = (Integer) row.get("BLOCK_EXTERNAL_EXTENSIONS");
                Integer safeBrowsingForTrustedSourcesEnabled = (Integer) row.get("SAFE_BROWSING_FOR_TRUSTED_SOURCES_ENABLED");
                Integer blockInsecureExtensionTypes = (Integer) row.get("BLOCK_INSECURE_EXTENSION_TYPES");
                Integer allowCrossOriginAuthPrompt = (Integer) row.get("ALLOW_CROSS_ORIGIN_AUTH_PROMPT");
                Integer diskCacheSize = (Integer) row.get("DISK_CACHE_SIZE");
                Integer onlineRevocationChecksForLocalAnchors = (Integer) row.get("ONLINE_REVOCATION_CHECKS_FOR_LOCAL_ANCHORS");
                Integer globallyScopeHttpAuthCacheEnabled = (Integer) row.get("GLOBALLY_SCOPE_HTTP_AUTH_CACHE_ENABLED");
                Integer safeBrowsingExtReportEnabled = (Integer) row.get("SAFE_BROWSING_EXT_REPORT_ENABLED");
                Integer privacySandboxPromptEnabled = (Integer) row.get("PRIVACY_SANDBOX_PROMPT_ENABLED");
                Integer privacySandboxAdTopicsEnabled = (Integer) row.get("PRIVACY_SANDBOX_AD_TOPICS_ENABLED");
                Integer privacySandboxAdMeasurementEnabled = (Integer) row.get("PRIVACY_SANDBOX_AD_MEASUREMENT_ENABLED");
                Integer privacySandboxSiteEnabledAdsEnabled = (Integer) row.get("PRIVACY_SANDBOX_SITE_ENABLED_ADS_ENABLED");
                Integer httpsOnlyMode = (Integer) row.get("HTTPS_ONLY_MODE");
                String searchProviderName = (String) row.get("DEFAULT_SEARCH_PROVIDER_NAME");
                String searchProviderUrl = (String) row.get("DEFAULT_SEARCH_PROVIDER_URL");
                String dnsOverHttpsMode = (String) row.get("DNS_OVER_HTTPS_MODE");
                String dnsOverHttpsTemplates = (String) row.get("DNS_OVER_HTTPS_TEMPLATES");
                Integer relaunchNotificationPeriod = (Integer) row.get("RELAUNCH_NOTIFICATION_PERIOD");
                JSONArray syncDisabledTypes = BSPSecurityRestrictionParamsUtil.getPolicyValuesAsJSONArray(dataobject, 1);
                JSONArray certificateTransparencyEnforcementDisabledForCas = BSPSecurityRestrictionParamsUtil.getPolicyValuesAsJSONArray(dataobject, 2);
                JSONArray searchProviderEncodings = BSPSecurityRestrictionParamsUtil.getPolicyValuesAsJSONArray(dataobject, 3);
                JSONArray hstsPolicyBypassList = BSPSecurityRestrictionParamsUtil.getPolicyValuesAsJSONArray(dataobject, 4);
                String[] authSchemes = BSPSecurityRestrictionParamsUtil.getPolicyValuesAsArray(dataobject, 5);
                payload = new ChromeSecuritySettingPayload("1.0", (String) configRow.get("LABEL"), "com.me.bmp.server.payload.chrome.ChromeSecuritySettingPayload", "Security Payload");
                // A non-empty list of sync types takes precedence over the plain sync flag.
                if (syncDisabledTypes != null && syncDisabledTypes.length() > 0) {
                    payload.setSyncTypeDisabledList(syncDisabledTypes);
                } else if (syncDisabled != null) {
                    payload.setSyncDisabled(syncDisabled);
                }
                if (clearBrowsingDataOnExit != null) {
                    payload.setClearBrowsingDataOnExitList(clearBrowsingDataOnExit);
                }
                if (autoFillEnabled != null) {
                    payload.setAllowAutoFillChrome(autoFillEnabled);
                }
                if (developerToolsDisabled != null) {
                    payload.setDeveloperToolsDisabled(developerToolsDisabled);
                }
                if (disableScreenshots != null) {
                    payload.setDisableScreenshots(disableScreenshots);
                }
                if (disableSafeBrowsingProceedAnyway != null) {
                    payload.setDisableSafeBrowsingProceedAnyway(disableSafeBrowsingProceedAnyway);
                }
                if (incognitoModeAvailability != null) {
                    payload.setIncognitoModeAvailability(incognitoModeAvailability);
                }
                if (safeBrowsingEnabled != null) {
                    payload.setSafeBrowsingEnabled(safeBrowsingEnabled);
                }
                if (printingEnabled != null) {
                    payload.setPrintingEnabled(printingEnabled);
                }
                if (sslErrorOverrideAllowed != null) {
                    payload.setSSLErrorOverrideAllowed(sslErrorOverrideAllowed);
                }
                if (enableMediaRouter != null) {
                    payload.setEnableMediaRouter(enableMediaRouter);
                }
                if (showCastIconInToolbar != null) {
                    payload.setShowCastIconInToolbar(showCastIconInToolbar);
                }
                if (allowFileSelectionDialogs != null) {
                    payload.setAllowFileSelectionDialogs(allowFileSelectionDialogs);
                }
                if (blockThirdpartyCookies != null) {
                    payload.setBlockThirdPartyCookies(blockThirdpartyCookies);
                }
                if (disable3dApis != null) {
                    payload.setDisable3DAPIs(disable3dApis);
                }
                if (forceGoogleSafeSearch != null) {
                    payload.setForceGoogleSafeSearch(forceGoogleSafeSearch);
                }
                if (forceYoutubeRestrict != null) {
                    payload.setForceYouTubeRestrict(forceYoutubeRestrict);
                }
                if (hardwareAccelerationModeEnabled != null) {
                    payload.setHardwareAccelerationModeEnabled(hardwareAccelerationModeEnabled);
                }
                if (savingBrowserHistoryDisabled != null) {
                    payload.setSavingBrowserHistoryDisabled(savingBrowserHistoryDisabled);
                }
                if (taskManagerEndProcessEnabled != null) {
                    payload.setTaskManagerEndProcessEnabled(taskManagerEndProcessEnabled);
                }
                if (googleUpdate != null) {
                    payload.setGoogleUpdates(googleUpdate);
                }
                if (allowInstallChromeDev != null) {
                    payload.setAllowInstallChromeDev(allowInstallChromeDev);
                }
                if (allowInstallChromeBeta != null) {
                    payload.setAllowInstallChromeBeta(allowInstallChromeBeta);
                }
                if (allowInstallChromeCanary != null) {
                    payload.setAllowInstallChromeCanary(allowInstallChromeCanary);
                }
                if (quicAllowed != null) {
                    payload.setQuicAllowed(quicAllowed);
                }
                if (desktopSharingHubEnabled != null) {
                    payload.setDesktopSharingHubEnabled(desktopSharingHubEnabled);
                }
                if (browserNetworkTimeQueriesEnabled != null) {
                    payload.setBrowserNetworkTimeQueriesEnabled(browserNetworkTimeQueriesEnabled);
                }
                if (audioSandboxEnabled != null) {
                    payload.setAudioSandboxEnabled(audioSandboxEnabled);
                }
                if (safeSitesFilterBehavior != null) {
                    payload.setSafeSitesFilterBehavior(safeSitesFilterBehavior);
                }
                if (chromeVariations != null) {
                    payload.setChromeVariations(chromeVariations);
                }
                if (dnsInterceptionChecksEnabled != null) {
                    payload.setDNSInterceptionChecksEnabled(dnsInterceptionChecksEnabled);
                }
                if (componentUpdatesEnabled != null) {
                    payload.setComponentUpdatesEnabled(componentUpdatesEnabled);
                }
                if (enableOnlineRevocationChecks != null) {
                    payload.setEnableOnlineRevocationChecks(enableOnlineRevocationChecks);
                }
                if (commandLineFlagSecurityWarningsEnabled != null) {
                    payload.setCommandLineFlagSecurityWarningsEnabled(commandLineFlagSecurityWarningsEnabled);
                }
                if (enterpriseHardwarePlatformApiEnabled != null) {
                    payload.setEnterpriseHardwarePlatformAPIEnabled(enterpriseHardwarePlatformApiEnabled);
                }
                if (suppressUnsupportedOsWarning != null) {
                    payload.setSuppressUnsupportedOSWarning(suppressUnsupportedOsWarning);
                }
                if (relaunchNotification != null) {
                    payload.setRelaunchNotification(relaunchNotification);
                }
                if (paymentMethodQueryEnabled != null) {
                    payload.setPaymentMethodQueryEnabled(paymentMethodQueryEnabled);
                }
                if (alternateErrorPagesEnabled != null) {
                    payload.setAlternateErrorPagesEnabled(alternateErrorPagesEnabled);
                }
                if (translateEnabled != null) {
                    payload.setTranslateEnabled(translateEnabled);
                }
                if (urlKeyedAnonymizedDataCollectionEnabled != null) {
                    payload.setUrlKeyedAnonymizedDataCollectionEnabled(urlKeyedAnonymizedDataCollectionEnabled);
                }
                if (userFeedbackAllowed != null) {
                    payload.setUserFeedbackAllowed(userFeedbackAllowed);
                }
                if (spellCheckServiceEnabled != null) {
                    payload.setSpellCheckServiceEnabled(spellCheckServiceEnabled);
                }
                if (webrtcEventLogCollectionAllowed != null) {
                    payload.setWebRtcEventLogCollectionAllowed(webrtcEventLogCollectionAllowed);
                }
                if (remoteAccessHostAllowRemoteAccessConnections != null) {
                    payload.setRemoteAccessHostAllowRemoteAccessConnections(remoteAccessHostAllowRemoteAccessConnections);
                }
                if (blockExternalExtensions != null) {
                    payload.setBlockExternalExtensions(blockExternalExtensions);
                }
                if (safeBrowsingForTrustedSourcesEnabled != null) {
                    payload.setSafeBrowsingForTrustedSourcesEnabled(safeBrowsingForTrustedSourcesEnabled);
                }
                if (blockInsecureExtensionTypes != null) {
                    payload.setBlockInsecureExtensionTypes(blockInsecureExtensionTypes);
                }
                if (allowCrossOriginAuthPrompt != null) {
                    payload.setAllowCrossOriginAuthPrompt(allowCrossOriginAuthPrompt);
                }
                if (diskCacheSize != null) {
                    payload.setDiskCacheSize(diskCacheSize);
                }
                if (onlineRevocationChecksForLocalAnchors != null) {
                    payload.setRequireOnlineRevocationChecksForLocalAnchors(onlineRevocationChecksForLocalAnchors);
                }
                if (globallyScopeHttpAuthCacheEnabled != null) {
                    payload.setGloballyScopeHTTPAuthCacheEnabled(globallyScopeHttpAuthCacheEnabled);
                }
                if (safeBrowsingExtReportEnabled != null) {
                    payload.setSafeBrowsingExtendedReportingEnabled(safeBrowsingExtReportEnabled);
                }
                if (privacySandboxPromptEnabled != null) {
                    payload.setPrivacySandboxPromptEnabled(privacySandboxPromptEnabled);
                }
                if (privacySandboxAdTopicsEnabled != null) {
                    payload.setPrivacySandboxAdTopicsEnabled(privacySandboxAdTopicsEnabled);
                }
                if (privacySandboxAdMeasurementEnabled != null) {
                    payload.setPrivacySandboxAdMeasurementEnabled(privacySandboxAdMeasurementEnabled);
                }
                if (privacySandboxSiteEnabledAdsEnabled != null) {
                    payload.setPrivacySandboxSiteEnabledAdsEnabled(privacySandboxSiteEnabledAdsEnabled);
                }
                if (httpsOnlyMode != null) {
                    payload.setHttpsOnlyMode(httpsOnlyMode);
                }
                // Name and URL go as a pair; if either is empty both are sent as "--".
                boolean searchProviderConfigured = !SyMUtil.isStringEmpty(searchProviderName) && !SyMUtil.isStringEmpty(searchProviderUrl);
                if (searchProviderName != null && searchProviderUrl != null) {
                    if (SyMUtil.isStringEmpty(searchProviderName) || SyMUtil.isStringEmpty(searchProviderUrl)) {
                        searchProviderName = "--";
                        searchProviderUrl = "--";
                    }
                    payload.setDefaultSearchProviderName(searchProviderName);
                    payload.setDefaultSearchProviderUrl(searchProviderUrl);
                }
                payload.setDefaultSearchProviderEncodings(searchProviderEncodings);
                if (searchProviderConfigured || !searchProviderEncodings.isEmpty()) {
                    payload.setDefaultSearchProviderEnabled(1);
                } else {
                    payload.setDefaultSearchProviderEnabled(-1);
                }
                // "secure" is sent only with templates; "automatic", "off" and "--" with or without.
                if (dnsOverHttpsMode != null) {
                    if (dnsOverHttpsMode.equals("secure") && !SyMUtil.isStringEmpty(dnsOverHttpsTemplates)) {
                        payload.setDnsOverHttpsMode(dnsOverHttpsMode);
                        payload.setDnsOverHttpsTemplates(dnsOverHttpsTemplates);
                    } else if (dnsOverHttpsMode.equals("automatic") || dnsOverHttpsMode.equals("off") || dnsOverHttpsMode.equals("--")) {
                        payload.setDnsOverHttpsMode(dnsOverHttpsMode);
                        if (!SyMUtil.isStringEmpty(dnsOverHttpsTemplates)) {
                            payload.setDnsOverHttpsTemplates(dnsOverHttpsTemplates);
                        }
                    }
                }
                // period in milliseconds, accepted from one hour up to 2000000000
                if (relaunchNotificationPeriod != null && relaunchNotificationPeriod >= 3600000 && relaunchNotificationPeriod <= 2000000000) {
                    payload.setRelaunchNotificationPeriod(relaunchNotificationPeriod);
                }
                payload.setAuthSchemes(authSchemes);
                payload.setCertificateTransparencyEnforcementDisabledForCas(certificateTransparencyEnforcementDisabledForCas);
                payload.setHSTSPolicyBypassList(hstsPolicyBypassList);
                payload.setPayloadContent();
                payload.setPayloadUUID(configdataItem);
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2ChromeSecurityPayload", e);
            payload = null;
        }
        return payload;
    }
}
