package com.me.bmp.server.transform.webisolation.applicationgaurd;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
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
 * Builds the Microsoft Defender Application Guard payload. Each config item is tied through
 * DefenderConfigDataItemRelation to one DefenderApplicationGaurd row, whose enterprise sites are
 * kept in DefenderAppGaurdDomains.
 */
public class DefenderAppGaurdPayloadTransformer {

    /**
     * Columns of DefenderApplicationGaurd and the keys their values are sent under, in their text
     * form, with -1 for a setting that is not configured. A null column is left out.
     */
    private static final String[][] POLICIES = {
            {"ALLOW_APPLICATION_GUARD", "AllowWindowsDefenderApplicationGuard"},
            {"CLIPBOARD_SETTINGS", "ClipboardSettings"},
            {"CLIPBOARD_FILE_TYPE", "ClipboardFileType"},
            {"PRINTING_SETTINGS", "PrintingSettings"},
            {"BLOCK_NON_ENTERPRISE_CONTENT", "BlockNonEnterpriseContent"},
            {"ALLOW_PERSISTENCE", "AllowPersistence"},
            {"ALLOW_VIRTUAL_GPU", "AllowVirtualGPU"},
            {"SAVE_FILES_TO_HOST", "SaveFilesToHost"},
            {"AUDIT_APPLICATION_GUARD", "AuditApplicationGuard"},
            {"ALLOW_CAMERA_MICROPHONE_REDIRECTION", "AllowCameraMicrophoneRedirection"}
    };

    /**
     * Returns null when there is no DefenderConfigDataItemRelation row or an exception is thrown;
     * otherwise the payload of the last relation. The enterprise sites are sent as URLs, a site
     * group by the names of its sites.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        CommonPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("DefenderConfigDataItemRelation");
            Row configRow = dataobject.getRow("ConfigData");
            while (iterator.hasNext()) {
                Row relation = (Row) iterator.next();
                Object guardId = relation.get("DEFENDER_APP_GAURD_ID");
                Row guard = dataobject.getRow("DefenderApplicationGaurd", new Criteria(Column.getColumn("DefenderApplicationGaurd", "DEFENDER_APP_GAURD_ID"), guardId, QueryConstants.EQUAL));
                payload = new CommonPayload("3.0", (String) configRow.get("LABEL"), "com.me.bmp.applicationguard", "Application Guard payload") { };
                JSONObject content = new JSONObject();
                for (String[] policy : POLICIES) {
                    if (guard.get(policy[0]) != null) {
                        content.put(policy[1], String.valueOf(guard.get(policy[0])));
                    }
                }
                Iterator domains = dataobject.getRows("DefenderAppGaurdDomains", new Criteria(Column.getColumn("DefenderAppGaurdDomains", "DEFENDER_APP_GAURD_ID"), guardId, QueryConstants.EQUAL));
                List siteList = DBUtil.getColumnValuesAsList(domains, "SITE_ID");
                JSONArray sites = new JSONArray();
                if (!siteList.isEmpty()) {
                    HashMap<Long, JSONObject> urls = new WebDomainsUtil().getWebDomains(siteList);
                    for (Object site : siteList) {
                        JSONObject domain = urls.get((Long) site);
                        if (domain != null && domain.has("url")) {
                            sites.put(domain.getString("url"));
                        } else {
                            for (String name : new WebDomainsUtil().getSiteList((Long) site)) {
                                sites.put(name);
                            }
                        }
                    }
                }
                content.put("EnterpriseSites", sites);
                payload.setPayloadContent(content);
                payload.setPayloadUUID((Long) relation.get("CONFIG_DATA_ITEM_ID"));
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DefenderAppGaurdPayloadTransformer", e);
        }
        return payload;
    }
}
