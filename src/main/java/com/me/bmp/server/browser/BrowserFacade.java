package com.me.bmp.server.browser;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.BMPCriteria;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Browsers found by the inventory on the managed computers.
 */
public class BrowserFacade {

    /**
     * One entry per browser installed on a managed computer in the user's scope: browser_type (the
     * browser id), browser_name, installed_count and default_browser_count, the number of computers
     * that have it and of those where a user takes it as the default browser. The customer is msg_header.filters
     * customer_id when given, else the current one.
     */
    public JSONArray getBrowserList(JSONObject request) throws Exception {
        JSONObject filters = request.getJSONObject("msg_header").optJSONObject("filters");
        Long customerId = filters != null && filters.has("customer_id") ? filters.getLong("customer_id") : CustomerInfoUtil.getInstance().getCustomerId();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Browsers"));
        sq.addJoin(new Join("Browsers", "BrowsersGroup", new String[]{"BROWSER_ID"}, new String[]{"BROWSER_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("BrowsersGroup", "InstalledBrowsers", new String[]{"BROWSER_GROUP_ID"}, new String[]{"BROWSER_GROUP_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("InstalledBrowsers", "ResourceToBrowserRel", new String[]{"APPLICATION_ID"}, new String[]{"APPLICATION_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("ResourceToBrowserRel", "ManagedResourceBsp", new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"MANAGED_RESOURCE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("ManagedResourceBsp", "ManagedComputer", new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("ResourceToBrowserRel", "DefaultBrowserSettings", new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"MANAGED_RESOURCE_ID"}, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL).and(BMPCriteria.getManagedCriteria()));
        Column resource = Column.getColumn("ResourceToBrowserRel", "MANAGED_RESOURCE_ID");
        Column installed = resource.distinct().count();
        installed.setColumnAlias("installed_count");
        // A computer counts once in each count, however many versions of the browser it has, and
        // however many of its users take the browser as their default.
        CaseExpression defaultCase = new CaseExpression("default_resource");
        defaultCase.addWhen(new Criteria(Column.getColumn("DefaultBrowserSettings", "BROWSER_ID"), Column.getColumn("Browsers", "BROWSER_ID"), QueryConstants.EQUAL), resource);
        Column defaults = defaultCase.distinct().count();
        defaults.setColumnAlias("default_browser_count");
        sq.addSelectColumn(Column.getColumn("Browsers", "BROWSER_ID"));
        sq.addSelectColumn(Column.getColumn("Browsers", "BROWSER_NAME"));
        sq.addSelectColumn(installed);
        sq.addSelectColumn(defaults);
        List groupBy = new ArrayList();
        groupBy.add(Column.getColumn("Browsers", "BROWSER_ID"));
        groupBy.add(Column.getColumn("Browsers", "BROWSER_NAME"));
        sq.setGroupByClause(new GroupByClause(groupBy));
        sq.addSortColumn(new SortColumn(Column.getColumn("Browsers", "BROWSER_ID"), true));
        RBCAUtil.getInstance().getRBCAQuery(sq);
        JSONArray browsers = new JSONArray();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            while (ds.next()) {
                JSONObject browser = new JSONObject();
                browser.put("browser_type", ds.getValue("BROWSER_ID"));
                browser.put("browser_name", ds.getValue("BROWSER_NAME"));
                browser.put("installed_count", ds.getValue("installed_count"));
                browser.put("default_browser_count", ds.getValue("default_browser_count"));
                browsers.put(browser);
            }
        } finally {
            new BSPUtil().closeDataSetAndConnection(ds, conn);
        }
        return browsers;
    }
}
