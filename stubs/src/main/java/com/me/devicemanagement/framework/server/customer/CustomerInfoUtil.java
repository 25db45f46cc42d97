// Stands in for the host's customer helpers: the current customer (from the request's customer context, else the
// host's first customer), and customers of collections, resources and users, read from CustomerInfo and its relations.
package com.me.devicemanagement.framework.server.customer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomerInfoUtil {

    private static final Logger LOGGER = Logger.getLogger("SyMLogger");
    private static CustomerInfoUtil instance;
    private static String bspAddonEnabled;

    public static CustomerInfoUtil getInstance() {
        if (instance == null) {
            instance = new CustomerInfoUtil();
        }
        return instance;
    }

    /** The host's edition: a managed-service-provider server serves several customers (setting bsp.msp). */
    public boolean isMSP() {
        return Boolean.parseBoolean(System.getProperty("bsp.msp", "false"));
    }

    /** The host here is an on-premise server, not the hosted edition. */
    public static boolean isSAS() {
        return false;
    }

    public static void setIsBSPAddonEnabledProperty(String value) {
        bspAddonEnabled = value;
    }

    public static String getIsBSPAddonEnabledProperty() {
        return bspAddonEnabled;
    }

    public Long getCustomerId() {
        String fromRequest = CustomerInfoThreadLocal.getCustomerId();
        if (fromRequest != null && !fromRequest.isEmpty() && !"null".equals(fromRequest)) {
            return Long.valueOf(fromRequest);
        }
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomerInfo"));
            sq.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID"));
            sq.addSortColumn(new SortColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), true));
            return (Long) DataAccess.get(sq).getFirstValue("CustomerInfo", "CUSTOMER_ID");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the customer", e);
            return null;
        }
    }

    public Long getCustomerIDForCollnID(Long collectionId) throws Exception {
        return (Long) DBUtil.getValueFromDB("CollnToCustomerRel", "COLLECTION_ID", collectionId, "CUSTOMER_ID");
    }

    public Long getCustomerIDForResID(Long resourceId) throws Exception {
        return (Long) DBUtil.getValueFromDB("Resource", "RESOURCE_ID", resourceId, "CUSTOMER_ID");
    }

    /** The customers the user may see, each as a map of its id to its name. */
    public List<Map<Long, String>> getCustomersForLoginUser(Long userId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomerInfo"));
        sq.addJoin(new Join("CustomerInfo", "LoginUserCustomerMapping", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID"));
        sq.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"));
        sq.setCriteria(new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userId, 0));
        DataObject dobj = DataAccess.get(sq);
        List<Map<Long, String>> customers = new ArrayList<>();
        Iterator rows = dobj.getRows("CustomerInfo");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Map<Long, String> customer = new HashMap<>();
            customer.put((Long) row.get("CUSTOMER_ID"), (String) row.get("CUSTOMER_NAME"));
            customers.add(customer);
        }
        return customers;
    }
}
