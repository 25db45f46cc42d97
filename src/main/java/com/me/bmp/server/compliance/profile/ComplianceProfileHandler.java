/*
 * Manages compliance profiles. Each profile's collection links through CollectionToCompliance to a
 * compliance ID, and that ID owns rows in CompliancePolicyRuleMapping that list its rule IDs.
 * createComplianceProfile creates a profile in a fixed order: add the profile collection, create
 * the ComplianceRepository row, map the rules, link the collection to the compliance ID, then
 * publish. The populate methods feed it a fixed type, name and rule list. modifyComplianceProfile
 * resolves the recent collection, then its compliance ID, then rewrites the rule mapping, while
 * getProfile, getRuleIDSForComplianceID and getProfilesList read the same chain back. Steps pass
 * data by writing keys into the shared JSONObject they receive.
 */
package com.me.bmp.server.compliance.profile;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.config.BMPProfileConfigHandler;
import com.me.bmp.server.config.BMPProfileUtil;
import com.me.bmp.server.profiles.BSPProfileFacade;
import com.me.bmp.server.profiles.BSPProfileHandler;
import com.me.bmp.util.BMPCriteria;
import com.me.bmp.util.JSONUtil;
import com.me.bmp.util.defaultvalues.BMPDefaults;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the Compliance Profile related operations
 */
public class ComplianceProfileHandler extends BSPProfileFacade {

    /**
     * Shared logger for failures that methods below log instead of, or before, throwing.
     */
    Logger complianceLogger = Logger.getLogger("ComplianceEngineLogger");

    /***
     * Fetching Compliance Profile Details and details of included rules
     *
     * @param jsonObject
     * @return
     */
    @Override
    public JSONObject getProfile(JSONObject jsonObject) {
        // Starts empty and is replaced once the bean map is read, so when a generic exception is
        // caught below the caller gets whatever was filled in so far.
        JSONObject returnJSONObject = new JSONObject();
        try {
            // A missing or non-numeric profile_id throws JSONException, which the catch below maps
            // to the IAM0003 APIException.
            final Long profileId = jsonObject.getLong("profile_id");

            //Validate if current user has access to profile
            HashSet set = new HashSet();
            set.add(profileId);
            // Called before any profile data is read.
            validateIfProfileFound(set);

            // Profile Details
            returnJSONObject = JSONUtil.mapToJSON(BSPProfileHandler.getProfileBeanMap(profileId, null));
            // Highest PROFILE_VERSION among the profile's ProfileToCollection rows; a profile with
            // no rows gives null, which is reported as version 1.
            Integer latestVersion = (Integer) DBUtil.getMaxOfValue("ProfileToCollection", "PROFILE_VERSION", new Criteria(Column.getColumn("ProfileToCollection", "PROFILE_ID"), profileId, 0));

            Integer latestPublishedVersion = null;
            // Any failure here, such as an empty published list making get(0) throw, is swallowed
            // and leaves the value null, which is reported as "--".
            try {
                latestPublishedVersion = (Integer) ((Properties)BMPProfileUtil.getInstance().getPublishedCollectionDetailsForProfile(new Long[]{profileId}).get(0)).get("PROFILE_VERSION");
            } catch (Exception ex) {}

            returnJSONObject.put("latest_version", latestVersion == null ? 1 : latestVersion);
            returnJSONObject.put("latest_published_version", latestPublishedVersion == null ? "--" : latestPublishedVersion);
            /**
             * gets complianceIDFROMCollections
             */
            Long collectionID = returnJSONObject.getLong("COLLECTION_ID");
            JSONObject tempRequest = new JSONObject();
            // The lookup goes through the profile's recent collection. If it returns null,
            // org.json's put drops the key, so tempRequest has no compliance_id.
            // getRuleIDSForComplianceID then falls back to the default compliance profile's rules.
            tempRequest.put("compliance_id", new ComplianceProfileHandler().getComplianceIdForProfileID(profileId));
            if (collectionID != null) {
                // The stored value is tempRequest itself, with rule_ids added by the call.
                returnJSONObject.put("compliance_details", new ComplianceProfileHandler().getRuleIDSForComplianceID(tempRequest));
            }
        } catch (SyMException ex) {
            // SyMException becomes an internal server error that carries its message.
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, null, ex.getMessage());
        } catch (JSONException ex) {
            throw new APIException("IAM0003");
        } catch (Exception ex) {
            // Other failures are logged at INFO, and the partly filled result is returned instead
            // of an error.
            complianceLogger.log(Level.INFO, "Exception in getting compliance profile", ex);
        }
        return returnJSONObject;

    }

    /**
     * Add or update the mapping between Compliance ID and Compliance Rule IDs
     *
     * @param json
     * @return
     * @throws DataAccessException
     */
    public JSONObject addOrUpdateRulesToComplianceRepository(JSONObject json) throws JSONException, DataAccessException, Exception {
        // When rule_ids is absent or empty, every ComplianceRules row with RULE_TYPE 200 that
        // BMPCriteria does not exclude is mapped instead. For example, createComplianceProfile
        // without RULE_IDS takes this branch.
        JSONArray rule_ids = json.optJSONArray("rule_ids");
        if (rule_ids == null || rule_ids.length() <= 0) {
            DataObject dO = DataAccess.get("ComplianceRules", new Criteria(Column.getColumn("ComplianceRules", "RULE_TYPE"), 200, 0).and(BMPCriteria.getExcludeRuleIdCriteria("ComplianceRules")));
            List ruleIdList = DBUtil.getColumnValuesAsList(dO.getRows("ComplianceRules"), "RULE_ID");
            rule_ids = JSONUtil.getInstance().convertListToJSONArray(ruleIdList);
        }
        // Required; getLong throws JSONException if compliance_id is absent.
        Long complianceID = json.getLong("compliance_id");
        // Loaded before the delete below, so it is a snapshot of this compliance ID's mapping rows
        // as they were. The loop consults it only to skip rule IDs already present.
        DataObject complianceMappingDO = DataAccess.get("CompliancePolicyRuleMapping", new Criteria(new Column("CompliancePolicyRuleMapping", "COMPLIANCE_ID"), complianceID, 0));
        // Deletes rows of this compliance ID whose RULE_ID compares with the requested list under
        // comparator 9. The COMPLIANCE_ID condition leaves other compliance IDs' rows untouched.
        DataAccess.delete(new Criteria(new Column("CompliancePolicyRuleMapping", "RULE_ID"), JSONUtil.getInstance().convertJSONArrayTOList(rule_ids).toArray(), 9).and(new Criteria(new Column("CompliancePolicyRuleMapping", "COMPLIANCE_ID"), complianceID, 0)));
        for (int i = 0; i < rule_ids.length(); i++) {
            // Rule IDs that have no row in the snapshot get a new row added to the same
            // DataObject.
            Row complianceMappingRow = complianceMappingDO.getRow("CompliancePolicyRuleMapping", new Criteria(new Column("CompliancePolicyRuleMapping", "RULE_ID"), rule_ids.get(i), 0));
            if (complianceMappingRow == null) {
                complianceMappingRow = new Row("CompliancePolicyRuleMapping");
                complianceMappingRow.set("COMPLIANCE_ID", complianceID);
                complianceMappingRow.set("RULE_ID", rule_ids.get(i));
                complianceMappingDO.addRow(complianceMappingRow);
            }
        }
        // One update persists all rows added in the loop.
        DataAccess.update(complianceMappingDO);
        // The input is returned as received; a substituted default rule list is not written back
        // into it.
        return json;
    }

    /**
     * Creates a new Compliance Repository entry and stores its ID in the json
     *
     * @param json
     * @return
     * @throws DataAccessException
     * @throws JSONException
     */
    public JSONObject addComplianceID(JSONObject json) throws JSONException, DataAccessException {
        // Required; createComplianceProfile copies CREATED_BY into user_id just before calling
        // this.
        Long user_id = json.getLong("user_id");
        Row complianceIDRow = new Row("ComplianceRepository");
        complianceIDRow.set("CREATED_BY", user_id);
        complianceIDRow.set("MODIFIED_BY", user_id);
        // Creation and modification times come from separate clock reads, so they can differ by a
        // few milliseconds.
        complianceIDRow.set("CREATED_TIME", System.currentTimeMillis());
        complianceIDRow.set("MODIFIED_TIME", System.currentTimeMillis());
        DataObject complianceIDDO = DataAccess.constructDataObject();
        complianceIDDO.addRow(complianceIDRow);
        DataAccess.add(complianceIDDO);
        // COMPLIANCE_ID is read from the row only after DataAccess.add has stored it. It becomes
        // the compliance_id that the rule mapping and the collection link use next.
        json.put("compliance_id", complianceIDRow.get("COMPLIANCE_ID"));
        return json;
    }

    /**
     * initiates the adding of the compliance profiles
     *
     * @param json
     * @throws JSONException
     * @throws Exception
     */
    public JSONObject createComplianceProfile(JSONObject json) throws JSONException, Exception {
        // PROFILE_TYPE defaults to the string "64500" when the caller gives none; the populate
        // methods pass their own integer types.
        json.put("PROFILE_TYPE", json.optString("PROFILE_TYPE", String.valueOf(64500)));
        Long customerID = json.optLong("CUSTOMER_ID");
        // optLong gives 0 for an absent CUSTOMER_ID, and 0 selects the current customer from
        // CustomerInfoUtil.
        json.put("CUSTOMER_ID", customerID == 0 ? CustomerInfoUtil.getInstance().getCustomerId() : customerID);
        json.put("SECURITY_TYPE", -1);
        // Reads lowercase scope but stores uppercase SCOPE, defaulting to 0.
        json.put("SCOPE", json.optInt("scope", 0));
        // Must run first: the getLong calls below read COLLECTION_ID and later PROFILE_ID from
        // json after this call, and they throw JSONException if those keys are missing.
        BMPProfileConfigHandler.addProfileCollection(json);
        Long collectionID = json.getLong("COLLECTION_ID");
        json.put("collection_id", collectionID);
        // addComplianceID reads user_id, so CREATED_BY is copied here; json.get throws if
        // CREATED_BY is absent.
        json.put("user_id", json.get("CREATED_BY"));
        addComplianceID(json);
        // An absent RULE_IDS makes put drop rule_ids, so the mapping step uses the default rule
        // list.
        json.put("rule_ids", json.optJSONArray("RULE_IDS"));
        addOrUpdateRulesToComplianceRepository(json);
        // Runs after addComplianceID because it reads the compliance_id that method stored, and
        // after the collection step for collection_id.
        addProfileComplianceMapping(json);
        //Profile Publish
        JSONObject publishrequest = new JSONObject();
        publishrequest.put("profile_id", json.getLong("PROFILE_ID"));
        publishrequest.put("CUSTOMER_ID", json.getLong("CUSTOMER_ID"));
        // Publishing comes last, once the collection is linked to its compliance ID and rules.
        publishProfile(publishrequest);
        return json;
    }

    /**
     * Add mapping between Collection and Compliance ID
     *
     * @param json
     * @throws JSONException
     * @throws DataAccessException
     */
    public JSONObject addProfileComplianceMapping(JSONObject json) throws JSONException, DataAccessException {
        // Adds one CollectionToCompliance row per call, without checking for an existing link;
        // both IDs are required keys.
        Long collectionId = json.getLong("collection_id");
        Long complianceId = json.getLong("compliance_id");
        DataObject complianceMappingDo = DataAccess.constructDataObject();
        Row collectionComplianceRow = new Row("CollectionToCompliance");
        collectionComplianceRow.set("COLLECTION_ID", collectionId);
        collectionComplianceRow.set("COMPLIANCE_ID", complianceId);
        complianceMappingDo.addRow(collectionComplianceRow);
        DataAccess.add(complianceMappingDo);
        return json;
    }

    /**
     * initiates modificatiom of compliance profiles
     *
     * @param json
     * @throws JSONException
     * @throws DataAccessException
     */
    public JSONObject modifyComplianceProfile(JSONObject json) throws Exception {
        Long profileID = json.getLong("profile_id");
        // Only the profile's most recent collection is used. getComplianceIDs then stores that
        // collection's compliance ID in json for the rule update.
        Long collectionID = BSPProfileHandler.getRecentProfileCollectionID(profileID);
        json.put("collection_id", collectionID);
        getComplianceIDs(json);
        // Rules come from the request's rule_ids; an absent or empty list maps the default rule
        // set instead.
        addOrUpdateRulesToComplianceRepository(json);
        return json;
    }

    /**
     *
     * @param json
     * @return
     * @throws java.lang.Exception
     */
    public JSONObject getComplianceIDs(JSONObject json) throws Exception {
        // Takes the first compliance ID linked to the collection; a collection with no
        // CollectionToCompliance row makes get(0) throw.
        List complianceList = DBUtil.getColumnValuesAsList(DBUtil.getRowsFromDB("CollectionToCompliance", "COLLECTION_ID", json.get("collection_id")), "COMPLIANCE_ID");
        json.put("compliance_id", complianceList.get(0));
        return json;
    }

    /**
     *
     * @param json
     * @return
     * @throws Exception
     */
    public JSONObject getRuleIDSForComplianceID(JSONObject json) throws Exception {
        // The fallback is evaluated only when compliance_id is absent. Evaluating it runs the
        // default-profile query and the access check, and a missing default yields 0.
        Long complianceID = json.has("compliance_id") ? Long.valueOf(json.optLong("compliance_id")) : new ComplianceProfileHandler().getComplianceIdForProfileID(new ComplianceProfileHandler().getDefaultComplianceProfile());
        // getComplianceIdForProfileID can return null, which becomes 0 here. The check below then
        // skips all queries, and rule_ids comes back as an empty array.
        if (complianceID == null) {
            complianceID = 0L;
        }
        // An absent isCreate counts as false.
        boolean isCreate = json.optBoolean("isCreate");
        List ruleList = new ArrayList();
        if (complianceID != 0) {
            // Rule IDs excluded by BMPCriteria are filtered out here, as in the default rule list
            // and the profile list count.
            DataObject dO = DataAccess.get("CompliancePolicyRuleMapping", new Criteria(Column.getColumn("CompliancePolicyRuleMapping", "COMPLIANCE_ID"), complianceID, 0).and(BMPCriteria.getExcludeRuleIdCriteria("CompliancePolicyRuleMapping")));
            if (!dO.isEmpty()) {
                Iterator itr = dO.getRows("CompliancePolicyRuleMapping");
                if (itr != null) {
                    ruleList = DBUtil.getColumnValuesAsList(itr, "RULE_ID");
                }
            }

            if (isCreate) {
                /**
                 * Selecting default values as per rules added which is not a
                 * part of default compliance profile
                 */
                Criteria ruleTypeCriteria = new Criteria(Column.getColumn("ComplianceRules", "RULE_TYPE"), 200, 0);
                // With isCreate, ComplianceRules rows of RULE_TYPE 200 whose RULE_ID compares with
                // 152 under comparator 4 are appended after the mapped rules. Duplicates are not
                // removed.
                Criteria ruleIDCriteria = new Criteria(Column.getColumn("ComplianceRules", "RULE_ID"), 152, 4);
                Iterator newRulesIterator = DataAccess.get("ComplianceRules", ruleIDCriteria.and(ruleTypeCriteria)).getRows("ComplianceRules");
                if (newRulesIterator != null) {
                    ruleList.addAll(DBUtil.getColumnValuesAsList(newRulesIterator, "RULE_ID"));
                }
                /** end **/
            }

        }

        // An empty list still writes rule_ids, as an empty array.
        json.put("rule_ids", JSONUtil.getInstance().convertListToJSONArray(ruleList));

        return json;
    }

    /**
     * Returns the PROFILE_ID from the first Profile row of type 64501 for the current customer, or
     * null when the query finds none.
     */
    public Long getDefaultComplianceProfile() throws DataAccessException {
        SelectQuery sQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("Profile"));
        // The joins chain Profile through ProfileToCustomerRel and ProfileToCollection to
        // CollectionToCompliance, so the criteria can filter on type and customer together.
        sQuery.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 2));
        sQuery.addJoin(new Join("ProfileToCustomerRel", "ProfileToCollection", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 2));
        sQuery.addJoin(new Join("ProfileToCollection", "CollectionToCompliance", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
        Criteria profileTypeCriteria = new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), 64501, 0);
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        Criteria customerIdCriteria = new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerId, 0);
        sQuery.setCriteria(profileTypeCriteria.and(customerIdCriteria));
        sQuery.addSelectColumn(Column.getColumn("Profile", "PROFILE_ID"));
        DataObject DO = DataAccess.get(sQuery);
        if (DO != null && !DO.isEmpty()) {
            Row row = DO.getFirstRow("Profile");
            return ((Long) row.get("PROFILE_ID"));
        }
        return null;
    }

    /**
     * Returns null when the current user cannot access the profile or it has no recent collection.
     * A lookup exception is logged at SEVERE with only its message and also gives null.
     */
    public Long getComplianceIdForProfileID(Long profileID) {
        if (new BSPProfileFacade().validateIfProfileAccessibleByUser(profileID)) {
            Long collectionId = BSPProfileHandler.getRecentProfileCollectionID(profileID);
            if (collectionId != null) {
                try {
                    return (Long) DBUtil.getValueFromDB("CollectionToCompliance", "COLLECTION_ID", collectionId, "COMPLIANCE_ID");
                } catch (Exception ex) {
                    complianceLogger.log(Level.SEVERE, ex.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Get List of Compliance Profile. The following optional parameters can be
     * passed for Filtering/Searching: ------------------------------- search -
     * Search with name of profile type- profile type
     * published- checks for published profile ------------------------------
     *
     * @param parameter
     * @return
     * @throws JSONException
     * @throws SQLException
     */
    @Override
    public JSONObject getProfilesList(JSONObject parameter) throws JSONException, SQLException {
        // Builds one grouped query. It lists non-trashed profiles of the included types for the
        // current customer, each joined through its recent collection and compliance link to its
        // mapped rules.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Profile"));
        sq.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 2));
        sq.addJoin(new Join("Profile", "ProfileToCollection", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 2));
        sq.addJoin(new Join("ProfileToCollection", "CollectionStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
        sq.addJoin(new Join("ProfileToCollection", "RecentProfileToColln", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
        sq.addJoin(new Join("RecentProfileToColln", "CollectionToCompliance", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
        sq.addJoin(new Join("CollectionToCompliance", "CompliancePolicyRuleMapping", new String[]{"COMPLIANCE_ID"}, new String[]{"COMPLIANCE_ID"}, 2));
        Column profileIDColumn = new Column("Profile", "PROFILE_ID");
        Column profileNameColumn = new Column("Profile", "PROFILE_NAME");
        Column profileTypeColumn = new Column("Profile", "PROFILE_TYPE");
        Column lastModified = new Column("Profile", "LAST_MODIFIED_TIME");
        sq.addSelectColumn(profileNameColumn);
        sq.addSelectColumn(profileTypeColumn);
        sq.addSelectColumn(profileIDColumn);
        sq.addSelectColumn(lastModified);
        // COUNT of RULE_ID, aliased as count and read back under that name as rule_count.
        Column ruleCount = new Column("CompliancePolicyRuleMapping", "RULE_ID").count();
        ruleCount.setColumnAlias("count");
        sq.addSelectColumn(ruleCount);
        /**
         * Group By Condition
         */
        List groupByColumns = new ArrayList();
        groupByColumns.add(profileIDColumn);
        groupByColumns.add(profileNameColumn);
        groupByColumns.add(profileTypeColumn);
        groupByColumns.add(lastModified);
        GroupByClause gpc = new GroupByClause(groupByColumns);
        sq.setGroupByClause(gpc);
        sq.addSortColumn(new SortColumn(profileIDColumn, true));
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        Criteria customerCriteria = new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerId, 0);
        int[] includeTypes = {64500, 64501, 64502};
        /**
         * *
         * Checking for profile type, Is moved to trash : false and customer id
         * and profile name
         *
         */
        Criteria cr = new Criteria(new Column("Profile", "IS_MOVED_TO_TRASH"), false, 0).and(new Criteria(new Column("Profile", "PROFILE_TYPE"), includeTypes, 8)).and(customerCriteria);
        // An empty search string adds no filter; otherwise PROFILE_NAME is compared with it using
        // comparator 12.
        if (parameter.has("search") && !parameter.get("search").toString().equalsIgnoreCase("")) {
            cr = cr.and(new Criteria(new Column("Profile", "PROFILE_NAME"), parameter.get("search"), 12));
        }
        // Only the presence of published matters, not its value. It keeps profiles whose
        // collection status is 110.
        if (parameter.has("published")) {
            if (cr != null) {
                cr = cr.and(new Criteria(new Column("CollectionStatus", "PROFILE_COLLECTION_STATUS"), 110, 0));
            } else {
                cr = new Criteria(new Column("CollectionStatus", "PROFILE_COLLECTION_STATUS"), 110, 0);
            }
        }
        // type is ANDed with the included type list, so it narrows that list rather than replacing
        // it.
        if (parameter.has("type")) {
            if (cr != null) {
                cr = cr.and(new Criteria(new Column("Profile", "PROFILE_TYPE"), parameter.get("type"), 0));
            } else {
                cr = new Criteria(new Column("Profile", "PROFILE_TYPE"), parameter.get("type"), 0);
            }
        }

        // criteria must hold a Criteria object. Any other value fails the cast here, outside the
        // try, so the error is not wrapped in APIException.
        if (parameter.has("criteria")) {
            cr = cr.and((Criteria) parameter.get("criteria"));
        }
        Connection conn = null;
        try {
            if (cr != null) {
                // Excluded rule IDs are filtered out before grouping, so rule_count does not count
                // them.
                sq.setCriteria(cr.and(BMPCriteria.getExcludeRuleIdCriteria("CompliancePolicyRuleMapping")));
            }
            RelationalAPI rapi = RelationalAPI.getInstance();
            conn = rapi.getConnection();
            DataSet ds = rapi.executeQuery(sq, conn);
            JSONArray selectedProfileArray = new JSONArray();
            JSONObject response = new JSONObject();
            while (ds.next()) {
                JSONObject profile = new JSONObject();
                profile.put("profileid", ds.getValue("PROFILE_ID"));
                profile.put("profilename", ds.getValue("PROFILE_NAME"));
                profile.put("profiletype", ds.getValue("PROFILE_TYPE"));
                profile.put("rule_count", ds.getValue("count"));
                // LAST_MODIFIED_TIME is unboxed to long and formatted with
                // BMPDefaults.defaultTimeFormat.
                profile.put("last_modified", DateTimeUtil.longdateToString((long) ds.getValue("LAST_MODIFIED_TIME"), BMPDefaults.defaultTimeFormat));
                selectedProfileArray.put(profile);
            }
            ds.close();
            response.put("compliance", selectedProfileArray);
            return response;
        } catch (Exception ex) {
            // Any failure in the query or in building the result becomes an INTERNAL_SERVER_ERROR
            // APIException that carries its message.
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, null, ex.getMessage());
        } finally {
            // The connection is released whether the query succeeds or fails.
            if (conn != null) {
                conn.close();
            }
        }
    }


    /**
     * Creates and publishes the profile of type 64501 that getDefaultComplianceProfile looks up.
     * CUSTOMER_ID must be present in json, and CREATED_BY defaults to -1.
     */
    public void populateDefaultComplianceProfile(JSONObject json) throws Exception {
        try {
            JSONObject defaultComplianceJSON = new JSONObject();
            defaultComplianceJSON.put("PROFILE_TYPE", 64501);
            defaultComplianceJSON.put("CUSTOMER_ID", json.get("CUSTOMER_ID"));
            defaultComplianceJSON.put("CREATED_BY", json.optLong("CREATED_BY", -1L));
            defaultComplianceJSON.put("PROFILE_NAME","BSP Default Compliance");
            defaultComplianceJSON.put("PROFILE_DESCRIPTION","BSP Default Compliance");
            // Fixed rule IDs mapped to this profile, passed as RULE_IDS and stored as given.
            JSONArray complianceRuleIDMapping = new JSONArray(
                    new Integer[] { 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
                            16, 17, 18, 41, 42, 43, 44, 45, 46, 47, 48, 50, 51,
                            52, 54, 56, 68 });
            defaultComplianceJSON.put("RULE_IDS", complianceRuleIDMapping);
            // A new handler runs the full create path; any failure is logged at SEVERE and
            // rethrown to the caller.
            new ComplianceProfileHandler().createComplianceProfile(defaultComplianceJSON);
        } catch (Exception ex) {
            complianceLogger.log(Level.SEVERE, " *** Exception while populating Default Compliance Profile *** ", ex);
            throw ex;
        }

    }

    /**
     * Same create path as the default profile, but with type 64502 and its own name and rule list;
     * failures log the default-profile message.
     */
    public void populateStigComplianceProfile(JSONObject json) throws Exception {
        try {
            JSONObject defaultComplianceJSON = new JSONObject();
            defaultComplianceJSON.put("PROFILE_TYPE", 64502);
            defaultComplianceJSON.put("CUSTOMER_ID", json.get("CUSTOMER_ID"));
            defaultComplianceJSON.put("CREATED_BY", json.optLong("CREATED_BY", -1L));
            defaultComplianceJSON.put("PROFILE_NAME", "STIG Compliance");
            defaultComplianceJSON.put("PROFILE_DESCRIPTION", "STIG Compliance");
            JSONArray complianceRuleIDMapping = new JSONArray(
                    new Integer[] { 12, 14, 17,
                            41, 42, 43, 44, 45, 46, 47, 48, 50, 51,
                            52, 54, 68, 190, 215, 224,
                            234, 239, 311, 357, 372,
                            381, 391, 402, 406, 411,
                            431, 452, 472, 482, 313, 386 });
            // Rule IDs are passed as given to the mapping step.
            defaultComplianceJSON.put("RULE_IDS", complianceRuleIDMapping);
            new ComplianceProfileHandler().createComplianceProfile(defaultComplianceJSON);
        } catch (Exception ex) {
            complianceLogger.log(Level.SEVERE, " *** Exception while populating Default Compliance Profile *** ", ex);
            throw ex;
        }

    }

    /**
     * Shares type 64502 with the STIG profile; only the name, description and rule IDs differ.
     */
    public void populateCisComplianceProfile(JSONObject json) throws Exception {
        try {
            JSONObject defaultComplianceJSON = new JSONObject();
            defaultComplianceJSON.put("PROFILE_TYPE", 64502);
            defaultComplianceJSON.put("CUSTOMER_ID", json.get("CUSTOMER_ID"));
            defaultComplianceJSON.put("CREATED_BY", json.optLong("CREATED_BY", -1L));
            defaultComplianceJSON.put("PROFILE_NAME", "CIS Compliance");
            defaultComplianceJSON.put("PROFILE_DESCRIPTION", "CIS Compliance");
            JSONArray complianceRuleIDMapping = new JSONArray(
                    new Integer[] { 12, 14, 17,
                            51, 152, 157, 162, 167, 171, 175, 180, 185, 190, 195, 200, 205, 210,
                            215, 220, 224, 229, 234, 239, 244, 249, 254, 259, 264, 269, 275, 280,
                            285, 290, 296, 301, 306, 318, 323, 328, 333, 339, 345, 351, 357,
                            362, 367, 372, 377, 396, 416, 421, 426, 431, 437, 442, 447, 457,
                            462, 467, 472, 478, 482, 313, 369 });
            defaultComplianceJSON.put("RULE_IDS", complianceRuleIDMapping);
            // Failures are logged and rethrown, as in the other populate methods.
            new ComplianceProfileHandler().createComplianceProfile(defaultComplianceJSON);
        } catch (Exception ex) {
            complianceLogger.log(Level.SEVERE, " *** Exception while populating Default Compliance Profile *** ", ex);
            throw ex;
        }

    }

}
