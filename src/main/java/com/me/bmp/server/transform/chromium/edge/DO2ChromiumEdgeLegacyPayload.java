package com.me.bmp.server.transform.chromium.edge;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.config.BSPLegacySettingsParamsUtil;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.chromium.edge.ChromiumEdgeLegacyPayload;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the Edge legacy payload from the ChromeLegacyPolicy rows it shares with Chrome, in the
 * same way as the Chrome legacy payload.
 */
public class DO2ChromiumEdgeLegacyPayload {

    /**
     * Returns null when there is no ChromeLegacyPolicy row or an exception is thrown; otherwise the
     * last row's payload.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        ChromiumEdgeLegacyPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("ChromeLegacyPolicy");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                Long configdataItem = (Long) rule.get("CONFIG_DATA_ITEM_ID");
                String sslVersion = (String) rule.get("SSL_MIN_VERSION");
                JSONArray legacyCas = BSPLegacySettingsParamsUtil.getPolicyValuesAsJSONArray(dataobject, 1);
                payload = new ChromiumEdgeLegacyPayload("1.0", "com.me.bmp.server.payload.chromium.edge.ChromiumEdgeLegacyPayload", "Edge Legacy Payload");
                Iterator sitesItr = dataobject.getRows("ConfigSiteRel", new Criteria(Column.getColumn("ConfigSiteRel", "CONFIG_DATA_ITEM_ID"), configdataItem, QueryConstants.EQUAL));
                List siteList = DBUtil.getColumnValuesAsList(sitesItr, "SITE_ID");
                // Linked sites of SITE_TYPE 64 are site groups; a linked group is sent by its id
                // in place of the single site URLs.
                Iterator itr = dataobject.getRows("Sites", new Criteria(Column.getColumn("Sites", "SITE_ID"), siteList.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("Sites", "SITE_TYPE"), Integer.valueOf(64), QueryConstants.EQUAL)));
                List groupList = DBUtil.getColumnValuesAsList(itr, "SITE_ID");
                siteList.removeAll(groupList);
                if (!groupList.isEmpty()) {
                    payload.setURLSpecificSameSiteCookieBehavior(String.valueOf(groupList.get(groupList.size() - 1)));
                } else {
                    HashMap urls = new WebDomainsUtil().getWebDomains(siteList);
                    JSONArray sites = new JSONArray();
                    for (Object site : siteList) {
                        sites.put(((JSONObject) urls.get((Long) site)).getString("url"));
                    }
                    payload.setURLSpecificSameSiteCookieBehavior(sites);
                }
                if (sslVersion != null) {
                    payload.setSSLVersionMin(sslVersion);
                }
                payload.setCertificateTransparencyEnforcementDisabledForLegacyCas(legacyCas);
                payload.setPayloadContent();
                payload.setPayloadUUID(configdataItem);
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2ChromiumEdgeLegacyPayload", e);
        }
        return payload;
    }
}
