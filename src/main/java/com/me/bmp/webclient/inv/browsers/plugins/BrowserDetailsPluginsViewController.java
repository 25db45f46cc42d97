/*
 * Builds the query for a browser plugin table by joining PluginDetails to a derived table aliased
 * pluginSummary, which supplies an install count and a signature for each plugin. The derived
 * table depends on whether the logged-in user holds the All_Managed_Computer role. With that role,
 * the summary is read straight from the stored PluginDetails values. Without it, counts and
 * signing are recomputed over only the resources mapped to that user. Both paths expose the
 * signature as a column named signature, then select the install count and restrict PluginDetails
 * to the current customer.
 */
package com.me.bmp.webclient.inv.browsers.plugins;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.bmp.util.BMPCriteria;
import com.me.bmp.webclient.viewcontroller.BSPEmberTableController;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class BrowserDetailsPluginsViewController extends BSPEmberTableController {

    private static List<Integer> obsoletePluginStatusList = null;

    public BrowserDetailsPluginsViewController() {
        if (obsoletePluginStatusList == null) {
            obsoletePluginStatusList = new ArrayList<Integer>();
            obsoletePluginStatusList.add(Integer.valueOf(102));
            obsoletePluginStatusList.add(Integer.valueOf(203));
        }
    }

    @Override
    public void setCriteria(SelectQuery sQuery, ViewContext viewCtx) {
        super.setCriteria(sQuery, viewCtx);
        final HttpServletRequest req = viewCtx.getRequest();
        // plugin_type is trimmed and compared without regard to case. If it is absent, empty or
        // "all", no signing filter is added; "unsigned" keeps unsigned plugins, and any other
        // value keeps signed ones.
        final String plugin_type = req.getParameter("plugin_type");
        Long loginID = null;
        boolean isAllComputerScope = false;
        // The customer id is read outside the try, so the final PluginDetails customer filter has
        // it on both paths.
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        try {
            loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // If looking up the login or the role throws, isAllComputerScope stays false and the
            // user-scoped branch below runs.
            isAllComputerScope = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
        } catch (Exception e) {
        }
        DerivedTable derivedTable = null;
        if (isAllComputerScope) {
            // The stored summary selects PLUGIN_ID, INSTALLED_COUNT and SIGNATURE from
            // PluginDetails, and is joined back on PLUGIN_ID.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("PluginDetails"));
            sq.addSelectColumn(new Column("PluginDetails", "PLUGIN_ID"));
            sq.addSelectColumn(new Column("PluginDetails", "INSTALLED_COUNT"));
            sq.addSelectColumn(new Column("PluginDetails", "SIGNATURE"));
            derivedTable = new DerivedTable("pluginSummary", sq);
            sQuery.addJoin(new Join(Table.getTable("PluginDetails"), derivedTable, new String[]{"PLUGIN_ID"}, new String[]{"PLUGIN_ID"}, 2));
            // This filters rows by comparing the summary's INSTALLED_COUNT with 0.
            Criteria userCri = new Criteria(new Column(derivedTable.getTableAlias(), "INSTALLED_COUNT"), 0, 5);
            sQuery.setCriteria(sQuery.getCriteria() != null ? sQuery.getCriteria().and(userCri) : userCri);
            // The alias signature matches the CASE column built on the other path, so the table
            // reads one column name either way.
            sQuery.addSelectColumn(new Column("pluginSummary", "SIGNATURE", "signature"));
            if (plugin_type != null && !plugin_type.isEmpty()) {
                if (!plugin_type.trim().equalsIgnoreCase("all")) {
                    if (plugin_type.trim().equalsIgnoreCase("unsigned")) {
                        // These filters compare the stored SIGNATURE text exactly. For example, "
                        // Unsigned " trims to unsigned and selects UnSigned, while "foo" selects
                        // Signed.
                        final Criteria pluginIdCriteria = new Criteria(new Column(derivedTable.getTableAlias(), "SIGNATURE"), "UnSigned", 0);
                        sQuery.setCriteria((sQuery.getCriteria() != null) ? sQuery.getCriteria().and(pluginIdCriteria) : pluginIdCriteria);
                    } else {
                        final Criteria pluginIdCriteria = new Criteria(new Column(derivedTable.getTableAlias(), "SIGNATURE"), "Signed", 0);
                        sQuery.setCriteria((sQuery.getCriteria() != null) ? sQuery.getCriteria().and(pluginIdCriteria) : pluginIdCriteria);
                    }
                }
            }
        } else {
            // Per-plugin install count and signing range, limited to managed resources mapped to this user
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceToPluginRel"));
            // The joins chain each plugin installation through the user mapping, the BSP-managed
            // resource and the computer to Resource, so that userCri can test the login, managed
            // state and customer in one query.
            subQuery.addJoin(new Join("ResourceToPluginRel", "UserResourceMapping", new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            subQuery.addJoin(new Join("UserResourceMapping", "ManagedResourceBsp", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_RESOURCE_ID"}, 2));
            subQuery.addJoin(new Join("ManagedResourceBsp", "ManagedComputer", new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            subQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            // Only resources that are mapped to this login, meet BMPCriteria's managed condition
            // and belong to the current customer are counted.
            Criteria userCri = new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), loginID, 0).and(BMPCriteria.getManagedCriteria()).and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0));
            subQuery.setCriteria(userCri);
            subQuery.addSelectColumn(Column.getColumn("ResourceToPluginRel", "INSTALLED_PLUGIN_ID"));
            // Grouped per INSTALLED_PLUGIN_ID, this counts the user's resources that have the
            // plugin. The minimum and maximum SIGN across those resources feed the signature CASE.
            Column countCol = new Column("ResourceToPluginRel", "MANAGED_RESOURCE_ID").count();
            countCol.setColumnAlias("INSTALLED_COUNT");
            subQuery.addSelectColumn(countCol);
            Column miniSigned = new Column("ResourceToPluginRel", "SIGN").minimum();
            miniSigned.setColumnAlias("minisigned");
            subQuery.addSelectColumn(miniSigned);
            Column maxSigned = new Column("ResourceToPluginRel", "SIGN").maximum();
            maxSigned.setColumnAlias("maxsigned");
            subQuery.addSelectColumn(maxSigned);
            List groupBy = new ArrayList();
            groupBy.add(Column.getColumn("ResourceToPluginRel", "INSTALLED_PLUGIN_ID"));
            GroupByClause groupByClause = new GroupByClause(groupBy);
            subQuery.setGroupByClause(groupByClause);

            derivedTable = new DerivedTable("pluginSummary", subQuery);
            // Here the summary is keyed by INSTALLED_PLUGIN_ID rather than PLUGIN_ID, matching the
            // grouping column of the subquery.
            sQuery.addJoin(new Join(Table.getTable("PluginDetails"), derivedTable, new String[]{"PLUGIN_ID"}, new String[]{"INSTALLED_PLUGIN_ID"}, 2));
            CaseExpression signCase = new CaseExpression("Signature");
            final Column mini = new Column("pluginSummary", "minisigned");
            final Column maxi = new Column("pluginSummary", "maxsigned");
            // The first matching WHEN wins. The minisigned test gives UnSigned; failing that, the
            // paired minisigned and maxsigned test gives Signed; rows meeting neither test read
            // Unknown.
            signCase.addWhen(new Criteria(mini, 0, 7), "UnSigned");
            signCase.addWhen(new Criteria(mini, 0, 4).and(new Criteria(maxi, 0, 5)), "Signed");
            signCase.elseVal("Unknown");
            signCase.setColumnAlias("signature");
            sQuery.addSelectColumn(signCase);
            if (plugin_type != null && !plugin_type.isEmpty()) {
                if (!plugin_type.trim().equalsIgnoreCase("all")) {
                    if (plugin_type.trim().equalsIgnoreCase("unsigned")) {
                        // The filters reuse the exact CASE conditions, so filtered rows agree with
                        // the displayed signature, and rows labelled Unknown are dropped by either
                        // filter.
                        final Criteria pluginIdCriteria = new Criteria(mini, 0, 7);
                        sQuery.setCriteria((sQuery.getCriteria() != null) ? sQuery.getCriteria().and(pluginIdCriteria) : pluginIdCriteria);
                    } else {
                        final Criteria pluginIdCriteria = new Criteria(mini, 0, 4).and(new Criteria(maxi, 0, 5));
                        sQuery.setCriteria((sQuery.getCriteria() != null) ? sQuery.getCriteria().and(pluginIdCriteria) : pluginIdCriteria);
                    }
                }
            }
        }
        // pluginSummary exists on both paths, so INSTALLED_COUNT is either the stored count or the
        // per-user count. The alias shows it to the view as PluginDetails.INSTALLED_COUNT.
        sQuery.addSelectColumn(new Column("pluginSummary", "INSTALLED_COUNT", "PluginDetails.INSTALLED_COUNT"));
        // This filter is ANDed last on both paths and limits plugin rows to the current customer.
        Criteria pluginDetailsCustomerCri = new Criteria(Column.getColumn("PluginDetails", "CUSTOMER_ID"), customerID, 0);
        sQuery.setCriteria(sQuery.getCriteria() != null ? sQuery.getCriteria().and(pluginDetailsCustomerCri) : pluginDetailsCustomerCri);
    }
}
