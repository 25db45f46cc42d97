/*
 * Builds a JSON summary of one custom group, identified by the message field group_id. The id is
 * first checked with BSPUtil's group-customer mapping check. Select queries are then built and
 * passed through RBCAUtil, and the device-count and group-detail queries run in turn on one
 * connection from RelationalAPI. Their values are copied into one object, which is returned under
 * group_summary. Any exception inside the try block is logged and null is returned, and the
 * connection is closed in every case.
 */
package com.me.bmp.server.group;

import com.adventnet.db.api.RelationalAPI;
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
import com.me.bmp.util.defaultvalues.BMPDefaults;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * For retrieving group specific information.
 *
 */
public class GroupFacade {	
	/**
	 * Method to Get Group Summary in JSON format
	 */
	public JSONObject getGroupSummary(JSONObject message) throws JSONException, Exception {
		Long group_id = (Long) message.getLong("group_id");
		BSPUtil.getInstance().validateGroupCustomerMapping(Arrays.asList(group_id));
		
		SelectQuery profileCount = new SelectQueryImpl(Table.getTable("RecentProfileForGroup"));
        
		profileCount.setCriteria(new Criteria(Column.getColumn("RecentProfileForGroup", "GROUP_ID"), group_id, QueryConstants.EQUAL));
		Column prCount = new Column("RecentProfileForGroup", "PROFILE_ID").count();
		prCount.setColumnAlias("profileCount");
		profileCount.addSelectColumn(prCount);
		
		// Reads GROUP_CATEGORY from the group's CustomGroup row and unboxes it to int; a value of
		// 2 later skips the device count.
		int type = (Integer) DBUtil.getValueFromDB("CustomGroup", "RESOURCE_ID", (Object) group_id, "GROUP_CATEGORY");
		
		SelectQuery devCount = null;
		Column dev_Count = null;
		
		devCount = new SelectQueryImpl(Table.getTable("CustomGroup"));
		// Inner joins keep only members that are ManagedComputer rows with a ManagedResourceBsp
		// row, so other kinds of member are not counted.
		devCount.addJoin(new Join("CustomGroup","CustomGroupMemberRel",new String[] {"RESOURCE_ID"},new String[] {"GROUP_RESOURCE_ID"},Join.INNER_JOIN));
		devCount.addJoin(new Join("CustomGroupMemberRel","ManagedComputer",new String[] {"MEMBER_RESOURCE_ID"},new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
		devCount.addJoin(new Join("ManagedComputer","ManagedResourceBsp",new String[] {"RESOURCE_ID"},new String[] {"MANAGED_RESOURCE_ID"},Join.INNER_JOIN));
		List grpList = new ArrayList();
		grpList.add(group_id);
		// Matches every group id that CustomGroupUtil maps from this group, not just the group
		// itself, and adds BMPCriteria's DC-enabled condition.
		devCount.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), CustomGroupUtil.getAllMappedCGIds(grpList).toArray(), QueryConstants.IN).and(BMPCriteria.getDCEnabledCriteria()));
		// Member ids are counted distinct, so a device present in two mapped groups adds 1, not 2,
		// to deviceCount.
		dev_Count = new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID").distinct().count();
		dev_Count.setColumnAlias("deviceCount");
		devCount.addSelectColumn(dev_Count);
		// The query is handed to RBCAUtil before it runs; the return value is not kept.
		RBCAUtil.getInstance().getRBCAQuery(devCount);
		
		SelectQuery groupDetails = new SelectQueryImpl(Table.getTable("Resource"));
		// Left joins keep the Resource row even when it has no extension, profile summary or
		// creator rows; the missing columns then come back null.
		groupDetails.addJoin(new Join("Resource","CustomGroup",new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},Join.LEFT_JOIN));
		groupDetails.addJoin(new Join("CustomGroup","CustomGroupExtn",new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},Join.LEFT_JOIN));
		groupDetails.addJoin(new Join("Resource","BSPResourceToProfileSummary",new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},Join.LEFT_JOIN));
		groupDetails.addJoin(new Join("CustomGroupExtn","AaaUser",new String[] {"CREATED_BY"},new String[] {"USER_ID"},Join.LEFT_JOIN));
     	groupDetails.addSelectColumn(new Column("Resource","DB_ADDED_TIME"));
     	groupDetails.addSelectColumn(new Column("Resource","DB_UPDATED_TIME"));
     	groupDetails.addSelectColumn(new Column("Resource","NAME"));
     	groupDetails.addSelectColumn(new Column("AaaUser","FIRST_NAME"));
     	groupDetails.addSelectColumn(new Column("BSPResourceToProfileSummary","PROFILE_COUNT"));
     	groupDetails.addSelectColumn(new Column("BSPResourceToProfileSummary","APP_COUNT"));
     	groupDetails.setCriteria(new Criteria(new Column("Resource","RESOURCE_ID"), group_id, QueryConstants.EQUAL));
		RBCAUtil.getInstance().getRBCAQuery(groupDetails);
		
		Connection conn = null;
		JSONObject invcounts = new JSONObject();
		RelationalAPI rapi = RelationalAPI.getInstance();
		DataSet ds = null;
		try {
			conn = rapi.getConnection();
			// For category 2 the device query never runs, and device_count holds the string NA
			// instead of a number.
			if(type == 2) {
				invcounts.put("device_count", "NA");
			} else {
				ds = rapi.executeQuery(devCount,conn);
				// With no result row, device_count is left out of the summary.
				if(ds.next())
				invcounts.put("device_count", ds.getValue("deviceCount"));
				ds.close();
			}

			
			ds = rapi.executeQuery(groupDetails,conn);
			// If no Resource row comes back for the group, the summary holds only device_count,
			// when that was set.
			if (ds.next()) {
				invcounts.put("created_by",ds.getValue("FIRST_NAME"));
				// A zero DB_UPDATED_TIME falls back to DB_ADDED_TIME, so an update time of 0 with
				// an added time of 5000 formats 5000 with BMPDefaults.defaultTimeFormat.
				if((Long)ds.getValue("DB_UPDATED_TIME") == 0) {
				invcounts.put("modified_time", DateTimeUtil.longdateToString((Long)ds.getValue("DB_ADDED_TIME"),BMPDefaults.defaultTimeFormat));
				} else {
					invcounts.put("modified_time", DateTimeUtil.longdateToString((Long)ds.getValue("DB_UPDATED_TIME"),BMPDefaults.defaultTimeFormat));
				}
				invcounts.put("group_name", ds.getValue("NAME"));
				invcounts.put("profile_count", ds.getValue("PROFILE_COUNT"));
				invcounts.put("extension_distributed_count", ds.getValue("APP_COUNT"));
		}	
			ds.close();
			
			
			JSONObject assetsummary = new JSONObject();
		    assetsummary.put("group_summary", invcounts);
			return assetsummary;
			
		} catch (Exception ex) {
			// The error is logged and control falls through to return null once finally has run.
			Logger.getLogger(GroupFacade.class.getName()).log(Level.SEVERE, "Exception while getting group summary", ex);
			
		} finally {
			// Runs on both the normal return and the error path; any failure while closing is
			// ignored.
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {

				}
			}
		}
		return null;
		
	}
	
}
