/*
 * Turns the rows of the EdgeSecurityRestriction table in a DataObject into an
 * EdgeSecurityRestrictionPayload. For each row, createPayload reads every column into a local
 * variable. It also fetches several list-valued policies through BSPSecurityRestrictionParamsUtil
 * from the whole DataObject rather than from the row. It then builds a new payload and copies
 * values in through setters, most of them guarded by a null check. A few settings have their own
 * rules: the sync options, the default search provider, DNS over HTTPS and the relaunch
 * notification period. Each row ends with setPayloadContent and then setPayloadUUID, after all the
 * setters have run.
 */
package com.me.bmp.server.transform.edge;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.config.BSPSecurityRestrictionParamsUtil;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.edge.EdgeSecurityRestrictionPayload;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;

import org.json.JSONArray;

/**
 * Keeps no fields and no state between calls, so one instance can serve any number of
 * createPayload calls.
 */
public class DO2EdgeSecurityContentPayload {
    /**
     * Returns null when the DataObject holds no EdgeSecurityRestriction rows. With several rows,
     * each row builds a fresh payload and only the one from the last row is returned. If an
     * exception is thrown, it is rethrown as an IllegalStateException and no payload is returned.
     */
    public CommonPayload createPayload(final DataObject param) {
        // Stays null until the loop body runs at least once, which is how an empty table yields a
        // null result.
        EdgeSecurityRestrictionPayload payload = null;
        try {
            // The raw Iterator yields Row objects, and each one is cast below. If the DataObject
            // has rows of another table, they are not visited here.
            final Iterator itr = param.getRows("EdgeSecurityRestriction");
            while (itr.hasNext()) {
                final Row restrictionrow = (Row) itr.next();
                // This Long becomes the payload UUID at the very end of the row's processing. It
                // is read here but used only after every setter has run.
                final Long configdataitemid = (Long) restrictionrow.get("CONFIG_DATA_ITEM_ID");
                // Each Integer column read here and below may be null when the column holds no
                // value. A null skips the matching setter further down, so the payload gets
                // nothing for that setting. A column stored as another type makes the cast throw
                // ClassCastException, which the catch block wraps.
                final Integer clearbrowsingdataonexit = (Integer) restrictionrow.get("CLEAR_BROWSING_DATA_ON_EXIT");
                final Integer cvlist = (Integer) restrictionrow.get("ALLOW_CV_LIST");
                final Integer devtools = (Integer) restrictionrow.get("ALLOW_DEVELOPER_TOOLS");
                final Integer donottrack = (Integer) restrictionrow.get("ALLOW_DONOT_TRACK");
                final Integer allowextension = (Integer) restrictionrow.get("ALLOW_EXTENSIONS");
                final Integer inprivate = (Integer) restrictionrow.get("ALLOW_IN_PRIVATE");
                final Integer pwdmanager = (Integer) restrictionrow.get("ALLOW_PASSWORD_MANAGER");
                final Integer smartscreen = (Integer) restrictionrow.get("ALLOW_SMART_SCREEN");
                final Integer abtflag = (Integer) restrictionrow.get("PREVENT_ACCESS_TO_ABOUT_FLAGS");
                final Integer smartscreenpromptoverride = (Integer) restrictionrow.get("PREVENT_SMART_SCREEN_PROMPT_OVERRIDE");
                final Integer smartscreenpromptoverridefiles = (Integer) restrictionrow.get("PREVENT_SMART_SCREEN_PROMPT_OVERRIDE_FOR_FILES");
                final Integer alwaysauthorizeplugins = (Integer) restrictionrow.get("ALWAYS_AUTHORIZE_PLUGINS");
                final Integer autofill = (Integer) restrictionrow.get("AUTO_FILL_ENABLED");
                final Integer disablescreenshots = (Integer) restrictionrow.get("DISABLE_SCREENSHOTS");
                final Integer printenabled = (Integer) restrictionrow.get("PRINTING_ENABLED");
                // This SYNC_DISABLED value is used only when the disabled sync-types list fetched
                // further down is null or empty.
                final Integer syncenabled = (Integer) restrictionrow.get("SYNC_DISABLED");
                final Integer sslerroroverrideenabled = (Integer) restrictionrow.get("SSL_ERROR_OVERRIDE_ALLOWED");
                final Integer enablemediarouter = (Integer) restrictionrow.get("ENABLE_MEDIA_ROUTER");
                final Integer showcasticon = (Integer) restrictionrow.get("SHOW_CAST_ICON_IN_TOOLBAR");
                final Integer allowfileselectiondialog = (Integer) restrictionrow.get("ALLOW_FILE_SELECTION_DIALOGS");
                final Integer blockthirdpartycookies = (Integer) restrictionrow.get("BLOCK_THIRDPARTY_COOKIES");
                final Integer disable3dapis = (Integer) restrictionrow.get("DISABLE_3D_APIS");
                final Integer forcegooglesafesearch = (Integer) restrictionrow.get("FORCE_GOOGLE_SAFE_SEARCH");
                final Integer forceyoutuberestrict = (Integer) restrictionrow.get("FORCE_YOUTUBE_RESTRICT");
                final Integer hardwareaccelerationmodeenabled = (Integer) restrictionrow.get("HARDWARE_ACCELERATION_MODE_ENABLED");
                final Integer savingbrowserhistorydisabled = (Integer) restrictionrow.get("SAVING_BROWSER_HISTORY_DISABLED");
                final Integer taskmanagerendprocessenabled = (Integer) restrictionrow.get("TASK_MANAGER_END_PROCESS_ENABLED");
                final Integer edgeUpdate = (Integer) restrictionrow.get("EDGE_UPDATE");
                final Integer allowInstallEdgeDev = (Integer) restrictionrow.get("ALLOW_INSTALL_EDGE_DEV");
                final Integer allowInstallEdgeBeta = (Integer) restrictionrow.get("ALLOW_INSTALL_EDGE_BETA");
                final Integer allowInstallEdgeCanary = (Integer) restrictionrow.get("ALLOW_INSTALL_EDGE_CANARY");
                final Integer quicallowed = (Integer) restrictionrow.get("QUIC_ALLOWED");
                final Integer desktopsharinghub = (Integer) restrictionrow.get("DESKTOP_SHARING_HUB_ENABLED");
                // Name and URL are not final because both may be replaced with "--" when either
                // one is an empty string.
                String defaultsearchprovidername = (String) restrictionrow.get("DEFAULT_SEARCH_PROVIDER_NAME");
                String defaultsearcproviderurl = (String) restrictionrow.get("DEFAULT_SEARCH_PROVIDER_URL");
                // The encodings come from the whole DataObject with selector 3, not from the
                // current row, so every row of a multi-row DataObject asks for the same selector.
                final JSONArray defaultsearcproviderencodings = BSPSecurityRestrictionParamsUtil.getPolicyValuesAsJSONArray(param,
                        3);
                final String dnsoverhttpsmode = (String) restrictionrow.get("DNS_OVER_HTTPS_MODE");
                final String dnsoverhttpstemplates = (String) restrictionrow.get("DNS_OVER_HTTPS_TEMPLATES");
                final Integer browserNetworkTimeQueriesEnabled = (Integer) restrictionrow.get("BROWSER_NETWORK_TIME_QUERIES_ENABLED");
                final Integer audioSandboxEnabled = (Integer) restrictionrow.get("AUDIO_SANDBOX_ENABLED");
                final Integer dnsInterceptionChecksEnabled = (Integer) restrictionrow.get("DNS_INTERCEPTION_CHECKS_ENABLED");
                final Integer componentUpdatesEnabled = (Integer) restrictionrow.get("COMPONENT_UPDATES_ENABLED");
                final Integer enableOnlineRevocationChecks = (Integer) restrictionrow.get("ENABLE_ONLINE_REVOCATION_CHECKS");
                final Integer commandLineFlagSecurityWarningsEnabled = (Integer) restrictionrow.get("COMMAND_LINE_FLAG_SECURITY_WARNINGS_ENABLED");
                final Integer enterpriseHardwarePlatformAPIEnabled = (Integer) restrictionrow.get("ENTERPRISE_HARDWARE_PLATFORM_API_ENABLED");
                final Integer suppressUnsupportedOSWarning = (Integer) restrictionrow.get("SUPPRESS_UNSUPPORTED_OS_WARNING");
                final Integer relaunchNotification = (Integer) restrictionrow.get("RELAUNCH_NOTIFICATION");
                final Integer relaunchNotificationPeriod = (Integer) restrictionrow.get("RELAUNCH_NOTIFICATION_PERIOD");
                final Integer paymentMethodQueryEnabled = (Integer) restrictionrow.get("PAYMENT_METHOD_QUERY_ENABLED");
                final Integer alternateErrorPagesEnabled = (Integer) restrictionrow.get("ALTERNATE_ERROR_PAGES_ENABLED");
                final Integer translateEnabled = (Integer) restrictionrow.get("TRANSLATE_ENABLED");
                final Integer userFeedbackAllowed = (Integer) restrictionrow.get("USER_FEEDBACK_ALLOWED");
                final Integer blockExternalExtensions = (Integer) restrictionrow.get("BLOCK_EXTERNAL_EXTENSIONS");
                final Integer smartScreenForTrustedDownloads = (Integer) restrictionrow.get("SMART_SCREEN_FOR_TRUSTED_DOWNLOADS_ENABLED");
                final Integer allowCrossOriginAuthPrompt = (Integer) restrictionrow.get("ALLOW_CROSS_ORIGIN_AUTH_PROMPT");
                final Integer diskCacheSize = (Integer) restrictionrow.get("DISK_CACHE_SIZE");
                final Integer onlineRevocationCheckForLocalAnchors = (Integer) restrictionrow.get("ONLINE_REVOCATION_CHECKS_FOR_LOCAL_ANCHORS");
                final Integer globallyScopeHTTPAuthCacheEnabled = (Integer) restrictionrow.get("GLOBALLY_SCOPE_HTTP_AUTH_CACHE_ENABLED");
                final Integer blockInsecureExtensionTypes = (Integer) restrictionrow.get("BLOCK_INSECURE_EXTENSION_TYPES");
                // The same utility with selectors 2 and 4 supplies the certificate-transparency
                // and HSTS bypass lists. Both are later passed to their setters without a null
                // check.
                final JSONArray certificateTransparencyEnforcementDisabledForCas = BSPSecurityRestrictionParamsUtil
                        .getPolicyValuesAsJSONArray(param, 2);
                final JSONArray hstsPolicyBypassList = BSPSecurityRestrictionParamsUtil.getPolicyValuesAsJSONArray(param,
                        4);
                // Auth schemes are fetched as a String[] rather than a JSONArray. They are handed
                // to setAuthSchemes unchanged and unconditionally.
                final String[] authSchemes = BSPSecurityRestrictionParamsUtil.getPolicyValuesAsArray(param,
                        5);
                final Integer showMicrosoftRewards = (Integer) restrictionrow.get("SHOW_MICROSOFT_REWARDS");
                final Integer smartScreenPuaEnabled = (Integer) restrictionrow.get("SMART_SCREEN_PUA_ENABLED");
                final Integer edgeShoppingAssistantEnabled = (Integer) restrictionrow.get("EDGE_SHOPPING_ASSISTANT_ENABLED");
                final Integer walletDonationEnabled = (Integer) restrictionrow.get("WALLET_DONATION_ENABLED");
                final Integer showRecommendationsEnabled = (Integer) restrictionrow.get("SHOW_RECOMMENDATIONS_ENABLED");
                final Integer startupBoostEnabled = (Integer) restrictionrow.get("STARTUP_BOOST_ENABLED");

                final Integer httpsOnlyMode = (Integer) restrictionrow.get("HTTPS_ONLY_MODE");

                // A new payload per row replaces any built from an earlier row. It is assigned
                // before the setters run.
                payload = new EdgeSecurityRestrictionPayload("3.0", "bmp.edgesecurityrestriction", "Edge Security Payload");

                // The list of disabled sync types is fetched only after the payload exists, but
                // like the other lists it does not depend on the current row.
                final JSONArray syncdisabledtypes = BSPSecurityRestrictionParamsUtil.getPolicyValuesAsJSONArray(param,
                        1);
                // A non-empty list wins over the single SYNC_DISABLED flag. With two entries in
                // the list, only setSyncTypeDisabledList is called and the syncenabled value is
                // ignored. With a null or empty list and syncenabled of 1, only setSyncDisabled(1)
                // is called. If neither is present, no sync setter runs.
                if (syncdisabledtypes != null && syncdisabledtypes.length() > 0) {
                    payload.setSyncTypeDisabledList(syncdisabledtypes);
                } else if (syncenabled != null) {
                    payload.setSyncDisabled(syncenabled);
                }

                if (clearbrowsingdataonexit != null) {
                    payload.setClearBrowsingDataOnExit(clearbrowsingdataonexit);
                }

                if (cvlist != null) {
                    payload.setAllowCVList(cvlist);
                }
                if (devtools != null) {
                    payload.setAllowDeveloperTools(devtools);
                }
                if (donottrack != null) {
                    payload.setAllowDoNotTrack(donottrack);
                }
                if (allowextension != null) {
                    // ALLOW_EXTENSIONS reaches the payload through seAllowExtensions, not through
                    // a method spelled like its neighbours.
                    payload.seAllowExtensions(allowextension);
                }
                if (inprivate != null) {
                    payload.setAllowInPrivate(inprivate);
                }
                if (pwdmanager != null) {
                    payload.setAllowPasswordManager(pwdmanager);
                }
                if (smartscreen != null) {
                    payload.setAllowSmartScreen(smartscreen);
                }
                if (inprivate != null) {
                    payload.setAllowInPrivate(inprivate);
                }
                if (abtflag != null) {
                    // The column PREVENT_ACCESS_TO_ABOUT_FLAGS maps to this longer setter name.
                    // Keep this mapping in mind when searching the payload class by column name.
                    payload.setPreventAccessToAboutFlagsInMicrosoftEdge(abtflag);
                }
                if (smartscreenpromptoverride != null) {
                    payload.setPreventSmartScreenPromptOverride(smartscreenpromptoverride);
                }
                if (smartscreenpromptoverridefiles != null) {
                    payload.setPreventSmartScreenPromptOverrideFiles(smartscreenpromptoverridefiles);
                }
                if (alwaysauthorizeplugins != null) {
                    payload.setAlwaysAuthorizePlugins(alwaysauthorizeplugins);
                }
                if (autofill != null) {
                    // AUTO_FILL_ENABLED is stored through setAllowAutoFillChrome. The column name
                    // and the setter name do not match.
                    payload.setAllowAutoFillChrome(autofill);
                }
                if (disablescreenshots != null) {
                    payload.setDisableScreenshots(disablescreenshots);
                }
                if (printenabled != null) {
                    payload.setPrintingEnabled(printenabled);
                }
                if (sslerroroverrideenabled != null) {
                    payload.setSSLErrorOverrideAllowed(sslerroroverrideenabled);
                }
                if (enablemediarouter != null) {
                    payload.setEnableMediaRouter(enablemediarouter);
                }
                if (showcasticon != null) {
                    payload.setShowCastIconInToolbar(showcasticon);
                }
                if (allowfileselectiondialog != null) {
                    payload.setAllowFileSelectionDialogs(allowfileselectiondialog);
                }
                if (blockthirdpartycookies != null) {
                    payload.setBlockThirdPartyCookies(blockthirdpartycookies);
                }
                if (disable3dapis != null) {
                    payload.setDisable3DAPIs(disable3dapis);
                }
                if (forcegooglesafesearch != null) {
                    payload.setForceGoogleSafeSearch(forcegooglesafesearch);
                }
                if (forceyoutuberestrict != null) {
                    payload.setForceYouTubeRestrict(forceyoutuberestrict);
                }
                if (hardwareaccelerationmodeenabled != null) {
                    payload.setHardwareAccelerationModeEnabled(hardwareaccelerationmodeenabled);
                }
                if (savingbrowserhistorydisabled != null) {
                    payload.setSavingBrowserHistoryDisabled(savingbrowserhistorydisabled);
                }
                if (taskmanagerendprocessenabled != null) {
                    payload.setTaskManagerEndProcessEnabled(taskmanagerendprocessenabled);
                }
                if (edgeUpdate != null) {
                    payload.setEdgeUpdate(edgeUpdate);
                }
                if (allowInstallEdgeDev != null) {
                    payload.setAllowInstallEdgeDev(allowInstallEdgeDev);
                }
                if (allowInstallEdgeBeta != null) {
                    payload.setAllowInstallEdgeBeta(allowInstallEdgeBeta);
                }
                if (allowInstallEdgeCanary != null) {
                    payload.setAllowInstallEdgeCanary(allowInstallEdgeCanary);
                }
                if (quicallowed != null) {
                    payload.setQuicAllowed(quicallowed);
                }
                if (desktopsharinghub != null) {
                    payload.setDesktopSharingHubEnabled(desktopsharinghub);
                }
                // This is computed before the "--" substitution below, so a placeholder never
                // counts as a configured provider. Both strings must be non-empty by
                // SyMUtil.isStringEmpty.
                boolean searchProviderConfigured = !SyMUtil.isStringEmpty(defaultsearchprovidername) && !SyMUtil.isStringEmpty(defaultsearcproviderurl);
                // The name and the URL are set only together. If either column is null, neither
                // setter runs, though the encodings and the enabled flag below are still set.
                if (defaultsearcproviderurl != null && defaultsearchprovidername != null) {
                    // If either value is empty while both are non-null, both are replaced. For
                    // example, a name "x" with URL "" ends up as name "--" and URL "--". Because
                    // searchProviderConfigured is false, the enabled flag then depends only on the
                    // encodings.
                    if (SyMUtil.isStringEmpty(defaultsearchprovidername) || SyMUtil.isStringEmpty(defaultsearcproviderurl)) {
                        defaultsearcproviderurl = "--";
                        defaultsearchprovidername = "--";
                    }
                    payload.setDefaultSearchProviderName(defaultsearchprovidername);
                    payload.setDefaultSearchProviderUrl(defaultsearcproviderurl);
                }
                // The encodings are applied on every payload whatever happened with the name and
                // URL. The emptiness test that follows reads the same array.
                payload.setDefaultSearchProviderEncodings(defaultsearcproviderencodings);
                // The provider counts as enabled (1) when both name and URL were stored non-empty,
                // or when at least one encoding is listed. Otherwise it is disabled (-1). This flag
                // is set on every payload, even when the name and URL were never set.
                if (searchProviderConfigured || !defaultsearcproviderencodings.isEmpty()) {
                    payload.setDefaultSearchProviderEnabled(1);
                } else {
                    payload.setDefaultSearchProviderEnabled(-1);
                }

                // A null mode leaves both the DNS-over-HTTPS mode and the templates unset, even
                // when templates are stored.
                if (dnsoverhttpsmode != null) {
                    // "secure" needs a non-empty template string. A stored mode of "secure" with
                    // empty templates sets neither field. Comparison uses equals, so it is
                    // case-sensitive and "Secure" matches no branch.
                    if (dnsoverhttpsmode.equals("secure") && !SyMUtil.isStringEmpty(dnsoverhttpstemplates)) {
                        payload.setDnsOverHttpsMode(dnsoverhttpsmode);
                        payload.setDnsOverHttpsTemplates(dnsoverhttpstemplates);
                    } else if (dnsoverhttpsmode.equals("automatic") || dnsoverhttpsmode.equals("off") || dnsoverhttpsmode.equals("--")) {
                        payload.setDnsOverHttpsMode(dnsoverhttpsmode);
                        // Templates are optional for these modes and are copied only when
                        // non-empty, so "off" with a stored template sends both values.
                        if (!SyMUtil.isStringEmpty(dnsoverhttpstemplates)) {
                            payload.setDnsOverHttpsTemplates(dnsoverhttpstemplates);
                        }
                    }
                }

                if (browserNetworkTimeQueriesEnabled != null) {
                    payload.setBrowserNetworkTimeQueriesEnabled(browserNetworkTimeQueriesEnabled);
                }
                if (audioSandboxEnabled != null) {
                    payload.setAudioSandboxEnabled(audioSandboxEnabled);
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
                if (enterpriseHardwarePlatformAPIEnabled != null) {
                    payload.setEnterpriseHardwarePlatformAPIEnabled(enterpriseHardwarePlatformAPIEnabled);
                }
                if (suppressUnsupportedOSWarning != null) {
                    // Setters in this block follow the same pattern as above: a null column means
                    // the setting is left out of the payload.
                    payload.setSuppressUnsupportedOSWarning(suppressUnsupportedOSWarning);

                }
                if (relaunchNotification != null) {
                    payload.setRelaunchNotification(relaunchNotification);
                }
                // period in milliseconds, accepted from one hour up to 2000000000
                if (relaunchNotificationPeriod != null && (relaunchNotificationPeriod.intValue() >= 3600000)
                        && (relaunchNotificationPeriod.intValue() <= 2000000000)) {
                    // Example: 86400000 (24 hours) passes both bounds and is set. 1800000 (30
                    // minutes) fails the lower bound and is silently dropped. Values between
                    // 2000000000 and Integer.MAX_VALUE are dropped too. RELAUNCH_NOTIFICATION
                    // itself is applied independently of this check.
                    payload.setRelaunchNotificationPeriod(relaunchNotificationPeriod);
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
                if (userFeedbackAllowed != null) {
                    payload.setUserFeedbackAllowed(userFeedbackAllowed);
                }
                if (blockExternalExtensions != null) {
                    payload.setBlockExternalExtensions(blockExternalExtensions);
                }
                if (smartScreenForTrustedDownloads != null) {
                    // SMART_SCREEN_FOR_TRUSTED_DOWNLOADS_ENABLED feeds
                    // setSafeBrowsingForTrustedSourcesEnabled. The column name and the setter name
                    // do not match.
                    payload.setSafeBrowsingForTrustedSourcesEnabled(smartScreenForTrustedDownloads);
                }

                if (allowCrossOriginAuthPrompt != null) {
                    payload.setAllowCrossOriginAuthPrompt(allowCrossOriginAuthPrompt);
                }
                // No null check guards this setter, so whatever getPolicyValuesAsArray returned
                // for selector 5 reaches the payload as is.
                payload.setAuthSchemes(authSchemes);
                if (diskCacheSize != null) {
                    payload.setDiskCacheSize(diskCacheSize);
                }
                if (onlineRevocationCheckForLocalAnchors != null) {
                    // ONLINE_REVOCATION_CHECKS_FOR_LOCAL_ANCHORS is stored through
                    // setRequireOnlineRevocationChecksForLocalAnchors.
                    payload.setRequireOnlineRevocationChecksForLocalAnchors(onlineRevocationCheckForLocalAnchors);
                }
                if (globallyScopeHTTPAuthCacheEnabled != null) {
                    payload.setGloballyScopeHTTPAuthCacheEnabled(globallyScopeHTTPAuthCacheEnabled);
                }
                if (blockInsecureExtensionTypes != null) {
                    payload.setBlockInsecureExtensionTypes(blockInsecureExtensionTypes);
                }
                // Both lists are set unconditionally, unlike the Integer columns around them, so
                // their value comes straight from the utility calls above.
                payload.setCertificateTransparencyEnforcementDisabledForCas(certificateTransparencyEnforcementDisabledForCas);
                payload.setHSTSPolicyBypassList(hstsPolicyBypassList);
                if (showMicrosoftRewards != null) {
                    payload.setShowMicrosoftRewards(showMicrosoftRewards);
                }
                if (smartScreenPuaEnabled != null) {
                    payload.setSmartScreenPuaEnabled(smartScreenPuaEnabled);
                }
                if (edgeShoppingAssistantEnabled != null) {
                    payload.setEdgeShoppingAssistantEnabled(edgeShoppingAssistantEnabled);
                }
                if (walletDonationEnabled != null) {
                    payload.setWalletDonationEnabled(walletDonationEnabled);
                }
                if (showRecommendationsEnabled != null) {
                    payload.setShowRecommendationsEnabled(showRecommendationsEnabled);
                }
                if (startupBoostEnabled != null) {
                    payload.setStartupBoostEnabled(startupBoostEnabled);
                }
                // HTTPS_ONLY_MODE is the last row value applied before the payload content is
                // assembled.
                if (httpsOnlyMode != null) {
                    payload.setHttpsOnlyMode(httpsOnlyMode);
                }

                // Called only after every setter for this row has run, so moving setters below
                // this line would leave their values out of whatever this call assembles.
                payload.setPayloadContent();
                // The row's CONFIG_DATA_ITEM_ID becomes the UUID. It is applied after
                // setPayloadContent and is not checked for null.
                payload.setPayloadUUID(configdataitemid);
            }
        } catch (final Exception e) {
            // Every exception inside the loop is wrapped here, including failed casts, a
            // NullPointerException from a missing encodings array, and lookup failures. The partly
            // built payload is discarded and the original exception is kept as the cause.
            throw new IllegalStateException("Unable to build Edge security restriction payload", e);
        }
        return payload;
    }

}
