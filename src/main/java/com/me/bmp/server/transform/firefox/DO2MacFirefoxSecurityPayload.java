/*
 * Maps the FirefoxControlPanelSettings rows of a device data object onto a Firefox security
 * payload. Each row creates a new payload, and each integer setting reaches its setter only when
 * it is neither null nor -1, so absent settings stay unset. Two settings are packed into JSON
 * objects first: the default search provider, which also takes encodings read from the whole data
 * object, and DNS over HTTPS with its optional template. Only the last row's payload is returned,
 * and the result is null when there are no rows.
 */
package com.me.bmp.server.transform.firefox;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.config.BSPSecurityRestrictionParamsUtil;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.firefox.MacFirefoxSecurityPayload;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DO2MacFirefoxSecurityPayload{
    public IOSPayload[] createPayload(DataObject deviceDO) {
        MacFirefoxSecurityPayload payload = null;
        try{
            Iterator itr = deviceDO.getRows("FirefoxControlPanelSettings");
            while(itr.hasNext()){
                Row payloadRow = (Row)itr.next() ;

                Integer C_FF_BLOCK_ABOUT_ADDONS = (Integer) payloadRow.get("FF_BLOCK_ABOUT_ADDONS");
                Integer C_FF_BLOCK_ABOUT_CONFIG = (Integer) payloadRow.get("FF_BLOCK_ABOUT_CONFIG");
                Integer C_FF_BLOCK_ABOUT_SUPPORT = (Integer) payloadRow.get("FF_BLOCK_ABOUT_SUPPORT");
                Integer C_FF_DISABLE_DEVELOPER_TOOLS = (Integer) payloadRow.get("FF_DISABLE_DEVELOPER_TOOLS");
                Integer C_FF_DISABLE_BUILTIN_PDFVIEWER = (Integer) payloadRow.get("FF_DISABLE_BUILTIN_PDFVIEWER");
                Integer C_FF_DISABLE_FIREFOX_SCREENSHOTS = (Integer) payloadRow.get("FF_DISABLE_FIREFOX_SCREENSHOTS");
                Integer C_FF_DISABLE_PRIVATE_BROWSING = (Integer) payloadRow.get("FF_DISABLE_PRIVATE_BROWSING");
                Integer C_FF_DISPLAY_BOOKMARKS_TOOLBAR = (Integer) payloadRow.get("FF_DISPLAY_BOOKMARKS_TOOLBAR");
                Integer C_FF_DISPLAY_MENUBAR = (Integer) payloadRow.get("FF_DISPLAY_MENUBAR");
                Integer C_FF_DISABLE_UPDATES = (Integer) payloadRow.get("FF_DISABLE_UPDATES");
                Integer C_FF_HARDWARE_ACCELERATION_MODE_ENABLED = (Integer) payloadRow.get("FF_HARDWARE_ACCELERATION_MODE_ENABLED");
                Integer C_FF_DISABLE_SAFE_MODE = (Integer) payloadRow.get("FF_DISABLE_SAFE_MODE");
                // The search provider name and URL are checked for emptiness with SyMUtil, not
                // against the "--" marker that the other Firefox transforms use for strings.
                String C_DEFAULT_SEARCH_PROVIDER_NAME = (String) payloadRow.get("DEFAULT_SEARCH_PROVIDER_NAME");
                String C_DEFAULT_SEARCH_PROVIDER_URL  = (String) payloadRow.get("DEFAULT_SEARCH_PROVIDER_URL");
                // The encodings come from the data object as a whole, not from this row, through
                // BSPSecurityRestrictionParamsUtil with the argument 3. They are used only when a
                // search provider is set.
                String[] encodingArr = BSPSecurityRestrictionParamsUtil.getPolicyValuesAsArray(deviceDO, 3);
                Integer C_DNS_OVER_HTTPS = (Integer) payloadRow.get("DNS_OVER_HTTPS");
                String C_DNS_OVER_HTTPS_TEMPLATES = (String) payloadRow.get("DNS_OVER_HTTPS_TEMPLATES");
                Integer C_USER_FEEDBACK_ALLOWED = (Integer) payloadRow.get("USER_FEEDBACK_ALLOWED");
                Integer C_HTTPS_ONLY_MODE_ENABLED = (Integer) payloadRow.get("HTTPS_ONLY_MODE");

                // The payload is created after every column is read, so a cast failure above
                // leaves the previous row's payload, or null, as the result.
                payload = new MacFirefoxSecurityPayload(1, "MDM", "Firefox Security Payload","Firefox Security");

                // The same null and -1 test guards each integer setting below, and 0 and any other
                // value are passed on unchanged.
                if( C_FF_BLOCK_ABOUT_ADDONS != null && C_FF_BLOCK_ABOUT_ADDONS != -1 ){
                    payload.setBlockAboutAddons(C_FF_BLOCK_ABOUT_ADDONS);
                }
                if( C_FF_BLOCK_ABOUT_CONFIG != null && C_FF_BLOCK_ABOUT_CONFIG != -1 ){
                    payload.setBlockAboutConfig(C_FF_BLOCK_ABOUT_CONFIG);
                }
                if( C_FF_BLOCK_ABOUT_SUPPORT != null && C_FF_BLOCK_ABOUT_SUPPORT != -1 ){
                    payload.setBlockAboutSupport(C_FF_BLOCK_ABOUT_SUPPORT);
                }
                if( C_FF_DISABLE_DEVELOPER_TOOLS != null && C_FF_DISABLE_DEVELOPER_TOOLS != -1 ){
                    payload.setDisableDeveloperTools(C_FF_DISABLE_DEVELOPER_TOOLS);
                }
                if( C_FF_DISABLE_BUILTIN_PDFVIEWER != null && C_FF_DISABLE_BUILTIN_PDFVIEWER != -1 ){
                    payload.setDisableBuiltinPDFViewer(C_FF_DISABLE_BUILTIN_PDFVIEWER);
                }
                if( C_FF_DISABLE_FIREFOX_SCREENSHOTS != null && C_FF_DISABLE_FIREFOX_SCREENSHOTS != -1 ){
                    payload.setDisableFirefoxScreenshots(C_FF_DISABLE_FIREFOX_SCREENSHOTS);
                }
                if( C_FF_DISABLE_PRIVATE_BROWSING != null && C_FF_DISABLE_PRIVATE_BROWSING != -1 ){
                    payload.setDisablePrivateBrowsing(C_FF_DISABLE_PRIVATE_BROWSING);
                }
                if( C_FF_DISPLAY_BOOKMARKS_TOOLBAR != null && C_FF_DISPLAY_BOOKMARKS_TOOLBAR != -1 ){
                    payload.setDisplayBookmarksToolbar(C_FF_DISPLAY_BOOKMARKS_TOOLBAR);
                }
                if( C_FF_DISPLAY_MENUBAR != null && C_FF_DISPLAY_MENUBAR != -1 ){
                    payload.setDisplayMenuBar(C_FF_DISPLAY_MENUBAR);
                }
                if( C_FF_DISABLE_UPDATES != null && C_FF_DISABLE_UPDATES != -1 ){
                    payload.setDisableUpdates(C_FF_DISABLE_UPDATES);
                }
                if( C_FF_HARDWARE_ACCELERATION_MODE_ENABLED != null && C_FF_HARDWARE_ACCELERATION_MODE_ENABLED != -1 ){
                    payload.setHardwareAccelerationModeEnabled(C_FF_HARDWARE_ACCELERATION_MODE_ENABLED);
                }
                if( C_FF_DISABLE_SAFE_MODE != null && C_FF_DISABLE_SAFE_MODE != -1 ){
                    payload.setSafeModeDisabled(C_FF_DISABLE_SAFE_MODE);
                }
                // Both the name and the URL must be non-empty; either one alone sets no provider.
                if( !SyMUtil.isStringEmpty(C_DEFAULT_SEARCH_PROVIDER_NAME) && !SyMUtil.isStringEmpty(C_DEFAULT_SEARCH_PROVIDER_URL) ){
                    JSONObject searchProviderJSON = new JSONObject();
                    searchProviderJSON.put("url", C_DEFAULT_SEARCH_PROVIDER_URL);
                    searchProviderJSON.put("name", C_DEFAULT_SEARCH_PROVIDER_NAME);
                    // The encoding key is left out when the list is empty, and two encodings such
                    // as "UTF-8" and "ISO-8859-1" become "UTF-8,ISO-8859-1".
                    if(encodingArr.length > 0) {
                        searchProviderJSON.put("encoding", String.join(",", encodingArr));
                    }
                    payload.setDefaultSearchProvider(searchProviderJSON);
                }
                // Any mode other than -1 is sent. The template is added only when the mode is 1
                // and the template text is non-empty.
                if(C_DNS_OVER_HTTPS != null && C_DNS_OVER_HTTPS != -1){
                    JSONObject dnsJSON = new JSONObject();
                    // For example, mode 1 with template "t" gives
                    // {"template":"t","dnsOverHttps":1}, while mode 0 gives {"dnsOverHttps":0}
                    // even if a template is stored.
                    if(C_DNS_OVER_HTTPS == 1 && !SyMUtil.isStringEmpty(C_DNS_OVER_HTTPS_TEMPLATES)){
                        dnsJSON.put("template", C_DNS_OVER_HTTPS_TEMPLATES);
                    }
                    dnsJSON.put("dnsOverHttps", C_DNS_OVER_HTTPS);
                    payload.setDNSOverHttps(dnsJSON);
                }
                // User feedback and HTTPS-only mode follow the same null and -1 rule as the
                // settings above.
                if(C_USER_FEEDBACK_ALLOWED != null && C_USER_FEEDBACK_ALLOWED != -1){
                    payload.setUserFeedBackAllowed(C_USER_FEEDBACK_ALLOWED);
                }
                if(C_HTTPS_ONLY_MODE_ENABLED != null && C_HTTPS_ONLY_MODE_ENABLED != -1){
                    payload.setHttpsOnlyMode(C_HTTPS_ONLY_MODE_ENABLED);
                }
            }

        }catch(Exception e){
            // The warning is logged, and the method still returns whatever payload was last
            // created, which may be only partly filled if a setter threw.
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING,"Exception in publishing DO2MacFirefoxSecurityPayload",e);
        }
        // Callers get null rather than an empty array when no payload was built.
        return payload == null ? null : payload.getPayloadArray();
    }
}
