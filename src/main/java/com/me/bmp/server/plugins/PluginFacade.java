/*
 * Reports on the browser plugins found on managed computers, for the current customer and the
 * calling login, and returns the results as JSON. Each report method builds a SelectQuery, runs it
 * on a connection from RelationalAPI, turns the rows into JSON and closes the DataSet and
 * connection in a finally block. Users in the All_Managed_Computer role read the per-plugin
 * figures already stored on PluginDetails (INSTALLED_COUNT, SIGNATURE). Other users get figures
 * worked out per plugin from ResourceToPluginRel, limited to the resources mapped to their login.
 * getPlugins routes a request to one of three list reports by its "type" value, and no state is
 * kept between calls except the logger.
 */
package com.me.bmp.server.plugins;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.BMPCriteria;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance state besides the logger, so one instance can serve many requests; customer and
 * login are looked up afresh on every call.
 */
public class PluginFacade {
	
	/**
	 * Every method writes to the shared "BMPInventoryLogger" category, so failures here are logged
	 * next to other inventory messages.
	 */
	Logger logger = Logger.getLogger("BMPInventoryLogger");
	
	
	/**
	 * getPlugins matches this type value exactly and case-sensitively, unlike "recents" and
	 * "dangerous", which ignore case.
	 */
	private static final String RECENTLYUSEDPLUGINS = "recentlyUsedPlugins";
	
	/**
	 * Counts the customer's plugins by signature state (Signed, UnSigned, Unknown) with one
	 * aggregate query, and adds a total. The inner query yields one row per plugin with a
	 * "signature" text, and the outer query counts those rows per label. The request argument is
	 * not read.
	 */
	public JSONObject getPluginsSummary(JSONObject json) throws Exception{
		JSONObject response = new JSONObject();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("PluginDetails"));
		Column pluginId = new Column("PluginDetails", "PLUGIN_ID");
		pluginId.setColumnAlias("plugin_id");
		sq.addSelectColumn(pluginId);
		// The customer id is read at call time, so the same instance answers for whichever
		// customer context is current.
		Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
		Criteria cr = new Criteria(Column.getColumn("PluginDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
		Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		// The role decides where signature data comes from: the stored column for all-computer
		// users, or one worked out from the user's own resources otherwise.
		boolean isAllComputerScope = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
		Criteria userCri = null;
		if(isAllComputerScope){
			Column pluginSign = new Column("PluginDetails", "SIGNATURE");
			pluginSign.setColumnAlias("signature");
			sq.addSelectColumn(pluginSign);
			// Plugins with INSTALLED_COUNT of 0 are left out, so the counts cover only plugins
			// that are installed somewhere.
			userCri = new Criteria(new Column("PluginDetails", "INSTALLED_COUNT"), Integer.valueOf(0), QueryConstants.GREATER_THAN);
			userCri = userCri.and(cr);
			sq.setCriteria(userCri);
		}else{
			// Builds one row per installed plugin id, using only the resource rows this login can
			// see, and records the lowest and highest SIGN found for it.
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceToPluginRel"));
			 // These inner joins drop any plugin-resource row whose resource has no
			 // UserResourceMapping, ManagedResourceBsp, ManagedComputer or Resource entry. The
			 // Resource join is what provides the CUSTOMER_ID used in the filter below.
			 subQuery.addJoin(new Join("ResourceToPluginRel","UserResourceMapping",new String[] {"MANAGED_RESOURCE_ID"},
					 new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
             subQuery.addJoin(new Join("UserResourceMapping","ManagedResourceBsp",new String[] {"RESOURCE_ID"},
            		 new String[] {"MANAGED_RESOURCE_ID"},Join.INNER_JOIN));
             subQuery.addJoin(new Join("ManagedResourceBsp","ManagedComputer",new String[] {"MANAGED_RESOURCE_ID"},
            		 new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
             subQuery.addJoin(new Join("ManagedComputer","Resource",new String[] {"RESOURCE_ID"},
            		 new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
             
			 // Limits the rows to those mapped to the calling login, those passing the
			 // managed-resource criteria and those owned by the current customer.
			 userCri = new Criteria(new Column("UserResourceMapping","LOGIN_ID"), loginId,  0).and(BMPCriteria.getManagedCriteria()).and( new Criteria(
                     Column.getColumn("Resource","CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
			 subQuery.setCriteria(userCri);
			subQuery.addSelectColumn(Column.getColumn("ResourceToPluginRel","INSTALLED_PLUGIN_ID"));
			// A plugin can carry different SIGN values on different computers, so it is reduced to
			// its minimum and maximum. The outer case expression then needs only these two
			// numbers.
			Column miniSigned = new Column("ResourceToPluginRel", "SIGN").minimum();
			// The alias is quoted, and the case expression below refers to it with the same quoted
			// text, so the two must stay identical.
			miniSigned.setColumnAlias("\"miniSigned\"");
			subQuery.addSelectColumn(miniSigned);
			Column maxSigned = new Column("ResourceToPluginRel", "SIGN").maximum();
			maxSigned.setColumnAlias("\"maxSigned\"");
			subQuery.addSelectColumn(maxSigned);
			List groupBy = new ArrayList();
	        groupBy.add(Column.getColumn("ResourceToPluginRel","INSTALLED_PLUGIN_ID"));
	        GroupByClause groupByClause = new GroupByClause(groupBy);
	        subQuery.setGroupByClause(groupByClause);
	        
	        // The inner join to the grouped table drops plugins that have no visible resource row,
	        // so limited users count only plugins on their own computers.
	        DerivedTable derivedTable = new DerivedTable("innerSubQuery",subQuery);
	        sq.addJoin(new Join(Table.getTable("PluginDetails"),derivedTable, new String[]{"PLUGIN_ID"},
					new String[]{"INSTALLED_PLUGIN_ID"},Join.INNER_JOIN));
	        
	       // Labels each plugin by its SIGN range. For SIGN values {1, -1}, the minimum is -1,
	       // below 0, so the plugin is UnSigned. For {0, 1}, the minimum is 0 and the maximum is
	       // 1, so it is Signed.
	       CaseExpression signCase = new CaseExpression("Signature");
	       signCase.addWhen(new Criteria(new Column("innerSubQuery","\"miniSigned\""), Integer.valueOf(0), QueryConstants.LESS_THAN), "UnSigned");
	       signCase.addWhen(new Criteria(new Column("innerSubQuery","\"miniSigned\""), Integer.valueOf(0), QueryConstants.GREATER_EQUAL)
	    		   .and(new Criteria(new Column("innerSubQuery","\"maxSigned\""), Integer.valueOf(0), QueryConstants.GREATER_THAN)), "Signed");
	       
	       // Catches what neither rule matches, for example all SIGN values equal to 0 (minimum 0,
	       // maximum 0), which gives Unknown.
	       signCase.elseVal("Unknown");
	       signCase.setColumnAlias("signature");
	       sq.addSelectColumn(signCase);
	       // Only the customer filter goes on the outer query here, because the login and managed
	       // filters are already applied inside the grouped subquery.
	       sq.setCriteria(cr);
			
		}
		// Wraps either branch's query so that both are counted the same way through the shared
		// aliases "plugin_id" and "signature".
		DerivedTable derivedTable = new DerivedTable("subQuery",sq);
		Column signCol = new Column("subQuery", "signature");
		Column pluginCol = new Column("subQuery", "plugin_id");
		SelectQuery selectQuery = new SelectQueryImpl(derivedTable);
		// Each CASE returns plugin_id only when the label matches and has no ELSE, so COUNT over
		// it skips the nulls and counts only matching plugins.
		CaseExpression signCase = new CaseExpression("signed");
		signCase.addWhen(new Criteria(signCol, "Signed", QueryConstants.EQUAL), pluginCol);
		Column signedCountCol = signCase.count();
		signedCountCol.setColumnAlias("signedCount");
		selectQuery.addSelectColumn(signedCountCol);
		CaseExpression unsignCase = new CaseExpression("unsigned");
		unsignCase.addWhen(new Criteria(signCol, "UnSigned", QueryConstants.EQUAL), pluginCol);
		Column unsignedCountCol = unsignCase.count();
		unsignedCountCol.setColumnAlias("unsignedCount");
		selectQuery.addSelectColumn(unsignedCountCol);
		CaseExpression unknownCase = new CaseExpression("unknown");
		unknownCase.addWhen(new Criteria(signCol, "Unknown", QueryConstants.EQUAL), pluginCol);
		Column unknownCountCol = unknownCase.count();
		unknownCountCol.setColumnAlias("unknownCount");
		selectQuery.addSelectColumn(unknownCountCol);
		RelationalAPI rapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		try{
			conn = rapi.getConnection();
			ds = rapi.executeQuery(selectQuery, conn);
			// The outer query has aggregates and no GROUP BY, so it gives a single row and the
			// loop body runs once.
			while (ds.next()) {
				int signedCount = ((Integer) ds.getValue("signedCount")).intValue();
				response.put("signed_plugins", signedCount);
				int unSignedCount = ((Integer) ds.getValue("unsignedCount")).intValue();
				response.put("unsigned_plugins", unSignedCount);
				int unKnownCount = ((Integer) ds.getValue("unknownCount")).intValue();
				response.put("unknown_plugins", unKnownCount);
				// The total is the sum of the three counts. For example, 4 signed, 2 unsigned and
				// 1 unknown give total_plugins 7.
				response.put("total_plugins", signedCount+unSignedCount+unKnownCount);
			}
		} catch(Exception e){
			logger.log(Level.WARNING, "Exception while getting plugin summary", e);
		} finally{
			new BSPUtil().closeDataSetAndConnection(ds, conn);
		}
		
		return response;
	}
	
	/**
	 * Lists up to "range" plugins with unsigned installs, most affected first, with their name,
	 * class id, type and affected-resource count. The result is returned under "obselete_plugins".
	 */
	public JSONObject getPluginDetails(JSONObject jsonObject) throws Exception{
		JSONObject response = new JSONObject();		
		// The request's "range" sets how many rows come back, and the default is 5.
		int range = jsonObject.optInt("range", 5);	
		SelectQuery sq = new SelectQueryImpl(Table.getTable("PluginDetails"));
		// Joining the tables in order to get the plugin cls id ( Class ID used to identify the plugin ) 
		sq.addJoin(new Join("PluginDetails","PluginVersionGroups",new String[] {"PLUGIN_VERSION_GROUP_ID"},
				new String[] {"PLUGIN_VERSION_GROUP_ID"},Join.INNER_JOIN));
		sq.addJoin(new Join("PluginVersionGroups","PluginGroups",new String[] {"PLUGIN_GROUP_ID"},
				new String[] {"PLUGIN_GROUP_ID"},Join.INNER_JOIN));
		
		Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		
		boolean isAllComputerScope = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
		Column resourceCount = null;
		Criteria userCri = null;
		Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
		Column pluginId = new Column("PluginDetails", "PLUGIN_ID");
		Column pluginName = new Column("PluginVersionGroups", "PLUGIN_NAME");
		Column clsid = new Column("PluginGroups", "CLS_ID");
		Column type = new Column("PluginGroups", "PLUGIN_TYPE");
		Criteria pluginTableCustomerCriteria = new Criteria(Column.getColumn("PluginDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
		Criteria pluginGroupsCustomerCriteria = new Criteria(Column.getColumn("PluginGroups", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
		if(isAllComputerScope){
			// For all-computer users the stored figures are used: plugins installed at least once
			// whose SIGNATURE is "UnSigned", ranked by INSTALLED_COUNT.
			userCri = new Criteria(new Column("PluginDetails", "INSTALLED_COUNT"), Integer.valueOf(0), QueryConstants.GREATER_THAN);
			userCri = userCri.and(new Criteria(new Column("PluginDetails", "SIGNATURE"), "UnSigned", QueryConstants.EQUAL, false));
			resourceCount = new Column("PluginDetails", "INSTALLED_COUNT");
			// These conditions are added to the PluginDetails customer criteria, because the final
			// setCriteria below replaces any criteria set earlier.
			pluginTableCustomerCriteria = pluginTableCustomerCriteria.and(userCri);
		}
		else{	
		// For limited users, counts the visible resources per plugin, using the same join chain
		// and login filter as the summary report.
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceToPluginRel"));
		 subQuery.addJoin(new Join("ResourceToPluginRel","UserResourceMapping",new String[] {"MANAGED_RESOURCE_ID"},
				 new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
         subQuery.addJoin(new Join("UserResourceMapping","ManagedResourceBsp",new String[] {"RESOURCE_ID"},
        		 new String[] {"MANAGED_RESOURCE_ID"},Join.INNER_JOIN));
         subQuery.addJoin(new Join("ManagedResourceBsp","ManagedComputer",new String[] {"MANAGED_RESOURCE_ID"},
        		 new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
         subQuery.addJoin(new Join("ManagedComputer","Resource",new String[] {"RESOURCE_ID"},
        		 new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
         
		 // Keeps only resource rows whose SIGN equals -1. Under the summary's rules, a single such
		 // row puts the plugin's minimum below 0 and makes it UnSigned.
		 userCri = new Criteria(new Column("UserResourceMapping","LOGIN_ID"), loginId,  0).and(BMPCriteria.getManagedCriteria()).and( new Criteria(
                 Column.getColumn("Resource","CUSTOMER_ID"), customerId, QueryConstants.EQUAL)).and( new Criteria(
                         Column.getColumn("ResourceToPluginRel","SIGN"), Integer.valueOf(-1), QueryConstants.EQUAL));
		 subQuery.setCriteria(userCri);
		 
		subQuery.addSelectColumn(Column.getColumn("ResourceToPluginRel","INSTALLED_PLUGIN_ID"));
		// Counts matching resource rows per plugin. This number is what this method returns as
		// "untrusted_count".
		Column countCol = new Column("ResourceToPluginRel", "MANAGED_RESOURCE_ID").count();
		countCol.setColumnAlias("count");
		subQuery.addSelectColumn(countCol);
		List groupBy = new ArrayList();
        groupBy.add(Column.getColumn("ResourceToPluginRel","INSTALLED_PLUGIN_ID"));
        GroupByClause groupByClause = new GroupByClause(groupBy);
        subQuery.setGroupByClause(groupByClause);
        
        DerivedTable derivedTable = new DerivedTable("subQuery",subQuery);
        // The inner join keeps only plugins that have at least one matching visible resource, so
        // limited users see no plugin that has a zero count.
        sq.addJoin(new Join(Table.getTable("PluginDetails"),derivedTable, new String[]{"PLUGIN_ID"},
				new String[]{"INSTALLED_PLUGIN_ID"},Join.INNER_JOIN));
		resourceCount = new Column("subQuery", "count");
		
		}
		// Both branches produce the same "resource_count" alias, so the sort and the row reading
		// below work in either scope.
		resourceCount.setColumnAlias("resource_count");
		sq.addSelectColumn(pluginId);
		sq.addSelectColumn(clsid);
		sq.addSelectColumn(type);
		sq.addSelectColumn(pluginName);
		sq.addSelectColumn(resourceCount);
		// Sorting by count in descending order, together with the Range below, picks the plugins
		// with the most affected resources.
		SortColumn col1 = new SortColumn(resourceCount, false);	
		sq.addSortColumn(col1);	
		// Sets the query's final criteria, joining the PluginDetails and PluginGroups customer
		// filters, which also carry any all-scope conditions.
		sq.setCriteria(pluginTableCustomerCriteria.and(pluginGroupsCustomerCriteria));
		// Starts at the first row and takes at most "range" rows. For example, range 5 gives rows
		// 1 to 5 in the sorted order.
		sq.setRange(new Range(0, range));
		RBCAUtil.getInstance().getRBCAQuery(sq);
		RelationalAPI rapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		// Rows are gathered in a HashSet, so the output has no set order.
		Set obseletePlugins = new HashSet();

		try {
			conn = rapi.getConnection();
			ds = rapi.executeQuery(sq, conn);
			while (ds.next()) {
				JSONObject plugins = new JSONObject();
				Long plugin = (Long) ds.getValue("PLUGIN_ID");
				plugins.put("plugin_id", plugin);
				plugins.put("untrusted_count", ds.getValue("resource_count"));
				plugins.put("name", ds.getValue("PLUGIN_NAME"));
				plugins.put("cls_id", ds.getValue("CLS_ID"));
				plugins.put("type", ds.getValue("PLUGIN_TYPE"));
				obseletePlugins.add(plugins);
			}
		
			// Only set after every row is read, so a failure during reading leaves this key out of
			// the response.
			response.put("obselete_plugins", obseletePlugins);
		}catch (Exception ex) {
			// Errors are logged and swallowed, and the caller then gets a response without
			// "obselete_plugins".
			logger.log(Level.SEVERE," *** Exception occurred while getting the plugin summary *** ", ex);
		}finally{
			if (ds != null) {
				try {
					ds.close();
				} catch (SQLException e) {
					logger.log(Level.SEVERE, "exception occured while closing the dataset \n\n", e);
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.log(Level.SEVERE, "exception occured while closing the connection \n\n", e);
				}
			}
		}

		return response;
	}
	
	/**
	 * Returns the most recently detected plugins, each with its name, type, class id, id and
	 * resource count, under "recent_plugins".
	 */
	public JSONObject getRecentPluginsInNetwork(JSONObject jsonObject) throws Exception{
		// Returns the most recently detected plugins, limited by the range given in the request
		SelectQuery sq = new SelectQueryImpl(Table.getTable("PluginGroups"));
		sq.addJoin(new Join("PluginGroups","PluginVersionGroups",new String[] {"PLUGIN_GROUP_ID"},
				new String[] {"PLUGIN_GROUP_ID"},Join.INNER_JOIN));
		sq.addJoin(new Join("PluginVersionGroups","PluginDetails",new String[] {"PLUGIN_VERSION_GROUP_ID"},
				new String[] {"PLUGIN_VERSION_GROUP_ID"},Join.INNER_JOIN));
		Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		boolean isAllComputerScope = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
		Column resourceCount = null;
		Criteria userCri = null;
		Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
		Column pluginName = new Column("PluginVersionGroups", "PLUGIN_NAME");
		Column pluginType = new Column("PluginGroups", "PLUGIN_TYPE");
		Column PluginClsID = new Column("PluginGroups", "CLS_ID");
		Column pluginId = new Column("PluginDetails", "PLUGIN_ID");
		Criteria pluginTableCustomerCriteria = new Criteria(Column.getColumn("PluginDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
		Criteria pluginGroupsCustomerCriteria = new Criteria(Column.getColumn("PluginGroups", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
		if(isAllComputerScope){
		// For all-computer users the stored INSTALLED_COUNT is the count, and only plugins
		// installed at least once are listed.
		userCri = new Criteria(new Column("PluginDetails", "INSTALLED_COUNT"), Integer.valueOf(0), QueryConstants.GREATER_THAN);
		resourceCount = new Column("PluginDetails", "INSTALLED_COUNT");
		// Here the ordering and the limit are on the outer query itself, newest DETECTED_TIME
		// first.
		sq.addSortColumn(new SortColumn(new Column("PluginDetails", "DETECTED_TIME"), false ));
		sq.setRange(new Range(0, jsonObject.optInt("range", 5)));
		// These conditions go on the PluginGroups customer criteria, because the final setCriteria
		// replaces anything set earlier.
		pluginGroupsCustomerCriteria = pluginGroupsCustomerCriteria.and(userCri);
		}else{
			// For limited users, the subquery finds the plugins on this login's visible resources
			// and counts those resources per plugin.
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("PluginDetails"));
			subQuery.addJoin(new Join("PluginDetails","ResourceToPluginRel",new String[] {"PLUGIN_ID"},
					new String[] {"INSTALLED_PLUGIN_ID"},Join.INNER_JOIN));
			 subQuery.addJoin(new Join("ResourceToPluginRel","UserResourceMapping",new String[] {"MANAGED_RESOURCE_ID"},
					 new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
	         subQuery.addJoin(new Join("UserResourceMapping","ManagedResourceBsp",new String[] {"RESOURCE_ID"},
	        		 new String[] {"MANAGED_RESOURCE_ID"},Join.INNER_JOIN));
	         subQuery.addJoin(new Join("ManagedResourceBsp","ManagedComputer",new String[] {"MANAGED_RESOURCE_ID"},
	        		 new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
	         subQuery.addJoin(new Join("ManagedComputer","Resource",new String[] {"RESOURCE_ID"},
	        		 new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
	         
			 // Applies the login, managed and customer filters on both Resource and PluginDetails
			 // inside the subquery, before grouping and limiting.
			 userCri = new Criteria(new Column("UserResourceMapping","LOGIN_ID"), loginId,  0).and(BMPCriteria.getManagedCriteria()).and( new Criteria(
	                 Column.getColumn("Resource","CUSTOMER_ID"), customerId, QueryConstants.EQUAL)).and( new Criteria(
	                         Column.getColumn("PluginDetails","CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
			 subQuery.setCriteria(userCri);
			
			subQuery.addSelectColumn(pluginId);
			Column countCol = new Column("ResourceToPluginRel", "MANAGED_RESOURCE_ID").count();
			countCol.setColumnAlias("count");
			subQuery.addSelectColumn(countCol);
			List groupBy = new ArrayList();
	        groupBy.add(pluginId);
	        GroupByClause groupByClause = new GroupByClause(groupBy);
	        subQuery.setGroupByClause(groupByClause);
	        // The sort and the limit are applied inside the derived table, which picks the "range"
	        // most recently detected visible plugins. The outer query adds no sort of its own.
	        subQuery.addSortColumn(new SortColumn(new Column("PluginDetails", "DETECTED_TIME"), false ));
	        subQuery.setRange(new Range(0, jsonObject.optInt("range", 5)));
	        DerivedTable derivedTable = new DerivedTable("subQuery",subQuery);
	        // Joins on PLUGIN_ID, so the outer query returns only the plugins the limited subquery
	        // kept.
	        sq.addJoin(new Join(Table.getTable("PluginDetails"),derivedTable, new String[]{"PLUGIN_ID"},
					new String[]{"PLUGIN_ID"},Join.INNER_JOIN));
			resourceCount = new Column("subQuery", "count");
		}
		// Both branches end with a column named "resource_count", which the row reader below
		// depends on.
		resourceCount.setColumnAlias("resource_count");
		sq.addSelectColumn(pluginName);
		sq.addSelectColumn(pluginType);
		sq.addSelectColumn(PluginClsID);
		sq.addSelectColumn(pluginId);
		sq.addSelectColumn(resourceCount);
		
		// The customer filters on PluginDetails and PluginGroups apply in both scopes.
		sq.setCriteria(pluginTableCustomerCriteria.and(pluginGroupsCustomerCriteria));
		RelationalAPI rapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		JSONArray pluginArray = new JSONArray();
		JSONObject response = new JSONObject();
		try {
			conn = rapi.getConnection();
			ds = rapi.executeQuery(sq, conn);
			// Each row becomes one object in a JSON array, and the database's row order is kept.
			while (ds.next()) {
				JSONObject pluginDetails = new JSONObject();
				pluginDetails.put("name", (String) ds.getValue("PLUGIN_NAME"));
				pluginDetails.put("plugin_id", (Long) ds.getValue("PLUGIN_ID"));
				pluginDetails.put("cls_id", (String) ds.getValue("CLS_ID"));
				pluginDetails.put("type", (String) ds.getValue("PLUGIN_TYPE"));
				pluginDetails.put("resource_count",  ds.getValue("resource_count"));
				pluginArray.put(pluginDetails);
			}

		} catch (Exception ex) {
			// A failed query is logged, and the method still returns "recent_plugins" with
			// whatever rows were read before the failure.
			logger.log(Level.SEVERE, " ----- Exception Occurred in getRecentPluginsInNetwork Method -----   "
							+ ex.getMessage() + "\n", ex);
		} finally {
			if (ds != null) {
				try {
					ds.close();
				} catch (SQLException e) {
					logger.log(Level.SEVERE, "Exception while closing DS", e);
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.log(Level.SEVERE, "Exception while closing connection", e);
				}
			}
		}		
		response.put("recent_plugins", pluginArray);		
		return response;
	}
	
	/**
	 * Routes a request to a list report based on its "type" value. "type" is trimmed before
	 * matching. If the message has no "type", nothing is called and null is returned.
	 */
	public Object getPlugins(JSONObject message) throws Exception{
		Object response = null;
		if (message.has("type")) {
			String type = message.getString("type").trim();			 
			// "recents" and "dangerous" match in any letter case, for example "Recents" or
			// "DANGEROUS".
			if(type.equalsIgnoreCase("recents")){
				response = getRecentPluginsInNetwork(message);
			}
			else if(type.equalsIgnoreCase("dangerous")){
				response =  getPluginDetails(message);
			}
			else if(type.equals(RECENTLYUSEDPLUGINS)){
				response = getRecentlyUsedPluginDetails(message);
			}
			else{
				// Any other value fails the request instead of returning an empty result.
				throw new Exception("Type parameter values does not match the predefined values. Kindly check the API or retry later.");
			}
		}		
		return response;
	}

	/**
	 * Lists up to "range" plugins ranked by the latest time any resource accessed them, each with
	 * a count of accessing resources. This report does not check the login's role or mapping.
	 */
	public JSONObject getRecentlyUsedPluginDetails(JSONObject jsonObject) throws JSONException {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("PluginGroups"));
		sq.addJoin(new Join("PluginGroups","PluginVersionGroups",new String[] {"PLUGIN_GROUP_ID"},
				new String[] {"PLUGIN_GROUP_ID"},Join.INNER_JOIN));
		sq.addJoin(new Join("PluginVersionGroups","PluginDetails",new String[] {"PLUGIN_VERSION_GROUP_ID"},
				new String[] {"PLUGIN_VERSION_GROUP_ID"},Join.INNER_JOIN));
		sq.addJoin(new Join("PluginDetails","ResourceToPluginRel",new String[] {"PLUGIN_ID"},
				new String[] {"INSTALLED_PLUGIN_ID"},Join.INNER_JOIN));
		Column pluginName = new Column("PluginVersionGroups", "PLUGIN_NAME");
		Column pluginType = new Column("PluginGroups", "PLUGIN_TYPE");
		Column PluginClsID = new Column("PluginGroups", "CLS_ID");
		Column pluginId = new Column("PluginDetails", "PLUGIN_ID");
		// The latest access time per plugin is selected so it can serve as the sort key, and it is
		// not copied into the output.
		Column lastAccessTime = new Column("ResourceToPluginRel", "LAST_ACCESS_TIME").maximum();
		lastAccessTime.setColumnAlias("lastAccessTimeMax");
		// Counts resource rows per plugin after all joins and filters, so only managed computers
		// of this customer are counted.
		Column resourceCount = new Column("ResourceToPluginRel", "MANAGED_RESOURCE_ID").count();
		resourceCount.setColumnAlias("resource_count");
		// These inner joins drop any access row whose resource is missing from ManagedResourceBsp,
		// Resource or ManagedComputer.
		sq.addJoin(new Join("ResourceToPluginRel","ManagedResourceBsp",new String[] {"MANAGED_RESOURCE_ID"},
				new String[] {"MANAGED_RESOURCE_ID"},Join.INNER_JOIN));
		sq.addJoin(new Join("ManagedResourceBsp","Resource",new String[] {"MANAGED_RESOURCE_ID"},
				new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
		sq.addJoin(new Join("Resource","ManagedComputer",new String[] {"RESOURCE_ID"},
				new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
		
		
		sq.addSelectColumn(pluginName);
		sq.addSelectColumn(pluginType);
		sq.addSelectColumn(PluginClsID);
		sq.addSelectColumn(pluginId);		
		sq.addSelectColumn(resourceCount);
		sq.addSelectColumn(lastAccessTime);
	
		// Grouping by id together with the selected text columns gives one row per plugin while
		// still letting those columns be selected.
		List groupByColumns = new ArrayList();
		groupByColumns.add(pluginId);
		groupByColumns.add(PluginClsID);
		groupByColumns.add(pluginType);
		groupByColumns.add(pluginName);
		sq.setGroupByClause(new GroupByClause(groupByColumns));
		
		// Range and sort together keep the "range" plugins with the newest access, 5 by default.
		sq.setRange(new Range(0, jsonObject.optInt("range", 5)));
		sq.addSortColumn(new SortColumn(lastAccessTime, false));			

		// Leaves out access rows whose LAST_ACCESS_TIME is -1, so they affect neither the maximum
		// nor the count.
		Criteria lastAccessTimeNotAvailableCriteria = new Criteria(new Column("ResourceToPluginRel", "LAST_ACCESS_TIME"), -1L, QueryConstants.NOT_EQUAL);
		
		Long customerId = CustomerInfoUtil.getInstance().getCustomerId();			
		Criteria resourceTableCustomerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
		Criteria pluginTableCustomerCriteria = new Criteria(Column.getColumn("PluginDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
		Criteria pluginGroupsCustomerCriteria = new Criteria(Column.getColumn("PluginGroups", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
		// Called before setCriteria, which then sets the customer, access-time and managed
		// conditions.
		RBCAUtil.getInstance().getRBCAQuery(sq);
		// The combined criteria require that Resource, PluginDetails and PluginGroups all belong
		// to the current customer, as well as the access-time and managed conditions.
		sq.setCriteria(resourceTableCustomerCriteria.and(pluginTableCustomerCriteria).and(lastAccessTimeNotAvailableCriteria.and(BMPCriteria.getManagedCriteria())).and(pluginGroupsCustomerCriteria));
		
		RelationalAPI rapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		JSONArray pluginArray = new JSONArray();
		try {
			conn = rapi.getConnection();
			ds = rapi.executeQuery(sq, conn);
			while (ds.next()) {
				JSONObject pluginDetails = new JSONObject();
				pluginDetails.put("name", (String) ds.getValue("PLUGIN_NAME"));
				pluginDetails.put("plugin_id", (Long) ds.getValue("PLUGIN_ID"));
				pluginDetails.put("cls_id", (String) ds.getValue("CLS_ID"));
				pluginDetails.put("type", (String) ds.getValue("PLUGIN_TYPE"));				
				pluginDetails.put("resource_count",  ds.getValue("resource_count"));				
				pluginArray.put(pluginDetails);
			}		
		} catch (QueryConstructionException ex) {
			logger.log(Level.SEVERE, "--------" + ex.getMessage() + "--------", ex);
		} catch (SQLException ex) {
			logger.log(Level.SEVERE, "--------" + ex.getMessage() + "--------", ex);
		} finally {
			if (ds != null) {
				try {
					ds.close();
				} catch (SQLException ex) {
					logger.log(Level.WARNING,"  ------- Exception while closing the DataSet  ------- \n", ex);
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ex) {
					logger.log(Level.SEVERE,"  ------- Exception while closing the connection  ------- \n", ex);
				}
			}
		}			
		JSONObject responseJSON = new JSONObject();
		responseJSON.put("recent_plugins", pluginArray);
		return responseJSON;
	}

	/**
	 * Returns the name, type, class id, group ids and MINOR_PLUGIN_VERSION for one plugin of the
	 * current customer.
	 */
	public JSONObject getIndividualPluginDetails(JSONObject jsonObject) throws JSONException {		
		// getLong throws JSONException when "plugin_id" is missing or not a number, before any
		// query is built.
		Long pluginId = jsonObject.getLong("plugin_id");		
		SelectQuery sq = new SelectQueryImpl(Table.getTable("PluginDetails"));
		sq.addJoin(new Join("PluginDetails","PluginVersionGroups",new String[] {"PLUGIN_VERSION_GROUP_ID"},
				new String[] {"PLUGIN_VERSION_GROUP_ID"},Join.INNER_JOIN));
		sq.addJoin(new Join("PluginVersionGroups","PluginGroups",new String[] {"PLUGIN_GROUP_ID"},
				new String[] {"PLUGIN_GROUP_ID"},Join.INNER_JOIN));
		Column pluginName = new Column("PluginVersionGroups", "PLUGIN_NAME");
		Column pluginType = new Column("PluginGroups", "PLUGIN_TYPE");
		Column pluginGroupID = new Column("PluginGroups", "PLUGIN_GROUP_ID");		
		Column pluginVersionGroupId = new Column("PluginVersionGroups", "PLUGIN_VERSION_GROUP_ID");		
		Column PluginClsID = new Column("PluginGroups", "CLS_ID");
		Column pluginIdCol = new Column("PluginDetails", "PLUGIN_ID");
		Column pluginVersions = new Column("PluginDetails", "MINOR_PLUGIN_VERSION");

		sq.addSelectColumn(pluginName);
		sq.addSelectColumn(pluginType);
		sq.addSelectColumn(PluginClsID);
		sq.addSelectColumn(pluginIdCol);
		sq.addSelectColumn(pluginGroupID);
		sq.addSelectColumn(pluginVersionGroupId);
		sq.addSelectColumn(pluginVersions);	
		Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
		
		// Both customer filters must hold, so a plugin id that belongs to another customer matches
		// no row.
		Criteria customerCri = new Criteria(Column.getColumn("PluginGroups", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL).and( new Criteria(
                Column.getColumn("PluginDetails","CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
		sq.setCriteria( new Criteria(pluginIdCol, pluginId, 0).and(customerCri));
		
		RelationalAPI rapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;	
		JSONObject pluginDetails = new JSONObject();
		try {
			conn = rapi.getConnection();
			ds = rapi.executeQuery(sq, conn);
			// The filter is on a single plugin id, and if several rows match, each one overwrites
			// the same keys, so the last row's values are kept.
			while (ds.next()) {			
				pluginDetails.put("name", (String) ds.getValue("PLUGIN_NAME"));
				pluginDetails.put("plugin_id", (Long) ds.getValue("PLUGIN_ID"));
				pluginDetails.put("cls_id", (String) ds.getValue("CLS_ID"));
				pluginDetails.put("type", (String) ds.getValue("PLUGIN_TYPE"));
				pluginDetails.put("plugin_group_id", (Long)ds.getValue("PLUGIN_GROUP_ID"));
				pluginDetails.put("plugin_version_group_id", (Long)ds.getValue("PLUGIN_VERSION_GROUP_ID"));
				pluginDetails.put("version", (String)ds.getValue("MINOR_PLUGIN_VERSION"));
			}		
		} catch (QueryConstructionException ex) {
			logger.log(Level.SEVERE, "--------" + ex.getMessage() + "--------", ex);
		} catch (SQLException ex) {
			logger.log(Level.SEVERE, "--------" + ex.getMessage() + "--------", ex);
		} finally {
			if (ds != null) {
				try {
					ds.close();
				} catch (SQLException ex) {
					logger.log(Level.WARNING,"  ------- Exception while closing the DataSet  ------- \n", ex);
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ex) {
					logger.log(Level.SEVERE,"  ------- Exception while closing the connection  ------- \n", ex);
				}
			}
		}	
		// An empty object is returned when no row matches or the query fails.
		return pluginDetails;
	}
}
