package com.me.bmp.server.transform.chrome;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.config.BSPLegacySettingsParamsUtil;
import com.me.bmp.server.config.ConfigRetriever;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.chrome.MacChromeLegacyPayload;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds a Mac Chrome legacy payload from ChromeLegacyPolicy rows and the ConfigSiteRel sites
 * linked to each row.
 */
public class DO2MacChromeLegacyPayload {

	/**
	 * Each row replaces the payload, so only the last row's settings are returned. An exception is
	 * logged at WARNING and the payload built so far is returned.
	 */
	public IOSPayload[] createPayload(DataObject dataObject) {
		MacChromeLegacyPayload payload = null;
		try {
			Iterator iterator = dataObject.getRows("ChromeLegacyPolicy");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Long configdataItem = (Long) row.get("CONFIG_DATA_ITEM_ID");
				String sslVersion = (String) row.get("SSL_MIN_VERSION");
				// Fetched with the fixed key 1 from the whole DataObject, so every row gets the
				// same values.
				String[] certificateTransparencyEnforcementDisabledForLegacyCas = BSPLegacySettingsParamsUtil.getPolicyValuesAsArray(dataObject, 1);

				Row dataRow = dataObject.getFirstRow("ConfigData");
				int payloadId = dataRow.get("CONFIG_ID") == null ? 0 : (int) dataRow.get("CONFIG_ID");
				String label = dataRow.get("LABEL") == null ? "" : (String) dataRow.get("LABEL");
				payload = new MacChromeLegacyPayload(1, "MDM", label, label, ConfigRetriever.getPayloadForIOS(payloadId));

				// Only the site relations of this row's CONFIG_DATA_ITEM_ID are collected.
				Iterator sitesItr = dataObject.getRows("ConfigSiteRel", new Criteria(Column.getColumn("ConfigSiteRel", "CONFIG_DATA_ITEM_ID"), configdataItem, QueryConstants.EQUAL));
				ArrayList<String> sites = new ArrayList<>();
				while (sitesItr.hasNext()) {
					Row dataDomain = (Row) sitesItr.next();
					Long siteId = (Long) dataDomain.get("SITE_ID");
					Integer type = (Integer) DBUtil.getValueFromDB("Sites", "SITE_ID", siteId, "SITE_TYPE");
					// site types carrying the exclude mask are stripped back to their base type
					if ((type & 0xfa00) == 0xfa00) {
						type = type ^ 0xfa00;
					}
					// Type 64 expands to every site of the group; the four single-site types add
					// their url; any other type adds nothing.
					if (type == 64) {
						sites.addAll(Arrays.asList(new WebDomainsUtil().getSiteList(siteId)));
					} else if (type == WebDomainsUtil.tldTYPE || type == WebDomainsUtil.subdomainTYPE || type == WebDomainsUtil.fullyDEFINEDURLTYPE || type == WebDomainsUtil.domainTYPE) {
						sites.add(new WebDomainsUtil().getWebDomain(siteId).getString("url"));
					}
				}
				if (sites.size() > 0) {
					payload.setURLSpecificSameSiteCookieBehavior(sites.toArray());
				}
				// "--" in any letter case counts as no minimum version.
				if (sslVersion != null && !sslVersion.equalsIgnoreCase("--")) {
					payload.setSSLVersionMin(sslVersion);
				}
				if (certificateTransparencyEnforcementDisabledForLegacyCas.length > 0) {
					payload.setCertificateTransparencyEnforcementDisabledForLegacyCas(certificateTransparencyEnforcementDisabledForLegacyCas);
				}
			}
		} catch (Exception e) {
			Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2MacChromeLegacyPayload", e);
		}
		return payload == null ? null : payload.getPayloadArray();
	}
}
