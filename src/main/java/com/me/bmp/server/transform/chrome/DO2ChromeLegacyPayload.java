/*
 * Converts each ChromeLegacyPolicy row into a ChromeLegacyPayload, splitting the sites linked
 * through ConfigSiteRel into type-64 entries and single sites. When any type-64 site is linked,
 * its id alone becomes the URL-specific same-site cookie value; otherwise the urls of the single
 * sites are set as a JSON array.
 */
package com.me.bmp.server.transform.chrome;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.config.BSPLegacySettingsParamsUtil;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.chrome.ChromeLegacyPayload;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DO2ChromeLegacyPayload {

    public CommonPayload createPayload(DataObject dataobject) {
        ChromeLegacyPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("ChromeLegacyPolicy");
            Row configRow = dataobject.getRow("ConfigData");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                Long configdataItem = (Long) rule.get("CONFIG_DATA_ITEM_ID");
                String sslVersion = (String) rule.get("SSL_MIN_VERSION");
                // Built from the whole DataObject with selector 1, this array is the same for
                // every row and is set even when empty.
                JSONArray certificateTransparencyEnforcementDisabledForLegacyCas = BSPLegacySettingsParamsUtil.getPolicyValuesAsJSONArray(dataobject, 1);
                payload = new ChromeLegacyPayload("1.0", (String) configRow.get("LABEL"), "com.me.bmp.server.payload.chrome.ChromeLegacyPayload", "Legacy Payload");
                Iterator sitesItr = dataobject.getRows("ConfigSiteRel", new Criteria(Column.getColumn("ConfigSiteRel", "CONFIG_DATA_ITEM_ID"), configdataItem, QueryConstants.EQUAL));
                List siteList = DBUtil.getColumnValuesAsList(sitesItr, "SITE_ID");
                // Type-64 sites are found among the rows of the DataObject rather than by a
                // database query, and removeAll then leaves siteList with only the other sites.
                // Example: linked ids 5 and 9, with 9 of type 64, give groupList [9] and siteList
                // [5].
                Iterator itr = dataobject.getRows("Sites", new Criteria(Column.getColumn("Sites", "SITE_ID"), siteList.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("Sites", "SITE_TYPE"), Integer.valueOf(64), QueryConstants.EQUAL)));
                List groupList = DBUtil.getColumnValuesAsList(itr, "SITE_ID");
                siteList.removeAll(groupList);
                HashMap urls = new WebDomainsUtil().getWebDomains(siteList);
                // -1 marks that no type-64 site was linked; the loop keeps the last id in
                // groupList.
                Long groupId = -1L;
                JSONArray sites = new JSONArray();
                for (Object group : groupList) {
                    groupId = (Long) group;
                }
                for (Object site : siteList) {
                    // Each remaining site id must map to a JSONObject with a url key in the
                    // getWebDomains result.
                    sites.put(((JSONObject)urls.get((Long)site)).getString("url"));
                }
                // In the example, groupId 9 is present, so "9" is set and the url of site 5 is not
                // sent.
                if (groupId != -1) {
                    payload.setURLSpecificSameSiteCookieBehavior(String.valueOf(groupId));
                } else {
                    payload.setURLSpecificSameSiteCookieBehavior(sites);
                }
                if (sslVersion != null) {
                    payload.setSSLVersionMin(sslVersion);
                }
                payload.setCertificateTransparencyEnforcementDisabledForLegacyCas(certificateTransparencyEnforcementDisabledForLegacyCas);
                payload.setPayloadContent();
                payload.setPayloadUUID(configdataItem);
            }
        } catch (Exception e) {

        }
        return payload;
    }
}
