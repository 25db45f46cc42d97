/*
 * Serves browser add-on management requests for the current customer. It lists and publishes
 * add-on management profiles, summarises how many managed computers carry one extension or plugin,
 * pages through known extensions and plugins, and registers new add-on identifiers one at a time
 * or from an uploaded CSV. Each read method builds a SelectQuery over joined tables and scopes it
 * to the customer from CustomerInfoUtil. It runs a count query first to fill paging from
 * PagingUtil, then reruns the query with a range and maps the rows into JSON. addAddOnsList relies
 * on validateAddons to parse and check the file, and on getExtensionAppIds to find the extension
 * ids that already exist, so only unknown ids get new Binaries and group rows.
 */
package com.me.bmp.server.addonmanagement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.api.paging.PagingUtil;
import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.server.binaries.BSPBinaryUtil;
import com.me.bmp.server.config.BMPProfileUtil;
import com.me.bmp.server.constants.BMPProfileConstant;
import com.me.bmp.server.extension.ExtensionHandler;
import com.me.bmp.server.inv.datapopulator.BMPInvDataPopulator;
import com.me.bmp.server.profiles.BSPProfileFacade;
import com.me.bmp.server.profiles.BSPProfileHandler;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.server.webdomain.BSPCSVReader;
import com.me.bmp.server.webdomain.BulkWebDomainImport;
import com.me.bmp.util.BMPCriteria;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.apache.tika.Tika;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BSPProfileFacade and overrides its profile list and publish operations for add-on
 * management profiles; the other public methods are specific to add-ons and keep no state apart
 * from the logger.
 */
public class AddOnManagementFacade extends BSPProfileFacade {

    /**
     * Instance logger on a shared named channel; used only for warnings about an unresolved file
     * id and a non UTF-8 or BOM-prefixed upload.
     */
    Logger logger = Logger.getLogger("BMPProfileAPILogger");

    /**
     * Returns one page of the caller's add-on management profiles as manage_addons, with a paging
     * block only when at least one profile matches. The same query object runs twice: first with a
     * distinct PROFILE_ID count to size the paging, then with the real columns, range and sort.
     * Request keys: trash (defaults to false), search (substring of PROFILE_NAME, ignored when
     * empty), published (its presence alone adds the status filter and its value is not read) and
     * criteria (a Criteria object placed into the JSON by a caller).
     */
    @Override
    public JSONObject getProfilesList(JSONObject request) throws Exception {
        JSONObject response = new JSONObject();
        // Paging start and limit are read from the request here and applied as the range on the
        // second run of the query.
        PagingUtil pagingUtil = BSPAPIUtil.getNewInstance().getPagingParams(request);
        org.json.JSONArray selectedProfileArray;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Profile"));
        // These joins reach CustomerInfo for the tenant filter and CollectionStatus for the
        // published filter and the status column.
        sq.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 2));
        sq.addJoin(new Join("ProfileToCustomerRel", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 2));
        sq.addJoin(new Join("Profile", "ProfileToCollection", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 2));
        sq.addJoin(new Join("ProfileToCollection", "CollectionStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
        sq.addJoin(new Join("ProfileToCollection", "RecentProfileToColln", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        Criteria customerIdCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        boolean isTrash = false;
        if (request.has("trash")) {
            isTrash = request.getBoolean("trash");
        }
        // The trash and customer filters always apply: with trash=true only profiles moved to
        // trash are listed, otherwise only profiles outside it.
        Criteria cr = new Criteria(new Column("Profile", "IS_MOVED_TO_TRASH"), isTrash, QueryConstants.EQUAL).and(customerIdCriteria);
        if (request.has("search") && !request.get("search").toString().equalsIgnoreCase("")) {
            cr = cr.and(new Criteria(new Column("Profile", "PROFILE_NAME"), request.get("search"), QueryConstants.CONTAINS));
        }
        if (request.has("published")) {
            if (cr != null) {

                // Status 110 is the value publishProfile treats as already published, so this
                // keeps only published profiles.
                cr = cr.and(new Criteria(new Column("CollectionStatus", "PROFILE_COLLECTION_STATUS"), 110, QueryConstants.EQUAL));
            } else {
                cr = new Criteria(new Column("CollectionStatus", "PROFILE_COLLECTION_STATUS"), 110, QueryConstants.EQUAL);
            }
        }
        // Limits the list to the single profile type 64025, whatever other filters were given.
        cr = cr.and(new Criteria(new Column("Profile", "PROFILE_TYPE"), 64025, QueryConstants.EQUAL));
        if (request.has("criteria")) {
            // The value must already be a Criteria instance; any other type fails this cast before
            // the try block, so the error is not wrapped into a 500 APIException.
            cr = cr.and((Criteria) (request.get("criteria")));
        }
        java.sql.Connection conn = null;
        DataSet ds = null;
        JSONObject pagingJSON = new JSONObject();
        JSONObject profile;
        try {
            if (cr != null) {
                sq.setCriteria(cr);
            }
            // Counts distinct profile ids, so a profile repeated by the joins is counted once.
            sq.addSelectColumn(Column.getColumn("Profile", "PROFILE_ID").distinct().count());
            int count = DBUtil.getRecordCount(sq);
            // With zero matches no paging block is added and the response holds an empty
            // manage_addons array.
            if (count != 0) {
                pagingJSON = pagingUtil.getPagingJSON(count);
                if (pagingJSON != null) {
                    response.put("paging", pagingJSON);
                }
            }

            // The count column must be removed before the data columns are added, or the second
            // run would mix the aggregate into the row select.
            sq.removeSelectColumn(Column.getColumn("Profile", "PROFILE_ID").distinct().count());

            sq.addSelectColumn(Column.getColumn("Profile", "PROFILE_ID"));
            sq.addSelectColumn(Column.getColumn("Profile", "PROFILE_NAME"));

            sq.addSelectColumn(Column.getColumn("Profile", "PROFILE_TYPE"));
            sq.addSelectColumn(Column.getColumn("CollectionStatus", "PROFILE_COLLECTION_STATUS"));

            sq.setRange(new Range(pagingUtil.getStartIndex(), pagingUtil.getLimit()));
            // Sorting by ascending PROFILE_ID keeps the page order fixed between calls with the
            // same filters.
            sq.addSortColumn(new SortColumn("Profile", "PROFILE_ID", true));

            RelationalAPI rapi = RelationalAPI.getInstance();
            conn = rapi.getConnection();
            ds = rapi.executeQuery(sq, conn);

            selectedProfileArray = new org.json.JSONArray();
            while (ds.next()) {
                profile = new JSONObject();
                profile.put("manage_addon_id", ds.getValue("PROFILE_ID"));
                profile.put("manage_addon_name", ds.getValue("PROFILE_NAME"));
                profile.put("profiletype", ds.getValue("PROFILE_TYPE"));
                profile.put("profilestatus", ds.getValue("PROFILE_COLLECTION_STATUS"));
                selectedProfileArray.put(profile);
            }
            response.put("manage_addons", selectedProfileArray);
            // pagingJSON is pointed at the whole response, which is what the method returns.
            pagingJSON = response;
        } catch (Exception ex) {
            // Any failure in the count or the fetch, including getting a connection, becomes an
            // internal server error that carries only the original message.
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, null, ex.getMessage());
        } finally {
            if (ds != null) {
                // Close errors on the data set are swallowed so the connection is still closed; a
                // failure in conn.close itself propagates.
                try {
                    ds.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                conn.close();
            }
        }
        return pagingJSON;
    }

    /**
     * Publishes the most recent collection of the add-on profile given as manage_addon_id. It
     * checks that the profile exists and answers 409 when that collection's status is already 110.
     * Otherwise it passes the collection, profile, platform type, customer and the DC user of the
     * logged-in account to AddOnManagementHandler.publishAddOnProfile.
     */
    @Override
    public void publishProfile(JSONObject message) throws JSONException, Exception {
        Long profileID = message.getLong("manage_addon_id");
        // validateIfProfileFound takes a set, so the single id is wrapped; it runs before any
        // collection lookup.
        validateIfProfileFound(new HashSet<Long>(Arrays.asList(profileID)));
        Object ob = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        // The login id is cast to Long; the DC user id derived from it is recorded as
        // LAST_MODIFIED_BY.
        Long loginId = (Long) ob;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
        // Only the profile's latest collection is checked and published; earlier collections are
        // not read.
        Long collectionID = BSPProfileHandler.getRecentProfileCollectionID(profileID);
        int currentCollectionStatus = (int) DBUtil.getValueFromDB("CollectionStatus", "COLLECTION_ID", collectionID, "PROFILE_COLLECTION_STATUS");
        if (currentCollectionStatus == 110) {
            throw new APIException(Response.Status.CONFLICT, null, "Profile already published.");
        }
        jsonObject.put("COLLECTION_ID", collectionID);
        jsonObject.put("PROFILE_ID", profileID);
        jsonObject.put("PLATFORM_TYPE", new BMPProfileUtil().getPlatformType(profileID));
        // APP_CONFIG is always false for add-on profiles published from here.
        jsonObject.put("APP_CONFIG", false);
        jsonObject.put("LAST_MODIFIED_BY", DMUserHandler.getDCUserID(loginId));
        (new AddOnManagementHandler()).publishAddOnProfile(jsonObject);
    }

    /**
     * Returns the name, identifier and count of managed resources for the add-on whose Binaries id
     * is addon_id, choosing tables by the stored BINARY_TYPE. Type 8 reads extension tables, and
     * types 10, 100 and 101 read plugin tables, each filtering a different id column; any other
     * type is rejected with 400. Only the first result row is read, so when nothing matches an
     * empty JSON object comes back.
     */
    public JSONObject getAddOnSummaryDetails(JSONObject message) throws JSONException, Exception {

        Long binary_id = message.getLong("addon_id");
        Integer type = (Integer) DBUtil.getValueFromDB("Binaries", "BINARY_ID", binary_id, "BINARY_TYPE");
        SelectQuery sq = null;

        if (type == 8) {
            // Extension path: counts ResourceToExtensions entries per extension name and id, for
            // the customer's ExtensionDetails with this EXTENSION_ID.
            sq = new SelectQueryImpl(Table.getTable("ExtensionDetails"));

            sq.addJoin(new Join("ExtensionDetails", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 2));
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Criteria customerIdCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            // getCriteria is null on a new query, so this step only installs the customer filter;
            // the same null-safe pattern chains every later condition.
            sq.setCriteria(sq.getCriteria() != null ? sq.getCriteria().and(customerIdCriteria) : customerIdCriteria);
            sq.addJoin(new Join("ExtensionDetails", "ResourceToExtensions", new String[]{"EXTENSION_ID"}, new String[]{"EXTENSION_ID"}, 1));
            sq.addJoin(new Join("ResourceToExtensions", "ManagedComputer", new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            sq.addJoin(new Join("ManagedComputer", "ManagedResourceBsp", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_RESOURCE_ID"}, 1));

            Column name = new Column("ExtensionDetails", "NAME");
            name.setColumnAlias("name");
            sq.addSelectColumn(name);
            Column id = new Column("ExtensionDetails", "ID");
            id.setColumnAlias("id");
            sq.addSelectColumn(id);
            Column count = new Column("ResourceToExtensions", "MANAGED_RESOURCE_ID").count();
            count.setColumnAlias("count");
            sq.addSelectColumn(count);

            // Grouping by name and id gives one row per distinct pair, each with its own resource
            // count.
            ArrayList groupByColumns = new ArrayList();
            groupByColumns.add(name);
            groupByColumns.add(id);

            GroupByClause gpc = new GroupByClause(groupByColumns);
            sq.setGroupByClause(gpc);
            Criteria extensionIdCriteria = new Criteria(new Column("ExtensionDetails", "EXTENSION_ID"), binary_id, QueryConstants.EQUAL);
            sq.setCriteria(sq.getCriteria() != null ? sq.getCriteria().and(extensionIdCriteria) : extensionIdCriteria);

        } else if (type == 10 || type == 100 || type == 101) {

            sq = new SelectQueryImpl(Table.getTable("PluginGroups"));

            sq.addJoin(new Join("PluginGroups", "PluginVersionGroups", new String[]{"PLUGIN_GROUP_ID"}, new String[]{"PLUGIN_GROUP_ID"}, 1));
            sq.addJoin(new Join("PluginVersionGroups", "PluginDetails", new String[]{"PLUGIN_VERSION_GROUP_ID"}, new String[]{"PLUGIN_VERSION_GROUP_ID"}, 1));
            sq.addJoin(new Join("PluginDetails", "ResourceToPluginRel", new String[]{"PLUGIN_ID"}, new String[]{"INSTALLED_PLUGIN_ID"}, 1));

            sq.addJoin(new Join("PluginDetails", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 2));
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Criteria customerIdCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            sq.setCriteria(sq.getCriteria() != null ? sq.getCriteria().and(customerIdCriteria) : customerIdCriteria);
            sq.addJoin(new Join("ResourceToPluginRel", "ManagedComputer", new String[]{"MANAGED_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            sq.addJoin(new Join("ManagedComputer", "ManagedResourceBsp", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_RESOURCE_ID"}, 1));

            Column name = new Column("PluginVersionGroups", "PLUGIN_NAME");
            name.setColumnAlias("name");
            sq.addSelectColumn(name);
            Column id = new Column("PluginGroups", "CLS_ID");
            id.setColumnAlias("id");
            sq.addSelectColumn(id);
            Column count = new Column("ResourceToPluginRel", "MANAGED_RESOURCE_ID").count();
            count.setColumnAlias("count");
            sq.addSelectColumn(count);

            // The same Binaries id is matched against a different key per type: 10 against
            // PLUGIN_ID, 101 against PLUGIN_VERSION_GROUP_ID, and 100 against PLUGIN_GROUP_ID.
            if (type == 10) {
                Criteria cr = new Criteria(new Column("PluginDetails", "PLUGIN_ID"), binary_id, QueryConstants.EQUAL);
                sq.setCriteria(sq.getCriteria() != null ? sq.getCriteria().and(cr) : cr);
            } else if(type == 101){
                Criteria cr = new Criteria(new Column("PluginVersionGroups", "PLUGIN_VERSION_GROUP_ID"), binary_id, QueryConstants.EQUAL);
                sq.setCriteria(sq.getCriteria() != null ? sq.getCriteria().and(cr) : cr);
            } else {
                Criteria cr = new Criteria(new Column("PluginGroups", "PLUGIN_GROUP_ID"), binary_id, QueryConstants.EQUAL);
                sq.setCriteria(sq.getCriteria() != null ? sq.getCriteria().and(cr) : cr);
            }
            ArrayList groupByColumns = new ArrayList();
            groupByColumns.add(name);
            groupByColumns.add(id);

            GroupByClause gpc = new GroupByClause(groupByColumns);
            sq.setGroupByClause(gpc);

        } else {
            throw new APIException(Response.Status.BAD_REQUEST, null, "Binary Type not supported");
        }

        // The built query is passed to the RBCA helper; its return value is not used.
        RBCAUtil.getInstance().getRBCAQuery(sq);


        java.sql.Connection conn = null;
        DataSet ds = null;
        RelationalAPI rapi = RelationalAPI.getInstance();

        JSONObject responseSummary = new JSONObject();
        // The final filter is (C and RESOURCE_ID is null) or (C and managed), where C is every
        // condition set above. The first branch keeps rows with no ManagedComputer match. A SQL
        // COUNT of a column skips nulls, so an add-on whose only row has no resource reports 0
        // instead of returning no row.
        sq.setCriteria(sq.getCriteria().and(new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), null, QueryConstants.EQUAL)).or(sq.getCriteria().and(BMPCriteria.getManagedCriteria())));
        try {

            conn = rapi.getConnection();
            ds = rapi.executeQuery(sq, conn);
            // Only the first row is read; when there is none, the summary stays empty.
            if (ds.next()) {
                responseSummary.put("count", ds.getValue("count"));
                responseSummary.put("name", ds.getValue("name"));
                responseSummary.put("id", ds.getValue("id"));
            }

        } catch (Exception ex) {
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, null, ex.getMessage());
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (Exception e) {
                }
            }

            if (conn != null) {
                // Both closes swallow their errors here, so a close failure never replaces the
                // result.
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }

        }
        return responseSummary;
    }

    /**
     * Lists the customer's known extensions and/or plugins as addons, chosen by the type
     * parameter: extensions, plugins, or both when type is absent. Any other type value runs
     * neither block and returns an empty JSON object. The id, name and browser_type filters apply
     * to both parts, with different match rules. Each part counts its grouped rows through a
     * derived table to build paging, then fetches one page.
     */
    public JSONObject getBinaryDetails(JSONObject parameter) throws Exception {
        JSONObject response = new JSONObject();
        PagingUtil pagingUtil = BSPAPIUtil.getNewInstance().getPagingParams(parameter);
        org.json.JSONArray selectedProfileArray;
        Criteria cr = null;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ExtensionGroups"));
        sq.addJoin(new Join("ExtensionGroups", "ExtensionDetails", new String[]{"EXTENSION_GROUP_ID"}, new String[]{"EXTENSION_GROUP_ID"}, 1));
        sq.addJoin(new Join("ExtensionGroups", "Browsers", new String[]{"BROWSER_TYPE"}, new String[]{"BROWSER_ID"}, 1));
        if (parameter.has("id")) {
            // For extensions, id must equal ExtensionGroups.ID exactly.
            cr = new Criteria(new Column("ExtensionGroups", "ID"), parameter.get("id"), QueryConstants.EQUAL);
        }
        // When no id is given, a NAME contains condition is added even with no name, using an
        // empty string; when an id is given, it is added only for a non-empty name.
        if (!parameter.has("id") || (parameter.has("name") && !parameter.get("name").toString().equalsIgnoreCase(""))) {
            if (cr == null) {
                cr = new Criteria(new Column("ExtensionDetails", "NAME"), parameter.optString("name", ""), QueryConstants.CONTAINS, false);
            } else {
                cr = cr.and(new Criteria(new Column("ExtensionDetails", "NAME"), parameter.optString("name", ""), QueryConstants.CONTAINS, false));
            }

        }
        if (parameter.has("browser_type")) {
            // browser_type must arrive as a String: it is cast before parsing, so a numeric JSON
            // value throws ClassCastException and a non-numeric string throws
            // NumberFormatException.
            Long browserType = Long.valueOf((String) parameter.get("browser_type"));
            Criteria cri = null;
            // 1024 widens to the constant list of browsers supported for add-on management, 31
            // widens to the pair 1 and 31, and any other value matches one BROWSER_ID.
            if(browserType == 1024L){
                cri = new Criteria(new Column("Browsers", "BROWSER_ID"), BMPProfileConstant.CHROMIUM_ADDONMGMT_SUPPORTED_BROWERS, QueryConstants.IN);
            } else if(browserType == 31L){
                cri = new Criteria(new Column("Browsers", "BROWSER_ID"), new int[]{1, 31}, QueryConstants.IN);
            } else {
                cri = new Criteria(new Column("Browsers", "BROWSER_ID"), browserType, QueryConstants.EQUAL);
            }
            if (cr == null) {
                cr = cri;
            } else {
                cr = cr.and(cri);
            }
        }

        if (cr != null) {
            sq.setCriteria(cr);
        }
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        // Extension details may belong to this customer or to no customer, but the group itself
        // must belong to this customer.
        Criteria customCri = new Criteria(Column.getColumn("ExtensionDetails", "CUSTOMER_ID"), customerId, 0).or(new Criteria(Column.getColumn("ExtensionDetails", "CUSTOMER_ID"), null, 0));
        Criteria customerCri = customCri.and(new Criteria(Column.getColumn("ExtensionGroups", "CUSTOMER_ID"), customerId, 0));
        sq.setCriteria(sq.getCriteria() != null ? sq.getCriteria().and(customerCri) : customerCri);
        java.sql.Connection conn = null;
        DataSet ds = null;
        RelationalAPI rapi = RelationalAPI.getInstance();
        org.json.JSONObject profile;
        selectedProfileArray = new org.json.JSONArray();
        JSONObject pagingJSON = new JSONObject();
        sq.addSelectColumn(Column.getColumn("ExtensionGroups", "EXTENSION_GROUP_ID").distinct().count());
        sq.removeSelectColumn(Column.getColumn("ExtensionGroups", "EXTENSION_GROUP_ID").distinct().count());
        // Each group reports its highest EXTENSION_ID under the alias EXTENSION_ID, which also
        // drives the page sort below.
        Column extnId = Column.getColumn("ExtensionDetails", "EXTENSION_ID").maximum();
        extnId.setColumnAlias("EXTENSION_ID");
        sq.addSelectColumn(extnId);
        sq.addSelectColumn(Column.getColumn("ExtensionDetails", "NAME"));
        sq.addSelectColumn(Column.getColumn("ExtensionGroups", "ID"));
        sq.addSelectColumn(Column.getColumn("ExtensionGroups", "BROWSER_TYPE"));
        sq.addSelectColumn(Column.getColumn("ExtensionGroups", "EXTENSION_GROUP_ID"));
        int count;
        GroupByClause groupByClause;
        Object id;

        if ((parameter.has("type") && (parameter.getString("type").equalsIgnoreCase("extensions"))) || !parameter.has("type")) {
            try {
                List groupList = new ArrayList();
                groupList.add(Column.getColumn("ExtensionDetails", "NAME"));
                groupList.add(Column.getColumn("ExtensionGroups", "ID"));
                groupList.add(Column.getColumn("ExtensionGroups", "BROWSER_TYPE"));
                groupList.add(Column.getColumn("ExtensionGroups", "EXTENSION_GROUP_ID"));
                groupByClause = new GroupByClause(groupList);
                sq.setGroupByClause(groupByClause);
                // Wrapping the grouped query as a derived table makes the count equal the number
                // of grouped rows, not ExtensionDetails rows; for example, three detail rows with
                // the same name, ID, browser and group count as 1.
                DerivedTable derivedTable = new DerivedTable("extensioncount", sq);
                SelectQuery countQuery = new SelectQueryImpl(derivedTable);
                countQuery.addSelectColumn(new Column("extensioncount", "EXTENSION_GROUP_ID").count());
                count = DBUtil.getRecordCount(countQuery);
                if (count != 0) {
                    pagingJSON = pagingUtil.getPagingJSON(count);
                    if (pagingJSON != null) {
                        response.put("paging", pagingJSON);
                    }
                }

                // Range and sort are set after counting, so the count covers all groups while the
                // fetch returns only one page.
                sq.setRange(new Range(pagingUtil.getStartIndex(), pagingUtil.getLimit()));
                sq.addSortColumn(new SortColumn(extnId, true));

                conn = rapi.getConnection();
                ds = rapi.executeQuery(sq, conn);
                while (ds.next()) {
                    profile = new JSONObject();
                    id = ds.getValue("EXTENSION_GROUP_ID");
                    // An extension's binary_id is its EXTENSION_GROUP_ID.
                    profile.put("binary_id", id);
                    profile.put("name", ds.getValue("NAME"));
                    profile.put("id", ds.getValue("ID"));
                    profile.put("browser_type", ds.getValue("BROWSER_TYPE"));
                    selectedProfileArray.put(profile);
                }
                response.put("addons", selectedProfileArray);
                pagingJSON = response;
            } catch (Exception ex) {
                throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, null, ex.getMessage());
            } finally {
                // BSPUtil closes the data set and connection of the extension part before the
                // plugin part opens its own.
                new BSPUtil().closeDataSetAndConnection(ds, conn);
            }
        }
        // When type is absent, selectedProfileArray still holds the extension entries, so the
        // plugin entries are appended after them, while the response and its paging are rebuilt
        // from the plugin count alone.
        if ((parameter.has("type") && (parameter.getString("type").equalsIgnoreCase("plugins"))) || !parameter.has("type")) {
            sq = new SelectQueryImpl(Table.getTable("PluginDetails"));
            sq.addJoin(new Join("PluginDetails", "PluginVersionGroups", new String[]{"PLUGIN_VERSION_GROUP_ID"}, new String[]{"PLUGIN_VERSION_GROUP_ID"}, 2));
            sq.addJoin(new Join("PluginVersionGroups", "PluginGroups", new String[]{"PLUGIN_GROUP_ID"}, new String[]{"PLUGIN_GROUP_ID"}, 2));
            Column pluginName = new Column("PluginVersionGroups", "PLUGIN_NAME");
            Column clsId = new Column("PluginGroups", "CLS_ID");
            Column pluginType = new Column("PluginGroups", "PLUGIN_TYPE");
            Column pluginId = new Column("PluginVersionGroups", "PLUGIN_GROUP_ID");
            // Each plugin group reports its largest MINOR_PLUGIN_VERSION; only the four grouped
            // columns and this maximum are selected.
            Column pluginMainId = new Column("PluginDetails", "MINOR_PLUGIN_VERSION").maximum();
            pluginMainId.setColumnAlias("MINOR_PLUGIN_VERSION");
            List columns = new ArrayList();
            columns.add(pluginName);
            columns.add(clsId);
            columns.add(pluginType);
            columns.add(pluginId);

            // Unlike extensions, the id filter here is a CONTAINS match on CLS_ID, and cr is reset
            // so no extension condition carries over.
            if (parameter.has("id")) {
                cr = new Criteria(new Column("PluginGroups", "CLS_ID"), parameter.get("id"), QueryConstants.CONTAINS);
            } else {
                cr = null;
            }

            if (parameter.has("name") && !parameter.get("name").toString().equalsIgnoreCase("")) {

                if (cr == null) {
                    cr = new Criteria(new Column("PluginVersionGroups", "PLUGIN_NAME"), parameter.get("name"), QueryConstants.CONTAINS, false);
                } else {
                    cr = cr.and(new Criteria(new Column("PluginVersionGroups", "PLUGIN_NAME"), parameter.get("name"), QueryConstants.CONTAINS, false));
                }
            }
            if (parameter.has("browser_type")) {
                // The browser filter needs a chain of four extra joins from the plugin to
                // Browsers; they are added only when browser_type is given, and the value is cast
                // from String as above.
                sq.addJoin(new Join("PluginDetails", "BrowserPluginRel", new String[]{"PLUGIN_ID"}, new String[]{"INSTALLED_PLUGIN_ID"}, 2));
                sq.addJoin(new Join("BrowserPluginRel", "InstalledBrowsers", new String[]{"APPLICATION_ID"}, new String[]{"APPLICATION_ID"}, 2));
                sq.addJoin(new Join("InstalledBrowsers", "BrowsersGroup", new String[]{"BROWSER_GROUP_ID"}, new String[]{"BROWSER_GROUP_ID"}, 2));
                sq.addJoin(new Join("BrowsersGroup", "Browsers", new String[]{"BROWSER_ID"}, new String[]{"BROWSER_ID"}, 2));
                if (cr == null) {
                    cr = new Criteria(new Column("Browsers", "BROWSER_ID"), Long.valueOf((String) parameter.get("browser_type")), 0);
                } else {
                    cr = cr.and(new Criteria(new Column("Browsers", "BROWSER_ID"), Long.valueOf((String) parameter.get("browser_type")), 0));
                }
            }
            GroupByClause gpc = new GroupByClause(columns);
            sq.setGroupByClause(gpc);

            if (cr != null) {
                sq.setCriteria(cr);
            }
            // For plugins, customer scope is checked on PluginGroups only.
            Criteria customer_Cri = new Criteria(Column.getColumn("PluginGroups", "CUSTOMER_ID"), customerId, 0);
            sq.setCriteria(sq.getCriteria() != null ? sq.getCriteria().and(customer_Cri) : customer_Cri);

            sq.addSelectColumns(columns);
            sq.addSelectColumn(pluginMainId);
            
            DerivedTable derivedTable = new DerivedTable("plugincount", sq);
            SelectQuery countQuery = new SelectQueryImpl(derivedTable);
            // Counting distinct PLUGIN_GROUP_ID over the grouped rows counts each plugin group
            // once, even when names or types differ across its versions.
            countQuery.addSelectColumn(new Column("plugincount", "PLUGIN_GROUP_ID").distinct().count());
            // This count runs outside the try block, so a failure here is not wrapped into a 500
            // APIException.
            count = DBUtil.getRecordCount(countQuery);
            // A fresh response object, so any paging from the extension part is dropped here.
            response = new JSONObject();
            try {

                if (count != 0) {
                    pagingJSON = pagingUtil.getPagingJSON(count);
                    if (pagingJSON != null) {
                        response.put("paging", pagingJSON);
                    }
                }

                sq.setRange(new Range(pagingUtil.getStartIndex(), pagingUtil.getLimit()));
                // Pages are ordered by ascending PLUGIN_GROUP_ID.
                sq.addSortColumn(new SortColumn("PluginVersionGroups", "PLUGIN_GROUP_ID", true));

                conn = rapi.getConnection();
                ds = rapi.executeQuery(sq, conn);

                while (ds.next()) {
                    profile = new JSONObject();
                    // A plugin's binary_id is its PLUGIN_GROUP_ID.
                    profile.put("binary_id", ds.getValue("PLUGIN_GROUP_ID"));
                    profile.put("name", ds.getValue("PLUGIN_NAME"));
                    profile.put("id", ds.getValue("CLS_ID"));
                    profile.put("type", ds.getValue("PLUGIN_TYPE"));
                    selectedProfileArray.put(profile);
                }
                response.put("addons", selectedProfileArray);
                pagingJSON = response;
            } catch (Exception ex) {
                throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, null, ex.getMessage());
            } finally {
                if (ds != null) {
                    try {
                        ds.close();
                    } catch (Exception e) {
                    }
                }
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return pagingJSON;
    }

    /**
     * Registers one add-on identifier given as ID and returns it together with its binary id or
     * the extension handler's result. Identifiers containing a brace take the plugin path: the
     * customer's existing PluginGroups row is reused, or else a Binaries entry of type 100 is
     * created and a PluginGroups row is linked to it. Any other identifier goes to
     * ExtensionHandler.addOrUpdateExtension with the browser type and customer.
     */
    public JSONObject addAddOns(JSONObject message) throws Exception {
        String id = message.getString("ID");
        JSONObject response = new JSONObject();
        response.put("id", id);
        if (id.contains("{")) { // plugin CLS ids are wrapped in braces
            // DataAccess.get returns a DataObject, and getRow yields null when no row matched,
            // which selects the create path.
            Row plugins = DataAccess.get("PluginGroups", new Criteria(Column.getColumn("PluginGroups", "CLS_ID"), id, 0).and(new Criteria(Column.getColumn("PluginGroups", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0))).getRow("PluginGroups");
            if (plugins == null) {
                message.put("binary_type", 100);
                // addNewBinaries must store binary_id in message, which the row below reads; if
                // that key is absent, message.get throws JSONException.
                new BSPBinaryUtil().addNewBinaries(message);
                plugins = new Row("PluginGroups");
                plugins.set("CLS_ID", id);
                // A new group gets the literal type unknown and shares its id with the new
                // Binaries entry.
                plugins.set("PLUGIN_TYPE", "unknown");
                plugins.set("PLUGIN_GROUP_ID", message.get("binary_id"));
                plugins.set("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
                DataObject dO = DataAccess.constructDataObject();
                dO.addRow(plugins);
                DataAccess.add(dO);
            }
            response.put("binary_id", plugins.get("PLUGIN_GROUP_ID"));
        } else {
            // The extension path passes the response object itself to the handler, so the returned
            // JSON carries both id and Id keys plus browser_type and customer_id.
            response.put("Id", id);
            response.put("browser_type", message.getInt("BROWSER_TYPE"));
            response.put("customer_id", CustomerInfoUtil.getInstance().getCustomerId());
            new ExtensionHandler().addOrUpdateExtension(response);
        }
        return response;
    }

    /**
     * Registers up to 100 add-on identifiers from an uploaded CSV, named by FILE_ID, for one
     * BROWSER_TYPE, and returns one entry per distinct identifier with its binary id. Existing
     * rows are found in one query, and only missing identifiers get a new Binaries row and group
     * row, all written in one DataAccess call. Browser 3 uses plugin tables, and browsers 1, 2, 5,
     * 31 and 1024 use extension tables. Known entries come first in the result, followed by the
     * new ones.
     */
    public JSONArray addAddOnsList(JSONObject message) throws Exception {
        Long fileId = message.getLong("FILE_ID");
        int browserId = message.getInt("BROWSER_TYPE");
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        String moduleName = "BrowserManager";
        FileAccess fileAccess = new com.me.ems.framework.common.api.utils.FileAccess();
        // The file is resolved under the BrowserManager module for this customer; a null or empty
        // path means the id did not resolve and gives IAM0003.
        String filePath = fileAccess.getFilePath(fileId, customerID, moduleName);
        if (filePath == null || filePath.isEmpty()) {
            logger.log(Level.WARNING, "File path is empty because of invalid file id");
            throw new APIException("IAM0003");
        }
        HashSet addonsList = validateAddons(filePath, browserId);
        // validateAddons adds an empty string only for a browserId with no pattern, since an empty
        // regex matches only empty text; removing it leaves such a browser with an empty set and
        // error BSP_COM0027.
        addonsList.remove("");
        // Counts are taken after the set removes duplicates: 101 distinct ids fail with
        // BSP_COM0029, while 150 rows holding 100 distinct ids pass.
        if (addonsList.size() > 100) {
            throw new APIException("BSP_COM0029");
        }
        if (addonsList.size() == 0) {
            throw new APIException("BSP_COM0027");
        }
        JSONArray responseArr = new JSONArray();
        if (browserId == 3) {
            // One lookup fetches this customer's PluginGroups rows for the whole id set; the loop
            // below then searches that DataObject in memory instead of querying once per id.
            DataObject pluginsDO = DataAccess.get("PluginGroups", new Criteria(Column.getColumn("PluginGroups", "CLS_ID"), addonsList.toArray(), 8).and(new Criteria(Column.getColumn("PluginGroups", "CUSTOMER_ID"), customerID, 0)));

            Iterator iter = addonsList.iterator();
            DataObject dO = DataAccess.constructDataObject();
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            while (iter.hasNext()) {
                String id = (String) iter.next();
                JSONObject response = new JSONObject();
                Row plugins = pluginsDO.getRow("PluginGroups", new Criteria(Column.getColumn("PluginGroups", "CLS_ID"), id, 0));
                if (plugins == null) {
                    message.put("binary_type", 100);
                    // The new Binaries row goes into dO together with the PluginGroups row that
                    // takes its BINARY_ID, and both are written by the add below.
                    Row row = new BMPInvDataPopulator().constructBinariesRow(message);
                    plugins = new Row("PluginGroups");
                    plugins.set("CLS_ID", id);
                    plugins.set("PLUGIN_TYPE", "unknown");
                    plugins.set("PLUGIN_GROUP_ID", row.get("BINARY_ID"));
                    plugins.set("CUSTOMER_ID", customerId);
                    dO.addRow(row);
                    dO.addRow(plugins);
                } else {
                    response.put("id", id);
                    response.put("binary_id", plugins.get("PLUGIN_GROUP_ID"));
                    responseArr.put(response);
                }
            }
            DataAccess.add(dO);
            // Rows read back from dO after the add supply the new identifiers, appended after the
            // entries already known.
            Iterator iterator = dO.getRows("PluginGroups");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                JSONObject response = new JSONObject();
                response.put("id", row.get("CLS_ID"));
                response.put("binary_id", row.get("PLUGIN_GROUP_ID"));
                responseArr.put(response);
            }
        } else if (browserId == 1 || browserId == 5 || browserId == 1024 || browserId == 2 || browserId == 31) {
            // The same JSON object is reused for every identifier: Id is overwritten on each pass,
            // and binary_type stays set once the first new entry has been built.
            JSONObject extensionDetailsJSON = new JSONObject();
            extensionDetailsJSON.put("browser_type", message.getInt("BROWSER_TYPE"));
            extensionDetailsJSON.put("customer_id", CustomerInfoUtil.getInstance().getCustomerId());
            // The existing-row lookup also matches on browser type, so an ID already stored for
            // another browser is treated as new here.
            DataObject extensionsDO = getExtensionAppIds(addonsList, extensionDetailsJSON);

            Iterator iter = addonsList.iterator();
            DataObject dO = DataAccess.constructDataObject();
            while (iter.hasNext()) {
                String id = (String) iter.next();
                JSONObject response = new JSONObject();
                extensionDetailsJSON.put("Id", id);
                Row extensionRow = extensionsDO.getRow("ExtensionGroups", new Criteria(Column.getColumn("ExtensionGroups", "ID"), id, 0));
                if (extensionRow == null) {
                    // populate turns extensionDetailsJSON into the group row, which then takes the
                    // new Binaries id as EXTENSION_GROUP_ID and the customer id as CUSTOMER_ID.
                    extensionRow = BMPInvDataPopulator.getInstance().populate("com.me.bmp.server.inv.util.ExtensionMapper", extensionDetailsJSON);
                    // binary_type is put after populate, so the first populate call sees no
                    // binary_type and later calls see 7.
                    extensionDetailsJSON.put("binary_type", 7);
                    Row row = BMPInvDataPopulator.getInstance().constructBinariesRow(extensionDetailsJSON);
                    extensionRow.set("EXTENSION_GROUP_ID", row.get("BINARY_ID")); //No I18N
                    extensionRow.set("CUSTOMER_ID", extensionDetailsJSON.get("customer_id"));
                    dO.addRow(row);
                    dO.addRow(extensionRow);
                } else {
                    response.put("id", id);
                    response.put("extension_group_id", extensionRow.get("EXTENSION_GROUP_ID"));
                    response.put("binary_id", extensionRow.get("EXTENSION_GROUP_ID"));
                    responseArr.put(response);
                }

            }
            // All new Binaries and ExtensionGroups rows for the file are persisted here in one
            // update.
            DataAccess.update(dO);
            Iterator iterator = dO.getRows("ExtensionGroups");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                JSONObject response = new JSONObject();
                // extension_group_id and binary_id both carry EXTENSION_GROUP_ID, matching the
                // entries built for known extensions above.
                response.put("id", row.get("ID"));
                response.put("extension_group_id", row.get("EXTENSION_GROUP_ID"));
                response.put("binary_id", row.get("EXTENSION_GROUP_ID"));
                responseArr.put(response);
            }
        }

        return responseArr;
    }

    /**
     * Checks an uploaded add-on list and returns the distinct identifiers from its first column.
     * The file must be within the size limit, be detected as text/csv or text/plain, and, if it
     * has any line, start with a header whose first cell is Identifier. Every later non-empty
     * first cell must fully match the pattern for browserId, or BSP_COM0024 is thrown; blank first
     * cells are skipped and other columns are ignored.
     */
    public HashSet validateAddons(String filePath, int browserId) throws Exception {
        // Files whose reported size exceeds 31457280 are rejected before any content is read.
        if (ApiFactoryProvider.getFileAccessAPI().getFileSize(filePath) > 31457280L) {
            throw new APIException(Response.Status.BAD_REQUEST, null, "bmp.api.error.file_size_exceeded");
        }
        InputStream fileInputStream = ApiFactoryProvider.getFileAccessAPI().readFile(filePath);
        Tika tika = new Tika();
        // The content type is detected from the file's bytes on a separate stream from the one
        // parsed below.
        String contentType = tika.detect(fileInputStream);
        if (!contentType.equalsIgnoreCase("text/csv") && !contentType.equalsIgnoreCase("text/plain")) {
            throw new APIException("BSP_COM0024");
        }
        InputStream inputStream = ApiFactoryProvider.getFileAccessAPI().getInputStream(filePath);
        boolean bomPresent = new BulkWebDomainImport().isBOMPresent(ApiFactoryProvider.getFileAccessAPI().getInputStream(filePath));
        boolean isUTFencoding = new BulkWebDomainImport().isUTFencoding(ApiFactoryProvider.getFileAccessAPI().getInputStream(filePath));
        // A file that is not UTF-8, or that starts with a BOM, is only logged; parsing continues
        // and the bytes are still decoded as UTF-8.
        if (!isUTFencoding || (isUTFencoding && bomPresent)) {
            logger.log(Level.WARNING, "encode_error CSV file not utf-8 encoded");
        }
        InputStreamReader is = new InputStreamReader(inputStream, "UTF-8");
        BufferedReader reader = new BufferedReader(is);
        BSPCSVReader csvReader = new BSPCSVReader(reader);

        HashSet<String> addonList = new HashSet<>();
        String regex = "";
        // Pattern.matches requires the whole trimmed cell to match. Browsers 1, 5, 31 and 1024
        // need exactly 32 lowercase letters, and 3 needs a braced 8-4-4-4-12 group of uppercase
        // letters and digits. Browser 2 accepts that braced form in either case, or text
        // containing @ with at least one character after it.
        if (browserId == 1 || browserId == 5 || browserId == 1024 || browserId == 31) {
            regex = "^[a-z]{32}";
        } else if (browserId == 3) {
            regex = "^\\{[A-Z0-9]{8}-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{12}\\}";
        } else if (browserId == 2) {
            regex = "\\{[a-zA-Z0-9]{8}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{12}\\}|[a-zA-Z0-9-._]*@[a-zA-Z0-9-._]+";
        }
        try {
            if (csvReader.hasNext) {
                String[] firstLine = csvReader.readNext();
                // A file with no lines returns an empty set; otherwise a missing first row or a
                // first cell other than Identifier, ignoring case, fails with BSP_COM0024.
                if (firstLine == null || !firstLine[0].trim().equalsIgnoreCase("Identifier")) {
                    throw new APIException("BSP_COM0024");
                }
                while (csvReader.hasNext) {

                    String[] str = csvReader.readNext();
                    if (str != null) {
                        // For browser 1, a row abcdefghijklmnopqrstuvwxyzabcdef,x adds the
                        // 32-letter id, a blank cell is skipped, and ABC throws BSP_COM0024, so no
                        // ids are returned at all.
                        if (Pattern.matches(regex, str[0].trim())) {
                            addonList.add(str[0].trim());
                        } else if (!str[0].trim().equals("")) {
                            throw new APIException("BSP_COM0024");
                        }
                    } else {
                        // A null row marks the end of input, so hasNext is cleared to leave the
                        // loop.
                        csvReader.hasNext = false;
                    }
                }
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (reader != null) {
                // Closing the BufferedReader also closes the parsed stream beneath it, on both
                // success and failure.
                reader.close();
            }
        }
        return addonList;
    }

    /**
     * Loads every column of this customer's ExtensionGroups rows whose ID is in appIds and whose
     * BROWSER_TYPE equals browser_type from the JSON, for in-memory lookup by addAddOnsList. An id
     * stored for another browser or another customer is not returned, so the caller treats it as
     * new.
     */
    public DataObject getExtensionAppIds(HashSet appIds, JSONObject extensionDetailsJSON) throws JSONException, DataAccessException {
        SelectQuery sq1 = new SelectQueryImpl(new Table("ExtensionGroups"));
        Criteria cr1 = new Criteria(Column.getColumn("ExtensionGroups", "ID"), appIds.toArray(), QueryConstants.IN);
        Criteria browserType = new Criteria(Column.getColumn("ExtensionGroups", "BROWSER_TYPE"), extensionDetailsJSON.get("browser_type"), QueryConstants.EQUAL);
        Criteria customerCriteria = new Criteria(Column.getColumn("ExtensionGroups", "CUSTOMER_ID"), extensionDetailsJSON.get("customer_id"), QueryConstants.EQUAL);
        sq1.setCriteria(cr1.and(browserType).and(customerCriteria));
        sq1.addSelectColumn(Column.getColumn("ExtensionGroups", "*"));
        DataObject dataObject1 = BSPUtil.getPersistence().get(sq1);
        return dataObject1;
    }

}
