/*
 * Builds the query behind the customer summary table, starting from the query the base table
 * controller supplies. setCriteria joins CustomerInfo through MeTenantDetails to
 * MeApplicationAgentTargetMapping. It then narrows rows to the current customer, when one is
 * known, and to the logged-in user. getSelectQuery adds a per-customer count of managed devices
 * and groups rows by customer so each customer yields one summary row.
 */
package com.me.bmp.viewcontroller.common;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.me.bmp.util.BMPCriteria;
import com.me.bmp.webclient.viewcontroller.BSPEmberTableController;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BSPCustomerSummaryDetails extends BSPEmberTableController {


    @Override
    public void setCriteria(SelectQuery sQuery, ViewContext viewCtx) {
        Criteria criteria;
        try {
            // A null or negative customer ID adds no customer condition, so rows of every joined
            // customer stay in scope and only the user filter below narrows them.
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            sQuery.addJoin(new Join("CustomerInfo", "MeTenantDetails", new String[]{"CUSTOMER_ID"}, new String[]{"TENANT_REF_ID"}, 2));
            sQuery.addJoin(new Join("MeTenantDetails", "MeApplicationAgentTargetMapping", new String[]{"ME_TENANT_ID"}, new String[]{"ME_TENANT_ID"}, 2));
            if (customerId != null && customerId > -1L) {
                criteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, 0);
                // AND-ing onto any existing criteria keeps filters already on the query; setting
                // criteria alone would discard them.
                sQuery.setCriteria((sQuery.getCriteria() != null) ? sQuery.getCriteria().and(criteria) : criteria);
            }
            
            Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            criteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userId, 0);
            // Applied whether or not a customer filter was added, so rows are always limited to
            // the current user's DC_USER_ID.
            sQuery.setCriteria((sQuery.getCriteria() != null) ? sQuery.getCriteria().and(criteria) : criteria);
          
        } catch (Exception ex) {
            // On any failure above, the query's criteria are replaced outright rather than
            // combined, by a single condition comparing Resource.RESOURCE_ID with null.
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, " *** Issue while getting User Summary Data *** ", ex);
            criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), null, 0);
            sQuery.setCriteria(criteria);
        }
    }

    @Override
    public SelectQuery getSelectQuery(final Object customViewId, final ViewContext viewCtx) throws Exception {
        final SelectQuery sQuery = super.getSelectQuery(customViewId, viewCtx);

        // Each row matching the managed criteria yields 1. Counting this expression per group
        // gives the managed device total, exposed under the alias managed_device_count.
        CaseExpression managedDeviceCaseExpression = new CaseExpression("managed_device_col");
        managedDeviceCaseExpression.addWhen(BMPCriteria.getManagedCriteria(), 1);
        Column managed_device_count = managedDeviceCaseExpression.count();
        managed_device_count.setColumnAlias("managed_device_count");
        sQuery.addSelectColumn(managed_device_count);
        // Grouping by customer ID, customer name and the computer limit (aliased
        // allocated_device_count) collapses the joined rows to one per customer, over which the
        // managed count is taken.
        List<Column> groupByColumns =  new ArrayList<Column>();
        groupByColumns.add(Column.getColumn("CustomerInfo", "CUSTOMER_ID", "CustomerInfo.CUSTOMER_ID"));
        groupByColumns.add(Column.getColumn("CustomerInfo", "CUSTOMER_NAME", "CustomerInfo.CUSTOMER_NAME"));
        groupByColumns.add(Column.getColumn("ComputerLimitToCustomerMapping", "NO_OF_COMPUTERS", "allocated_device_count"));
        sQuery.setGroupByClause(new GroupByClause(groupByColumns));
       
        
        return sQuery;
    }
}
