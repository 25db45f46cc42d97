/*
 * Answers extension-security queries for the dashboard and APIs. get dispatches on the request's
 * "type". data_leakage limits the dangerous-extension summary to four permission ids looked up by
 * name. potential_threat and dangerous both return the unrestricted summary. recents runs a
 * database query for recently detected extensions, and any other type returns the
 * dangerous-permissions list. Each branch passes on a fresh empty request, so only "type" is read
 * from the caller's object.
 */
package com.me.bmp.server.extension;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.bmp.server.permissions.PermissionFacade;
import com.me.bmp.util.BMPCriteria;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtensionFacade
{
  private static Logger logger = Logger.getLogger("BMPConfigurationLogger");
  
  /**
   * Looks up PERMISSIONS_ID for four permission names in ExtensionPermissions and stores them
   * under permission_ids in the given object, which is changed in place. The summary is then
   * limited to those ids.
   */
  public JSONArray getDataLeakageExtensions(JSONObject jsonObject) throws Exception
  {
    JSONArray permissionIDs = new JSONArray();
    permissionIDs.put((Long) DBUtil.getValueFromDB("ExtensionPermissions",
        "PERMISSIONS", "clipboardRead", "PERMISSIONS_ID"));
    permissionIDs.put((Long) DBUtil.getValueFromDB("ExtensionPermissions",
        "PERMISSIONS", "webRequest", "PERMISSIONS_ID"));
    permissionIDs.put((Long) DBUtil.getValueFromDB("ExtensionPermissions",
        "PERMISSIONS", "clipboardWrite", "PERMISSIONS_ID"));
    permissionIDs.put((Long) DBUtil.getValueFromDB("ExtensionPermissions",
        "PERMISSIONS", "desktopCapture", "PERMISSIONS_ID"));
    jsonObject.put("permission_ids", permissionIDs);
    return new PermissionFacade().getDangerousExtensionsSummary(jsonObject);
  }

  public JSONObject get(JSONObject jsonObject) throws Exception{
    // optString gives "" when type is absent, so a request without a type falls through to the
    // dangerous-permissions list.
    String type = jsonObject.optString("type");
    JSONObject request = new JSONObject();
    // The result is keyed by type exactly as given, so "Data_Leakage" stays the key even though
    // matching ignores case.
    if (type.equalsIgnoreCase("data_leakage")) {
      JSONObject response = new JSONObject();
      response.put(type, getDataLeakageExtensions(request));
      return response;
    }
    else if (type.equalsIgnoreCase("potential_threat")) {
      JSONObject response = new JSONObject();
      response.put(type, new PermissionFacade().getDangerousExtensionsSummary(request));
      return response;
    }
    else if (type.equalsIgnoreCase("dangerous")) {
      JSONObject response = new JSONObject();
      response.put(type, new PermissionFacade().getDangerousExtensionsSummary(request));
      return response;
    }
    else if (type.equalsIgnoreCase("recents")) {
      // Unlike the other branches, the recents response is returned unwrapped. Because the request
      // is empty, range always takes its default of 5 on this path.
      return getRecentExtensionInNetwork(request);
    }
    return new PermissionFacade().getDangerousPermissions(request);

  }
  /**
   * Builds one of two query shapes, depending on whether the logged-in user has the
   * All_Managed_Computer role. It returns {"recent_extensions":[...]}, where each row has name,
   * extension_id, Id, detected_time and resource_count. Errors while running the query are logged
   * and give a partial or empty array. Errors in the login, role or customer lookups before the
   * try block propagate.
   */
  public JSONObject getRecentExtensionInNetwork(JSONObject jsonObject) throws Exception{
    Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

    boolean isAllComputerScope = DCCoreUserHandler.isUserInRole(loginId ,"All_Managed_Computer") ;
    Criteria userCri = null;
    Column name = new Column("ExtensionDetails", "NAME");
    Column extensionId= new Column("ExtensionDetails", "EXTENSION_ID");
    Column extensionUniqueId= new Column("ExtensionDetails", "ID");
    Column detectedTime= new Column("ExtensionDetails", "DETECTED_TIME");
    // specifying the table to select
    SelectQuery sq = new SelectQueryImpl(Table.getTable("ExtensionGroups"));
    // ExtensionDetails is reached through ExtensionGroups on EXTENSION_GROUP_ID; both branches
    // select from it.
    sq.addJoin(new Join("ExtensionGroups", "ExtensionDetails", new String[] {"EXTENSION_GROUP_ID"}, new String[] {"EXTENSION_GROUP_ID"}, 2));
    Column resourceCount=null;
    Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
    if(isAllComputerScope){
      // For all-computer scope, the count shown per extension is INSTALLED_COUNT from
      // ExtensionSummary, and no per-resource count is computed.
      sq.addJoin(new Join("ExtensionDetails", "ExtensionSummary", new String[] {"EXTENSION_ID"}, new String[] {"EXTENSION_ID"}, 2));
      userCri = new Criteria(new Column("ExtensionSummary", "INSTALLED_COUNT"), 0, 5);
      resourceCount = new Column("ExtensionSummary", "INSTALLED_COUNT");
      // The limit is taken from rows 0 to range on the outer query itself, with newest detections
      // first.
      int range = jsonObject.optInt("range", 5);
      sq.setRange(new Range(0, range));
      sq.addSortColumn(new SortColumn(detectedTime, false));
      // Rows are limited to the current customer, then combined with the INSTALLED_COUNT
      // condition.
      Criteria extnCri = new Criteria(Column.getColumn("ExtensionDetails", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0);
      if (userCri != null) {
          extnCri = extnCri.and(userCri);
      }
      sq.setCriteria(extnCri);
    }else{

      // For a limited user, the subquery counts, per extension, the managed resources mapped to
      // that login that have the extension installed.
      SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ExtensionDetails"));
      subQuery.addJoin(new Join("ExtensionDetails", "ResourceToExtensions", new String[] {"EXTENSION_ID"}, new String[] {"EXTENSION_ID"}, 2));
      subQuery.addJoin(new Join("ResourceToExtensions", "UserResourceMapping", new String[] {"MANAGED_RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
      subQuery.addJoin(new Join("UserResourceMapping", "ManagedResourceBsp", new String[] {"RESOURCE_ID"}, new String[] {"MANAGED_RESOURCE_ID"}, 2));
      subQuery.addJoin(new Join("ManagedResourceBsp", "ManagedComputer", new String[] {"MANAGED_RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
      subQuery.addJoin(new Join("ManagedComputer", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
      // Four conditions are combined: the login owns the resource mapping, the resource meets
      // BMPCriteria's managed criteria, and both the resource and the extension belong to the
      // current customer.
      userCri = new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), loginId, 0).and(BMPCriteria.getManagedCriteria()).and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0))
                      .and(new Criteria(Column.getColumn("ExtensionDetails", "CUSTOMER_ID"), customerId, 0));
      subQuery.setCriteria(userCri);
      subQuery.addSelectColumn(extensionId);
      // The alias "count" is what the outer query reads back as subQuery.count.
      Column countCol = new Column("ResourceToExtensions", "MANAGED_RESOURCE_ID").count();
      countCol.setColumnAlias("count");
      subQuery.addSelectColumn(countCol);

      subQuery.addSelectColumn(detectedTime);

      List groupBy = new ArrayList();
      groupBy.add(extensionId);
      groupBy.add(detectedTime);
      // Grouping by both extension id and detected time means an extension with two distinct
      // detection times gives two counted rows.
      GroupByClause groupByClause = new GroupByClause(groupBy);
      subQuery.setGroupByClause(groupByClause);
      int range = jsonObject.optInt("range", 5);
      // In this branch the limit and the newest-first sort are set on the subquery. The outer
      // query gets no range of its own, only the same newest-first sort.
      subQuery.setRange(new Range(0, range));
      subQuery.addSortColumn(new SortColumn(detectedTime, false));

      DerivedTable derivedTable = new DerivedTable("subQuery", subQuery);
      // Only extensions present in the subquery's limited result are joined into the outer rows.
      sq.addJoin(new Join(Table.getTable("ExtensionDetails"), derivedTable, new String[] {"EXTENSION_ID"}, new String[] {"EXTENSION_ID"}, 2));
      resourceCount = new Column("subQuery", "count");
      sq.addSortColumn(new SortColumn(detectedTime, false));

    }
    // Both branches expose their count under the alias resource_count, which the row loop reads.
    resourceCount.setColumnAlias("resource_count");
    sq.addSelectColumn(name);
    sq.addSelectColumn(extensionId);
    sq.addSelectColumn(extensionUniqueId);
    sq.addSelectColumn(detectedTime);
    sq.addSelectColumn(resourceCount);

    RelationalAPI rapi = RelationalAPI.getInstance();
    Connection conn = null;
    DataSet ds = null;
    JSONArray extensionArray = new JSONArray();
    JSONObject response = new JSONObject();
    try {
      conn = rapi.getConnection();
      ds = rapi.executeQuery(sq, conn);
      while (ds.next()) {
        JSONObject extensionDetails = new JSONObject();
        extensionDetails.put("name", (String)ds.getValue("NAME"));
        extensionDetails.put("extension_id", (Long)ds.getValue("EXTENSION_ID"));
        // ID is read as a String and stored under "Id", while EXTENSION_ID is read as a Long.
        extensionDetails.put("Id", (String)ds.getValue("ID"));
        extensionDetails.put("detected_time", ds.getValue("DETECTED_TIME"));
        extensionDetails.put("resource_count", ds.getValue("resource_count"));
        extensionArray.put(extensionDetails);
      }
    } catch (Exception ex) {
      logger.log(Level.SEVERE, "Exception in getRecentExtensionInNetwork method --- "+ex.getMessage(), ex);
    } finally {
      // The dataset is closed before its connection; failures while closing are logged and
      // swallowed so the response is still returned.
      if (ds != null) {
        try {
          ds.close();
        } catch (SQLException ex) {
          logger.log(Level.SEVERE, "Exception while closing the DS ---- "+ex.getMessage(), ex);
        }
      }
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException ex) {
          logger.log(Level.SEVERE, "Exception while closing the Connection ---- "+ex.getMessage(), ex);
        }
      }
    }
    // After a query error, this holds whatever rows were added before the failure.
    response.put("recent_extensions", extensionArray);
    return response;
  }
}
