/*
 * Converts ChromeURLSpecificSecurityRestriction rows of a configuration DataObject into a
 * MacChromeURLSpecificSecurityPayload. Each column holds a site group id, and getSiteList expands
 * it through WebDomainsUtil into domain names before the matching setter is called. Null or -1
 * leaves that list unset. A new payload is made per row from the first ConfigData row, so the last
 * row wins, and no rows means a null result.
 */
package com.me.bmp.server.transform.chrome;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.config.ConfigRetriever;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.chrome.MacChromeURLSpecificSecurityPayload;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DO2MacChromeURLSecurityPayload {

	/**
	 * Failures are logged at SEVERE and stop the loop. The last assigned payload, possibly only
	 * partly filled, is still returned.
	 */
	public IOSPayload[] createPayload(final DataObject dataObject) {
		final Logger logger = Logger.getLogger("BMPConfigurationLogger");
		MacChromeURLSpecificSecurityPayload macChromeSecurityPayload = null;

		try {
			for (Iterator<Row> iterator = dataObject.getRows("ChromeURLSpecificSecurityRestriction"); iterator.hasNext();) {

				Row row = iterator.next();
				
				Long identifier = (Long) row.get("CONFIG_DATA_ITEM_ID");
				
				Long encryptioncertificate = (Long) row.get("AUTO_SELECT_CERTIFICATE_FOR_URLS");
				Long certificatetransportenforcement = (Long)row.get("CERTIFICATE_TRANSPARENCY_ENFORCEMENT_DISABLED");
				Long insecurecontentallowedforurls = (Long)row.get("INSECURE_CONTENT_ALLOWED_FOR_URLS");
				Long safebrowsingallowlistdomains = (Long)row.get("SAFE_BROWSING_ALLOWLIST_DOMAINS");
				Long overridesecurityrestircitons = (Long)row.get("OVERRIDE_SECURITY_RESTRICTIONS_ON_INSECURE_ORIGIN");
				Long lookalikewarningallowlist = (Long)row.get("LOOKALIKE_WARNING_ALLOWLIST_DOMAINS");
				Long webRTCLocalIpsAllowedUrls = (Long)row.get("WEBRTC_LOCAL_IPS_ALLOWED_URLS");

				// payloadId defaults to 0 and label to the empty string when ConfigData leaves
				// them null. label is passed for both label arguments.
				Row dataRow = dataObject.getFirstRow("ConfigData");
				int payloadId = dataRow.get("CONFIG_ID") == null ? 0 : (int) dataRow.get("CONFIG_ID");
				String label = dataRow.get("LABEL") == null ? "" : (String) dataRow.get("LABEL");
				macChromeSecurityPayload = new MacChromeURLSpecificSecurityPayload(1, "MDM", label, label,ConfigRetriever.getPayloadForIOS(payloadId));

				// Each configured column looks up its own site list.
				String[] UrlList = new String[0];

				// Each set column triggers its own group lookup, so a row with all seven columns
				// set makes seven WebDomainsUtil calls.
				if (encryptioncertificate != null && encryptioncertificate != -1) {
					UrlList = getSiteList(encryptioncertificate);
					macChromeSecurityPayload.setSelectCertificate(UrlList);
				}

				if (certificatetransportenforcement != null && certificatetransportenforcement != -1) {
					UrlList = getSiteList(certificatetransportenforcement);
					macChromeSecurityPayload.setCertificateTransportEnforcement(UrlList);
				}

				if (insecurecontentallowedforurls != null && insecurecontentallowedforurls != -1) {
					UrlList = getSiteList(insecurecontentallowedforurls);
					macChromeSecurityPayload.setInsecureContentAllowedForUrls(UrlList);
				}

				if (safebrowsingallowlistdomains != null && safebrowsingallowlistdomains != -1) {
					UrlList = getSiteList(safebrowsingallowlistdomains);
					macChromeSecurityPayload.setSafeBrowsingAllowListDomains(UrlList);
				}

				if (overridesecurityrestircitons != null && overridesecurityrestircitons != -1) {
					UrlList = getSiteList(overridesecurityrestircitons);
					macChromeSecurityPayload.setOverrideSecurityRestrictionsOnInsecureOrigin(UrlList);
				}

				if (lookalikewarningallowlist != null && lookalikewarningallowlist != -1) {
					UrlList = getSiteList(lookalikewarningallowlist);
					macChromeSecurityPayload.setLookalikeWarningAllowlistDomains(UrlList);
				}

				if (webRTCLocalIpsAllowedUrls != null && webRTCLocalIpsAllowedUrls != -1) {
					UrlList = getSiteList(webRTCLocalIpsAllowedUrls);
					macChromeSecurityPayload.setWebRtcLocalIpsAllowedUrls(UrlList);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in obtaining the Data", ex);
		}
		return macChromeSecurityPayload == null ? null : macChromeSecurityPayload.getPayloadArray();
	}

	private String[] getSingleLabelHostNames(final Long siteId) {
		return new String[0];
	}

	/**
	 * Each object in available_webdomains contributes its webdomain_name at the same index, and an
	 * empty group yields an empty array. A missing key throws JSONException, which the caller's
	 * catch logs.
	 */
	private String[] getSiteList(final Long siteId) {
		final JSONObject webDomainAData = new WebDomainsUtil().getAvailableWebDomainInGroups(siteId);
		final JSONArray siteArray = webDomainAData.getJSONArray("available_webdomains");
		final String[] webDomains = new String[siteArray.length()];
		for (int k = 0; k < siteArray.length(); ++k) {
			final JSONObject siteData = siteArray.getJSONObject(k);
			final String site = siteData.getString("webdomain_name");
			webDomains[k] = site;
		}
		return webDomains;
	}

}
