package com.me.bmp.server.device;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.api.paging.PagingUtil;
import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.server.inv.scan.ScanHandler;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.BMPCriteria;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The managed computers of the browser inventory: their list, one computer's summary with its
 * browsers, and counts of the computers by last contact and by scan status.
 */
public class BSPDeviceFacade {

    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final String[] DEVICE_KEYS = {"device_id", "device_name", "domain_name", "last_contact_time", "scan_status", "scan_remarks",
        "last_scan_time", "browser_count", "extension_count", "plugin_count"};

    /** The current customer's managed computers in the user's scope, with their inventory figures. */
    private SelectQuery getDeviceQuery() {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedResourceBsp"));
        sq.addJoin(new Join("ManagedResourceBsp", "Resource", new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("ManagedResourceBsp", "ManagedComputer", new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("ManagedResourceBsp", "BSPResourceInvSummary", new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"MANAGED_RESOURCE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("ManagedResourceBsp", "BSPInvClientScanStatus", new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL)
                .and(BMPCriteria.getManagedCriteria()));
        return sq;
    }

    private void addDeviceColumns(SelectQuery sq) {
        sq.addSelectColumn(Column.getColumn("ManagedResourceBsp", "MANAGED_RESOURCE_ID", "device_id"));
        sq.addSelectColumn(Column.getColumn("Resource", "NAME", "device_name"));
        sq.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME", "domain_name"));
        sq.addSelectColumn(Column.getColumn("ManagedResourceBsp", "LAST_ACCESS_TIME", "last_contact_time"));
        sq.addSelectColumn(Column.getColumn("BSPInvClientScanStatus", "SCAN_STATUS", "scan_status"));
        sq.addSelectColumn(Column.getColumn("BSPInvClientScanStatus", "REMARKS", "scan_remarks"));
        sq.addSelectColumn(Column.getColumn("BSPInvClientScanStatus", "LAST_SCAN_TIME", "last_scan_time"));
        sq.addSelectColumn(Column.getColumn("BSPResourceInvSummary", "BROWSER_COUNT", "browser_count"));
        sq.addSelectColumn(Column.getColumn("BSPResourceInvSummary", "EXTENSION_COUNT", "extension_count"));
        sq.addSelectColumn(Column.getColumn("BSPResourceInvSummary", "PLUGIN_COUNT", "plugin_count"));
    }

    /** Missing counts are 0 and missing times -1; a computer never scanned has no scan status. */
    private JSONObject toDevice(DataSet ds) throws Exception {
        JSONObject device = new JSONObject();
        for (String key : DEVICE_KEYS) {
            Object value = ds.getValue(key);
            if (value == null && key.endsWith("_count")) {
                value = 0;
            } else if (value == null && key.endsWith("_time")) {
                value = -1L;
            }
            device.put(key, value);
        }
        return device;
    }

    /**
     * One page of the computers in the order of their names; "search" keeps those whose name
     * contains it. Paging is added only when some computer matches.
     */
    public JSONObject getDevices(JSONObject params) throws Exception {
        PagingUtil pagingUtil;
        try {
            pagingUtil = BSPAPIUtil.getNewInstance().getPagingParams(params);
        } catch (IllegalArgumentException ex) {
            throw new APIException(Response.Status.BAD_REQUEST, null, "page and limit must be positive numbers");
        }
        SelectQuery sq = getDeviceQuery();
        String search = params.optString("search", "");
        if (!search.isEmpty()) {
            sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("Resource", "NAME"), search, QueryConstants.CONTAINS, false)));
        }
        RBCAUtil.getInstance().getRBCAQuery(sq);
        JSONObject response = new JSONObject();
        int count = DBUtil.getRecordActualCount(sq, "ManagedResourceBsp", "MANAGED_RESOURCE_ID");
        if (count != 0) {
            response.put("paging", pagingUtil.getPagingJSON(count));
        }
        addDeviceColumns(sq);
        sq.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"), true, false));
        sq.addSortColumn(new SortColumn(Column.getColumn("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), true));
        sq.setRange(new Range(pagingUtil.getStartIndex(), pagingUtil.getLimit()));
        JSONArray devices = new JSONArray();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            while (ds.next()) {
                devices.put(toDevice(ds));
            }
        } finally {
            new BSPUtil().closeDataSetAndConnection(ds, conn);
        }
        response.put("devices", devices);
        return response;
    }

    /**
     * The computer's figures with its browsers (browser_id, browser_name, application_name,
     * browser_version, is_default when a user of the computer takes it as the default browser). A computer unknown to the current customer, or outside the user's scope, is not
     * found.
     */
    public JSONObject getDeviceSummary(JSONObject request) throws Exception {
        Long deviceId = request.getLong("device_id");
        BSPUtil.getInstance().validateDeviceCustomerMapping(Arrays.asList(deviceId));
        SelectQuery sq = getDeviceQuery();
        sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), deviceId, QueryConstants.EQUAL)));
        RBCAUtil.getInstance().getRBCAQuery(sq);
        addDeviceColumns(sq);
        JSONObject device = null;
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            if (ds.next()) {
                device = toDevice(ds);
            }
            new BSPUtil().closeDataSetAndConnection(ds, conn);
            ds = null;
            conn = null;
            if (device == null) {
                throw new APIException(Response.Status.NOT_FOUND, null, "Device ID not found");
            }
            SelectQuery browserQuery = new SelectQueryImpl(Table.getTable("ResourceToBrowserRel"));
            browserQuery.addJoin(new Join("ResourceToBrowserRel", "InstalledBrowsers", new String[]{"APPLICATION_ID"}, new String[]{"APPLICATION_ID"}, Join.INNER_JOIN));
            browserQuery.addJoin(new Join("InstalledBrowsers", "BrowsersGroup", new String[]{"BROWSER_GROUP_ID"}, new String[]{"BROWSER_GROUP_ID"}, Join.INNER_JOIN));
            browserQuery.addJoin(new Join("BrowsersGroup", "Browsers", new String[]{"BROWSER_ID"}, new String[]{"BROWSER_ID"}, Join.INNER_JOIN));
            browserQuery.setCriteria(new Criteria(Column.getColumn("ResourceToBrowserRel", "MANAGED_RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
            browserQuery.addSelectColumn(Column.getColumn("Browsers", "BROWSER_ID", "browser_id"));
            browserQuery.addSelectColumn(Column.getColumn("Browsers", "BROWSER_NAME", "browser_name"));
            browserQuery.addSelectColumn(Column.getColumn("InstalledBrowsers", "APPLICATION_NAME", "application_name"));
            browserQuery.addSelectColumn(Column.getColumn("InstalledBrowsers", "APPLICATION_VERSION", "browser_version"));
            browserQuery.addSortColumn(new SortColumn(Column.getColumn("Browsers", "BROWSER_ID"), true));
            // The browsers some user of the computer takes as the default.
            List defaults = DBUtil.getColumnValuesAsList(DataAccess.get("DefaultBrowserSettings",
                    new Criteria(Column.getColumn("DefaultBrowserSettings", "MANAGED_RESOURCE_ID"), deviceId, QueryConstants.EQUAL)).getRows("DefaultBrowserSettings"), "BROWSER_ID");
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(browserQuery, conn);
            JSONArray browsers = new JSONArray();
            while (ds.next()) {
                JSONObject browser = new JSONObject();
                browser.put("browser_id", ds.getValue("browser_id"));
                browser.put("browser_name", ds.getValue("browser_name"));
                browser.put("application_name", ds.getValue("application_name"));
                browser.put("browser_version", ds.getValue("browser_version"));
                String browserId = String.valueOf(ds.getValue("browser_id"));
                browser.put("is_default", defaults.stream().anyMatch(id -> String.valueOf(id).equals(browserId)));
                browsers.put(browser);
            }
            device.put("browsers", browsers);
        } finally {
            new BSPUtil().closeDataSetAndConnection(ds, conn);
        }
        return device;
    }

    /**
     * For "contacts", the computers by their last contact: within a day, within a week, within a
     * month, longer ago, or never. For "scans", the computers by scan status (see ScanHandler).
     */
    public JSONObject getDevicesSummaryDetails(JSONObject request) throws Exception {
        if ("scans".equals(request.getString("param"))) {
            return new ScanHandler().getLastScanSummary(request);
        }
        long now = System.currentTimeMillis();
        Column contact = Column.getColumn("ManagedResourceBsp", "LAST_ACCESS_TIME");
        SelectQuery sq = getDeviceQuery();
        sq.addSelectColumn(countWhen(new Criteria(contact, now - DAY, QueryConstants.GREATER_EQUAL), "contacted_in_a_day"));
        sq.addSelectColumn(countWhen(new Criteria(contact, now - DAY, QueryConstants.LESS_THAN).and(contact, now - 7 * DAY, QueryConstants.GREATER_EQUAL), "contacted_in_a_week"));
        sq.addSelectColumn(countWhen(new Criteria(contact, now - 7 * DAY, QueryConstants.LESS_THAN).and(contact, now - 30 * DAY, QueryConstants.GREATER_EQUAL), "contacted_in_a_month"));
        sq.addSelectColumn(countWhen(new Criteria(contact, now - 30 * DAY, QueryConstants.LESS_THAN).and(contact, 0L, QueryConstants.GREATER_THAN), "not_contacted_in_a_month"));
        sq.addSelectColumn(countWhen(new Criteria(contact, null, QueryConstants.EQUAL).or(contact, 0L, QueryConstants.LESS_EQUAL), "never_contacted"));
        Column total = Column.getColumn("ManagedResourceBsp", "MANAGED_RESOURCE_ID").count();
        total.setColumnAlias("total_count");
        sq.addSelectColumn(total);
        RBCAUtil.getInstance().getRBCAQuery(sq);
        JSONObject summary = new JSONObject();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            if (ds.next()) {
                for (String key : new String[]{"total_count", "contacted_in_a_day", "contacted_in_a_week", "contacted_in_a_month", "not_contacted_in_a_month", "never_contacted"}) {
                    summary.put(key, ds.getValue(key));
                }
            }
        } finally {
            new BSPUtil().closeDataSetAndConnection(ds, conn);
        }
        return summary;
    }

    private Column countWhen(Criteria criteria, String alias) {
        CaseExpression when = new CaseExpression(alias);
        when.addWhen(criteria, Column.getColumn("ManagedResourceBsp", "MANAGED_RESOURCE_ID"));
        Column count = when.count();
        count.setColumnAlias(alias);
        return count;
    }
}
