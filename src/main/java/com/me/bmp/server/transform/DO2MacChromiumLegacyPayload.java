/*
 * Turns the ChromeLegacyPolicy rows of a configuration DataObject into a MacChromiumLegacyPayload
 * and returns its payload array. For each row it gathers the site URLs linked to that row's
 * CONFIG_DATA_ITEM_ID through ConfigSiteRel. It then copies the cookie, SSL and
 * certificate-transparency values onto a fresh payload, skipping the markers that mean unset. A
 * new payload is built per row, so with several rows the last row's payload is returned. The
 * result is null when there are no rows or when an exception, which is logged, occurs before the
 * first payload exists.
 */
package com.me.bmp.server.transform;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.config.BSPLegacySettingsParamsUtil;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.chromium.MacChromiumLegacyPayload;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2MacChromiumLegacyPayload {

    /**
     * It converts the DataObject to Payload.
     *
     * @param dataObject the configuration DataObject
     * @return the payload array of the created IOSPayload
     */
    public IOSPayload[] createPayload(DataObject dataObject) {
        MacChromiumLegacyPayload payload = null;
        try {
            Iterator iterator = dataObject.getRows("ChromeLegacyPolicy");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long configdataItem = (Long) row.get("CONFIG_DATA_ITEM_ID");
                Integer cookie_config = (Integer) row.get("SAME_SITE_COOKIE");
                String sslVersion = (String) row.get("SSL_MIN_VERSION");
                // The certificate-transparency values come from the whole DataObject with selector
                // 1, not from this row, so every row gets the same array.
                String[] certificateTransparencyEnforcementDisabledForLegacyCas = BSPLegacySettingsParamsUtil.getPolicyValuesAsArray(dataObject,1);
                payload = new MacChromiumLegacyPayload(1, "BSP", "Chromium Legacy Payload", "Chromium Legacy");
                Iterator sitesItr = dataObject.getRows("ConfigSiteRel", new Criteria(Column.getColumn("ConfigSiteRel", "CONFIG_DATA_ITEM_ID"), configdataItem, QueryConstants.EQUAL));
                ArrayList<String> sites = new ArrayList<>();
                while (sitesItr.hasNext()) {
                    Row dataDomain = (Row) sitesItr.next();
                    Long siteId = (Long) dataDomain.get("SITE_ID");
                    // SITE_TYPE is fetched through DBUtil once per linked site rather than read
                    // from the rows of dataObject.
                    Integer type = (Integer) DBUtil.getValueFromDB("Sites", "SITE_ID", siteId, "SITE_TYPE");
                    // site types carrying the exclude mask are stripped back to their base type
                    boolean exclude = ((type & 0xfa00) == 0xfa00);
                    if (exclude) {
                        // Example: type 0xfa40 has every mask bit set, so XOR clears them and
                        // leaves 0x40, which is 64 and takes the site-list branch; a type missing
                        // any mask bit is left unchanged.
                        type = type ^ (0xfa00);
                    }
                    // Type 64 adds every entry returned by getSiteList, while the four
                    // single-domain types add one url each; any other type adds nothing.
                    if (type == 64) {
                        sites.addAll(Arrays.asList(new WebDomainsUtil().getSiteList(siteId)));
                    }else if(type==WebDomainsUtil.tldTYPE || type==WebDomainsUtil.subdomainTYPE || type==WebDomainsUtil.fullyDEFINEDURLTYPE || type==WebDomainsUtil.domainTYPE) {
                            sites.add(new WebDomainsUtil().getWebDomain(siteId).getString("url"));
                    }
                }
                // Both null and -1 leave the same-site cookie behavior unset.
                if (cookie_config != null &&  cookie_config!=-1) {
                    payload.setSameSiteCookieBehavior(cookie_config);
                }
                if (sites.size()>0){
                    payload.setURLSpecificSameSiteCookieBehavior(sites.toArray());
                }
                // Like null, "--" marks an unset minimum SSL version.
                if (sslVersion != null && !sslVersion.equalsIgnoreCase("--")) {
                    payload.setSSLVersionMin(sslVersion);
                }
                if (certificateTransparencyEnforcementDisabledForLegacyCas.length>0) {
                    payload.setCertificateTransparencyEnforcementDisabledForLegacyCas(certificateTransparencyEnforcementDisabledForLegacyCas);
                }
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2MacChromeLegacyPayload", e);
        }
        // getPayloadArray is only called when some row produced a payload.
        return payload == null ? null : payload.getPayloadArray();
    }
}
