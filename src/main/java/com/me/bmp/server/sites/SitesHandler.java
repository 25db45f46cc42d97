package com.me.bmp.server.sites;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the sites a payload table refers to. A site of type 64 is a web domain group, whose
 * member domains stand in its place.
 */
public class SitesHandler {

    /**
     * The request names table_name, the column of that table holding site ids (column_name) and,
     * optionally, the criteria selecting its rows. Returns the web domain ids of those sites, group
     * members included, and puts the ids of the groups among them into the request as
     * site_group_ids.
     */
    public JSONArray getAllSiteIdsFromTable(JSONObject siteRequestJSON) throws Exception {
        String tableName = siteRequestJSON.getString("table_name");
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addJoin(new Join(tableName, "Sites", new String[]{siteRequestJSON.getString("column_name")}, new String[]{"SITE_ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("Sites", "SITE_ID"));
        sq.addSelectColumn(Column.getColumn("Sites", "SITE_TYPE"));
        if (siteRequestJSON.has("criteria")) {
            sq.setCriteria((Criteria) siteRequestJSON.get("criteria"));
        }
        DataObject sitesDO = DataAccess.get(sq);
        Criteria groupCriteria = new Criteria(Column.getColumn("Sites", "SITE_TYPE"), 64, QueryConstants.EQUAL);
        List groupIds = DBUtil.getColumnValuesAsList(sitesDO.getRows("Sites", groupCriteria), "SITE_ID");
        List siteIds = DBUtil.getColumnValuesAsList(sitesDO.getRows("Sites", groupCriteria.negate()), "SITE_ID");
        if (!groupIds.isEmpty()) {
            DataObject membersDO = DataAccess.get("WebDomainGroupMapping", new Criteria(Column.getColumn("WebDomainGroupMapping", "GROUP_ID"), groupIds.toArray(), QueryConstants.IN));
            siteIds.addAll(DBUtil.getColumnValuesAsList(membersDO.getRows("WebDomainGroupMapping"), "WEB_DOMAIN_ID"));
        }
        siteRequestJSON.put("site_group_ids", JSONUtil.getInstance().convertListToJSONArray(groupIds));
        return JSONUtil.getInstance().convertListToJSONArray(siteIds);
    }
}
