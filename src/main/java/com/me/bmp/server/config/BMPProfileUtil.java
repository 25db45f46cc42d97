package com.me.bmp.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Profile lookups (platform, policy type, details, published versions), the queries of a group's
 * profiles, and moving profiles to and from trash or deleting them.
 */
public class BMPProfileUtil {

    private static Logger logger = Logger.getLogger("BMPProfileConfigLogger");
    private static BMPProfileUtil profileUtil = null;

    public static BMPProfileUtil getInstance() {
        if (profileUtil == null) {
            profileUtil = new BMPProfileUtil();
        }
        return profileUtil;
    }

    /** The profile's platform: 1 Windows, 2 Mac, -1 both. */
    public int getPlatformType(Long profileID) {
        try {
            Integer platformType = (Integer) DBUtil.getValueFromDB("Profile", "PROFILE_ID", profileID, "PLATFORM_TYPE");
            if (platformType != null) {
                return platformType;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getPlatformType", ex);
        }
        return 1;
    }

    /** Mac profiles (and those for both platforms) are also delivered as Mac configuration profiles. */
    public boolean isMDMProfile(Long profileID) {
        int platformType = getPlatformType(profileID);
        return platformType == 2 || platformType == -1;
    }

    /** The command type of a profile type's configuration payload. */
    public String getPolicyType(int profileType) {
        switch (profileType) {
            case 64011:
                return "BrowserRouter";
            case 64012:
                return "JRM";
            case 64020:
            case 64021:
            case 64022:
            case 64510:
                return "Extension";
            case 64025:
                return "AddOnManagement";
            case 64210:
                return "WebSandBoxing";
            case 64500:
            case 64501:
            case 64502:
                return "Compliance";
            default:
                return "Configuration";
        }
    }

    /** The profile's row as a map of its columns; empty when there is no such profile. */
    public HashMap getProfileDetails(Long profileID) throws DataAccessException {
        HashMap profileDetails = new HashMap();
        Row profileRow = DataAccess.get("Profile", new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileID, QueryConstants.EQUAL)).getRow("Profile");
        if (profileRow != null) {
            for (Object column : profileRow.getColumns()) {
                if (profileRow.get((String) column) != null) {
                    profileDetails.put(column, profileRow.get((String) column));
                }
            }
        }
        return profileDetails;
    }

    /** For each profile with a published collection: PROFILE_ID, COLLECTION_ID and PROFILE_VERSION. */
    public List getPublishedCollectionDetailsForProfile(Long[] profileIDs) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RecentPubProfileToColln"));
        query.addJoin(new Join("RecentPubProfileToColln", "ProfileToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ProfileToCollection", "*"));
        query.setCriteria(new Criteria(Column.getColumn("RecentPubProfileToColln", "PROFILE_ID"), profileIDs, QueryConstants.IN));
        List published = new ArrayList();
        Iterator rows = DataAccess.get(query).getRows("ProfileToCollection");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Properties properties = new Properties();
            properties.put("PROFILE_ID", row.get("PROFILE_ID"));
            properties.put("COLLECTION_ID", row.get("COLLECTION_ID"));
            properties.put("PROFILE_VERSION", row.get("PROFILE_VERSION"));
            published.add(properties);
        }
        return published;
    }

    /**
     * The profiles associated with the group: Profile, its latest version and collection
     * (ProfileToCollection, COLLECTION_ID and PROFILE_VERSION), the collection deployed to the group
     * (ProfileColln.COLLECTION_ID, ProfileColln.PROFILE_VERSION) and who associated it
     * (associatedByUser, associatedByUserName). With a profile id only that profile is read.
     */
    public SelectQuery getQueryforProfileCollnGroup(Long groupID, Long profileID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RecentProfileForGroup"));
        query.addJoin(new Join("RecentProfileForGroup", "Profile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Profile", "RecentProfileToColln", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("RecentProfileToColln", "ProfileToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("RecentProfileForGroup", "ProfileToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, "RecentProfileForGroup", "ProfileColln", Join.INNER_JOIN));
        query.addJoin(new Join("RecentProfileForGroup", "GroupToProfileHistory", new String[]{"GROUP_ID", "PROFILE_ID", "COLLECTION_ID"}, new String[]{"GROUP_ID", "PROFILE_ID", "COLLECTION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("GroupToProfileHistory", "AaaUser", new String[]{"ASSOCIATED_BY"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("Profile", "PROFILE_ID"));
        query.addSelectColumn(Column.getColumn("Profile", "PROFILE_NAME"));
        query.addSelectColumn(Column.getColumn("Profile", "PROFILE_TYPE"));
        query.addSelectColumn(Column.getColumn("ProfileToCollection", "PROFILE_VERSION"));
        query.addSelectColumn(Column.getColumn("ProfileToCollection", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("ProfileColln", "PROFILE_VERSION", "ProfileColln.PROFILE_VERSION"));
        query.addSelectColumn(Column.getColumn("ProfileColln", "COLLECTION_ID", "ProfileColln.COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("GroupToProfileHistory", "ASSOCIATED_BY", "associatedByUser"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "associatedByUserName"));
        Criteria criteria = new Criteria(Column.getColumn("RecentProfileForGroup", "GROUP_ID"), groupID, QueryConstants.EQUAL);
        if (profileID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("RecentProfileForGroup", "PROFILE_ID"), profileID, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        return query;
    }

    /** The collections of the profile that the given groups hold, each listed once. */
    public List getCollnIdsGroupsAssociatedForProfile(Long profileID, List groupIDs) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("RecentProfileForGroup", "PROFILE_ID"), profileID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RecentProfileForGroup", "GROUP_ID"), groupIDs.toArray(), QueryConstants.IN));
        List collections = new ArrayList();
        for (Object collectionID : DBUtil.getColumnValuesAsList(DataAccess.get("RecentProfileForGroup", criteria).getRows("RecentProfileForGroup"), "COLLECTION_ID")) {
            if (!collections.contains(collectionID)) {
                collections.add(collectionID);
            }
        }
        return collections;
    }

    /** Marks the customer's listed profiles as moved to trash. */
    public void moveProfilesToTrash(List profileIDs, Long customerID) throws DataAccessException {
        setTrashState(profileIDs, customerID, true);
        logger.log(Level.INFO, "Profiles {0} moved to trash", profileIDs);
    }

    /** Brings the profiles listed under profile_ids back from trash, for the current customer. */
    public void restoreProfilesFromTrash(JSONObject request) throws DataAccessException {
        JSONArray profileIDs = request.getJSONArray("profile_ids");
        List profileList = new ArrayList();
        for (int i = 0; i < profileIDs.length(); i++) {
            profileList.add(profileIDs.getLong(i));
        }
        setTrashState(profileList, CustomerInfoUtil.getInstance().getCustomerId(), false);
        logger.log(Level.INFO, "Profiles {0} restored from trash", profileList);
    }

    private void setTrashState(List profileIDs, Long customerID, boolean isMovedToTrash) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ProfileToCustomerRel"));
        query.addSelectColumn(Column.getColumn("ProfileToCustomerRel", "PROFILE_ID"));
        query.setCriteria(new Criteria(Column.getColumn("ProfileToCustomerRel", "PROFILE_ID"), profileIDs.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
        List customerProfiles = DBUtil.getColumnValuesAsList(DataAccess.get(query).getRows("ProfileToCustomerRel"), "PROFILE_ID");
        if (customerProfiles.isEmpty()) {
            return;
        }
        UpdateQuery update = new UpdateQueryImpl("Profile");
        update.setCriteria(new Criteria(Column.getColumn("Profile", "PROFILE_ID"), customerProfiles.toArray(), QueryConstants.IN));
        update.setUpdateColumn("IS_MOVED_TO_TRASH", isMovedToTrash);
        update.setUpdateColumn("LAST_MODIFIED_BY", DMUserHandler.getUserID(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
        update.setUpdateColumn("LAST_MODIFIED_TIME", System.currentTimeMillis());
        DataAccess.update(update);
    }

    /**
     * Deletes the profiles given as comma separated ids under profileIDs, with their collections and
     * configurations, for the customer under CUSTOMER_ID.
     */
    public void deleteProfile(JSONObject request) throws Exception {
        List profileIDs = Arrays.asList(request.getString("profileIDs").split(","));
        BMPProfileConfigHandler.deleteProfilePermanently(profileIDs, request.getLong("CUSTOMER_ID"));
        logger.log(Level.INFO, "Profiles {0} deleted by login {1}", new Object[]{profileIDs, request.opt("LOGIN_ID")});
    }
}
