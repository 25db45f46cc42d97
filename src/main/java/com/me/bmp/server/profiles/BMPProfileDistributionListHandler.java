/*
 * Reads profile distribution records for groups and resources and turns them into lists and maps
 * that callers use when pushing or removing profiles. getAddedProfileGroupList narrows a group's
 * profile-collection query to rows not marked for delete and passes it to
 * setProfileCollectionDetails, which turns each row into a HashMap.
 * getProfileCollnListForGroupListener then turns those maps into Properties holding the profile
 * id, the distributed collection id and the command name. The two deletable-profile methods take a
 * map from profile id to collection id and return, per profile id, the resource ids that hold that
 * profile through another collection or through a group. Failures are logged to the shared logger
 * rather than thrown, except in getProfileCollnListForGroupListener, which catches nothing.
 */
package com.me.bmp.server.profiles;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.config.BMPProfileUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BMPProfileDistributionListHandler
{

    /**
     * Every method here logs to this named logger, the same one
     * BSPProfileDistributionHandler.getProfileCommandName uses.
     */
    Logger logger = Logger.getLogger("BMPProfileConfigLogger");

    /**
     * Returns one map per profile currently distributed to the group, or null if building or
     * running the query throws. The group id is passed on so that each map also carries the
     * execution version and the distributed collection id.
     */
    public ArrayList getAddedProfileGroupList(Long aGroupResId) {
        ArrayList addedProfileGroupList = null;
        try {
            SelectQuery profileQuery = BMPProfileUtil.getInstance().getQueryforProfileCollnGroup(aGroupResId, null);
            // The MARKED_FOR_DELETE = false filter is ANDed onto the criteria the util query
            // already has, so rows pending removal are left out.
            Criteria markedForDelete=new Criteria(Column.getColumn("RecentProfileForGroup", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL);
            Criteria cri =profileQuery.getCriteria().and(markedForDelete);
            profileQuery.setCriteria(cri);
            addedProfileGroupList = setProfileCollectionDetails(profileQuery, aGroupResId);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occoured in getAddedProfileGroupList: {0}", ex);
        }
        return addedProfileGroupList;
    }

    /**
     * Runs the query and copies each row into a HashMap under fixed key names; the ProfileColln
     * columns are read only when resId is non-null. If executeQuery throws, the result is null,
     * while a failure partway through the loop keeps the maps built so far.
     */
    private ArrayList setProfileCollectionDetails(SelectQuery profileQuery, Long resId) {
        ArrayList profileList = null;
        HashMap profileMap = null;
        DMDataSetWrapper ds = null;
        try {
            ds = DMDataSetWrapper.executeQuery(profileQuery);
            profileList = new ArrayList();
            while (ds.next()) {
                Long profileId = ((Long) ds.getValue("PROFILE_ID"));
                String profileName = ((String) ds.getValue("PROFILE_NAME"));
                // These casts unbox Integer values, so a null PROFILE_TYPE or PROFILE_VERSION
                // throws and ends the loop through the catch.
                int profileType = ((Integer) ds.getValue("PROFILE_TYPE"));
                int latestVer = ((Integer) ds.getValue("PROFILE_VERSION"));
                Long profileCollnId = ((Long) ds.getValue("COLLECTION_ID"));
                Long associatedByUser = (Long) ds.getValue("associatedByUser");
                String associatedByUserName = (String) ds.getValue("associatedByUserName");
                profileMap = new HashMap();
                if (resId != null) {
                    int executionVer = (Integer) ds.getValue("ProfileColln.PROFILE_VERSION");
                    profileMap.put("executionVer", executionVer);
                    // isLatestVer is false only when the group runs an older version than the
                    // latest: executionVer 2 against latestVer 3 gives false, 3 against 3 gives
                    // true, and a higher execution version also gives true.
                    if (executionVer < latestVer) {
                        profileMap.put("isLatestVer", false);
                    } else {
                        profileMap.put("isLatestVer", true);
                    }
                    profileMap.put("profiledistributedColln", ((Long) ds.getValue("ProfileColln.COLLECTION_ID")));
                }
                profileMap.put("profileId", profileId);
                profileMap.put("profileType", profileType);
                profileMap.put("profileName", SyMUtil.getInstance().decodeURIComponentEquivalent(profileName));
                profileMap.put("latestVer", latestVer);
                profileMap.put("profileCollnId", profileCollnId);
                // The association keys are added only when a user is recorded, so callers must
                // treat their absence as no associating user.
                if (associatedByUser != null) {
                    profileMap.put("associatedByUser", associatedByUser);
                    profileMap.put("associatedByUserName", associatedByUserName);
                }
                profileList.add(profileMap);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured in setProfileCollnDetails: {0}", ex);
        }
        return profileList;
    }

    /**
     * Needs maps built by setProfileCollectionDetails with a group id, since
     * profiledistributedColln is only set then. Properties extends Hashtable and throws on a null
     * value, and nothing here catches that. Output order follows the input list.
     */
    public List getProfileCollnListForGroupListener(List addedProfileGroupList) {
        List profileCollectionList = new ArrayList();
        for (int i = 0; i < addedProfileGroupList.size(); i++) {
            HashMap profileMap = (HashMap) addedProfileGroupList.get(i);
            Long collnId = (Long) profileMap.get("profiledistributedColln");
            Long profileId = (Long) profileMap.get("profileId");
            Properties properties = new Properties();
            properties.put("PROFILE_ID", profileId);
            properties.put("COLLECTION_ID", collnId);
            // A new distribution handler is created for each entry only to look up the command
            // name for the profile.
            properties.put("commandName", new BSPProfilesToDeviceDistributionHandler().getProfileCommandName(profileId));
            profileCollectionList.add(properties);
        }
        return profileCollectionList;
    }

    /**
     * For each profile key of profileCollnMap, finds the given resources whose record for that
     * profile points to a collection id outside the map's values and is not marked for delete. The
     * NOT_IN filter uses all the map's collection ids together, so with {10=100, 11=200} a
     * resource holding profile 10 through collection 200 is not returned. Profiles with no such
     * resources get no entry, and on failure the map built so far is returned.
     */
    public HashMap<Long, List> getDeviceDeletableProfileMap(List resourceList, HashMap profileCollnMap) {
        HashMap<Long, List> excludeProfileForDevice = new HashMap<Long, List>();
        try {
            Set profileIdList = profileCollnMap.keySet();
            Collection collectionIdList = profileCollnMap.values();
            Criteria cResource = new Criteria(new Column("RecentProfileForResource", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN);
            Criteria cProfileId = new Criteria(new Column("RecentProfileForResource", "PROFILE_ID"), profileIdList.toArray(), QueryConstants.IN);
            Criteria cCollectionId = new Criteria(new Column("RecentProfileForResource", "COLLECTION_ID"), collectionIdList.toArray(), QueryConstants.NOT_IN);
            Criteria cMarkedForDelete=new Criteria(new Column("RecentProfileForResource", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL);
            // One query loads all matching rows; the per-profile split below filters this
            // in-memory DataObject instead of querying again.
            DataObject DO = BSPUtil.getPersistence().get("RecentProfileForResource", cResource.and(cProfileId).and(cCollectionId).and(cMarkedForDelete));
            if (!DO.isEmpty()) {
                Iterator profileIter = profileIdList.iterator();
                while (profileIter.hasNext()) {
                    Long profileId = (Long) profileIter.next();
                    Criteria cProfile = new Criteria(new Column("RecentProfileForResource", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
                    List excludeDeviceList = new ArrayList();
                    Iterator excludeRows = DO.getRows("RecentProfileForResource", cProfile);
                    while (excludeRows.hasNext()) {
                        Row resRow = (Row) excludeRows.next();
                        excludeDeviceList.add((Long) resRow.get("RESOURCE_ID"));
                    }
                    if (!excludeDeviceList.isEmpty()) {
                        excludeProfileForDevice.put(profileId, excludeDeviceList);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getDeviceDeletableProfileMap", e);
        }
        return excludeProfileForDevice;
    }

    /**
     * Collects, per profile, the given resources that are members of any group still holding the
     * profile, or of its mapped custom groups, leaving out groups in excludeGroupId when that list
     * is not null. Each profile runs its own member query on a fresh connection, and profiles
     * whose groups have no matching members get no key. An exception stops the loop and returns
     * what was collected for earlier profiles.
     */
    public HashMap getGroupDeviceDeletableProfileMap(List resourceList, HashMap profileCollnMap, List excludeGroupId) {
        HashMap<Long, List> excludeProfileForDevice = new HashMap<Long, List>();
        RelationalAPI relapi = RelationalAPI.getInstance();
        List grpList;
        Connection conn = null;
        DataSet ds = null;
        try {
            Set profileIdList = profileCollnMap.keySet();
            for (int i = 0; i < profileIdList.size(); i++) {
                // The key set is copied to an array on each pass; the set is not changed inside
                // the loop, so index i reaches every profile once.
                Long profileId = (Long) (profileIdList.toArray())[i];
                Criteria cProfileId = new Criteria(new Column("RecentProfileForGroup", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
                Criteria cMarkedForDelete=new Criteria(new Column("RecentProfileForGroup", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL);
                Criteria criteria = cProfileId.and(cMarkedForDelete);
                if (excludeGroupId != null) {
                    Criteria cGroup = new Criteria(new Column("RecentProfileForGroup", "GROUP_ID"), excludeGroupId.toArray(), QueryConstants.NOT_IN);
                    criteria=criteria.and(cGroup);
                }
                DataObject dataObject = DataAccess.get("RecentProfileForGroup", criteria);
                if(!dataObject.isEmpty()){
                    Iterator itr = dataObject.getRows("RecentProfileForGroup");
                    grpList = DBUtil.getColumnValuesAsList(itr, "GROUP_ID");
                    SelectQuery sQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
                    // getAllMappedCGIds widens the group ids to every custom group mapped to them
                    // before members are matched against resourceList.
                    Criteria cResource = new Criteria(new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"),resourceList.toArray(), QueryConstants.IN).and(new Criteria(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), CustomGroupUtil.getAllMappedCGIds(grpList).toArray(), QueryConstants.IN));
                    sQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
                    sQuery.setCriteria(cResource);
                    List groupList = new ArrayList();
                    groupList.add(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
                    // Grouping by MEMBER_RESOURCE_ID makes each resource appear once per profile,
                    // even when it belongs to several of the groups.
                    GroupByClause grpByCls = new GroupByClause(groupList);
                    sQuery.setGroupByClause(grpByCls);
                    // Release the previous profile's result set and connection before opening new ones
                    if (ds != null) {
                        ds.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                    conn = relapi.getConnection();
                    ds = relapi.executeQuery(sQuery, conn);
                    while (ds.next()) {
                        // Column 1 is the only selected column, MEMBER_RESOURCE_ID.
                        Long resourceId = (Long) ds.getValue(1);
                        List excludeList = excludeProfileForDevice.get(profileId);
                        if (excludeList == null) {
                            excludeList = new ArrayList();
                        }
                        excludeList.add(resourceId);
                        excludeProfileForDevice.put(profileId, excludeList);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getDeviceDeletableProfileMap", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception in getGroupDeviceDeletableProfileMap finally block", ex);
            }
        }
        return excludeProfileForDevice;
    }
}
