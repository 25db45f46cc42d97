package com.me.bmp.server.transform.webisolation.applicationgaurd;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.transform.DO2TablePayload;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the Microsoft Defender Application Guard payload. Each config item is tied through
 * DefenderConfigDataItemRelation to one DefenderApplicationGaurd row, whose enterprise sites are
 * kept in DefenderAppGaurdDomains.
 */
public class DefenderAppGaurdPayloadTransformer extends DO2TablePayload {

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

    public CommonPayload createPayload(DataObject dataobject) {
        return createPayload(dataobject, "DefenderConfigDataItemRelation", new String[0][], "3.0", "Application Guard payload");
    }

    /**
     * The settings of the guard row the relation row names, and its enterprise sites as URLs, a
     * site group by the names of its sites.
     */
    @Override
    protected void addContent(DataObject dataobject, Row relation, JSONObject content) throws Exception {
        Object guardId = relation.get("DEFENDER_APP_GAURD_ID");
        putColumns(dataobject.getRow("DefenderApplicationGaurd", new Criteria(Column.getColumn("DefenderApplicationGaurd", "DEFENDER_APP_GAURD_ID"), guardId, QueryConstants.EQUAL)), POLICIES, content);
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
    }
}
