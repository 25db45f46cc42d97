/*
 * Builds a MacChromeURLSpecificContentPayload from the ChromeURLSpecificContentRestriction rows of
 * a configuration DataObject. Each restriction column holds a site group id. createPayload passes
 * every set id to getSiteList, which asks WebDomainsUtil for the domains available in that group
 * and returns their names. The resulting array goes to the matching allow or block setter. The
 * payload is rebuilt for every row from the first ConfigData row, so only the last row's settings
 * reach the returned array, and null comes back when there are no rows.
 */
package com.me.bmp.server.transform.chrome;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.config.ConfigRetriever;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.chrome.MacChromeURLSpecificContentPayload;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DO2MacChromeURLContentPayload {
	
	/**
	 * Exceptions from any lookup are logged and swallowed. The payload assigned so far, which may
	 * have only some lists set, is still returned.
	 */
	public IOSPayload[] createPayload(DataObject dataObject) {
		MacChromeURLSpecificContentPayload macBrowserPayload = null;
		
		try {
				for (Iterator<Row> iterator = dataObject.getRows("ChromeURLSpecificContentRestriction"); iterator.hasNext();) {
					
					Row row = iterator.next();
									
					// Every column here is read as a Long group id, and null or -1 means the list
					// was not configured.
					final Long audioCaptureAllowedUrls = (Long) row.get("AUDIO_CAPTURE_ALLOWED_URLS");
					final Long cookiesAllowedUrls = (Long) row.get("COOKIES_ALLOWED_FOR_URLS");
					final Long cookiesBlockedUrls = (Long) row.get("COOKIES_BLOCKED_FOR_URLS");
					final Long cookiesSessionOnlyForUrls =(Long) row.get("COOKIES_SESSION_ONLY_FOR_URLS");
					final Long imagesAllowedForUrls =(Long) row.get("IMAGES_ALLOWED_FOR_URLS");
					final Long imagesBlockedForUrls =(Long) row.get("IMAGES_BLOCKED_FOR_URLS");
					final Long javaScriptAllowedForUrls = (Long) row.get("JAVASCRIPT_ALLOWED_FOR_URLS");
					final Long javaScriptBlockedForURls =(Long) row.get("JAVASCRIPT_BLOCKED_FOR_URLS");
					final Long notificationsAllowedForUrls = (Long) row.get("NOTIFICATIONS_ALLOWED_FOR_URLS");
					final Long notificationsBlockedForUrls =(Long) row.get("NOTIFICATIONS_BLOCKED_FOR_URLS");
					final Long popupsAllowedForUrls = (Long) row.get("POPUPS_ALLOWED_FOR_URLS");
					final Long popupsBlockedForUrls = (Long) row.get("POPUPS_BLOCKED_FOR_URLS");
					final Long videoCaptureAllowedUrls =(Long) row.get("VIDEO_CAPTURE_ALLOWED_FOR_URLS");
					final Long autoplayAllowlist = (Long)row.get("AUTOPLAY_ALLOWLIST");
					
					
					// The same first ConfigData row is read on every iteration. A missing
					// CONFIG_ID falls back to 0 and a missing LABEL to the empty string.
					Row dataRow = dataObject.getFirstRow("ConfigData");
					int payloadId = dataRow.get("CONFIG_ID") == null ? 0 : (int) dataRow.get("CONFIG_ID");
					String label = dataRow.get("LABEL") == null ? "" : (String) dataRow.get("LABEL");
					
					
					macBrowserPayload = new MacChromeURLSpecificContentPayload(1, "MDM", label, label, ConfigRetriever.getPayloadForIOS(payloadId));

					// Each configured column looks up its own site list.
					String[] webDomains = new String[0];
					
					// A configured id whose group resolves to no domains still calls the setter,
					// with a zero-length array.
					if ((audioCaptureAllowedUrls != null) && (audioCaptureAllowedUrls != -1)) {
						webDomains = this.getSiteList(audioCaptureAllowedUrls);
						macBrowserPayload.setAudioCaptureAllowedUrls(webDomains);
					}
					
					if ((cookiesAllowedUrls != null) && (cookiesAllowedUrls != -1)) {
						webDomains = this.getSiteList(cookiesAllowedUrls);
						macBrowserPayload.setCookiesAllowedForUrls(webDomains);
					}
					
					if ((cookiesBlockedUrls != null) && (cookiesBlockedUrls != -1)) {
						webDomains = this.getSiteList(cookiesBlockedUrls);
						macBrowserPayload.setCookiesBlockedForUrls(webDomains);
					}
					
					if ((cookiesSessionOnlyForUrls != null) && (cookiesSessionOnlyForUrls != -1)) {
						webDomains = this.getSiteList(cookiesSessionOnlyForUrls);
						macBrowserPayload.setCookiesSessionOnlyForUrls(webDomains);
					}
					
					if ((imagesAllowedForUrls !=null) && (imagesAllowedForUrls != -1)) {
						webDomains = this.getSiteList(imagesAllowedForUrls);
						macBrowserPayload.setImagesAllowedForUrls(webDomains);
					}
					
					if ((imagesBlockedForUrls != null) && (imagesBlockedForUrls != -1)) {
						webDomains = this.getSiteList(imagesBlockedForUrls);
						macBrowserPayload.setImagesBlockedForUrls(webDomains);
					}
					
					if ((javaScriptAllowedForUrls != null) && (javaScriptAllowedForUrls != -1)) {
						webDomains = this.getSiteList(javaScriptAllowedForUrls);
						macBrowserPayload.setJavaScriptAllowedForUrls(webDomains);
					}
					
					if ((javaScriptBlockedForURls != null) && (javaScriptBlockedForURls != -1)) {
						webDomains = this.getSiteList(javaScriptBlockedForURls);
						macBrowserPayload.setJavaScriptBlockedForUrls(webDomains);
					}
					
					if ((notificationsAllowedForUrls != null) && (notificationsAllowedForUrls != -1)) {
						webDomains = this.getSiteList(notificationsAllowedForUrls);
						macBrowserPayload.setNotificationsAllowedForUrls(webDomains);
					}
					
					if ((notificationsBlockedForUrls != null) && (notificationsBlockedForUrls != -1)) {
						webDomains = this.getSiteList(notificationsBlockedForUrls);
						macBrowserPayload.setNotificationsBlockedForUrls(webDomains);
					}
					
					if ((popupsAllowedForUrls != null) && (popupsAllowedForUrls != -1)) {
						webDomains = this.getSiteList(popupsAllowedForUrls);
						macBrowserPayload.setPopupsAllowedForUrls(webDomains);
					}
					
					if ((popupsBlockedForUrls != null)  && (popupsBlockedForUrls != -1)) {
						webDomains = this.getSiteList(popupsBlockedForUrls);
						macBrowserPayload.setPopupsBlockedForUrls(webDomains);
					}
					
					if ((videoCaptureAllowedUrls != null) && (videoCaptureAllowedUrls != -1)) {
						webDomains = this.getSiteList(videoCaptureAllowedUrls);
						macBrowserPayload.setVideoCaptureAllowedUrls(webDomains);
					}
					if ((autoplayAllowlist!=null) && (autoplayAllowlist!=-1)) {
						webDomains = this.getSiteList(autoplayAllowlist);
						macBrowserPayload.setAutoplayAllowlist(webDomains);
					}
				}
			}catch(Exception ex) 
			{
			     Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2MacChromeURLContentPayload", ex);
			}
		
		return macBrowserPayload == null ? null : macBrowserPayload.getPayloadArray();
	}
	
	
	/**
	 * Resolves one group id into domain names in the order of the available_webdomains array. For
	 * example, two objects named a.com and b.com yield {"a.com", "b.com"}. A response without that
	 * key, or an entry without webdomain_name, makes org.json throw JSONException, which the
	 * caller's catch block logs.
	 */
	private String[] getSiteList(final Long siteId) {
		final JSONObject webDomainAData = new WebDomainsUtil().getAvailableWebDomainInGroups(siteId);
		final JSONArray siteArray = webDomainAData.getJSONArray("available_webdomains");
		// The output is sized from the JSON array, so each index k fills exactly one slot.
		final String[] webDomains = new String[siteArray.length()];
		for (int k = 0; k < siteArray.length(); k++) {
			final JSONObject siteData = siteArray.getJSONObject(k);
			final String site = siteData.getString("webdomain_name");
			webDomains[k] = site;
		}
		return webDomains;
	}
}
