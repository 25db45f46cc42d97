/*
 * Gathers usage figures for tracking reports, either from stored tracking parameters or from
 * counting queries over profile, role, schedule, bookmark and extension tables. Several methods
 * only build a SelectQuery. getValue runs such a query on its own connection and reads one aliased
 * column of the first row, turning nulls, empty results and SQL errors into "0". getPayloadCount
 * and addManagedBookmarkDetails combine building and running into JSON. The aliases such as
 * profilecount and the payload query builder are inherited from BSPMETrackerSQUtil.
 */
package com.me.bmp.server.metracker;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.bmp.server.constants.MEBMPTrackerConstants;
import com.me.devicemanagement.framework.server.authentication.DCUserConstants;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.devicemanagement.onpremise.server.util.DBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BSPMETrackerUtil extends BSPMETrackerSQUtil {

	private Logger logger = Logger.getLogger("BSPMETrackLog");
	private static BSPMETrackerUtil bspmeTrackerUtil = null;

	public static BSPMETrackerUtil getInstance() {
		if (bspmeTrackerUtil == null) {
			bspmeTrackerUtil = new BSPMETrackerUtil();
		}
		return bspmeTrackerUtil;
	}

	/**
	 * Each count is read from the tracking parameter whose key equals the property name; a null
	 * property leaves that field out, as org.json's put removes keys given null.
	 */
	public JSONObject csvImportDetails() throws Exception {
		final JSONObject jsonObject = new JSONObject();
		jsonObject.put("total_count", METrackerUtil.getMETrackParams(MEBMPTrackerConstants.csvFileTotalImportCount).getProperty(MEBMPTrackerConstants.csvFileTotalImportCount));
		jsonObject.put("failed_count", METrackerUtil.getMETrackParams(MEBMPTrackerConstants.csvFileFailedCount).getProperty(MEBMPTrackerConstants.csvFileFailedCount));
		return jsonObject;
	}

	/**
	 * The three change counters come from tracking parameters; role_count counts UMRole rows whose
	 * STATUS matches DCUserConstants.VISIBLE_ROLE.
	 */
	public JSONObject uacRoleDetails() throws Exception {
		final JSONObject roleDetailsJSON = new JSONObject();
		roleDetailsJSON.put("role_added", METrackerUtil.getMETrackParams("new_role_added").getProperty("new_role_added"));
		roleDetailsJSON.put("role_deleted", METrackerUtil.getMETrackParams("role_deleted").getProperty("role_deleted"));
		roleDetailsJSON.put("role_updated", METrackerUtil.getMETrackParams("role_updated").getProperty("role_updated"));
		final SelectQuery roleCountQuery = new SelectQueryImpl(Table.getTable("UMRole"));
		roleCountQuery.addSelectColumn(new Column("UMRole", "UM_ROLE_ID").count());
		roleCountQuery.setCriteria(new Criteria(new Column("UMRole", "STATUS"), DCUserConstants.VISIBLE_ROLE, 0));
		roleDetailsJSON.put("role_count", DBUtil.getRecordCount(roleCountQuery));
		return roleDetailsJSON;
	}

	/**
	 * Only builds the query; callers run it. It yields the linked calendar's REPEAT_FREQUENCY for
	 * schedules filtered on the name scanSceduler and on task input ADMIN_STATUS 3, with every
	 * join on SCHEDULE_ID.
	 */
	public SelectQuery addScanFrequency() {
		final SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule"));
		query.addJoin(new Join("Schedule", "Calendar", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2));
		query.addJoin(new Join("Schedule", "Scheduled_Task", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2));
		query.addJoin(new Join("Schedule", "Task_Input", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2));
		final Column column = new Column("Calendar", "REPEAT_FREQUENCY");
		query.addSelectColumn(column);
		Criteria criteria = new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "scanSceduler", 2);
		criteria = criteria.and(new Criteria(Column.getColumn("Task_Input", "ADMIN_STATUS"), 3, 0));
		query.setCriteria(criteria);
		return query;
	}

	/**
	 * The same query is executed three times, once per alias, each on a fresh connection; an alias
	 * with no value reports "0".
	 */
	public JSONObject getPayloadCount(int type, int payloadType, int platformtype) throws JSONException {
		SelectQuery query = getPayloadCountQuery(type, payloadType, null, platformtype);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("payload_count", getValue(query, profilecount));
		jsonObject.put("payload_published_count", getValue(query, profilepublishedcount));
		jsonObject.put("payload_associated_count", getValue(query, profileassociatedcount));
		return jsonObject;
	}

	/**
	 * Returns the distinct count of bookmark configurations under the profilecount key, and under
	 * site_count a JSON array holding one distinct site count per bookmark configuration.
	 */
	public JSONObject addManagedBookmarkDetails() throws JSONException {
		SelectQuery query = new SelectQueryImpl(new Table("RecentProfileToColln"));
		query.addJoin(new Join("RecentProfileToColln", "CfgDataToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
		query.addJoin(new Join("CfgDataToCollection", "ConfigDataItem", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
		query.addJoin(new Join("ConfigDataItem", "BookmarkConfigurations", new String[] { "CONFIG_DATA_ITEM_ID" }, new String[] { "CONFIG_DATA_ITEM_ID" }, 2));
		Column profileCount = Column.getColumn("BookmarkConfigurations", "CONFIG_DATA_ITEM_ID").distinct().count();
		profileCount.setColumnAlias(profilecount);
		query.addSelectColumn(profileCount);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(profilecount, getValue(query, profilecount));
		SelectQuery querySite = new SelectQueryImpl(new Table("RecentProfileToColln"));
		querySite.addJoin(new Join("RecentProfileToColln", "CfgDataToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
		querySite.addJoin(new Join("CfgDataToCollection", "ConfigDataItem", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
		querySite.addJoin(new Join("ConfigDataItem", "BookmarkConfigurations", new String[] { "CONFIG_DATA_ITEM_ID" }, new String[] { "CONFIG_DATA_ITEM_ID" }, 2));
		// This extra join reaches BookmarkDetails, which holds SITE_ID.
		querySite.addJoin(new Join("BookmarkConfigurations", "BookmarkDetails", new String[] { "CONFIG_DATA_ITEM_ID" }, new String[] { "CONFIG_DATA_ITEM_ID" }, 2));
		Column siteCount = Column.getColumn("BookmarkDetails", "SITE_ID").distinct().count();
		siteCount.setColumnAlias("site_count");
		querySite.addSelectColumn(siteCount);
		// Grouping by configuration item makes each result row one configuration, e.g. items with
		// sites {1,2,3} and {4} give site_count [3,1]; no ordering is set, so array order follows
		// the database.
		ArrayList listColumns = new ArrayList();
		listColumns.add(new Column("BookmarkDetails", "CONFIG_DATA_ITEM_ID"));
		GroupByClause gpc = new GroupByClause(listColumns);
		querySite.setGroupByClause(gpc);
		JSONArray jsonArray = new JSONArray();
		RelationalAPI relationalAPI = null;
		Connection conn = null;
		DataSet ds = null;
		// On a query error the array keeps whatever rows were already read, possibly none, and is
		// still returned.
		try {
			relationalAPI = RelationalAPI.getInstance();
			conn = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(querySite, conn);
			while (ds.next()) {
				jsonArray.put(ds.getValue("site_count"));
			}
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "SQLException : ", e);
		} catch (QueryConstructionException e) {
			logger.log(Level.SEVERE, "QueryConstructionException : ", e);
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception when closing streams : ",
						e);
			}
		}
		jsonObject.put("site_count", jsonArray);
		return jsonObject;
	}

	/**
	 * Reads only the first row. value starts as "0", so an empty result or a caught exception
	 * returns "0", as does a null column value.
	 */
	public String getValue(SelectQuery query, String columnName) {
		RelationalAPI relationalAPI = null;
		Connection conn = null;
		DataSet ds = null;
		Object value = "0";
		try {
			relationalAPI = RelationalAPI.getInstance();
			conn = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(query, conn);
			if (ds.next()) {
				value = ds.getValue(columnName);
				// Returning inside try still runs finally, so the data set and connection are
				// closed on this path too.
				return (value == null ? "0" : value.toString());
			}
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "SQLException : ", e);
		} catch (QueryConstructionException e) {
			logger.log(Level.SEVERE, "QueryConstructionException : ", e);
		} finally {
			if (ds != null) {
				try {
					ds.close();
				} catch (SQLException e) {
					logger.log(Level.SEVERE, "Exception when closing streams : ", e);
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.log(Level.SEVERE, "Exception when closing streams : ", e);
				}
			}
		}
		return value.toString();
	}

	/**
	 * Builds, without running, a query counting distinct profiles that reach a package with
	 * PACKAGE_TYPE 2 through the collection, config data and extension tables. The join keys
	 * change names: ExtensionDistributionConfigRel.BINARY_ID meets ExtensionDetails.EXTENSION_ID,
	 * which meets BmExtPackageToExtRel.BINARY_ID.
	 */
	public SelectQuery getInhouseExtensionProfile(List idList) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Profile"));
		sq.addJoin(new Join("Profile", "RecentProfileToColln", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, 2));
		sq.addJoin(new Join("RecentProfileToColln", "CfgDataToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
		sq.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
		sq.addJoin(new Join("ConfigData", "ConfigDataItem", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
		sq.addJoin(new Join("ConfigDataItem", "ExtensionDistributionConfigRel", new String[] { "CONFIG_DATA_ITEM_ID" }, new String[] { "CONFIG_DATA_ITEM_ID" }, 2));

		sq.addJoin(new Join("ExtensionDistributionConfigRel", "ExtensionDetails", new String[] { "BINARY_ID" }, new String[] { "EXTENSION_ID" }, 2));
		sq.addJoin(new Join("ExtensionDetails", "BmExtPackageToExtRel", new String[] { "EXTENSION_ID" }, new String[] { "BINARY_ID" }, 2));
		sq.addJoin(new Join("BmExtPackageToExtRel", "MdPackge", new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, 2));
		Criteria cr = new Criteria(Column.getColumn("MdPackge", "PACKAGE_TYPE"), 2, 0);
		// A null or empty list adds no filter, so all such profiles are counted; otherwise
		// ExtensionDetails.ID is compared against the list's values.
		if ((idList != null) && (idList.size() > 0)) {
			cr = cr.and(new Criteria(new Column("ExtensionDetails", "ID"), idList.toArray(), 8));
		}
		sq.setCriteria(cr);
		Column profileCount = Column.getColumn("Profile", "PROFILE_ID").distinct().count();
		// The alias lets getValue(query, profilecount) read the count back.
		profileCount.setColumnAlias(profilecount);
		sq.addSelectColumn(profileCount);
		return sq;
	}
}
