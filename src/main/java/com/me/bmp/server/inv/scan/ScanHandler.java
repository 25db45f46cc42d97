package com.me.bmp.server.inv.scan;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.BMPCriteria;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.sql.Connection;

import org.json.JSONObject;

/**
 * Inventory scan status of the managed computers: a scan status of 1 is a scan started, 6 a scan its
 * agent was woken for (or could not be), 0 a failed scan, and 512 or more a scan whose browser
 * inventory arrived (1024 adds the Internet options, 1536 is both). A computer with no status row
 * was never scanned.
 */
public class ScanHandler {

    public static final int SCAN_FAILED = 0;
    public static final int SCAN_INITIATED = 1;
    public static final int SCAN_IN_PROGRESS = 6;
    public static final int SCAN_SUCCEEDED = 512;

    /**
     * Counts the current customer's managed computers in the user's scope by scan status, with the
     * time of the latest scan. The request is not read.
     */
    public JSONObject getLastScanSummary(JSONObject request) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedResourceBsp"));
        sq.addJoin(new Join("ManagedResourceBsp", "Resource", new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("ManagedResourceBsp", "ManagedComputer", new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("ManagedResourceBsp", "BSPInvClientScanStatus", new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL)
                .and(BMPCriteria.getManagedCriteria()));
        Column status = Column.getColumn("BSPInvClientScanStatus", "SCAN_STATUS");
        sq.addSelectColumn(countWhen(new Criteria(status, SCAN_SUCCEEDED, QueryConstants.GREATER_EQUAL), "scan_success_count"));
        sq.addSelectColumn(countWhen(new Criteria(status, SCAN_FAILED, QueryConstants.EQUAL), "scan_failed_count"));
        sq.addSelectColumn(countWhen(new Criteria(status, new Integer[]{SCAN_INITIATED, SCAN_IN_PROGRESS}, QueryConstants.IN), "scan_in_progress_count"));
        sq.addSelectColumn(countWhen(new Criteria(Column.getColumn("BSPInvClientScanStatus", "RESOURCE_ID"), null, QueryConstants.EQUAL), "not_scanned_count"));
        Column total = Column.getColumn("ManagedResourceBsp", "MANAGED_RESOURCE_ID").count();
        total.setColumnAlias("total_count");
        sq.addSelectColumn(total);
        Column lastScan = Column.getColumn("BSPInvClientScanStatus", "LAST_SCAN_TIME").maximum();
        lastScan.setColumnAlias("last_scan_time");
        sq.addSelectColumn(lastScan);
        RBCAUtil.getInstance().getRBCAQuery(sq);
        JSONObject summary = new JSONObject();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            if (ds.next()) {
                for (String key : new String[]{"total_count", "scan_success_count", "scan_failed_count", "scan_in_progress_count", "not_scanned_count"}) {
                    summary.put(key, ds.getValue(key));
                }
                // No scan time yet gives -1.
                Object time = ds.getValue("last_scan_time");
                summary.put("last_scan_time", time == null ? -1L : time);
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
