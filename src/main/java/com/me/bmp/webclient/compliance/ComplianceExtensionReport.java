/*
 * Builds the report query that lists managed resources with a count of their qualifying browser
 * extensions. An inner subquery groups ResourceToExtensions by managed resource and counts
 * distinct extensions that belong to the current customer, carry one of three listed permission
 * values and were installed neither as "admin" nor as "Whitelist". That subquery is then
 * inner-joined into the view's own query as a derived table named "subquery", which adds the
 * extensioncount column. Customer, managed-resource and RBCA restrictions are applied to the outer
 * query last.
 */
package com.me.bmp.webclient.compliance;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.util.BMPCriteria;
import com.me.bmp.webclient.viewcontroller.BSPEmberTableController;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

@Deprecated
public class ComplianceExtensionReport extends BSPEmberTableController {

    @Override
    public void setCriteria(SelectQuery sQuery, ViewContext viewCtx) {
        super.setCriteria(sQuery, viewCtx);
        // The same customer ID filters both the subquery (ExtensionDetails) and the outer query
        // (CustomerInfo and Resource).
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceToExtensions"));
        // All three joins are inner joins, so an extension is counted only if it has install
        // details, a permission row and an ExtensionDetails row.
        selectQuery.addJoin(new Join("ResourceToExtensions", "InstalledExtensionDetailsInResource", new String[]{"RES_TO_EXTN_ID"}, new String[]{"RES_TO_EXTN_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ResourceToExtensions", "InstalledExtensionPermissionsInResource", new String[]{"RES_TO_EXTN_ID"}, new String[]{"RES_TO_EXTN_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ResourceToExtensions", "ExtensionDetails", new String[]{"EXTENSION_ID"}, new String[]{"EXTENSION_ID"}, Join.INNER_JOIN));

        Criteria cri = new Criteria(Column.getColumn("ExtensionDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);

        // An extension that holds several of these permissions produces several joined rows, which
        // is why the count below is taken over distinct extension IDs.
        cri = cri.and(new Criteria(Column.getColumn("InstalledExtensionPermissionsInResource", "EXTN_PERMISSIONS"), new int[]{28, 55, 36}, QueryConstants.IN));
        // The two NOT_EQUAL criteria are combined with AND, so a row with either install type is
        // dropped.
        cri = cri.and(new Criteria(Column.getColumn("InstalledExtensionDetailsInResource", "EXTN_INSTALL_TYPE"), "admin", QueryConstants.NOT_EQUAL));
        cri = cri.and(new Criteria(Column.getColumn("InstalledExtensionDetailsInResource", "EXTN_INSTALL_TYPE"), "Whitelist", QueryConstants.NOT_EQUAL));

        selectQuery.setCriteria(cri);
        selectQuery.addGroupByColumn(new Column("ResourceToExtensions", "MANAGED_RESOURCE_ID"));

        // The lowercase alias is the key the outer join matches against
        // ManagedResourceBsp.MANAGED_RESOURCE_ID.
        Column col = new Column("ResourceToExtensions", "MANAGED_RESOURCE_ID").distinct();
        col.setColumnAlias("managed_resource_id");

        // Example: a resource whose extension A has permissions 28 and 55 and whose extension B
        // has 36 yields three joined rows but an extensioncount of 2.
        Column col1 = Column.getColumn("ResourceToExtensions", "EXTENSION_ID").distinct().count();
        col1.setColumnAlias("extensioncount");

        selectQuery.addSelectColumn(col);
        selectQuery.addSelectColumn(col1);

        DerivedTable derivedTable = new DerivedTable("subquery", selectQuery);

        // Because this is an inner join, resources with no qualifying extension are absent from
        // the report rather than shown with a count of zero.
        sQuery.addJoin(new Join(Table.getTable("ManagedResourceBsp"), derivedTable, new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"managed_resource_id"}, Join.INNER_JOIN));
        sQuery.addSelectColumn(new Column("subquery", "extensioncount", "extensioncount"));

        Criteria cri1 = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));

        Criteria cr = BMPCriteria.getManagedCriteria();
        cri1 = cri1.and(cr);
        sQuery.setCriteria(cri1);
        // RBCA processing runs only after the joins and criteria on sQuery are in place.
        RBCAUtil.getInstance().getRBCAQuery(sQuery);
    }
}
