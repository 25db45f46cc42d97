/*
 * Turns the ChromeURLSpecificContentRestriction rows of a DataObject into a
 * MacChromiumURLSpecificContentPayload and returns that payload's array. Each row holds fourteen
 * Long columns, one per URL rule. For every column that is neither null nor -1,
 * WebDomainsUtil.getSiteList turns the value into an array of site strings, which is passed to the
 * matching setter. The payload is rebuilt for each row, so only the last row's rules survive, and
 * null comes back when there are no rows.
 */
package com.me.bmp.server.transform.chromium;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.chromium.MacChromiumURLSpecificContentPayload;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2MacChromiumURLContentPayload {
    /**
     * Errors are caught and logged at WARNING; the method then returns whatever payload was last
     * assigned, possibly only partly filled, or null if none was made.
     */
    public IOSPayload[] createPayload(DataObject dobj)
    {
        MacChromiumURLSpecificContentPayload urlcontentPayload = null;
        try {
            Iterator it = dobj.getRows("ChromeURLSpecificContentRestriction");

            while (it.hasNext()) {
                Row urlcontentPolicyRow = (Row) it.next();

                // Every column is read as a Long, so the DataObject must hold Long values here;
                // any other type fails the cast and drops into the catch.
                Long audioCaptureAllowedUrls = (Long) urlcontentPolicyRow.get("AUDIO_CAPTURE_ALLOWED_URLS");
                Long cookiesAllowedUrls = (Long) urlcontentPolicyRow.get("COOKIES_ALLOWED_FOR_URLS");
                Long cookiesBlockedUrls = (Long) urlcontentPolicyRow.get("COOKIES_BLOCKED_FOR_URLS");
                Long cookiesSessionOnlyUrls = (Long) urlcontentPolicyRow.get("COOKIES_SESSION_ONLY_FOR_URLS");
                Long imgaesAllowedUrls = (Long) urlcontentPolicyRow.get("IMAGES_ALLOWED_FOR_URLS");
                Long imagesBlockedUrls = (Long) urlcontentPolicyRow.get("IMAGES_BLOCKED_FOR_URLS");
                Long javaScriptAllowedUrls = (Long) urlcontentPolicyRow.get("JAVASCRIPT_ALLOWED_FOR_URLS");
                Long javaScriptblockedUrls = (Long) urlcontentPolicyRow.get("JAVASCRIPT_BLOCKED_FOR_URLS");
                Long notificationsAllowedUrl = (Long) urlcontentPolicyRow.get("NOTIFICATIONS_ALLOWED_FOR_URLS");
                Long notificationsBlockedUrl = (Long) urlcontentPolicyRow.get("NOTIFICATIONS_BLOCKED_FOR_URLS");
                Long popupsAllowedUrls = (Long) urlcontentPolicyRow.get("POPUPS_ALLOWED_FOR_URLS");
                Long popupsBlockedUrls = (Long) urlcontentPolicyRow.get("POPUPS_BLOCKED_FOR_URLS");
                Long videoCaptureAllowedUrls = (Long) urlcontentPolicyRow.get("VIDEO_CAPTURE_ALLOWED_FOR_URLS");
                Long autoplayAllowlistUrls = (Long) urlcontentPolicyRow.get("AUTOPLAY_ALLOWLIST");

                // Creating the payload inside the loop discards rules set from any earlier row; a
                // row with every column null or -1 yields a payload with no URL rules set.
                urlcontentPayload = new MacChromiumURLSpecificContentPayload(1, "BSP", "Chromium URL Content Policy", "Chromium URL Content");

                // Each policy set in this row looks up its own site list
                String[] urlString = new String[0];
                // The comparison unboxes the Long, so it checks the value and not object identity;
                // for example 12L leads to a lookup, while -1L or null leaves the setter uncalled.
                if (audioCaptureAllowedUrls != null && audioCaptureAllowedUrls != -1L) {
                    // A new WebDomainsUtil is made for each lookup; urlString is only reused to
                    // carry each result to its setter.
                    urlString = new WebDomainsUtil().getSiteList(audioCaptureAllowedUrls);
                    urlcontentPayload.setAudioCaptureAllowedUrls(urlString);
                }

                if (cookiesAllowedUrls != null && cookiesAllowedUrls != -1L) {
                    urlString = new WebDomainsUtil().getSiteList(cookiesAllowedUrls);
                    urlcontentPayload.setCookiesAllowedForUrls(urlString);
                }

                if (cookiesBlockedUrls != null && cookiesBlockedUrls != -1L) {
                    urlString = new WebDomainsUtil().getSiteList(cookiesBlockedUrls);
                    urlcontentPayload.setCookiesBlockedForUrls(urlString);
                }

                if (cookiesSessionOnlyUrls != null && cookiesSessionOnlyUrls != -1L) {
                    urlString = new WebDomainsUtil().getSiteList(cookiesSessionOnlyUrls);
                    urlcontentPayload.setCookiesSessionOnlyForUrls(urlString);
                }

                if (imgaesAllowedUrls != null && imgaesAllowedUrls != -1L) {
                    urlString = new WebDomainsUtil().getSiteList(imgaesAllowedUrls);
                    urlcontentPayload.setImagesAllowedForUrls(urlString);
                }

                if (imagesBlockedUrls != null && imagesBlockedUrls != -1L) {
                    urlString = new WebDomainsUtil().getSiteList(imagesBlockedUrls);
                    urlcontentPayload.setImagesBlockedForUrls(urlString);
                }

                if (javaScriptAllowedUrls != null && javaScriptAllowedUrls != -1L) {
                    urlString = new WebDomainsUtil().getSiteList(javaScriptAllowedUrls);
                    urlcontentPayload.setJavaScriptAllowedForUrls(urlString);
                }

                if (javaScriptblockedUrls != null && javaScriptblockedUrls != -1L) {
                    urlString = new WebDomainsUtil().getSiteList(javaScriptblockedUrls);
                    urlcontentPayload.setJavaScriptBlockedForUrls(urlString);
                }

                if (notificationsAllowedUrl!= null && notificationsAllowedUrl != -1L) {
                    urlString = new WebDomainsUtil().getSiteList(notificationsAllowedUrl);
                    urlcontentPayload.setNotificationsAllowedForUrls(urlString);
                }

                if (notificationsBlockedUrl != null && notificationsBlockedUrl != -1L) {
                    urlString = new WebDomainsUtil().getSiteList(notificationsBlockedUrl);
                    urlcontentPayload.setNotificationsBlockedForUrls(urlString);
                }

                if (popupsAllowedUrls != null && popupsAllowedUrls != -1L) {
                    urlString = new WebDomainsUtil().getSiteList(popupsAllowedUrls);
                    urlcontentPayload.setPopupsAllowedForUrls(urlString);
                }

                if (popupsBlockedUrls != null && popupsBlockedUrls != -1L) {
                    urlString = new WebDomainsUtil().getSiteList(popupsBlockedUrls);
                    urlcontentPayload.setPopupsBlockedForUrls(urlString);
                }

                if (videoCaptureAllowedUrls != null && videoCaptureAllowedUrls != -1L) {
                    urlString = new WebDomainsUtil().getSiteList(videoCaptureAllowedUrls);
                    urlcontentPayload.setVideoCaptureAllowedUrls(urlString);
                }

                if (autoplayAllowlistUrls != null && autoplayAllowlistUrls != -1L) {
                    urlString = new WebDomainsUtil().getSiteList(autoplayAllowlistUrls);
                    urlcontentPayload.setAutoplayAllowlist(urlString);
                }

            }

        } catch (final Exception ex) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING,"Exception in publishing DO2MacChromeURLContentPayload", ex);
        }
        // Null tells the caller nothing was built, either because the table had no rows or because
        // an exception hit before the first payload was created.
        return urlcontentPayload == null ? null : urlcontentPayload.getPayloadArray();
    }
}
