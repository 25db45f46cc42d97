/*
 * Builds the filters for the browser extension inventory table. setCriteria first joins
 * ExtensionDetails to a derived table aliased extensionSummary that supplies INSTALLED_COUNT per
 * extension. Users in the All_Managed_Computer role read it straight from ExtensionSummary; others
 * get a count over their own managed resources. Request parameters then add filters. Extension
 * type and browser go into the outer criteria, while permission and install-type filters go into a
 * second derived table from getPemissionQuery, joined on EXTENSION_ID. The base controller's
 * setCriteria runs last, once every join and criterion here is in place.
 */
package com.me.bmp.viewcontroller.inv;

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

public class InventoryOverallExtentionRetrieverAction extends BSPEmberTableController {

    @Override
    public void setCriteria(final SelectQuery selectQuery, final ViewContext viewCtx) {
        // Used as the alias of the per-user count, so both scope branches expose the same column
        // name that the outer query selects from extensionSummary.
        final String report_type = "INSTALLED_COUNT";
        final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        // This customer condition reaches the outer query in both scope branches; the role branch
        // also ANDs an installed-count condition onto it.
        Criteria customerCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, 0);
        Long loginID = null;
        boolean isAllComputerScope = false;
        // If the login or role lookup throws, isAllComputerScope stays false and loginID may stay
        // null, so the per-user subquery branch below is taken.
        try {
        	loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        	isAllComputerScope = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
        } catch(final Exception e) {
        	
        }
        DerivedTable derivedTable1 = null;
        if (isAllComputerScope) {
            // Wraps all ExtensionSummary columns in a derived table aliased extensionSummary, the
            // same alias the other branch uses, so later column references work for either branch.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ExtensionSummary"));
            sq.addSelectColumn(new Column("ExtensionSummary", "*"));
            derivedTable1 = new DerivedTable("extensionSummary", sq);

            selectQuery.addJoin(new Join(
                Table.getTable("ExtensionDetails"),
                derivedTable1,
                new String[]{"EXTENSION_ID"},
                new String[]{"EXTENSION_ID"},
                2));

            // Compares extensionSummary.INSTALLED_COUNT against 0; this condition exists only on
            // the role-wide branch.
            customerCriteria = customerCriteria.and(new Criteria(new Column("extensionSummary", "INSTALLED_COUNT"), 0, 5));

        } else {

            // The join chain links ResourceToExtensions to UserResourceMapping,
            // ManagedResourceBsp, ManagedComputer and Resource, so each extension row can be tied
            // to a login, a managed state and a customer.
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceToExtensions"));
            subQuery.addJoin(new Join(
                "ResourceToExtensions",
                "UserResourceMapping",
                new String[]{"MANAGED_RESOURCE_ID"},
                new String[]{"RESOURCE_ID"},
                2));
            subQuery.addJoin(new Join(
                "UserResourceMapping",
                "ManagedResourceBsp",
                new String[]{"RESOURCE_ID"},
                new String[]{"MANAGED_RESOURCE_ID"},
                2));
            subQuery.addJoin(new Join(
                "ManagedResourceBsp",
                "ManagedComputer",
                new String[]{"MANAGED_RESOURCE_ID"},
                new String[]{"RESOURCE_ID"},
                2));
            subQuery.addJoin(new Join(
                "ManagedComputer",
                "Resource",
                new String[]{"RESOURCE_ID"},
                new String[]{"RESOURCE_ID"},
                2));

            // All three conditions must hold: the mapping's LOGIN_ID equals the current login, the
            // resource passes the managed criteria, and Resource.CUSTOMER_ID equals the current
            // customer.
            Criteria userCri = new Criteria(
                new Column("UserResourceMapping", "LOGIN_ID"),
                loginID,
                0)
                .and(BMPCriteria.getManagedCriteria())
                .and(new Criteria(
                    Column.getColumn("Resource", "CUSTOMER_ID"),
                    customerId,
                    0));

            subQuery.setCriteria(userCri);
            subQuery.addSelectColumn(Column.getColumn("ResourceToExtensions", "EXTENSION_ID"));
            // Example: an extension found on 3 qualifying resources gives one row with its
            // EXTENSION_ID and INSTALLED_COUNT 3.
            Column countCol = new Column("ResourceToExtensions", "MANAGED_RESOURCE_ID").count();
            countCol.setColumnAlias(report_type);
            subQuery.addSelectColumn(countCol);
            // Grouping by EXTENSION_ID alone makes the count per extension and keeps the derived
            // table at one row per extension.
            final List groupBy = new ArrayList();
            groupBy.add(Column.getColumn("ResourceToExtensions", "EXTENSION_ID"));
            final GroupByClause groupByClause = new GroupByClause(groupBy);
            subQuery.setGroupByClause(groupByClause);

            derivedTable1 = new DerivedTable("extensionSummary", subQuery);

            selectQuery.addJoin(new Join(
                Table.getTable("ExtensionDetails"),
                derivedTable1,
                new String[]{"EXTENSION_ID"},
                new String[]{"EXTENSION_ID"},
                2));
        }

        // Selected under the name ExtensionSummary.INSTALLED_COUNT whichever branch built
        // extensionSummary.
        selectQuery.addSelectColumn(new Column("extensionSummary", "INSTALLED_COUNT", "ExtensionSummary.INSTALLED_COUNT"));
        selectQuery.setCriteria((selectQuery.getCriteria() != null) ? selectQuery.getCriteria().and(customerCriteria) : customerCriteria);

        HttpServletRequest request=viewCtx.getRequest();
        // Every filter parameter is optional. An overall_extensions_type that is present and not
        // "all" filters ExtensionGroups.EXTENSION_TYPE in the outer query.
        final String state=request.getParameter("overall_extensions_type");
        final String permissions=request.getParameter("permissions");
        final String malicious_extensions=request.getParameter("malicious_extensions");
        final String dangerous_permission_type=request.getParameter("dangerous_permission_type");
        final String browser_type=request.getParameter("browser_type");
        String web_store_type = request.getParameter("web_store_type");
        // cri gathers conditions on the outer query's ExtensionGroups columns, and subCri gathers
        // conditions for the permission subquery. subQuery is created on first need and reused, so
        // at most one permission derived table is joined.
        Criteria cri=null;
        if(state!=null && !state.equalsIgnoreCase("all")){
            cri=new Criteria(new Column("ExtensionGroups","EXTENSION_TYPE"),state,0);
        }
        SelectQuery subQuery = null;
        Criteria subCri = null;
        if(permissions!=null && !permissions.isEmpty()){ //To get the extension details which have any of the given permissions
            // Example: "x,y" splits into the two values x and y. split does no trimming, so a
            // space after a comma stays part of the next value.
            String[] perArray = permissions.split(",");
            subQuery = getPemissionQuery();
            Criteria perCrit = new Criteria(new Column("InstalledExtensionPermissionsInResource","EXTN_PERMISSIONS"), perArray, 8);
            // Yields 1 for rows whose EXTN_INSTALL_TYPE passes both comparisons against "admin"
            // and "Whitelist"; its count is added as an extra outer select column.
            CaseExpression ce = new CaseExpression("not_admin");
            ce.addWhen(new Criteria(
                    new Column("InstalledExtensionDetailsInResource","EXTN_INSTALL_TYPE"),
                    "admin",
                    1).and(new Criteria(
                            new Column("InstalledExtensionDetailsInResource","EXTN_INSTALL_TYPE"),
                            "Whitelist",
                            1)), 1);
            Column count = ce.count();
            selectQuery.addSelectColumn(count);
            if(subCri==null){
                subCri = perCrit;
            }else{
                subCri = subCri.and(perCrit);
            }
        }
        // Only one of the dangerous-permission, malicious and web-store-only branches runs: the
        // first whose parameter is present and not "all". The permissions filter above can combine
        // with any of them, since each ANDs onto subCri.
        if(dangerous_permission_type!=null && !dangerous_permission_type.isEmpty() && !dangerous_permission_type.equalsIgnoreCase("all")){
            if(subQuery == null){
                subQuery = getPemissionQuery();
            }
            // The base install-type condition, which the web_store_type handling below may replace
            // or extend.
            Criteria notAdminCrit = new Criteria(
                    new Column("InstalledExtensionDetailsInResource","EXTN_INSTALL_TYPE"),
                    "admin", 
                    1)
                    .and(new Criteria(
                            new Column("InstalledExtensionDetailsInResource","EXTN_INSTALL_TYPE"),
                            "Whitelist", 
                            1));
            Long[] per = null;
            // Maps the type to permission IDs: dangerous_permission gives 28 and 55,
            // native_messaging gives 28, and web_request gives 55.
            if(dangerous_permission_type.equalsIgnoreCase("dangerous_permission")){
                per = new Long[]{28l,55l};
            }else if(dangerous_permission_type.equalsIgnoreCase("native_messaging")){
                per = new Long[]{28l};
            }else if(dangerous_permission_type.equalsIgnoreCase("web_request")){
                per = new Long[]{55l};
            }
            // For "Non-webstore" the admin/Whitelist condition is replaced by an operator-8
            // condition on the list sideload, development. Any other value that is not "all" keeps
            // it and ANDs an operator-9 condition on the same list.
            if(web_store_type != null && !web_store_type.isEmpty() && !web_store_type.equalsIgnoreCase("all")){
				if(web_store_type.equalsIgnoreCase("Non-webstore")){
					notAdminCrit =
							new Criteria(
									new Column("InstalledExtensionDetailsInResource", "EXTN_INSTALL_TYPE"),
									new String[] { "sideload", "development" },
									8);
	
				}else{
					Criteria sideloadCriteria = new Criteria(
									new Column("InstalledExtensionDetailsInResource", "EXTN_INSTALL_TYPE"),
									new String[] { "sideload", "development" },
									9);
					notAdminCrit = notAdminCrit.and(sideloadCriteria);
				}
			}
            // The install-type condition and the permission ID condition must both hold for a
            // subquery row.
            Criteria extCriteria = notAdminCrit.and(new Criteria(
                    new Column("ExtensionPermissions","PERMISSIONS_ID"),
                    per,
                    8));

            if(subCri == null){
                subCri = extCriteria;
            }
            else{
                subCri = subCri.and(extCriteria);
            }
        }
        else if(malicious_extensions!=null && !malicious_extensions.equalsIgnoreCase("all") && !malicious_extensions.isEmpty()){
            if(subQuery == null){
                subQuery = getPemissionQuery();
            }
            Criteria notAdminCrit = new Criteria(
                    new Column("InstalledExtensionDetailsInResource","EXTN_INSTALL_TYPE"),
                    "admin",
                    1).and(new Criteria(
                            new Column("InstalledExtensionDetailsInResource","EXTN_INSTALL_TYPE"),
                            "Whitelist",
                            1));
            // Any malicious_extensions value other than empty or "all" uses the same fixed pair of
            // IDs as the dangerous_permission type; the value itself is not inspected further.
            Long[] per = new Long[]{28l,55l};
            
            if(web_store_type != null && !web_store_type.isEmpty() && !web_store_type.equalsIgnoreCase("all")){
				if(web_store_type.equalsIgnoreCase("Non-webstore")){
					notAdminCrit =
							new Criteria(
									new Column("InstalledExtensionDetailsInResource", "EXTN_INSTALL_TYPE"),
									new String[] { "sideload", "development" },
									8);
	
				}else{
					Criteria sideloadCriteria = new Criteria(
									new Column("InstalledExtensionDetailsInResource", "EXTN_INSTALL_TYPE"),
									new String[] { "sideload", "development" },
									9);
					notAdminCrit = notAdminCrit.and(sideloadCriteria);
				}
			}
            Criteria extCriteria = notAdminCrit.and(new Criteria(
                    new Column("ExtensionPermissions","PERMISSIONS_ID"),
                    per, 
                    8));

            if(subCri == null){
                subCri = extCriteria;
            }
            else{
                subCri = subCri.and(extCriteria);
            }
        }
        else if(web_store_type != null && !web_store_type.isEmpty() && !web_store_type.equalsIgnoreCase("all"))
        {
        	if(subQuery == null){
                subQuery = getPemissionQuery();
            }
        	Criteria extCriteria= null;
        	 if(web_store_type != null && !web_store_type.isEmpty() && !web_store_type.equalsIgnoreCase("all")){
       				// "Non-webstore" uses the operator-8 condition on sideload, development, and
       				// any other value uses the operator-9 condition on the same list.
       				if(web_store_type.equalsIgnoreCase("Non-webstore")){
       					extCriteria =
     							new Criteria(
     									new Column("InstalledExtensionDetailsInResource", "EXTN_INSTALL_TYPE"),
     									new String[] { "sideload", "development" },
     									8);
		
     				}else{
     					Criteria sideloadCriteria = new Criteria(
     									new Column("InstalledExtensionDetailsInResource", "EXTN_INSTALL_TYPE"),
     									new String[] { "sideload", "development" },
     									9);
     					extCriteria = sideloadCriteria;
     				}
       			}
        	if(subCri == null)
        	{
        		subCri = extCriteria;
        	}
        	else
        	{
        		subCri = subCri.and(extCriteria);
        	}
        }
        // The browser condition goes into both the outer criteria and the subquery criteria, so
        // rows on either side of the join are limited to that BROWSER_TYPE.
        Criteria browsertypeCriteria = null;
        if(browser_type!=null && !browser_type.isEmpty() && !browser_type.equalsIgnoreCase("all")){
            
            browsertypeCriteria = new Criteria(new Column("ExtensionGroups","BROWSER_TYPE"), browser_type,0);
            
            if(cri == null){
                cri = browsertypeCriteria;
            }else{
                cri = cri.and(browsertypeCriteria);
            }
        }
        // subCri is non-null whenever subQuery exists, because every branch that creates subQuery
        // also sets subCri; the AND below therefore has a base to extend.
        if(subQuery!=null){
            if(browsertypeCriteria!=null){
                subCri = subCri.and(browsertypeCriteria);
            }
            subQuery.setCriteria(subCri);
            // The alias "subQuery" keeps this derived table apart from extensionSummary. Because
            // the subquery is grouped by EXTENSION_ID, it gives at most one row per extension to
            // join against.
            DerivedTable derivedTable = new DerivedTable("subQuery", subQuery);
            selectQuery.addJoin(new Join(
                    Table.getTable("ExtensionDetails"),
                    derivedTable,
                    new String[]{"EXTENSION_ID"},
                    new String[]{"EXTENSION_ID"},
                    2));
        }
        if(cri!=null){
            selectQuery.setCriteria((selectQuery.getCriteria() != null) ? selectQuery.getCriteria().and(cri) : cri);
        }
        // Called after all joins and criteria are added here, so the base controller sees the
        // fully built query.
        super.setCriteria(selectQuery, viewCtx);
    }
    
    /**
     * Returns a new query on each call, joining ExtensionGroups to ExtensionDetails and, through
     * DetectedExtensionPermission, to ExtensionPermissions. It also joins per-resource install
     * data through ResourceToExtensions, ManagedResourceBsp, InstalledExtensionDetailsInResource
     * and InstalledExtensionPermissionsInResource. The caller's criteria refer to columns of these
     * tables, and the method sets no criteria itself.
     */
    private SelectQuery getPemissionQuery(){
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExtensionGroups"));
        selectQuery.addJoin(new Join(
                "ExtensionGroups",
                "ExtensionDetails",
                new String[]{"EXTENSION_GROUP_ID"},
                new String[]{"EXTENSION_GROUP_ID"},
                2));
                selectQuery.addJoin(new Join(
                "ExtensionGroups",
                "DetectedExtensionPermission",
                new String[]{"EXTENSION_GROUP_ID"},
                new String[]{"EXTENSION_GROUP_ID"},
                2));
                selectQuery.addJoin(new Join(
                "DetectedExtensionPermission",
                "ExtensionPermissions",
                new String[]{"EXTN_PERMISSIONS"},
                new String[]{"PERMISSIONS_ID"},
                2));
                selectQuery.addJoin(new Join(
                "ExtensionDetails",
                "ResourceToExtensions",
                new String[]{"EXTENSION_ID"},
                new String[]{"EXTENSION_ID"},
                2));
                selectQuery.addJoin(new Join(
                "ResourceToExtensions",
                "ManagedResourceBsp",
                new String[]{"MANAGED_RESOURCE_ID"},
                new String[]{"MANAGED_RESOURCE_ID"},
                2));
                selectQuery.addJoin(new Join(
                "ResourceToExtensions",
                "InstalledExtensionDetailsInResource",
                new String[]{"RES_TO_EXTN_ID"},
                new String[]{"RES_TO_EXTN_ID"},
                2));
                selectQuery.addJoin(new Join(
                "ResourceToExtensions",
                "InstalledExtensionPermissionsInResource",
                new String[]{"RES_TO_EXTN_ID"},
                new String[]{"RES_TO_EXTN_ID"},
                2));
                // Selecting and grouping only EXTENSION_ID reduces the result to distinct
                // extension IDs, the single column setCriteria joins on.
                selectQuery.addSelectColumn(Column.getColumn("ExtensionDetails", "EXTENSION_ID"));
                selectQuery.addGroupByColumn(Column.getColumn("ExtensionDetails", "EXTENSION_ID"));
        return selectQuery;
        
    }
}
