/*
 * Serves web-domain requests that take JSON and return JSON, mostly by passing them to one shared
 * WebDomainsUtil and then reading the changed record back. Add calls write the new id into the
 * caller's message, so the same message carries the key from the write to the read. The
 * plugin-usage path builds its own grouped query that counts plugin MIME types per site, runs it,
 * and merges the rows with site names and URLs fetched in bulk.
 */
package com.me.bmp.server.inv.webdomains;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebDomainsFacade {

	private Logger bmpApiLogger = Logger.getLogger("BMPProfileAPILogger");

	/**
	 * One helper instance serves every delegated call here; getPluginUsedSites creates its own
	 * separate one for the URL lookup.
	 */
	private WebDomainsUtil webgrouphandler = new WebDomainsUtil();

	public Object getWebDomains(JSONObject message) throws JSONException, SyMException, Exception {

		// A type of plugin_used in any letter case selects the plugin-usage ranking, wrapped under
		// the key webdomains; a missing or other type falls through to the available-domain
		// listing.
		if(message.has("type") && message.getString("type").equalsIgnoreCase("plugin_used")){
			JSONObject response =  new JSONObject();
			return response.put("webdomains",getPluginUsedSites(message));
		} else {
			return webgrouphandler.getAvailableWebDomains(message);
		}
	}

	public JSONObject getWebDomainsInGroup(JSONObject message) throws JSONException, SyMException, Exception {

		Long groupID = message.getLong("webdomain-group_id");
		return webgrouphandler.getAvailableWebDomainInGroups(groupID);
	}

	public JSONObject getGroups(JSONObject message) throws JSONException, SyMException, Exception {

		return webgrouphandler.getAvailableWebDomainGroups(message);
	}

	public JSONObject addWebDomainsToGroup(JSONObject message) throws JSONException, SyMException, Exception {

		webgrouphandler.addorupdateWebDomainsToGroup(message);
		// The group is read back using the webdomain-group_id already in the message, so callers
		// must supply it.
		return getWebDomainsInGroup(message);
	}

	public JSONObject addWebDomain(JSONObject message) throws JSONException, SyMException, Exception {

		String webDomain = message.getString("WEBDOMAIN");
		// Type falls back to 8 when the request has no TYPE.
		int type = 8;
		if (message.has("TYPE")) {
			type = message.getInt("TYPE");
		}
		JSONObject requestJSON = new JSONObject();
		requestJSON.put("webdomain",webDomain);
		requestJSON.put("user_added", true);
		requestJSON.put("type", type);
		// The new id goes into the caller's message so getWebdomainDetails can find it under
		// webdomain_id.
		message.put("webdomain_id", webgrouphandler.addWebDomain(requestJSON));
		return getWebdomainDetails(message);

	}

	public void deleteGroup(JSONObject message) throws Exception {

		webgrouphandler.deleteGroup(message.getLong("webdomain-group_id"));
	}

	public JSONObject addGroup(JSONObject message) throws Exception {

		// Overwrites any group id the caller sent with the returned one, so the follow-up read
		// fetches the group just saved.
		message.put("webdomain-group_id", webgrouphandler.addOrUpdateWebDomainGroup(message));
		return getWebDomainsInGroup(message);
	}

	public JSONObject getWebdomainDetails(JSONObject message) throws JSONException, SyMException, Exception {

		return webgrouphandler.getWebDomain(message.getLong("webdomain_id"));
	}

	public JSONArray getPluginUsedSites(JSONObject jsonObject){
		SelectQuery  sq = new SelectQueryImpl(Table.getTable("ManagedResourceBsp"));
		sq.addJoin(new Join("ManagedResourceBsp","ResourceToPluginRel", new String[]{"MANAGED_RESOURCE_ID"},new String[]{"MANAGED_RESOURCE_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("ResourceToPluginRel","PluginDetails", new String[]{"INSTALLED_PLUGIN_ID"},new String[]{"PLUGIN_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("PluginDetails","PluginVersionGroups", new String[]{"PLUGIN_VERSION_GROUP_ID"},new String[]{"PLUGIN_VERSION_GROUP_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("PluginVersionGroups","PluginGroups", new String[]{"PLUGIN_GROUP_ID"},new String[]{"PLUGIN_GROUP_ID"}, Join.INNER_JOIN));
		// Plugin groups are matched to web domains by CLS_ID against the MIME_TYPE column.
		sq.addJoin(new Join("PluginGroups","PluginsToWebDomains", new String[]{"CLS_ID"},new String[]{"MIME_TYPE"}, Join.INNER_JOIN));
		// Two conditions are joined here: the domain must be one the plugin maps to and also one
		// recorded for the same managed resource, so a plugin counts for a site only on a machine
		// where both appear.
		Criteria cri = new Criteria(Column.getColumn("PluginsToWebDomains", "WEB_DOMAIN_ID"), 
				Column.getColumn("ResourceToWebDomains", "WEB_DOMAIN_ID"), 
				QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ManagedResourceBsp", "MANAGED_RESOURCE_ID"),
						Column.getColumn("ResourceToWebDomains", "MANAGED_RESOURCE_ID"), 
						QueryConstants.EQUAL));
		sq.addJoin(new Join("PluginsToWebDomains","ResourceToWebDomains", cri, Join.INNER_JOIN));
		sq.addJoin(new Join("PluginsToWebDomains","Sites", new String[]{"WEB_DOMAIN_ID"},new String[]{"SITE_ID"}, Join.INNER_JOIN));
		Column webdomainId = new Column("Sites","SITE_ID");
		JSONArray response = new JSONArray();

		Column pluginColumn = new Column("PluginsToWebDomains","MIME_TYPE");
		// Counting MIME_TYPE per site gives the number of matching plugin rows; three qualifying
		// rows for one site yield count 3.
		Column count = pluginColumn.count();
		count.setColumnAlias("count");

		sq.addSelectColumn(count);
		sq.addSelectColumn(webdomainId);

		//group by
		List groupByColumns = new ArrayList();
		groupByColumns.add(webdomainId);
		GroupByClause gpc = new GroupByClause(groupByColumns);
		sq.setGroupByClause(gpc);

		// optInt uses 5 when no range is given, bounding how many sites come back.
		sq.setRange( new Range(0,jsonObject.optInt("range", 5)));
		// The ascending flag is false, so sites with the most plugins come first.
		sq.addSortColumn(new SortColumn(count, false));

		RBCAUtil.getInstance().getRBCAQuery(sq);

		RelationalAPI rapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		try
		{
			// This first run only collects the site ids, so names and URLs can be fetched in one
			// bulk call before the rows are walked.
			DataObject dataObject = DataAccess.get(sq);
			Iterator domainsItr = dataObject.getRows("Sites");
			List siteList = DBUtil.getColumnValuesAsList(domainsItr, "SITE_ID");
			HashMap urls = new WebDomainsUtil().getWebDomains(siteList);

			conn = rapi.getConnection();
			// A second run through RelationalAPI reads the grouped rows, with the aliased count
			// value, in sort order.
			ds = rapi.executeQuery(sq,conn);
			while(ds.next()){
				JSONObject webdomain = new JSONObject();
				Long siteId = (Long) ds.getValue("SITE_ID");
				webdomain.put("webdomain_id",siteId);
				webdomain.put("webdomain_name", ((JSONObject)urls.get(siteId)).getString("webdomain_name"));
				webdomain.put("url", ((JSONObject)urls.get(siteId)).getString("url"));
				webdomain.put("plugin_count", ds.getValue("count"));
				response.put(webdomain);
			}
		}catch(Exception ex){
			// A failure is logged and the array built so far is returned, so callers may get a
			// partial or empty list instead of an exception.
			this.bmpApiLogger.log(Level.SEVERE,"*** Exception occurred while getting the plugin summary *** ", ex);
		}
		finally{
			// Dataset and connection are closed in separate try blocks so a failure closing one
			// does not skip the other.
			try{
				if(ds != null){
					ds.close();
				}
			}
			catch(SQLException e){
				this.bmpApiLogger.log(Level.SEVERE,"exception occured while closing the dataset \n\n"+e.getCause());
			}
			try{
				if(conn != null){
					conn.close();
				}
			}
			catch(SQLException e){
				this.bmpApiLogger.log(Level.SEVERE,"exception occured while closing the connection \n\n"+e.getCause());            
			}
		}
		return response;
	}
}
