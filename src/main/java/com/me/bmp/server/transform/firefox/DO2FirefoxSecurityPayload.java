package com.me.bmp.server.transform.firefox;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.config.BSPSecurityRestrictionParamsUtil;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.firefox.FirefoxSecurityPayload;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the Firefox security payload from FirefoxControlPanelSettings rows, with the search
 * provider encodings kept in the security restriction params (3) of the DataObject. A column left
 * null stays out of the payload.
 */
public class DO2FirefoxSecurityPayload {

    /**
     * Returns null when there is no FirefoxControlPanelSettings row or an exception is thrown;
     * otherwise the last row's payload.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        FirefoxSecurityPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("FirefoxControlPanelSettings");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                Long configdataItem = (Long) rule.get("CONFIG_DATA_ITEM_ID");
                Integer ffSanitizeHistory = (Integer) rule.get("FF_SANITIZE_HISTORY");
                Integer ffSanitizeDownloads = (Integer) rule.get("FF_SANITIZE_DOWNLOADS");
                Integer ffSanitizeCookies = (Integer) rule.get("FF_SANITIZE_COOKIES");
                Integer ffSanitizeCache = (Integer) rule.get("FF_SANITIZE_CACHE");
                Integer ffSanitizeFormData = (Integer) rule.get("FF_SANITIZE_FORM_DATA");
                Integer ffSanitizeSiteSettings = (Integer) rule.get("FF_SANITIZE_SITE_SETTINGS");
                Integer ffSanitizeOfflineApps = (Integer) rule.get("FF_SANITIZE_OFFLINE_APPS");
                Integer ffBlockAboutAddons = (Integer) rule.get("FF_BLOCK_ABOUT_ADDONS");
                Integer ffBlockAboutConfig = (Integer) rule.get("FF_BLOCK_ABOUT_CONFIG");
                Integer ffBlockAboutSupport = (Integer) rule.get("FF_BLOCK_ABOUT_SUPPORT");
                Integer ffDisableDeveloperTools = (Integer) rule.get("FF_DISABLE_DEVELOPER_TOOLS");
                Integer ffDisableBuiltinPdfviewer = (Integer) rule.get("FF_DISABLE_BUILTIN_PDFVIEWER");
                Integer ffDisableFirefoxScreenshots = (Integer) rule.get("FF_DISABLE_FIREFOX_SCREENSHOTS");
                Integer ffDisablePrivateBrowsing = (Integer) rule.get("FF_DISABLE_PRIVATE_BROWSING");
                Integer ffDisplayBookmarksToolbar = (Integer) rule.get("FF_DISPLAY_BOOKMARKS_TOOLBAR");
                Integer ffDisplayMenubar = (Integer) rule.get("FF_DISPLAY_MENUBAR");
                Integer ffDisableUpdates = (Integer) rule.get("FF_DISABLE_UPDATES");
                Integer ffHardwareAccelerationModeEnabled = (Integer) rule.get("FF_HARDWARE_ACCELERATION_MODE_ENABLED");
                Integer ffDisableSafeMode = (Integer) rule.get("FF_DISABLE_SAFE_MODE");
                Integer userFeedbackAllowed = (Integer) rule.get("USER_FEEDBACK_ALLOWED");
                Integer httpsOnlyMode = (Integer) rule.get("HTTPS_ONLY_MODE");
                String searchProviderName = (String) rule.get("DEFAULT_SEARCH_PROVIDER_NAME");
                String searchProviderUrl = (String) rule.get("DEFAULT_SEARCH_PROVIDER_URL");
                String[] searchProviderEncodings = BSPSecurityRestrictionParamsUtil.getPolicyValuesAsArray(dataobject, 3);
                Integer dnsOverHttps = (Integer) rule.get("DNS_OVER_HTTPS");
                String dnsOverHttpsTemplates = (String) rule.get("DNS_OVER_HTTPS_TEMPLATES");
                payload = new FirefoxSecurityPayload("1.0", "com.me.bmp.server.payload.firefox.FirefoxSecurityPayload", "Firefox Security Payload");
                if (ffSanitizeHistory != null) {
                    payload.setBrowsingHistory(ffSanitizeHistory);
                }
                if (ffSanitizeDownloads != null) {
                    payload.setDownloadHistory(ffSanitizeDownloads);
                }
                if (ffSanitizeCookies != null) {
                    payload.setCookiesAndOtherSiteData(ffSanitizeCookies);
                }
                if (ffSanitizeCache != null) {
                    payload.setCachedImagesAndFiles(ffSanitizeCache);
                }
                if (ffSanitizeFormData != null) {
                    payload.setAutofill(ffSanitizeFormData);
                }
                if (ffSanitizeSiteSettings != null) {
                    payload.setSiteSettings(ffSanitizeSiteSettings);
                }
                if (ffSanitizeOfflineApps != null) {
                    payload.setHostedAppData(ffSanitizeOfflineApps);
                }
                if (ffBlockAboutAddons != null) {
                    payload.setBlockAboutAddons(ffBlockAboutAddons);
                }
                if (ffBlockAboutConfig != null) {
                    payload.setBlockAboutConfig(ffBlockAboutConfig);
                }
                if (ffBlockAboutSupport != null) {
                    payload.setBlockAboutSupport(ffBlockAboutSupport);
                }
                if (ffDisableDeveloperTools != null) {
                    payload.setDisableDeveloperTools(ffDisableDeveloperTools);
                }
                if (ffDisableBuiltinPdfviewer != null) {
                    payload.setDisableBuiltinPDFViewer(ffDisableBuiltinPdfviewer);
                }
                if (ffDisableFirefoxScreenshots != null) {
                    payload.setDisableFirefoxScreenshots(ffDisableFirefoxScreenshots);
                }
                if (ffDisablePrivateBrowsing != null) {
                    payload.setDisablePrivateBrowsing(ffDisablePrivateBrowsing);
                }
                if (ffDisplayBookmarksToolbar != null) {
                    payload.setDisplayBookmarksToolbar(ffDisplayBookmarksToolbar);
                }
                if (ffDisplayMenubar != null) {
                    payload.setDisplayMenuBar(ffDisplayMenubar);
                }
                if (ffDisableUpdates != null) {
                    payload.setDisableUpdates(ffDisableUpdates);
                }
                if (ffHardwareAccelerationModeEnabled != null) {
                    payload.setHardwareAccelerationModeEnabled(ffHardwareAccelerationModeEnabled);
                }
                if (ffDisableSafeMode != null) {
                    payload.setSafeModeDisabled(ffDisableSafeMode);
                }
                if (userFeedbackAllowed != null) {
                    payload.setUserFeedbackAllowed(userFeedbackAllowed);
                }
                if (httpsOnlyMode != null) {
                    payload.setHttpsOnlyMode(httpsOnlyMode);
                }
                // Name and URL go as a pair, and the named engine becomes the default; if either
                // is empty all three are sent as "--".
                if (searchProviderName != null && searchProviderUrl != null) {
                    if (SyMUtil.isStringEmpty(searchProviderName) || SyMUtil.isStringEmpty(searchProviderUrl)) {
                        searchProviderName = "--";
                        searchProviderUrl = "--";
                    }
                    payload.setDefaultSearchProviderName(searchProviderName);
                    payload.setDefaultSearchProviderUrl(searchProviderUrl);
                    payload.setSearchEngineDefault(searchProviderName);
                }
                payload.setDefaultSearchProviderEncodings(searchProviderEncodings);
                // The template is sent only with mode 1.
                if (dnsOverHttps != null) {
                    payload.setDnsOverHttps(dnsOverHttps);
                    if (dnsOverHttps == 1 && !SyMUtil.isStringEmpty(dnsOverHttpsTemplates)) {
                        payload.setDnsOverHttpsTemplates(dnsOverHttpsTemplates);
                    }
                }
                payload.setPayloadContent();
                payload.setPayloadUUID(configdataItem);
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2FirefoxSecurityPayload", e);
        }
        return payload;
    }
}
