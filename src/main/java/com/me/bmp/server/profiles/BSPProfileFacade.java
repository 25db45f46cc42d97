/*
 * Backs the profile API by turning request JSON into profile, configuration and distribution
 * handler calls, and by running its own queries for lists, summaries and checks. Many changing
 * methods first confirm through validateIfProfileFound that the profile belongs to the current
 * customer and is not in trash. They then read the profile's recent collection id and refuse to
 * edit when that collection's PROFILE_COLLECTION_STATUS is 110, the value these methods treat as
 * published. Payload methods wrap the caller's payload in a configuration JSON carrying
 * CURRENT_CONFIG, CONFIG_ID, BEAN_NAME, TABLE_NAME and CONFIG_TYPE, and then read the stored
 * result back through getPayload or getProfile. Association, disassociation and trash moves write
 * a one-line security log in a finally block, so the log is written on success and on failure.
 */
package com.me.bmp.server.profiles;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.api.paging.PagingUtil;
import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.server.config.BMPConfigUtil;
import com.me.bmp.server.config.BMPProfileAssociateHandler;
import com.me.bmp.server.config.BMPProfileConfigHandler;
import com.me.bmp.server.config.BMPProfileUtil;
import com.me.bmp.server.config.ConfigRetriever;
import com.me.bmp.server.constants.BMPProfileConstant;
import com.me.bmp.server.inv.datachangelistener.InventoryDataChangeListener;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.server.util.BSPMetaDataUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.BMPCriteria;
import com.me.bmp.util.JSONUtil;
import com.me.bmp.util.defaultvalues.BMPDefaults;
import com.me.bmp.webclient.formbean.BMPDefaultFormBean;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class has no fields. Handler and utility objects are created or fetched inside each method,
 * so an instance keeps no state between calls. Methods that need the customer read it from
 * CustomerInfoUtil at the time they run.
 */
public class BSPProfileFacade {
    
    /**
     * Associates one or more profiles with groups, then writes one event-log entry per profile. A
     * non-zero profile_id takes priority over PROFILE_IDS. If it is absent, PROFILE_IDS must be
     * present, or getJSONArray throws JSONException and the caller gets IAM0017. On success the
     * security log records the IDs and a 'success' status. If a later step fails, the log holds
     * whatever IDs were already gathered and has no status.
     */
    public void associateProfilesToGroups(JSONObject message) throws APIException{
        JSONObject logData = new JSONObject();
        try {
            // optInt and optLong return 0 for a missing key, so 0 is turned into null below to
            // mean 'not given'. A request with profile_id 0 is therefore handled like one with no
            // profile_id, and version_id 0 reaches the handler as null.
            Integer version = message.optInt("version_id");
            Long profileID = message.optLong("profile_id");
            profileID = profileID==0 ? null : profileID;
            version = version==0 ? null : version;
            HashSet<Long> profileSet=null;
            if(profileID!=null) {
                // At this point profile_id is known to be present and non-zero, so getLong cannot
                // fail and the set holds exactly that one id.
                profileSet = new HashSet<Long>(Arrays.asList(new Long[]{message.getLong("profile_id")}));
            } else {
                profileSet = new HashSet<Long>(JSONUtil.getInstance().convertLongJSONArrayTOList(message.getJSONArray("PROFILE_IDS")));
            }
            // Groups are gathered into a HashSet, so a group id repeated in the request is
            // associated and counted only once.
            HashSet<Long> resourceSet = new BSPUtil().parseGroupsFromJSON(message);
            List groupList = new ArrayList(resourceSet);
            List profileList = new ArrayList(profileSet);
            logData.put("Profile IDs", profileList);
            logData.put("Group IDs", groupList);
            // Association runs before any event-log entry is built. If it throws, no event-log
            // entries are written, and the security log gets no 'success' status.
            new BSPProfileToGroupsDistributionHandler().associateProfile(profileSet, version, resourceSet);
            String sEventLogRemarksKey = "";
            JSONObject logEntryJSON = new JSONObject();
            logEntryJSON.put("customer_id",CustomerInfoUtil.getInstance().getCustomerId());
            logEntryJSON.put("resources",groupList);
            logEntryJSON.put("event_id",50052);
            logEntryJSON.put("user_name", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
            String resourceOrGroupName = null;
            // With exactly one group, the log message is that group's resource name under the
            // singular remarks key. With any other count, including zero, the message is the count
            // as text, for example '3' for three groups, under the plural key.
            if(groupList.size() == 1){
                resourceOrGroupName = ResourceDataProvider.getResourceName((Long)groupList.get(0));
                logEntryJSON.put("message",resourceOrGroupName);
                sEventLogRemarksKey = "bmp.actionlog.profilemgmt.association_group_success";
            }
            else{
                resourceOrGroupName = String.valueOf(groupList.size());
                logEntryJSON.put("message",resourceOrGroupName);
                sEventLogRemarksKey = "bmp.actionlog.profilemgmt.association_groups_success";
            }
            logEntryJSON.put("remarks",sEventLogRemarksKey);
            // One logEntryJSON is reused for every profile, and only profile_id is overwritten
            // before each call. For profiles {5, 9}, two entries are written that differ only in
            // profile_id.
            Iterator itr = profileSet.iterator();
            while(itr.hasNext()){
                logEntryJSON.put("profile_id",(Long)itr.next());
                BMPProfileAssociateHandler.getInstance().addProfileActionEventLogEntry(logEntryJSON);
            }
            logData.put("Status", "success");
        } catch (JSONException e) {
            throw new APIException("IAM0017");
        } catch(APIException e){
            throw e;
        }
        catch (Exception e) {
            throw new APIException("IAM0003");
        } finally {
            SecurityOneLineLogger.log("Browser_Security", "Policy_Group_Associate", String.valueOf(logData), Level.INFO);
        }
    }
    /**
     * Returns true when the id is mapped to the current customer in ProfileToCustomerRel.
     * IS_MOVED_TO_TRASH is not checked here, so a trashed profile still counts as accessible. A
     * DataAccessException is logged and answered with false, so a database failure looks the same
     * to the caller as a profile with no access.
     */
    public boolean validateIfProfileAccessibleByUser(Long profileId) {
        try {
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("Profile"));
            sQuery.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
            sQuery.addSelectColumn(Column.getColumn("Profile", "PROFILE_ID"));
            Criteria profileCriteria = new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Criteria customerCriteria = new Criteria(
                    Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            sQuery.setCriteria(profileCriteria.and(customerCriteria));
            DataObject dO = DataAccess.get(sQuery);
            // The query selects only PROFILE_ID under the id and customer filters, so any returned
            // row means the mapping exists.
            if (dO == null || dO.isEmpty()) {
                return false;
            }
            return true;
        } catch (DataAccessException ex) {
            Logger.getLogger("BMPProfileAPILogger").log(Level.SEVERE, " *** Exception while validating profile *** ", ex);
            return false;
        }
    }
    
    /**
     *
     * @param profileset found profile-set
     */
    public void validateIfProfileFound(HashSet<Long> profileset) {
        // Requires every id to be an untrashed profile of the current customer by comparing the
        // number of matching rows with the set size. For {4, 7} where 7 is in trash, the count is
        // 1, not 2, so NOT_FOUND is thrown with the plural message. Because the ids arrive as a
        // set, a repeated id cannot raise the expected size. An APIException is logged and
        // rethrown as is; any other failure is logged and becomes GENERIC0005.
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Profile"));
            query.addJoin(new Join("Profile","ProfileToCustomerRel",new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"},Join.INNER_JOIN));
            Criteria cri = new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileset.toArray(new Long[profileset.size()]), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("Profile", "IS_MOVED_TO_TRASH"), false, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("ProfileToCustomerRel","CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL));
            query.setCriteria(cri);
            int recordCount = DBUtil.getRecordActualCount(query, "Profile", "PROFILE_ID");
            if (recordCount != profileset.size()) {
                throw new APIException(Response.Status.NOT_FOUND, null, profileset.size()==1 ?
                    I18N.getMsg("bmp.profiles.profileNotFound") : I18N.getMsg("bmp.profiles.profilesNotFound"));
            }
            // This second query reads the distinct PLATFORM_TYPE values of the same untrashed
            // profiles. It lets an operation that spans several profiles insist that they all
            // target one platform.
            List<Integer> platformList = DBUtil.getDistinctColumnValue("Profile", "PLATFORM_TYPE",
                    new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileset.toArray(new Long[profileset.size()]), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("Profile", "IS_MOVED_TO_TRASH"), false, QueryConstants.EQUAL)));
            platformList.remove("-1");
            // More than one distinct platform among the profiles gives BAD_REQUEST with the
            // platformNotSame message. For example, two profiles with PLATFORM_TYPE 1 and 2 are
            // rejected together.
            if(platformList.size() > 1) {
                throw new APIException(Response.Status.BAD_REQUEST, null,
                        I18N.getMsg("bmp.profiles.platformNotSame"));
            }
        }catch (APIException ex) {
            Logger.getLogger("BMPProfileAPILogger").log(Level.SEVERE, null, ex);
            throw ex;
        } catch (Exception ex) {
            Logger.getLogger("BMPProfileAPILogger").log(Level.SEVERE, null, ex);
            throw new APIException("GENERIC0005");
        }
    }
    
    /**
     * Converts the array to a set and requires each distinct site id to exist in Sites. Duplicates
     * are collapsed first, so [3, 3] needs only one matching row. If the count differs from the
     * set size, BAD_REQUEST is thrown. Conversion errors propagate as the declared Exception.
     */
    public void validateSiteId(JSONArray data) throws Exception{
    	HashSet<Long> siteSet = new HashSet<Long>(JSONUtil.getInstance().convertLongJSONArrayTOList(data));
    	Criteria crit = new Criteria(Column.getColumn("Sites", "SITE_ID"),siteSet.toArray(new Long[siteSet.size()]), QueryConstants.IN);
    	int recordCnt = DBUtil.getRecordActualCount("Sites", "SITE_ID", crit);
    	if(recordCnt!=siteSet.size()){
    		throw new APIException(Response.Status.BAD_REQUEST, null,
                    "");
    	}
    }

    /**
     * Undoes group associations for one or more profiles. It follows associateProfilesToGroups
     * step for step, but uses event id 50053 and the dis_association remarks keys. Its error
     * mapping also differs: SyMException gives GENERIC0005, JSONException gives IAM0003, and any
     * other exception is first written as the security-log status and then reported as IAM0003.
     */
    public void disassociateProfilesToGroups(JSONObject message) throws APIException{
        JSONObject logData = new JSONObject();
        try {
            Integer version = message.optInt("version_id");
            Long profileID = message.optLong("profile_id");
            profileID = profileID==0 ? null : profileID;
            version = version==0 ? null : version;
            HashSet<Long> profileSet=null;
            if(profileID!=null) {
                profileSet = new HashSet<Long>(Arrays.asList(new Long[]{message.getLong("profile_id")}));
            } else {
                profileSet = new HashSet<Long>(JSONUtil.getInstance().convertLongJSONArrayTOList(message.getJSONArray("PROFILE_IDS")));
            }
            HashSet<Long> resourceSet = new BSPUtil().parseGroupsFromJSON(message);
            List groupList = new ArrayList(resourceSet);
            List profileList = new ArrayList(profileSet);
            logData.put("Profile IDs", profileList);
            logData.put("Group IDs", groupList);
            // Disassociation completes before event-log entries are written, so a failure here
            // produces no event-log entries.
            new BSPProfileToGroupsDistributionHandler().disassociateProfile(profileSet, version, resourceSet);
            String sEventLogRemarksKey = "";
            JSONObject logEntryJSON = new JSONObject();
            logEntryJSON.put("customer_id",CustomerInfoUtil.getInstance().getCustomerId());
            logEntryJSON.put("resources",groupList);
            logEntryJSON.put("event_id",50053);
            logEntryJSON.put("user_name", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
            String resourceOrGroupName = null;
            if(groupList.size() == 1){
                resourceOrGroupName = ResourceDataProvider.getResourceName((Long)groupList.get(0));
                logEntryJSON.put("message",resourceOrGroupName);
                sEventLogRemarksKey = "bmp.actionlog.profilemgmt.dis_association_group_success";
            }
            else{
                resourceOrGroupName = String.valueOf(groupList.size());
                logEntryJSON.put("message",resourceOrGroupName);
                sEventLogRemarksKey = "bmp.actionlog.profilemgmt.dis_association_groups_success";
            }
            logEntryJSON.put("remarks",sEventLogRemarksKey);
            // The same shared logEntryJSON is used, with only profile_id changing between calls.
            Iterator itr = profileSet.iterator();
            while(itr.hasNext()){
                logEntryJSON.put("profile_id",(Long)itr.next());
                BMPProfileAssociateHandler.getInstance().addProfileActionEventLogEntry(logEntryJSON);
            }
            logData.put("Status", "success");
        } catch (SyMException e) {
            throw new APIException("GENERIC0005");
        } catch (JSONException e) {
            throw new APIException("IAM0003");
        }
        catch(APIException e) {
            throw e;
        } catch (Exception e) {
            // The exception text becomes the Status field. The finally block then logs it, so the
            // security log shows why the disassociation failed.
            logData.put("Status", e.getMessage());
            throw new APIException("IAM0003");
        } finally {
            SecurityOneLineLogger.log("Browser_Security", "Policy_Group_Disassociate", String.valueOf(logData), Level.INFO);
        }
    }
    
    /**
     * @param parameter
     * @return JSONObject
     * @throws APIException 
     */
    public JSONObject getProfilesList(JSONObject parameter) throws Exception {
        // Lists the current customer's profiles one page at a time. A single SelectQuery is first
        // run as a distinct PROFILE_ID count to build the paging block. The count column is then
        // swapped for the detail columns, the page range and an ascending sort on PROFILE_ID are
        // applied, and the rows are read into 'profiles'. The sort keeps page boundaries stable
        // between calls.
        JSONObject response = new JSONObject();
        PagingUtil pagingUtil = BSPAPIUtil.getNewInstance().getPagingParams(parameter);
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Profile"));
        sq.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("ProfileToCustomerRel", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));
        // Because these are inner joins, a profile missing a ProfileToCollection, CollectionStatus
        // or RecentProfileToColln row is left out of both the count and the list.
        sq.addJoin(new Join("Profile", "ProfileToCollection", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"},Join.INNER_JOIN));
        sq.addJoin(new Join("ProfileToCollection","CollectionStatus", new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
        sq.addJoin(new Join("ProfileToCollection","RecentProfileToColln", new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        Criteria customerCriteria = new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        boolean isTrash = false;
        // 'trash' is read as a string and parsed with Boolean.parseBoolean. Only 'true', in any
        // case, selects trashed profiles, and any other text selects untrashed ones. A non-string
        // value fails the cast.
        if (parameter.has("trash")) {
            isTrash = Boolean.parseBoolean((String) parameter.get("trash"));
        }
        Criteria cr = new Criteria(new Column("Profile", "IS_MOVED_TO_TRASH"), isTrash, QueryConstants.EQUAL).and(customerCriteria);
        // For MSP setups the query also joins LoginUserCustomerMapping. The list is then limited
        // to customers mapped to the logged-in user as well as the current customer.
        if (CustomerInfoUtil.getInstance().isMSP()) {
            sq.addJoin(new Join("CustomerInfo", "LoginUserCustomerMapping", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));
            Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            cr = cr.and(new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userId, QueryConstants.EQUAL));
        }
        // An empty search string adds no filter. Otherwise PROFILE_NAME must contain the search
        // value.
        if (parameter.has("search") && !parameter.get("search").toString().equalsIgnoreCase("")) {
            cr = cr.and(new Criteria(new Column("Profile", "PROFILE_NAME"), parameter.get("search"), QueryConstants.CONTAINS,false));
        }
        if (parameter.has("platform_type")) {
        	String platformType = (String) parameter.get("platform_type");
        	// platform_type '1' matches rows whose PLATFORM_TYPE is 1 or -1. Any other value, for
        	// example '2', matches only that value. The value must be a string, or the cast throws
        	// before the query runs.
        	if(platformType.equals("1")) { // To fetch profile of universal type based on platform                        
        		String[] platformTypeArray = {"1","-1"};
        		cr = cr.and(new Criteria(new Column("Profile", "PLATFORM_TYPE"),platformTypeArray, QueryConstants.IN));
        	} else {
        		cr = cr.and(new Criteria(new Column("Profile", "PLATFORM_TYPE"), parameter.get("platform_type"), QueryConstants.EQUAL));
        	}
        }
        // Only the presence of 'published' matters, not its value. Even published=false limits the
        // list to collections whose status is 110.
        if (parameter.has("published")) {
            if (cr != null) {
                cr = cr.and(new Criteria(new Column("CollectionStatus", "PROFILE_COLLECTION_STATUS"),
                                110, QueryConstants.EQUAL));
            } else {
                cr = new Criteria(new Column("CollectionStatus", "PROFILE_COLLECTION_STATUS"),
                                110, QueryConstants.EQUAL);
            }
        }
        // 'type' is a comma-separated list, so '64001,64002' becomes an IN filter on those two
        // PROFILE_TYPE values. Without 'type', the types in BSP_DEFAULT_PROFILE_EXCLUDE are left
        // out instead.
        if (parameter.has("type")) {
            String str = parameter.getString("type");
            String[] arr = str.split(",");
            if(cr!=null) {
                cr = cr.and(new Criteria(new Column("Profile", "PROFILE_TYPE"), arr, QueryConstants.IN));
            } else {
                cr = new Criteria(new Column("Profile", "PROFILE_TYPE"), arr, QueryConstants.IN);
            }
        } else {
            cr = cr.and(new Criteria(new Column("Profile", "PROFILE_TYPE"), BMPProfileConstant.BSP_DEFAULT_PROFILE_EXCLUDE, QueryConstants.NOT_IN));
        }
        // The value under 'criteria' is cast to Criteria, so it only works when the caller placed
        // a Criteria object in the JSON. Any other value throws ClassCastException outside the try
        // block, and the exception reaches the caller unwrapped.
        if(parameter.has("criteria")){
        	cr = cr.and((Criteria)parameter.get("criteria"));
        }
        Connection conn = null;
        JSONArray selectedProfileArray = new JSONArray();
        JSONObject pagingJSON = new JSONObject();
        DataSet ds = null;
        try {
            if (cr != null) {
                // Every listed profile must also have a PROFILE_TYPE above 64000. This condition
                // is ANDed with any 'type' filter, so a requested type of 64000 or less matches
                // nothing.
                cr = cr.and(new Criteria(new Column("Profile", "PROFILE_TYPE"), 64000, QueryConstants.GREATER_THAN));
                sq.setCriteria(cr);
            }
            sq.addSelectColumn(Column.getColumn("Profile", "PROFILE_ID").distinct().count());
            int count = DBUtil.getRecordCount(sq);
            // When the count is 0, no paging block is added, and the response carries only an
            // empty 'profiles' array.
            if (count != 0) {
                pagingJSON = pagingUtil.getPagingJSON(count);
                if (pagingJSON != null) {
                    response.put("paging", pagingJSON);
                }
            }
            // The aggregate count column must be removed before the detail columns are added.
            // Otherwise the second run would mix a count with per-row columns.
            sq.removeSelectColumn(Column.getColumn("Profile", "PROFILE_ID").distinct().count());
            sq.addSelectColumn(Column.getColumn("Profile", "PROFILE_ID"));
            sq.addSelectColumn(Column.getColumn("Profile", "PROFILE_NAME"));
            sq.addSelectColumn(Column.getColumn("Profile", "PROFILE_TYPE"));
            sq.addSelectColumn(Column.getColumn("Profile", "PLATFORM_TYPE"));
            sq.addSelectColumn(Column.getColumn("CollectionStatus", "PROFILE_COLLECTION_STATUS"));
            sq.setRange(new Range(pagingUtil.getStartIndex(), pagingUtil.getLimit()));
            sq.addSortColumn(new SortColumn("Profile", "PROFILE_ID", true));
            RelationalAPI rapi = RelationalAPI.getInstance();
            conn = rapi.getConnection();
            ds = rapi.executeQuery(sq, conn);
            while (ds.next()) {
                JSONObject profile = new JSONObject();
                profile.put("profileid", ds.getValue("PROFILE_ID"));
                profile.put("profilename", ds.getValue("PROFILE_NAME"));
                profile.put("profiletype", ds.getValue("PROFILE_TYPE"));
                profile.put("platform_type", ds.getValue("PLATFORM_TYPE"));
                profile.put("profilestatus", ds.getValue("PROFILE_COLLECTION_STATUS"));
                selectedProfileArray.put(profile);
            }
            response.put("profiles", selectedProfileArray);
            return response;
        } catch (Exception ex) {
            throw new APIException("GENERIC0005");
        } finally {
            new BSPUtil().closeDataSetAndConnection(ds, conn);
        }
    }
    
    /**
     * Return profile summary like associated targets, applied targets, etc.,
     * @param message request holding the profile id
     * @return summary details of the profile
     */
    public JSONObject getProfileSummary(JSONObject message) throws JSONException, SQLException {
        
        // Gathers counters for one profile, each from its own query on one shared connection:
        // targets still on an older collection, distinct targets overall and per CollnToResources
        // STATUS, associated devices and groups, timestamps, latest version and published state. A
        // counter whose query returns no row is simply absent from the result. The connection is
        // closed in finally.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
        sq.addJoin(new Join("RecentProfileForResource", "CollnToResources",new String[]{"COLLECTION_ID","RESOURCE_ID"},new String[]{"COLLECTION_ID","RESOURCE_ID"},Join.INNER_JOIN));
        sq.addJoin(new Join("RecentProfileForResource", "ManagedResourceBsp",new String[]{"RESOURCE_ID"},new String[]{"MANAGED_RESOURCE_ID"},Join.INNER_JOIN));
        // getRBCAQuery adds the role-based filters as sq's criteria. Those criteria are read back
        // and folded into cr a few lines below.
        RBCAUtil.getInstance().getRBCAQuery(sq);                            //select query altered for applying rbca
        SelectQuery associatedGroups = new SelectQueryImpl(Table.getTable("CustomGroup"));
        associatedGroups.addJoin(new Join("CustomGroup", "RecentProfileForGroup", new String[]{"RESOURCE_ID"},new String[]{"GROUP_ID"}, Join.INNER_JOIN));
        SelectQuery associatedDevices = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
        associatedDevices.addJoin(new Join("RecentProfileForResource", "ManagedResourceBsp",new String[]{"RESOURCE_ID"},new String[]{"MANAGED_RESOURCE_ID"},Join.INNER_JOIN));
        Long profileID = message.optLong("profile_id");
        // Ownership is checked before any counting query runs. A missing profile_id reaches this
        // check as 0 because optLong returns 0 for a missing key.
        BSPUtil.getInstance().validateProfileCustomerMapping(Arrays.asList(new Long[]{profileID}));
        
        SelectQuery profile = new SelectQueryImpl(Table.getTable("Profile"));
        // res limits devices to INSTALLATION_STATUS 22 with MANAGED_STATUS 61. It applies to the
        // target counts and the associated-device count, but not to yet_to_update_devices.
        Criteria res =new Criteria(new Column("ManagedResourceBsp","INSTALLATION_STATUS"),22, QueryConstants.EQUAL).and(
                                new Criteria(new Column("ManagedResourceBsp","MANAGED_STATUS"),61, QueryConstants.EQUAL));
        Criteria cr = new Criteria(new Column("RecentProfileForResource","PROFILE_ID"), profileID, QueryConstants.EQUAL).and(res);
        if(sq.getCriteria()!=null) {
            cr = cr.and(sq.getCriteria());
        }
        Criteria cr1 = new Criteria(new Column("RecentProfileForResource","PROFILE_ID"), profileID, QueryConstants.EQUAL);
        Criteria cr2 = new Criteria(new Column("RecentProfileForGroup","PROFILE_ID"), profileID, QueryConstants.EQUAL);
        Criteria prof = new Criteria(new Column("Profile","PROFILE_ID"), profileID, QueryConstants.EQUAL);
        profile.setCriteria(prof);
        associatedDevices.setCriteria(cr1.and(res));
        associatedGroups.setCriteria(cr2);
        RBCAUtil.getInstance().getRBCAQuery(associatedGroups);
        RBCAUtil.getInstance().getRBCAQuery(associatedDevices);
        
        
        
        // Each criterion pairs one CollnToResources STATUS with an output key. For example, STATUS
        // 6 is counted as applied_target, 12 as yet_to_apply and 7 as failed.
        Criteria yetToAplly = new Criteria(new Column("CollnToResources","STATUS"),12, QueryConstants.EQUAL);
        Criteria applied = new Criteria(new Column("CollnToResources", "STATUS"), 6, QueryConstants.EQUAL);
        Criteria failed = new Criteria(new Column("CollnToResources", "STATUS"), 7, QueryConstants.EQUAL);
        Criteria inprogress = new Criteria(new Column("CollnToResources", "STATUS"), 3, QueryConstants.EQUAL);
        Criteria notificationSent = new Criteria(new Column("CollnToResources", "STATUS"), 18, QueryConstants.EQUAL);
        Criteria notApplicable = new Criteria(new Column("CollnToResources", "STATUS"), 8, QueryConstants.EQUAL);
        Criteria incomplete = new Criteria(new Column("CollnToResources", "STATUS"), 9, QueryConstants.EQUAL);
        Connection conn = null;
        JSONObject profileSummary = new JSONObject();
        try {
            // The published collection comes from RecentPubProfileToColln. A device or group
            // counts as yet to update when its recent row points to a different collection. For
            // example, if the published collection is 40, a device whose recent row holds 38 is
            // counted.
            Long collectionID = (Long)DBUtil.getValueFromDB("RecentPubProfileToColln","PROFILE_ID", profileID, "COLLECTION_ID");
            SelectQuery undeployedResources = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
            undeployedResources.addJoin(new Join("RecentProfileForResource", "ManagedResourceBsp",new String[]{"RESOURCE_ID"},new String[]{"MANAGED_RESOURCE_ID"},Join.INNER_JOIN));
            Criteria resourceCri = new Criteria(Column.getColumn("RecentProfileForResource", "COLLECTION_ID"), collectionID,
                    QueryConstants.NOT_EQUAL);
            undeployedResources.setCriteria(cr1.and(resourceCri));
            Column resCol = new Column("RecentProfileForResource", "RESOURCE_ID").distinct().count();
            resCol.setColumnAlias("COUNT");
            undeployedResources.addSelectColumn(resCol);
            // RBCA filtering is added to the undeployed-device count after its criteria are set,
            // so it combines with cr1 and the collection filter.
            RBCAUtil.getInstance().getRBCAQuery(undeployedResources);
            
            SelectQuery undeployedGroups = new SelectQueryImpl(Table.getTable("RecentProfileForGroup"));
            undeployedGroups.addJoin(new Join("RecentProfileForGroup", "CustomGroup",new String[]{"GROUP_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
            Criteria groupCri = new Criteria(Column.getColumn("RecentProfileForGroup", "COLLECTION_ID"), collectionID, QueryConstants.NOT_EQUAL);
            undeployedGroups.setCriteria(cr2.and(groupCri));
            Column grpCol = new Column("RecentProfileForGroup", "GROUP_ID").distinct().count();
            grpCol.setColumnAlias("COUNT");
            undeployedGroups.addSelectColumn(grpCol);
            
            RelationalAPI rapi = RelationalAPI.getInstance();
            conn = rapi.getConnection();
            DataSet ds = rapi.executeQuery(undeployedResources, conn);
            if (ds.next()) {
                profileSummary.put("yet_to_update_devices", ds.getValue("COUNT"));
                ds.close();
            }
            ds = rapi.executeQuery(undeployedGroups, conn);
            if (ds.next()) {
                profileSummary.put("yet_to_update_groups", ds.getValue("COUNT"));
                ds.close();
            }
            
            // The RBCA criteria that getRBCAQuery put on sq were already folded into cr above.
            // Only now is sq's criteria replaced, so moving this line before
            // cr = cr.and(sq.getCriteria()) would drop the RBCA filter from every target count.
            sq.setCriteria(cr);
            // Counting distinct RESOURCE_ID means a device that appears more than once in
            // CollnToResources for the profile still counts once.
            Column alltarget = new Column("CollnToResources","RESOURCE_ID").distinct().count();
            alltarget.setColumnAlias("COUNT");
            sq.addSelectColumn(alltarget);
            profile.addSelectColumn(new Column("Profile", "*"));
            ds = rapi.executeQuery(sq, conn);
            if (ds.next()) {
                profileSummary.put("all_target", ds.getValue("COUNT"));
                ds.close();
            }
            
            
            // appliedsq and the later query variables all refer to sq itself, not to copies. Each
            // setCriteria replaces the previous filter with one status criterion ANDed with cr. cr
            // still carries the profile, device-state and RBCA conditions, so the status filters
            // never pile up.
            SelectQuery appliedsq = sq;
            appliedsq.setCriteria(applied.and(cr));
            ds = rapi.executeQuery(appliedsq, conn);
            if (ds.next()) {
                profileSummary.put("applied_target", ds.getValue("COUNT"));
                ds.close();
            }
            SelectQuery yettoapply = sq;
            yettoapply.setCriteria(yetToAplly.and(cr));
            ds = rapi.executeQuery(yettoapply, conn);
            if (ds.next()) {
                profileSummary.put("yet_to_apply", ds.getValue("COUNT"));
                ds.close();
            }
            SelectQuery failedSq = sq;
            failedSq.setCriteria(failed.and(cr));
            ds = rapi.executeQuery(failedSq, conn);
            if (ds.next()) {
                profileSummary.put("failed", ds.getValue("COUNT"));
                ds.close();
            }
            SelectQuery notificationSentSq = sq;
            notificationSentSq.setCriteria(notificationSent.and(cr));
            ds = rapi.executeQuery(notificationSentSq, conn);
            if (ds.next()) {
                profileSummary.put("notification_sent", ds.getValue("COUNT"));
                ds.close();
            }
            SelectQuery notApplicableSq = sq;
            notApplicableSq.setCriteria(notApplicable.and(cr));
            ds = rapi.executeQuery(notApplicableSq, conn);
            if (ds.next()) {
                profileSummary.put("not_applicable", ds.getValue("COUNT"));
                ds.close();
            }
            SelectQuery inProgress = sq;
            inProgress.setCriteria(inprogress.and(cr));
            ds = rapi.executeQuery(inProgress, conn);
            if (ds.next()) {
                profileSummary.put("inprogress", ds.getValue("COUNT"));
                ds.close();
            }
            SelectQuery inComplete = sq;
            inComplete.setCriteria(incomplete.and(cr));
            ds = rapi.executeQuery(inComplete, conn);
            if (ds.next()) {
                profileSummary.put("incomplete", ds.getValue("COUNT"));
                ds.close();
            }
            // These counts are not distinct; each matching RecentProfileForGroup or
            // RecentProfileForResource row adds one.
            Column asgrp=new Column("RecentProfileForGroup","PROFILE_ID").count();
            asgrp.setColumnAlias("COUNT");
            associatedGroups.addSelectColumn(asgrp);
            Column asdv=new Column("RecentProfileForResource","PROFILE_ID").count();
            asdv.setColumnAlias("COUNT");
            associatedDevices.addSelectColumn(asdv);
            ds = rapi.executeQuery(associatedDevices, conn);
            if (ds.next()) {
                profileSummary.put("associated_devices", ds.getValue("COUNT"));
                ds.close();
            }
            
            ds = rapi.executeQuery(associatedGroups, conn);
            if (ds.next()) {
                profileSummary.put("associated_groups", ds.getValue("COUNT"));
                ds.close();
            }
            
            ds = rapi.executeQuery(profile, conn);
            if (ds.next()) {
                // Creation and modification times are stored as long epoch values and formatted
                // with the default time format.
                profileSummary.put("created_time",DateTimeUtil.longdateToString((Long)ds.getValue("CREATION_TIME"),BMPDefaults.defaultTimeFormat));
                profileSummary.put("modified_time",DateTimeUtil.longdateToString((Long)ds.getValue("LAST_MODIFIED_TIME"),BMPDefaults.defaultTimeFormat));
                ds.close();
            }
            // latest_version is the highest PROFILE_VERSION over all of the profile's collections,
            // published or not.
            profileSummary.put("latest_version", (Integer)DBUtil.getMaxOfValue("ProfileToCollection","PROFILE_VERSION", new Criteria(Column.getColumn("ProfileToCollection", "PROFILE_ID"),
                        profileID, QueryConstants.EQUAL)));
            Boolean is_published = false;
            // is_published looks at the recent collection, not at the recent published one used
            // for the yet-to-update counts. It is true only when that collection's status equals
            // 110.
            Long collectionID1 = BSPProfileHandler.getRecentProfileCollectionID(profileID);
            int currentCollectionStatus = (int)DBUtil.getValueFromDB("CollectionStatus", "COLLECTION_ID", collectionID1, "PROFILE_COLLECTION_STATUS");
            if(currentCollectionStatus == 110) {
                is_published = true;
            }
            profileSummary.put("is_published",is_published);
        } catch (Exception ex) {
            throw new APIException("GENERIC0005");
        }finally{
                if(conn != null) {
                    conn.close();
                }
        }
        return profileSummary;
    }
    
    /**
     * Turns a configuration DataObject into {label: fields}. The CONFIG_ID on the first ConfigData
     * row picks the form-bean class through ConfigRetriever. That class is created reflectively,
     * so it needs a public no-argument constructor. The result always has exactly one key.
     */
    private JSONObject DOToJSON(DataObject dO) throws Exception{
        JSONObject json = new JSONObject();
        Integer configId = (Integer)dO.getRow("ConfigData").get("CONFIG_ID");
            BMPDefaultFormBean bean = (BMPDefaultFormBean) Class.forName(ConfigRetriever.getBeanName(configId))
				.newInstance();
            JSONObject temp = bean.DOToJSONObject(dO, configId);
            json.put(BMPConfigUtil.getConfigLabel(configId),temp);
        return json;
    }
    
    /**
     * Returns {"payloads": [item]} for a single configuration data item of the profile's recent
     * collection. Internal keys are renamed for the API: CONFIG_ID becomes payload_type and
     * CONFIG_DATA_ITEM_ID becomes payload_id, CONFIG_TYPE is removed, and Config_label is added.
     * Exceptions other than SyMException, JSONException and APIException are logged at INFO, and
     * the method then returns an empty object.
     */
    public JSONObject getPayload(JSONObject message) {
        JSONObject profileDetails = new JSONObject();
        try {
            Long profileID = message.getLong("profile_id");
            Long collectionID = BSPProfileHandler.getRecentProfileCollectionID(profileID);
            Long configDataItemID = message.getLong("payload_id");
            validateIfProfileFound(new HashSet<Long>(Arrays.asList(new Long[]{profileID})));
            
            JSONObject configDetails = BMPProfileConfigHandler.getConfigDetailsForConfigDataItem(configDataItemID);
            // The item's collection must equal the recent collection; Objects.equals handles null
            // on either side. A payload id from an older collection, or an unknown id that yields
            // no details, gives NOT_FOUND.
            if(configDetails.length() == 0 || !Objects.equals(collectionID, configDetails.opt("COLLECTION_ID"))){
                throw new APIException(Response.Status.NOT_FOUND, null, "Payload not found");
            }
            String configLabel = configDetails.getString("LABEL");
            JSONArray payloads = new JSONArray();
            if(collectionID != null){
                        DataObject DO = BMPConfigUtil.getConfigDataItemsDO(configDetails.getInt("CONFIG_ID"), configDataItemID);
                        JSONObject payloadJSON = DOToJSON(DO);
                        if(payloadJSON.has(configLabel)){
                            JSONObject temp = payloadJSON.getJSONObject(configLabel);
                            if(temp.has("CONFIG_ID")) {
                                JSONUtil.renameKey(temp, "CONFIG_ID", "payload_type");
                            }
                            if(temp.has("CONFIG_DATA_ITEM_ID")) {
                                JSONUtil.renameKey(temp, "CONFIG_DATA_ITEM_ID", "payload_id");
                            }
                            if(temp.has("CONFIG_TYPE")) {
                                temp.remove("CONFIG_TYPE");
                            }
                            temp.put("Config_label",configLabel);
                            payloads.put(temp);
                        }
            }
            profileDetails.put("payloads", payloads);
        } catch (SyMException e) {
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, null, e.getMessage());
        } catch (JSONException e) {
            throw new APIException("IAM0003");
        }
        catch(APIException e) {
            throw e;
        }
        catch (Exception e) {
            Logger.getLogger("BMPProfileConfigLogger").log(Level.INFO, "Exception in getting payload details",e);
        }
        return profileDetails;
    }
    
    /**
     * Replaces one payload of an unpublished profile and returns it through getPayload. The
     * caller's message is changed: collection_id is added, and its PAYLOADS object gets the bean,
     * table, config and item metadata. That object is then passed on as the configuration body. A
     * published recent collection, status 110, gives CONFLICT.
     */
    public JSONObject modifyPayload(JSONObject message) {
        try {
            Long profileID = message.getLong("profile_id");
            
            Long collectionID = BSPProfileHandler.getRecentProfileCollectionID(profileID);
            message.put("collection_id", collectionID);
            Long configDataItemID = message.getLong("payload_id");
            validateIfProfileFound(new HashSet<Long>(Arrays.asList(new Long[]{profileID})));
            int currentCollectionStatus = (int)DBUtil.getValueFromDB("CollectionStatus", "COLLECTION_ID", collectionID, "PROFILE_COLLECTION_STATUS");
            if(currentCollectionStatus == 110) {
                throw new APIException(Response.Status.CONFLICT, null, I18N.getMsg("bmp.profile.modifyFailed"));
            }
            JSONObject configDetails = BMPProfileConfigHandler.getConfigDetailsForConfigDataItem(configDataItemID);
            // An unknown payload id leaves COLLECTION_ID absent, so opt returns null, which
            // differs from the recent collection id and gives NOT_FOUND.
            if(!Objects.equals(collectionID, configDetails.opt("COLLECTION_ID"))){
                throw new APIException(Response.Status.NOT_FOUND, null, "Payload not found");
            }
            String configLabel = configDetails.getString("LABEL");
            JSONObject individualPayloadJSON = new JSONObject();
            individualPayloadJSON.put("CURRENT_CONFIG", configLabel);
            individualPayloadJSON.put("CONFIG_NAME", configLabel);
            individualPayloadJSON.put("CONFIG_ID", configDetails.getInt("CONFIG_ID"));
            individualPayloadJSON.put("COLLECTION_ID", collectionID);
            individualPayloadJSON.put("APP_CONFIG", false);
            String beanName = ConfigRetriever.getInstance().getBeanName(configDetails.getInt("CONFIG_ID"));
            
            JSONObject tempJSON = message.getJSONObject("PAYLOADS");
            tempJSON.put("BEAN_NAME", beanName);
            tempJSON.put("CURRENT_CONFIG", configLabel);
            tempJSON.put("CONFIG_ID", configDetails.getInt("CONFIG_ID"));
            tempJSON.put("CONFIG_NAME",configLabel);
            // CONFIG_TYPE 3 is the same value that createProfile and addPayload set on new
            // payloads.
            tempJSON.put("CONFIG_TYPE", 3);
            tempJSON.put("TABLE_NAME", ConfigRetriever.getInstance().tablemapper.get(configDetails.getInt("CONFIG_ID")));
            tempJSON.put("CONFIG_DATA_ITEM_ID",configDataItemID);
            individualPayloadJSON.put(configLabel,tempJSON);
            BMPProfileConfigHandler.addOrModifyConfiguration(individualPayloadJSON);
        } catch (SyMException e) {
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, null, e.getMessage());
        } catch (JSONException e) {
            throw new APIException("IAM0003");
        }
        catch(APIException e) {
            throw e;
        }
        catch (Exception e) {
            Logger.getLogger("BMPProfileConfigLogger").log(Level.INFO, "Exception in modifying payload details",e);
        }
        // getPayload runs even when an unexpected exception was only logged above. It re-validates
        // the profile and returns whatever is now stored.
        return getPayload(message);
    }
    
    /**
     * Builds the profile view from the profile bean map, then adds platform_type, latest_version
     * (1 when the profile has no collection rows) and latest_published_version ('--' when none is
     * found). It also adds every configuration of the bean's COLLECTION_ID as a payload. A
     * SyMException gives INTERNAL_SERVER_ERROR; every other failure, including a missing
     * profile_id, gives IAM0003.
     */
    public JSONObject getProfile(JSONObject message){
        try {
            Long profileId = (Long)message.getLong("profile_id");
            HashSet set = new HashSet();
            set.add(profileId);
            JSONObject profileDetails = JSONUtil.mapToJSON(
                                            BSPProfileHandler.getProfileBeanMap(profileId, CustomerInfoUtil.getInstance().getCustomerId()));
            profileDetails.put("platform_type",(new BMPProfileUtil()).getPlatformType(profileId));
            Integer latestVersion = (Integer)DBUtil.getMaxOfValue("ProfileToCollection","PROFILE_VERSION", new Criteria(Column.getColumn("ProfileToCollection", "PROFILE_ID"),
                        profileId, QueryConstants.EQUAL));
            Integer latestPublishedVersion = null;
            try {
                // The published-version lookup has its own try, so any exception it throws leaves
                // the value null, shown as '--', and does not fail the whole call.
                latestPublishedVersion = (Integer) ((Properties) BMPProfileUtil.getInstance().getPublishedCollectionDetailsForProfile(new Long[]{profileId}).get(0)).get("PROFILE_VERSION");
            } 
            catch (Exception e) {
            }
            profileDetails.put("latest_version", latestVersion == null ? 1 :latestVersion);
            profileDetails.put("latest_published_version", latestPublishedVersion == null ? "--" : latestPublishedVersion);
            JSONArray payloads = new JSONArray();
            // getLong throws JSONException when the bean map has no COLLECTION_ID, so such a
            // profile ends in IAM0003.
            Long collectionID = profileDetails.getLong("COLLECTION_ID");
            if(collectionID != null){
                         List<DataObject> DOList = BMPConfigUtil.getConfigurations(collectionID);
                         Iterator<DataObject> DOIterator = DOList.iterator();
                         while(DOIterator.hasNext()){
                            DataObject DO = DOIterator.next();
                            JSONObject payloadJSON = DOToJSON(DO);
                            // DOToJSON returns one label per DataObject. Each payload here gets
                            // CONFIG_NAME set to that label, where getPayload adds Config_label
                            // instead.
                            Iterator<String> keyIterator = payloadJSON.keys();
                            while(keyIterator.hasNext()){
                                String key = keyIterator.next();
                                JSONObject temp = payloadJSON.getJSONObject(key);
                                temp.put("CONFIG_NAME",key);
                                if(temp.has("CONFIG_ID")) {
                            	JSONUtil.renameKey(temp, "CONFIG_ID", "payload_type");
                                }
                                if(temp.has("CONFIG_DATA_ITEM_ID")) {
                                    JSONUtil.renameKey(temp, "CONFIG_DATA_ITEM_ID", "payload_id");
                                }
                                if(temp.has("CONFIG_TYPE")) {
                                    temp.remove("CONFIG_TYPE");
                                }
                                payloads.put(temp);
                            }
                            
                         }
            }
            profileDetails.put("payloads", payloads);
            return profileDetails;
        } catch (SyMException e) {
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, null, e.getMessage());
        } catch (JSONException e) {
            throw new APIException("IAM0003");
        }
        catch (Exception e) {
            throw new APIException("IAM0003");
        }
    }
    
    /**
     * Creates a profile and its payloads from the caller's JSON, which is changed in place because
     * json and message are the same object. PLATFORM_TYPE defaults to '1'. SECURITY_TYPE is 1 for
     * 'ios' in any case and -1 otherwise. Lowercase 'scope' is copied to SCOPE, with 0 by default.
     * Unexpected exceptions are logged, and getProfile then runs on a JSON that may lack
     * profile_id.
     */
    public JSONObject createProfile(JSONObject message){
        JSONObject messageJSON = new JSONObject();
        try{
            String platformName = message.optString("PLATFORM_TYPE","1");
            JSONObject json = message;
            json.put("PROFILE_TYPE", message.getInt("PROFILE_TYPE"));
            json.put("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
            json.put("CREATED_BY", DMUserHandler.getDCUserID(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
            json.put("LAST_MODIFIED_BY", DMUserHandler.getDCUserID(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
            json.put("SECURITY_TYPE", -1);
            if(platformName.equalsIgnoreCase("ios")){
                json.put("SECURITY_TYPE", 1);
            }
            json.put("SCOPE", json.optInt("scope",0));
            // COLLECTION_ID and later PROFILE_ID are read from json with getLong after this call.
            // The call must therefore leave both keys in json, or a JSONException turns into
            // IAM0003.
            BMPProfileConfigHandler.addProfileCollection(json);
            
            Long collectionID = json.getLong("COLLECTION_ID");
            if(message.has("PAYLOADS")) {
            JSONObject payloadJSON = message.getJSONObject("PAYLOADS");
            // APPLICABLE_BROWSERS is taken out of PAYLOADS before the keys are walked. Otherwise
            // it would be handled as a configuration label; it is kept on json for
            // addOrUpdatePayloadBrowser.
            if(payloadJSON.has("APPLICABLE_BROWSERS")) {
            	json.put("APPLICABLE_BROWSERS",payloadJSON.remove("APPLICABLE_BROWSERS"));
            }
            Iterator<String> keyIterator = payloadJSON.keys();
            while(keyIterator.hasNext()){
                String key = keyIterator.next();
                JSONObject individualPayloadJSON = new JSONObject();
                individualPayloadJSON.put("CURRENT_CONFIG",key);
                individualPayloadJSON.put("COLLECTION_ID",collectionID);
                individualPayloadJSON.put("APP_CONFIG", false);
                JSONObject tempPayloadJSON = payloadJSON.getJSONObject(key);
                // Each remaining PAYLOADS key must be a configuration label known to
                // ConfigRetriever. That label resolves to the config id, and through the id to the
                // bean class and table.
                int configId = ConfigRetriever.getInstance().getConfigID(key);
                tempPayloadJSON.put("CONFIG_ID", configId);
                tempPayloadJSON.put("CONFIG_NAME",key);
                tempPayloadJSON.put("BEAN_NAME",ConfigRetriever.getInstance().getBeanName(configId));
                tempPayloadJSON.put("TABLE_NAME",ConfigRetriever.getInstance().tablemapper.get(configId));
                tempPayloadJSON.put("CONFIG_TYPE", 3);
                tempPayloadJSON.put("CURRENT_CONFIG",key);
                // payloadJSON.getJSONObject(key) returns the same object as tempPayloadJSON, so
                // the metadata just added travels with the payload.
                individualPayloadJSON.put(key,payloadJSON.getJSONObject(key));
                BMPProfileConfigHandler.addOrModifyConfiguration(individualPayloadJSON);
            	}
        }
            BMPProfileConfigHandler.addOrUpdatePayloadBrowser(json);
            messageJSON.put("profile_id", json.getLong("PROFILE_ID"));
        } catch (SyMException e) {
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, null, e.getMessage());
        } catch (JSONException e) {
            throw new APIException("IAM0003");
        } catch (APIException e){
            throw e;
        }
        catch (Exception e) {
            Logger.getLogger("BMPProfileConfigLogger").log(Level.INFO, "Exception in creating profile",e);
        }
        return getProfile(messageJSON);
    } 
    
    /**
     * Publishes the profile's recent collection. A positive CUSTOMER_ID in the request is used
     * only if ProfileToCustomerRel maps the profile to it, otherwise NOT_FOUND. A missing or
     * non-positive value, for example 0, falls back to the current customer. An already published
     * collection, status 110, gives CONFLICT.
     */
    public void publishProfile(JSONObject message) throws JSONException, Exception {
        Long profileID = message.getLong("profile_id");
        validateIfProfileFound(new HashSet<Long>(Arrays.asList(new Long[]{profileID})));
        Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        JSONObject jsonObject = new JSONObject();
        Long customerId = -1L;
        if(message.has("CUSTOMER_ID")){
            customerId = (Long)message.getLong("CUSTOMER_ID");
        }
        if(customerId == null || customerId <= 0){
            customerId = CustomerInfoUtil.getInstance().getCustomerId();
        } else {
            Criteria profileCustomerCri = new Criteria(Column.getColumn("ProfileToCustomerRel", "PROFILE_ID"), profileID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            if(DBUtil.getRecordActualCount("ProfileToCustomerRel", "PROFILE_ID", profileCustomerCri) == 0) {
                throw new APIException(Response.Status.NOT_FOUND, null, I18N.getMsg("bmp.profiles.profileNotFound"));
            }
        }
        jsonObject.put("CUSTOMER_ID",customerId);
        Long collectionID = BSPProfileHandler.getRecentProfileCollectionID(profileID);
        int currentCollectionStatus = (int)DBUtil.getValueFromDB("CollectionStatus", "COLLECTION_ID", collectionID, "PROFILE_COLLECTION_STATUS");
        if(currentCollectionStatus == 110) {
            throw new APIException(Response.Status.CONFLICT, null, "Profile already published.");
        }
        jsonObject.put("COLLECTION_ID", collectionID);
        jsonObject.put("PROFILE_ID", profileID);
        jsonObject.put("PLATFORM_TYPE", BMPProfileUtil.getInstance().getPlatformType(profileID));
        jsonObject.put("APP_CONFIG",false);
        if(userId == null || userId <=0) {
            // With no logged-in user id, the first USER_ID row that AaaUser returns becomes
            // LAST_MODIFIED_BY. The query has no filter or ordering.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            DataObject dataObject = DataAccess.get(sq);
            if(dataObject != null && !dataObject.isEmpty()) {
                userId = (Long) dataObject.getFirstValue("AaaUser", "USER_ID");
            }
        }
        jsonObject.put("LAST_MODIFIED_BY", userId);
        BMPProfileConfigHandler.publishProfile(jsonObject);	
    }
    
    /**
     * Clones a profile whose recent collection is published; an unpublished one, any status other
     * than 110, gives CONFLICT. The cloning details are read for that collection and stored as a
     * new collection, and the configurations are copied from the old collection id to the new one.
     * The response comes from getProfile with the request's profile_id.
     */
    public JSONObject cloneProfile(JSONObject message) throws Exception{
        Long profileId = message.getLong("profile_id");
        validateIfProfileFound(new HashSet<Long>(Arrays.asList(new Long[]{profileId})));
        Long collectionID = BSPProfileHandler.getRecentProfileCollectionID(profileId);
        int currentCollectionStatus = (int)DBUtil.getValueFromDB("CollectionStatus", "COLLECTION_ID", collectionID, "PROFILE_COLLECTION_STATUS");
        if(currentCollectionStatus != 110) {
            throw new APIException(Response.Status.CONFLICT, null, "Cannot clone unpublished profile.");
        }
        JSONObject profileDetails = BMPProfileConfigHandler.getProfileDetailsForCloning(collectionID,CustomerInfoUtil.getInstance().getCustomerId());
        Long clonedCollectionID = BSPProfileHandler.addOrUpdateProfileCollectionDO(profileDetails);
        BMPProfileConfigHandler.cloneConfigurations(collectionID, clonedCollectionID);
        return getProfile(message);
    }
    
    /**
     * Adds a new payload to an unpublished profile. The configuration id comes from
     * PAYLOADS.PAYLOAD_TYPE and is turned into a label. The handler stores the configuration,
     * browser applicability is updated with the recent collection id, and the new item is returned
     * through getPayload. The caller's message is changed on the way: collection_id, COLLECTION_ID
     * and payload_id are added.
     */
    public JSONObject addPayload(JSONObject message) throws Exception{
        Long profileID = message.getLong("profile_id");
        Long collectionID = BSPProfileHandler.getRecentProfileCollectionID(profileID);
        message.put("collection_id", collectionID);
        validateIfProfileFound(new HashSet<Long>(Arrays.asList(new Long[]{profileID})));
        int currentCollectionStatus = (int)DBUtil.getValueFromDB("CollectionStatus", "COLLECTION_ID", collectionID, "PROFILE_COLLECTION_STATUS");
        if(currentCollectionStatus == 110) {
            throw new APIException(Response.Status.CONFLICT, null, I18N.getMsg("bmp.profile.modifyFailed"));
        }
        int configID = message.getJSONObject("PAYLOADS").getInt("PAYLOAD_TYPE");
        message.remove("PAYLOAD_TYPE");
        
        String configLabel = BMPConfigUtil.getConfigLabel(configID);
        
        JSONObject individualPayloadJSON = new JSONObject();
        individualPayloadJSON.put("CURRENT_CONFIG", configLabel);
        individualPayloadJSON.put("CONFIG_NAME", configLabel);
        individualPayloadJSON.put("CONFIG_ID", configID);
        individualPayloadJSON.put("COLLECTION_ID", collectionID);
        individualPayloadJSON.put("APP_CONFIG", false);
        String beanName = ConfigRetriever.getInstance().getBeanName(configID);
            
        JSONObject tempJSON = message.getJSONObject("PAYLOADS");
        tempJSON.put("BEAN_NAME", beanName);
        tempJSON.put("CURRENT_CONFIG", configLabel);
        tempJSON.put("CONFIG_NAME",configLabel);
        tempJSON.put("CONFIG_ID",configID);
        tempJSON.put("TABLE_NAME", ConfigRetriever.getInstance().tablemapper.get(configID));
        tempJSON.put("CONFIG_TYPE", 3);
        individualPayloadJSON.put(configLabel,tempJSON);
        BMPProfileConfigHandler.addOrModifyConfiguration(individualPayloadJSON);
        JSONObject browserJSON = message;
        browserJSON.put("COLLECTION_ID",collectionID);
        BMPProfileConfigHandler.addOrUpdatePayloadBrowser(browserJSON);
        // individualPayloadJSON.get throws when the key is missing. This line therefore relies on
        // addOrModifyConfiguration having written CONFIG_DATA_ITEM_ID into the object passed to
        // it.
        message.put("payload_id", individualPayloadJSON.get("CONFIG_DATA_ITEM_ID"));
        return getPayload(message);
    }
    
    /**
     * The device version of group disassociation. It parses devices instead of groups, calls the
     * device distribution handler and uses the device remarks keys with event id 50053. Its error
     * mapping: SyMException gives INTERNAL_SERVER_ERROR, JSONException is logged and gives
     * IAM0003, and other exceptions are written as the security-log status.
     */
    public void disassociateProfilesToDevices(JSONObject message) {
        JSONObject logData = new JSONObject();
        try {
            Integer version=message.optInt("version_id",0);
            Long profileID=message.optLong("profile_id",0);
            profileID=(profileID==0)?null:profileID;
            version = version==0 ? null : version;
            HashSet<Long> profileSet=null;
            if(profileID!=null) {
                profileSet = new HashSet<Long>(Arrays.asList(new Long[]{message.getLong("profile_id")}));
            } else {
                profileSet = new HashSet<Long>(JSONUtil.getInstance().convertLongJSONArrayTOList(message.getJSONArray("PROFILE_IDS")));
            }
            HashSet<Long> resourceSet = new BSPUtil().parseDevicesFromJSON(message);
            List profileList = new ArrayList(profileSet);
            List resourceList = new ArrayList(resourceSet);
            logData.put("Profile IDs", profileList);
            logData.put("Resource IDs", resourceList);
            new BSPProfilesToDeviceDistributionHandler().disassociateProfile(profileSet, version, resourceSet);
            String sEventLogRemarksKey = "";
            JSONObject logEntryJSON = new JSONObject();
            logEntryJSON.put("customer_id",CustomerInfoUtil.getInstance().getCustomerId());
            logEntryJSON.put("resources",resourceList);
            logEntryJSON.put("event_id",50053);
            logEntryJSON.put("user_name", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
            String resourceOrGroupName = null;
            // One device gives its resource name as the message. Any other count, for example '2',
            // gives the number under the plural devices key.
            if(resourceList.size() == 1){
                resourceOrGroupName = ResourceDataProvider.getResourceName((Long)resourceList.get(0));
                logEntryJSON.put("message",resourceOrGroupName);
                sEventLogRemarksKey = "bmp.actionlog.profilemgmt.dis_association_device_success";
            }
            else{
                resourceOrGroupName = String.valueOf(resourceList.size());
                logEntryJSON.put("message",resourceOrGroupName);
                sEventLogRemarksKey = "bmp.actionlog.profilemgmt.dis_association_devices_success";
            }
            logEntryJSON.put("remarks",sEventLogRemarksKey);
            Iterator itr = profileSet.iterator();
            while(itr.hasNext()){
                logEntryJSON.put("profile_id",(Long)itr.next());
                BMPProfileAssociateHandler.getInstance().addProfileActionEventLogEntry(logEntryJSON);
            }
            logData.put("Status", "success");
        } catch (SyMException e) {
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, null, e.getMessage());
        } catch (JSONException e) {
            Logger.getLogger("BMPProfileConfigLogger").log(Level.INFO, "Exception in getting resource id",e);
            throw new APIException("IAM0003");
        }
        catch(APIException e){
        	throw e;
        }
        catch (Exception e) {
            logData.put("Status", e.getMessage());
            throw new APIException("IAM0003");
        } finally {
            SecurityOneLineLogger.log("Browser_Security", "Policy_Device_Disassociate", String.valueOf(logData), Level.INFO);
        }
    }
    
    /**
     * The device version of group association, with event id 50052 and the association_device
     * remarks keys. Association runs before any event-log entry, and the security log in finally
     * records the profile and resource IDs. Its error mapping matches
     * disassociateProfilesToDevices.
     */
    public void associateProfilesToDevices(JSONObject message) throws APIException { 
        JSONObject logData = new JSONObject();
        try {
            Integer version=message.optInt("version_id",0);
            Long profileID=message.optLong("profile_id",0);
            profileID=(profileID==0)?null:profileID;
            version = version==0 ? null : version;
            HashSet<Long> profileSet=null;
            if(profileID!=null) {
                profileSet = new HashSet<Long>(Arrays.asList(new Long[]{profileID}));
            } else {
                profileSet = new HashSet<Long>(JSONUtil.getInstance().convertLongJSONArrayTOList(message.getJSONArray("PROFILE_IDS")));
            }
            HashSet<Long> resourceSet = new BSPUtil().parseDevicesFromJSON(message);
            List resourceList = new ArrayList(resourceSet);
			List profileList = new ArrayList(profileSet);
            logData.put("Profile IDs", profileList);
            logData.put("Resource IDs", resourceList);
            new BSPProfilesToDeviceDistributionHandler().associateProfile(profileSet, version, resourceSet);
            String sEventLogRemarksKey = "";
            JSONObject logEntryJSON = new JSONObject();
            logEntryJSON.put("customer_id",CustomerInfoUtil.getInstance().getCustomerId());
            logEntryJSON.put("resources",resourceList);
            logEntryJSON.put("event_id",50052);
            logEntryJSON.put("user_name", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
            String resourceOrGroupName = null;
            if(resourceList.size() == 1){
                resourceOrGroupName = ResourceDataProvider.getResourceName((Long)resourceList.get(0));
                logEntryJSON.put("message",resourceOrGroupName);
                sEventLogRemarksKey = "bmp.actionlog.profilemgmt.association_device_success";
            }
            else{
                resourceOrGroupName = String.valueOf(resourceList.size());
                logEntryJSON.put("message",resourceOrGroupName);
                sEventLogRemarksKey = "bmp.actionlog.profilemgmt.association_devices_success";
            }
            logEntryJSON.put("remarks",sEventLogRemarksKey);
            Iterator itr = profileSet.iterator();
            while(itr.hasNext()){
                logEntryJSON.put("profile_id",(Long)itr.next());
                BMPProfileAssociateHandler.getInstance().addProfileActionEventLogEntry(logEntryJSON);
            }
            logData.put("Status", "success");
        } catch (SyMException e) {
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, null, e.getMessage());
        } catch (JSONException e) {
            Logger.getLogger("BMPProfileConfigLogger").log(Level.INFO, "Exception in getting resource id",e);
            throw new APIException("IAM0003");
        }
        catch(APIException e) {
        	throw e;
        }
        catch (Exception e) {
            logData.put("Status", e.getMessage());
            throw new APIException("IAM0003");
        } finally {
            SecurityOneLineLogger.log("Browser_Security", "Policy_Device_Associate", String.valueOf(logData), Level.INFO);
        }
    }
    
    /**
     * Validates the profile and then passes the caller's whole message to modifyProfileCollection.
     * The message has PROFILE_ID and LAST_MODIFIED_BY added first, so any other fields in the
     * request travel along to the handler.
     */
    public void modifyProfile(JSONObject message) {
        try {
            Long profileID = message.getLong("profile_id");
            validateIfProfileFound(new HashSet<Long>(Arrays.asList(new Long[]{profileID})));
            message.put("PROFILE_ID",profileID);
            message.put("LAST_MODIFIED_BY", DMUserHandler.getDCUserID(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
            BMPProfileConfigHandler.modifyProfileCollection(message);
        } catch (SyMException e) {
             throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, null, e.getMessage());
        } catch (JSONException e) {
            Logger.getLogger("BMPProfileConfigLogger").log(Level.INFO, "Exception in modifying policy",e);
            throw new APIException("IAM0003");
        }
        catch(APIException e) {
            throw e;
        }
        catch (Exception e) {
            Logger.getLogger("BMPProfileConfigLogger").log(Level.INFO, "Exception in modifying policy",e);
            throw new APIException("IAM0003");
        }
    }
    
    /**
     * Deletes profiles for good after checking that they belong to the customer. Ids are joined
     * into a comma list in HashSet order, so {3, 8} gives '3,8' or '8,3'. If isProfileDeleteSafe
     * says false, the deletion is refused with IAM0007 unless the request sets 'criteria' to true,
     * which forces it.
     */
    public void deletePermenantly(JSONObject message) throws Exception{
        Long profileID = message.has("profile_id") ? (Long)message.getLong("profile_id") : null;
        HashSet<Long> profileSet=null;
        if(profileID!=null) {
            profileSet = new HashSet<Long>(Arrays.asList(new Long[]{profileID}));
        } else {
            profileSet = new HashSet<Long>(JSONUtil.getInstance().convertLongJSONArrayTOList(message.getJSONArray("PROFILE_IDS")));
        }
        BSPUtil.getInstance().validateProfileCustomerMapping(Arrays.asList(profileSet.toArray()));
        Iterator<Long> iterator = profileSet.iterator();
        StringBuilder builder = new StringBuilder();
        if(iterator.hasNext()){
            builder.append(iterator.next());
        }
        while(iterator.hasNext()){
            builder.append(","+iterator.next());
            
        }
        // The same comma string drives both the safety check and the deletion request, so both act
        // on the same ids.
        boolean safe = isProfileDeleteSafe(builder.toString());
        if(!safe && !message.optBoolean("criteria",false)) {
            throw new APIException("IAM0007",new String[] {"Profile(s) are not safe to be deleted"});
        }
        JSONObject request = new JSONObject();
        request.put("profileIDs", builder.toString());
        request.put("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
        request.put("LOGIN_ID", DMUserHandler.getLoginId());
        BMPProfileUtil.getInstance().deleteProfile(request);
    }
    
    public void deletePayload(JSONObject message){
        try {
            
            // A JSONException, such as a missing payload_id, is only logged, so the call returns
            // normally without deleting anything. An APIException from validation or the payload
            // check reaches the caller.
            Long profileID = (Long)message.getLong("profile_id");
            Long collectionID = BSPProfileHandler.getRecentProfileCollectionID(profileID);
            Long configDataItemID = message.getLong("payload_id");
            validateIfProfileFound(new HashSet<Long>(Arrays.asList(new Long[]{profileID})));
            // A payload id that is unknown or not in the recent collection gives NOT_FOUND.
            // Otherwise the whole configuration with that label is deleted from the recent
            // collection.
            JSONObject configDetails = BMPProfileConfigHandler.getConfigDetailsForConfigDataItem(configDataItemID);
            if(configDetails.length() == 0 || !Objects.equals(collectionID, configDetails.opt("COLLECTION_ID"))){
                throw new APIException(Response.Status.NOT_FOUND, null, "Payload not found");
            }
            String configLabel = configDetails.getString("LABEL");
            BMPProfileConfigHandler.deleteConfiguration(collectionID, configLabel);
        } catch (SyMException e) {
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, null, e.getMessage());
        } catch (JSONException e) {
            Logger.getLogger("BMPProfileConfigLogger").log(Level.INFO, "Exception in deleting payload",e);
        }
    }
    
    /**
     * Reports true only when none of the listed profiles has a RecentProfileForResource row on a
     * ManagedComputer whose ManagedResourceBsp entry matches the managed criteria. For '3,8', a
     * single such row for profile 8 makes the answer false. Any exception is logged and also gives
     * false.
     */
    public boolean isProfileDeleteSafe(String profileIds) {
        boolean isProfileDeleteSafe = false;
        
        try {
            String[] sArrProfileID = profileIds.split(",");
            SelectQuery profileSafeQuery = new SelectQueryImpl(Table.getTable("Profile"));
            Join profileJoin = new Join("Profile", "RecentProfileForResource", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN);
            Join managedCompJoin = new Join("RecentProfileForResource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            Join managedResJoin = new Join("ManagedComputer", "ManagedResourceBsp", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_RESOURCE_ID"}, Join.INNER_JOIN);
            profileSafeQuery.addJoin(profileJoin);
            profileSafeQuery.addJoin(managedCompJoin);
            profileSafeQuery.addJoin(managedResJoin);
            profileSafeQuery.addSelectColumn(Column.getColumn("Profile", "PROFILE_ID"));
            Criteria profileIdCri = new Criteria(Column.getColumn("Profile", "PROFILE_ID"), sArrProfileID, QueryConstants.IN);
            Criteria managedDeviceStatusCri = BMPCriteria.getManagedCriteria();
            profileSafeQuery.setCriteria(profileIdCri.and(managedDeviceStatusCri));
            DataObject dObj = SyMUtil.getPersistence().get(profileSafeQuery);
            if (dObj.isEmpty()) {
                isProfileDeleteSafe = true;
            }
        } catch (Exception e) {
            Logger.getLogger("BMPProfileConfigLogger").log(Level.INFO,null, e);
        }
        return isProfileDeleteSafe;
    }
    
    /**
     * Moves untrashed profiles of the current customer to trash, reading either profile_id or the
     * lowercase profile_ids array. validateIfProfileFound runs first, so an unknown, foreign or
     * already trashed id stops the whole batch before anything moves. The security log records the
     * IDs and the outcome.
     */
    public void moveProfileToTrash(JSONObject message) throws Exception {
        JSONObject logData = new JSONObject();
        try {
            // Here the presence of profile_id decides, not its value, unlike the association
            // methods, which treat 0 as absent.
            Long profileID = message.has("profile_id") ? (Long)message.getLong("profile_id") : null;
            HashSet<Long> profileSet = null;
            if (profileID != null) {
                profileSet = new HashSet<Long>(Arrays.asList(new Long[]{profileID}));
            } else {
                profileSet = new HashSet<Long>(JSONUtil.getInstance().convertLongJSONArrayTOList(message.getJSONArray("profile_ids")));
            }
            validateIfProfileFound(profileSet);
            List profileList = new ArrayList();
            profileList.addAll(profileSet);
            logData.put("Profile IDs", profileList);
            new BMPProfileUtil().moveProfilesToTrash(profileList, CustomerInfoUtil.getInstance().getCustomerId());
            logData.put("Status", "success");
        }
        catch (Exception e) {
            // The exception message is recorded as the security-log status, and the failure is
            // passed on to the caller.
            logData.put("Status", e.getMessage());
            throw e;
        } finally {
            SecurityOneLineLogger.log("Browser_Security", "Policy_Delete", String.valueOf(logData), Level.INFO);
        } 
    }
 
    /**
     * Restores trashed profiles. Every id must be in trash and owned by the current customer, and
     * all must share one platform, before restoreProfilesFromTrash receives them as a
     * 'profile_ids' array.
     */
    public void restoreProfileFromTrash(JSONObject message) throws Exception {
        Long profileID = message.has("profile_id") ? (Long)message.getLong("profile_id") : null;
        HashSet<Long> profileSet = null;
        if (profileID != null) {
            profileSet = new HashSet<Long>(Arrays.asList(new Long[]{profileID}));
        } else {
            profileSet = new HashSet<Long>(JSONUtil.getInstance().convertLongJSONArrayTOList(message.getJSONArray("profile_ids")));
        }
        validateIfProfileFoundInTrash(profileSet);
        JSONArray profileIds = new JSONArray(profileSet);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("profile_ids", profileIds);
        new BMPProfileUtil().restoreProfilesFromTrash(jsonObject);
    }
    
    /**
     * Mirrors validateIfProfileFound with IS_MOVED_TO_TRASH true and the trash-specific not-found
     * messages. For {2, 5} where only 2 is in trash, the count is 1, so NOT_FOUND is thrown. More
     * than one distinct PLATFORM_TYPE gives BAD_REQUEST.
     */
    public void validateIfProfileFoundInTrash(HashSet<Long> profileset) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Profile"));
            query.addJoin(new Join("Profile","ProfileToCustomerRel",new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"},Join.INNER_JOIN));
            Criteria cri = new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileset.toArray(new Long[profileset.size()]), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("Profile", "IS_MOVED_TO_TRASH"), true, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("ProfileToCustomerRel","CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL));
            query.setCriteria(cri);
            int recordCount = DBUtil.getRecordActualCount(query, "Profile", "PROFILE_ID");
            if (recordCount != profileset.size()) {
                throw new APIException(Response.Status.NOT_FOUND, null, profileset.size()==1 ? 
                    I18N.getMsg("bmp.profiles.profileNotFoundInTrash") : I18N.getMsg("bmp.profiles.profilesNotFoundInTrash"));
            }
            List<Integer> platformList = DBUtil.getDistinctColumnValue("Profile", "PLATFORM_TYPE",
                    new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileset.toArray(new Long[profileset.size()]), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("Profile", "IS_MOVED_TO_TRASH"), true, QueryConstants.EQUAL)));
            if(platformList.size() > 1) {
                throw new APIException(Response.Status.BAD_REQUEST, null,
                        I18N.getMsg("bmp.profiles.platformNotSame"));
            }
        }catch (APIException ex) {
            Logger.getLogger(BSPProfileFacade.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        } catch (Exception ex) {
            Logger.getLogger(BSPProfileFacade.class.getName()).log(Level.SEVERE, null, ex);
            throw new APIException("GENERIC0005");
        }
    }
    
    
        /**
     * Remove uninstalled components profiles from db
     * @param resourceId resource id of device where the profile was applied
     * @throws DataAccessException 
     */
    public void removeUninstalledCompProfile(Long resourceId) throws DataAccessException{
        // For profiles whose PROFILE_TYPE lies strictly between 64000 and 65000, this removes one
        // resource's recent-profile rows, collection-to-resource rows and device command rows. It
        // then clears the resource's profile and inventory summaries and asks the inventory
        // listener to rebuild them. A type of 64500 qualifies; 65000 does not.
        com.adventnet.ds.query.Criteria profileCri = new com.adventnet.ds.query.Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), 64000, QueryConstants.GREATER_THAN).and(
                        new com.adventnet.ds.query.Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), 65000, QueryConstants.LESS_THAN));
        DeleteQuery dq = new DeleteQueryImpl("RecentProfileForResource");
        // The left join reaches Profile only to test PROFILE_TYPE. A row with no matching profile
        // has a null type, fails the range comparison and is kept.
        dq.addJoin(new Join("RecentProfileForResource", "Profile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
        dq.setCriteria(profileCri.and(new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)));
        DataAccess.delete(dq);
        
        dq = new DeleteQueryImpl("CollnToResources");
        dq.addJoin(new Join("CollnToResources", "ProfileToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        dq.addJoin(new Join("ProfileToCollection", "Profile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
        dq.setCriteria(profileCri.and(new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)));
        DataAccess.delete(dq);
        
        // Device commands are tied to a profile through MdCommands, MdCollectionCommand and
        // ProfileToCollection. Only commands whose collection belongs to a profile in the range
        // are deleted for this resource.
        dq = new DeleteQueryImpl("MdCommandsToDevice");
        dq.addJoin(new Join("MdCommandsToDevice", "MdCommands", new String[]{"COMMAND_ID"}, new String[]{"COMMAND_ID"}, Join.LEFT_JOIN));
        dq.addJoin(new Join("MdCommands", "MdCollectionCommand", new String[]{"COMMAND_ID"}, new String[]{"COMMAND_ID"}, Join.LEFT_JOIN));
        dq.addJoin(new Join("MdCollectionCommand", "ProfileToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        dq.addJoin(new Join("ProfileToCollection", "Profile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
        dq.setCriteria(profileCri.and(new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)));
        DataAccess.delete(dq);
        
                // Unlike the three deletes above, these summary deletes filter only by resource.
                // All of the resource's summary rows go before updateSpecificResourceInvSummary
                // recomputes them.
                DataAccess.delete("BSPResourceToProfileSummary",new Criteria(Column.getColumn("BSPResourceToProfileSummary", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
                JSONArray resourceArr = new JSONArray();
                resourceArr.put(resourceId);
                
                DataAccess.delete("BSPResourceInvSummary", new Criteria( new Column("BSPResourceInvSummary", "MANAGED_RESOURCE_ID"),resourceId, QueryConstants.EQUAL));
                (new InventoryDataChangeListener()).updateSpecificResourceInvSummary(resourceArr,true);
    }
    
    /**
     * Serves a stored logo as PNG bytes from <client data parent>/client-data/<current customer
     * id>/custom_logo/<file_id>/custom_logo.png. file_id is read outside the try, so a missing
     * file_id throws JSONException directly. Inside the try, a missing file, an unreadable image
     * or a write failure all end as NOT_FOUND.
     */
    public Response getCustomLogo(JSONObject requestJSON) {
            Long file_id = requestJSON.getLong("file_id");
        try {
            String filePath = BSPMetaDataUtil.getInstance().getClientDataParentDir() +File.separator+"client-data"+ File.separator + CustomerInfoUtil.getInstance().getCustomerId() + File.separator + "custom_logo" + File.separator + file_id + File.separator+"custom_logo.png";
            if(!ApiFactoryProvider.getFileAccessAPI().isFileExists(filePath)) {
                Logger.getLogger(BSPProfileFacade.class.getName()).log(Level.SEVERE, null, "File not found");
                throw new APIException(Response.Status.NOT_FOUND, null, "File not found");
            }
            // The image is decoded and encoded again as PNG, not streamed as raw bytes. If ImageIO
            // has no reader for the content, read returns null, write then throws, and the caller
            // gets NOT_FOUND.
            BufferedImage img = ImageIO.read(ApiFactoryProvider.getFileAccessAPI().readFile(filePath));
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ImageIO.write(img, "png", os);
            byte[] data = os.toByteArray();
            return Response.ok(data).build();
        } catch (Exception ex) {
            Logger.getLogger(BSPProfileFacade.class.getName()).log(Level.SEVERE, null, ex);
            throw new APIException(Response.Status.NOT_FOUND, null, "File not found");
        }
    }
}
