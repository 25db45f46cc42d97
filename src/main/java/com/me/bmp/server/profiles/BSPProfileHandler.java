package com.me.bmp.server.profiles;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Profile and collection records: the profile row, its collections (one per version), the most
 * recent and the most recently published collection of each profile, and each collection's status.
 */
public class BSPProfileHandler {

    private static Logger logger = Logger.getLogger("BMPProfileConfigLogger");
    private static BSPProfileHandler handler = null;

    /** Profile collection status of a collection that is not published yet. */
    public static final int PROFILE_COLLECTION_DRAFT = 111;
    /** Profile collection status of a published collection. */
    public static final int PROFILE_COLLECTION_PUBLISHED = 110;

    public static BSPProfileHandler getInstance() {
        if (handler == null) {
            handler = new BSPProfileHandler();
        }
        return handler;
    }

    /**
     * Adds a profile when the map has no PROFILE_ID; otherwise updates the given profile's name,
     * description and last-modified fields with what the map holds. Returns the profile id.
     */
    public static Long addOrUpdateProfile(JSONObject profileMap) throws DataAccessException {
        Long profileID = profileMap.has("PROFILE_ID") ? profileMap.getLong("PROFILE_ID") : null;
        Long userID = profileMap.has("LAST_MODIFIED_BY") ? profileMap.getLong("LAST_MODIFIED_BY") : null;
        long now = System.currentTimeMillis();
        DataObject profileDO;
        Row profileRow;
        if (profileID == null) {
            profileDO = DataAccess.constructDataObject();
            profileRow = new Row("Profile");
            profileRow.set("PROFILE_NAME", profileMap.getString("PROFILE_NAME"));
            profileRow.set("PROFILE_DESCRIPTION", profileMap.optString("PROFILE_DESCRIPTION", ""));
            profileRow.set("PROFILE_TYPE", profileMap.getInt("PROFILE_TYPE"));
            profileRow.set("PLATFORM_TYPE", profileMap.optInt("PLATFORM_TYPE", 1));
            profileRow.set("SECURITY_TYPE", profileMap.optInt("SECURITY_TYPE", -1));
            profileRow.set("SCOPE", profileMap.optInt("SCOPE", 0));
            profileRow.set("PROFILE_PAYLOAD_IDENTIFIER", "bsp.profile." + UUID.randomUUID());
            profileRow.set("CREATED_BY", profileMap.has("CREATED_BY") ? profileMap.getLong("CREATED_BY") : userID);
            profileRow.set("CREATION_TIME", now);
            profileRow.set("LAST_MODIFIED_BY", userID);
            profileRow.set("LAST_MODIFIED_TIME", now);
            profileDO.addRow(profileRow);
            Row customerRow = new Row("ProfileToCustomerRel");
            customerRow.set("PROFILE_ID", profileRow.get("PROFILE_ID"));
            customerRow.set("CUSTOMER_ID", profileMap.getLong("CUSTOMER_ID"));
            profileDO.addRow(customerRow);
            DataAccess.add(profileDO);
            profileID = (Long) profileRow.get("PROFILE_ID");
            logger.log(Level.INFO, "Profile {0} added: {1}", new Object[]{profileID, profileRow.get("PROFILE_NAME")});
        } else {
            profileDO = DataAccess.get("Profile", new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileID, QueryConstants.EQUAL));
            profileRow = profileDO.getRow("Profile");
            if (profileMap.has("PROFILE_NAME")) {
                profileRow.set("PROFILE_NAME", profileMap.getString("PROFILE_NAME"));
            }
            if (profileMap.has("PROFILE_DESCRIPTION")) {
                profileRow.set("PROFILE_DESCRIPTION", profileMap.getString("PROFILE_DESCRIPTION"));
            }
            if (userID != null) {
                profileRow.set("LAST_MODIFIED_BY", userID);
            }
            profileRow.set("LAST_MODIFIED_TIME", now);
            profileDO.updateRow(profileRow);
            DataAccess.update(profileDO);
        }
        return profileID;
    }

    /**
     * Adds a collection for the profile in the map (PROFILE_ID, PROFILE_VERSION, CUSTOMER_ID and
     * the collection's name), with a draft status, and makes it the profile's most recent
     * collection. Returns the new collection id.
     */
    public static Long addOrUpdateProfileCollectionDO(JSONObject profileDetails) throws DataAccessException {
        Long profileID = profileDetails.getLong("PROFILE_ID");
        DataObject collectionDO = DataAccess.constructDataObject();
        Row collectionRow = new Row("Collection");
        collectionRow.set("COLLECTION_NAME", profileDetails.optString("COLLECTION_NAME", profileDetails.optString("PROFILE_NAME", "")));
        collectionRow.set("DESCRIPTION", profileDetails.optString("PROFILE_DESCRIPTION", ""));
        collectionRow.set("CREATION_TIME", System.currentTimeMillis());
        collectionRow.set("MODIFIED_TIME", System.currentTimeMillis());
        collectionDO.addRow(collectionRow);
        Object collectionID = collectionRow.get("COLLECTION_ID");
        Row customerRow = new Row("CollnToCustomerRel");
        customerRow.set("COLLECTION_ID", collectionID);
        customerRow.set("CUSTOMER_ID", profileDetails.getLong("CUSTOMER_ID"));
        collectionDO.addRow(customerRow);
        Row profileCollnRow = new Row("ProfileToCollection");
        profileCollnRow.set("PROFILE_ID", profileID);
        profileCollnRow.set("COLLECTION_ID", collectionID);
        profileCollnRow.set("PROFILE_VERSION", profileDetails.optInt("PROFILE_VERSION", 1));
        collectionDO.addRow(profileCollnRow);
        Row statusRow = new Row("CollectionStatus");
        statusRow.set("COLLECTION_ID", collectionID);
        statusRow.set("STATUS", 1);
        statusRow.set("PROFILE_COLLECTION_STATUS", PROFILE_COLLECTION_DRAFT);
        collectionDO.addRow(statusRow);
        DataObject recentDO = DataAccess.get("RecentProfileToColln", new Criteria(Column.getColumn("RecentProfileToColln", "PROFILE_ID"), profileID, QueryConstants.EQUAL));
        Row recentRow = recentDO.getRow("RecentProfileToColln");
        if (recentRow == null) {
            recentRow = new Row("RecentProfileToColln");
            recentRow.set("PROFILE_ID", profileID);
            recentRow.set("COLLECTION_ID", collectionID);
            collectionDO.addRow(recentRow);
        } else {
            recentRow.set("COLLECTION_ID", collectionID);
            collectionDO.updateRow(recentRow);
        }
        DataAccess.update(collectionDO);
        logger.log(Level.INFO, "Collection {0} added for profile {1} version {2}", new Object[]{collectionRow.get("COLLECTION_ID"), profileID, profileCollnRow.get("PROFILE_VERSION")});
        return (Long) collectionRow.get("COLLECTION_ID");
    }

    /** The collections of each profile, oldest version first; a profile without any gets no key. */
    public static Map<Long, List<Long>> getProfileCollections(Set<Long> profileIDs) {
        Map<Long, List<Long>> profileCollections = new HashMap<Long, List<Long>>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ProfileToCollection"));
            query.addSelectColumn(Column.getColumn("ProfileToCollection", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ProfileToCollection", "PROFILE_ID"), profileIDs.toArray(), QueryConstants.IN));
            query.addSortColumn(new SortColumn(Column.getColumn("ProfileToCollection", "PROFILE_VERSION"), true));
            Iterator rows = DataAccess.get(query).getRows("ProfileToCollection");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long profileID = (Long) row.get("PROFILE_ID");
                List<Long> collections = profileCollections.get(profileID);
                if (collections == null) {
                    collections = new ArrayList<Long>();
                    profileCollections.put(profileID, collections);
                }
                collections.add((Long) row.get("COLLECTION_ID"));
            }
        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception in getProfileCollections", ex);
        }
        return profileCollections;
    }

    /** The profile's most recent collection (the one being edited or last published), or null. */
    public static Long getRecentProfileCollectionID(Long profileID) {
        try {
            return (Long) DBUtil.getValueFromDB("RecentProfileToColln", "PROFILE_ID", profileID, "COLLECTION_ID");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getRecentProfileCollectionID", ex);
            return null;
        }
    }

    /** Records the collection as the profile's most recently published one. */
    public static void addOrUpdateRecentPublishedProfileToCollection(Long profileID, Long collectionID) throws DataAccessException {
        DataObject dataObject = DataAccess.get("RecentPubProfileToColln", new Criteria(Column.getColumn("RecentPubProfileToColln", "PROFILE_ID"), profileID, QueryConstants.EQUAL));
        Row row = dataObject.getRow("RecentPubProfileToColln");
        if (row == null) {
            row = new Row("RecentPubProfileToColln");
            row.set("PROFILE_ID", profileID);
            row.set("COLLECTION_ID", collectionID);
            dataObject.addRow(row);
        } else {
            row.set("COLLECTION_ID", collectionID);
            dataObject.updateRow(row);
        }
        DataAccess.update(dataObject);
    }

    /**
     * Sets the collection's profile collection status. A published collection (110) also becomes
     * deployable (STATUS 3), so the agents' collection meta data lists it.
     */
    public static void addOrUpdateProfileCollectionStatus(Long collectionID, int profileCollectionStatus) throws DataAccessException {
        DataObject dataObject = DataAccess.get("CollectionStatus", new Criteria(Column.getColumn("CollectionStatus", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
        Row row = dataObject.getRow("CollectionStatus");
        boolean isNew = row == null;
        if (isNew) {
            row = new Row("CollectionStatus");
            row.set("COLLECTION_ID", collectionID);
        }
        row.set("PROFILE_COLLECTION_STATUS", profileCollectionStatus);
        row.set("STATUS", profileCollectionStatus == PROFILE_COLLECTION_PUBLISHED ? 3 : 1);
        if (isNew) {
            dataObject.addRow(row);
        } else {
            dataObject.updateRow(row);
        }
        DataAccess.update(dataObject);
    }

    public static Long getProfileIDFromCollectionID(Long collectionID) {
        try {
            return (Long) DBUtil.getValueFromDB("ProfileToCollection", "COLLECTION_ID", collectionID, "PROFILE_ID");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getProfileIDFromCollectionID", ex);
            return null;
        }
    }

    /** The payload identifier of the collection's profile, which prefixes its payloads' identifiers. */
    public static String getProfileIdentifierFromCollectionID(Long collectionID) {
        try {
            return (String) DBUtil.getValueFromDB("Profile", "PROFILE_ID", getProfileIDFromCollectionID(collectionID), "PROFILE_PAYLOAD_IDENTIFIER");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getProfileIdentifierFromCollectionID", ex);
            return null;
        }
    }

    /** The Collection row of the collection, with its customer and profile rows. */
    public static DataObject getCollection(Long collectionID) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
        query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Collection", "ProfileToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("Collection", "*"));
        query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "*"));
        query.addSelectColumn(Column.getColumn("ProfileToCollection", "*"));
        query.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
        return DataAccess.get(query);
    }

    /**
     * The profile's columns with its most recent collection (COLLECTION_ID, PROFILE_VERSION,
     * PROFILE_COLLECTION_STATUS) and its creator's and modifier's names. With a customer id the
     * profile must belong to that customer, else the map is empty.
     */
    public static HashMap getProfileBeanMap(Long profileID, Long customerID) throws Exception {
        HashMap profileMap = new HashMap();
        SelectQuery query = new SelectQueryImpl(Table.getTable("Profile"));
        query.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Profile", "RecentProfileToColln", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("RecentProfileToColln", "ProfileToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("RecentProfileToColln", "CollectionStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Profile", "AaaUser", new String[]{"CREATED_BY"}, new String[]{"USER_ID"}, "Profile", "CreatedUser", Join.LEFT_JOIN));
        query.addJoin(new Join("Profile", "AaaUser", new String[]{"LAST_MODIFIED_BY"}, new String[]{"USER_ID"}, "Profile", "ModifiedUser", Join.LEFT_JOIN));
        String[] profileColumns = {"PROFILE_ID", "PROFILE_NAME", "PROFILE_DESCRIPTION", "PROFILE_TYPE", "PLATFORM_TYPE", "SCOPE", "IS_MOVED_TO_TRASH", "CREATED_BY", "CREATION_TIME", "LAST_MODIFIED_BY", "LAST_MODIFIED_TIME"};
        for (String column : profileColumns) {
            query.addSelectColumn(Column.getColumn("Profile", column));
        }
        query.addSelectColumn(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"));
        query.addSelectColumn(Column.getColumn("RecentProfileToColln", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("ProfileToCollection", "PROFILE_VERSION"));
        query.addSelectColumn(Column.getColumn("CollectionStatus", "PROFILE_COLLECTION_STATUS"));
        query.addSelectColumn(Column.getColumn("CreatedUser", "FIRST_NAME", "CREATED_USER_NAME"));
        query.addSelectColumn(Column.getColumn("ModifiedUser", "FIRST_NAME", "LAST_MODIFIED_USER_NAME"));
        Criteria criteria = new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileID, QueryConstants.EQUAL);
        if (customerID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(query);
        if (ds.next()) {
            for (String column : profileColumns) {
                putIfPresent(profileMap, column, ds.getValue(column));
            }
            putIfPresent(profileMap, "CUSTOMER_ID", ds.getValue("CUSTOMER_ID"));
            putIfPresent(profileMap, "COLLECTION_ID", ds.getValue("COLLECTION_ID"));
            putIfPresent(profileMap, "PROFILE_VERSION", ds.getValue("PROFILE_VERSION"));
            putIfPresent(profileMap, "PROFILE_COLLECTION_STATUS", ds.getValue("PROFILE_COLLECTION_STATUS"));
            putIfPresent(profileMap, "CREATED_USER_NAME", ds.getValue("CREATED_USER_NAME"));
            putIfPresent(profileMap, "LAST_MODIFIED_USER_NAME", ds.getValue("LAST_MODIFIED_USER_NAME"));
        }
        return profileMap;
    }

    private static void putIfPresent(Map map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
