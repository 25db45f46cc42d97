/*
 * Records and pushes the association and removal of profile collections for devices and groups.
 * The associate and disassociate entry points take a Properties bag and narrow the targets to the
 * caller's scope. They then write target rows (CollnToResources), current-collection rows
 * (RecentProfileForResource, RecentProfileForGroup), history rows and BSPResourceToProfileSummary
 * counts, and queue AssignBMPCommandTask or AssignTargetForCollnTask on the bspPool scheduler.
 * Groups listed in BSPCommandDeployedGroup for a collection are expanded to member devices and
 * handled row by row, while other groups go to the target task whole. Where rows are written in a
 * call, they are written before that call queues its task.
 */
package com.me.bmp.server.config;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.command.BMPCommandRepository;
import com.me.bmp.server.profiles.BMPProfileDistributionListHandler;
import com.me.bmp.server.profiles.BSPProfileDistributionHandler;
import com.me.bmp.server.profiles.BSPProfileFacade;
import com.me.bmp.server.profiles.BSPProfileHandler;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.server.status.GroupCollectionStatusSummary;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.BMPEventLogHandler;
import com.me.dc.customgroup.core.DynamicCustomGroupUtil;
import com.me.devicemanagement.framework.server.authentication.DCUserConstants;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handed out through getInstance. Inside the associate and disassociate methods, the summary
 * refreshes go through getInstance() rather than this, so they run on the shared object even if
 * another instance was constructed.
 */
public class BMPProfileAssociateHandler {
   /**
    * Class-wide logger for operational messages. The static initializer at the end of the class
    * assigns it to BMPInventoryLogger, so it is set before any method can run.
    */
   static Logger logger;
    /**
     * Per-instance logger for the tab-separated audit lines written on each association and
     * disassociation: profile id, collection id, App or Profile, platform type, action name and
     * target ids.
     */
    Logger profileLogger;
    /**
     * Lazily created shared instance. The static initializer sets it to null and getInstance fills
     * it on first use.
     */
    public static BMPProfileAssociateHandler profileassociator;

    /**
     * Sets up only profileLogger; the static logger is already in place from the static
     * initializer.
     */
    public BMPProfileAssociateHandler() {
        this.profileLogger = Logger.getLogger("BMPProfileConfigLogger");
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static BMPProfileAssociateHandler getInstance() {
        if (BMPProfileAssociateHandler.profileassociator == null) {
            BMPProfileAssociateHandler.profileassociator = new BMPProfileAssociateHandler();
        }
        return BMPProfileAssociateHandler.profileassociator;
    }

    /**
     * Deletes the RecentProfileForResource rows whose RESOURCE_ID and COLLECTION_ID both match, so
     * a row pointing the resource at a different collection of the same profile is left alone. A
     * DataAccessException from the delete reaches the caller.
     */
    public void deleteRecentProfileForResource(final Long resourceID, final Long collectionId) throws DataAccessException {
        BMPProfileAssociateHandler.logger.log(Level.INFO, "Inside deleteRecentProfileForResource()");
        final Column resCol = Column.getColumn("RecentProfileForResource", "RESOURCE_ID");
        final Criteria resCri = new Criteria(resCol, (Object)resourceID, 0);
        final Column collnCol = Column.getColumn("RecentProfileForResource", "COLLECTION_ID");
        final Criteria collCri = new Criteria(collnCol, (Object)collectionId, 0);
        final Criteria criteria1 = resCri.and(collCri);
        // Both conditions are combined with and, so a resource's rows for other collections are
        // untouched.
        DataAccess.delete("RecentProfileForResource", criteria1);
    }

    /**
     * Associates each profile collection in profileCollectionList with the groups in resourceList.
     * Expected keys: resourceList (group ids), profileCollectionList (Properties holding
     * PROFILE_ID and COLLECTION_ID), collectionList (checked against BSPCommandDeployedGroup),
     * isAppConfig, customerId and platformtype. Optional keys are commandName and
     * loggedOnUserName, plus isSilentInstall and isNotify for app configs. Once inside the try
     * block, exceptions are logged and swallowed, so the caller gets no failure signal.
     */
    public void associateCollectionForGroup(final Properties properties) {
        List fullResourceList = new ArrayList();
        final List groupList = (List)properties.get("resourceList");
        final List profileCollectionList = (List)properties.get("profileCollectionList");
        final Boolean isAppConfig = (Boolean)properties.get("isAppConfig");
        final String commandName = (String)properties.get("commandName");
        // customerId and platformtype are unboxed outside the try block. A missing value throws
        // NullPointerException, and a value of another boxed type throws ClassCastException,
        // straight to the caller before any work is done.
        final long customerId = (long)properties.get("customerId");
        final int platformtype = (int)properties.get("platformtype");
        String sLoggedOnUserName = (String)properties.get("loggedOnUserName");
        final List providedCollectionList = (List)properties.get("collectionList");
        HashMap<Long, String> scopeMap = new HashMap<Long, String>();
        int scopeType = -1;
        // Validation runs before the try block, so anything it throws propagates instead of being
        // logged below.
        BSPUtil.getInstance().validateGroupCustomerMapping(groupList);
        List collectionList;
        try {
            BMPProfileAssociateHandler.logger.log(Level.INFO, "associateCollection:groupId {0}", new Object[] { groupList.toString() });
            BMPProfileAssociateHandler.logger.log(Level.INFO, "associateCollection:profileId {0}", profileCollectionList.toString());
            final Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // Users without the All_Managed_Computer role are narrowed to their scope. retainAll
            // edits the caller's list in place: groups [10, 20, 30] with scope {20, 30, 40} become
            // [20, 30], and every later step, including the queued task properties, sees the
            // narrowed list.
            final Boolean isSOMAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            if (!isSOMAdmin) {
                groupList.retainAll(RBCAUtil.getInstance().getGroupsIdsInScope(loginID));
                // The scope map and scopeType travel to the batch task below. scopeType is 3 for
                // CG_MAPPED_USER and 2 for RO_MAPPED_USER; it stays -1, with an empty map, for
                // admins and for any other scope.
                final long scope = DCCoreUserHandler.getLoginScope(loginID);
                if (scope == DCUserConstants.CG_MAPPED_USER) {
                    scopeMap = RBCAUtil.getInstance().getGroupScopeMap(loginID);
                    BMPProfileUtil.getInstance();
                    scopeType = 3;
                }
                else if (scope == DCUserConstants.RO_MAPPED_USER) {
                    scopeMap = RBCAUtil.getInstance().getBranchOfficeScopeMap(loginID);
                    BMPProfileUtil.getInstance();
                    scopeType = 2;
                }
            }
            BMPProfileAssociateHandler.logger.log(Level.INFO, "eligible associateCollection:groupId {0}", new Object[] { groupList.toString() });
            // Decides the shape of the whole call. If any remaining group is flagged in
            // BSPCommandDeployedGroup for any collection in providedCollectionList, each profile
            // is handled separately inside the loop. Otherwise the loop only gathers ids, and one
            // batch task is queued after it.
            final boolean isCommandDeployed = this.iscommandDeployedGroupPresent(groupList, providedCollectionList);
            collectionList = new ArrayList();
            // Maps profile id to collection id. A later entry for the same profile id replaces the
            // earlier one, while collectionList keeps both ids.
            final Map<Long, Long> profileCollnMap = new HashMap<Long, Long>();
            for (int j = 0; j < profileCollectionList.size(); ++j) {
                final Properties profileColProp = (Properties)profileCollectionList.get(j);
                final Long profileID = (Long)profileColProp.get("PROFILE_ID");
                final Long collectionID = (Long)profileColProp.get("COLLECTION_ID");
                collectionList.add(collectionID);
                profileCollnMap.put(profileID, collectionID);
                // Resolved once, on the first profile, when the caller passed no name.
                if (sLoggedOnUserName == null) {
                    final HashMap hash = BSPUtil.getInstance().getCurrentlyLoggenOnUserInfo();
                    sLoggedOnUserName = (String)hash.get("UserName");
                }
                if (isCommandDeployed) {
                    // Task properties for just this profile and collection, so each task queued
                    // from this loop handles a single collection.
                    final Properties taskProps = new Properties();
                    taskProps.put("isGroup", Boolean.TRUE);
                    taskProps.put("collectionList", new ArrayList(Arrays.asList(collectionID)));
                    final Map<Long, Long> profileCollectionMap = new HashMap<Long, Long>();
                    profileCollectionMap.put(profileID, collectionID);
                    taskProps.put("profileCollnMap", profileCollectionMap);
                    if (commandName != null) {
                        taskProps.put("commandName", commandName);
                    }
                    taskProps.put("profileCollectionList", new ArrayList(Arrays.asList(profileColProp)));
                    taskProps.put("customerId", customerId);
                    final HashMap taskInfoMap = new HashMap();
                    taskInfoMap.put("taskName", "AssignDeviceCommandTask");
                    taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                    taskInfoMap.put("poolName", "bspPool");
                    // Splits the groups for this collection. Groups flagged for this exact
                    // collection get device-level handling here, and the rest are queued for the
                    // target task. A group flagged only for some other collection in
                    // providedCollectionList lands in the rest.
                    final List commandGroupList = this.commandDeployedGroupList(groupList, collectionID);
                    // A copy, so removing the flagged groups leaves groupList intact for the next
                    // profile in the loop.
                    final List collectionGroupList = new ArrayList(groupList);
                    if (commandGroupList != null && commandGroupList.size() > 0) {
                        collectionGroupList.removeAll(commandGroupList);
                        // Member devices of the flagged groups whose Computer.OS_PLATFORM equals
                        // 1, then cut down to the devices eligible in the caller's scope. This
                        // list becomes the task's resourceList and the target of every record
                        // written below.
                        fullResourceList = this.getMemberGroupsId(commandGroupList, 1);
                        fullResourceList = RBCAUtil.getInstance().getEligibleDeviceIdsInScope(fullResourceList);
                        taskProps.put("resourceList", fullResourceList);
                        // Every record for the flagged groups and their members is written before
                        // the command task is queued: target rows, recent-profile rows for groups
                        // and devices, both histories, and the summary counts.
                        this.addTargetIDsForCollectionProfile(collectionID, fullResourceList, "--", false);
                        this.addOrUpdateRecentProfileForGroup(commandGroupList, profileID, collectionID, false);
                        this.addOrUpdateGroupProfileHistory(commandGroupList, profileID, collectionID, DMUserHandler.getUserIdForLoginId(loginID));
                        this.addOrUpdateRecentProfileForResource(fullResourceList, profileID, collectionID, false);
                        // Device history from a group push is stored with profileOriginType true;
                        // direct association in associateCollectionForResource stores false.
                        this.addOrUpdateResourceProfileHistory(fullResourceList, profileID, collectionID, true, DMUserHandler.getUserID(loginID));
                        // The collection status summary and the two count summaries read the rows
                        // just written, so these calls must stay after the recent-profile and
                        // history updates.
                        GroupCollectionStatusSummary.getInstance().updateGroupCollectionStatusSummary(commandGroupList, collectionID);
                        getInstance().updateGroupProfileSummary(commandGroupList);
                        getInstance().updateDeviceProfileSummary(fullResourceList);
                        // isAppConfig is unboxed here, so a null value throws inside the try and
                        // ends in the catch below, after the rows above were already written.
                        this.profileLogger.log(Level.INFO, "{0}\t\t{1}\t\t{2}\t\t{3}\t\t{4}\t\tGroupID: {5}; Group memeber resourceID: {6}", new Object[] { profileID, collectionID, isAppConfig ? "App" : "Profile", platformtype, "PROFILE_ASSOCIATION", commandGroupList, fullResourceList });
                        // Queued asynchronously on bspPool, so this method returns before any
                        // device command exists; failures inside the task are not seen here.
                        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.bmp.server.config.task.AssignBMPCommandTask", taskInfoMap, taskProps);
                    }
                    if (collectionGroupList != null && collectionGroupList.size() > 0) {
                        // Properties.clone is shallow. The clone shares the collection list and
                        // maps with taskProps, but gets its own resourceList entry (the remaining
                        // groups) and the loginID.
                        final Properties collectiontaskProps = (Properties)taskProps.clone();
                        collectiontaskProps.put("resourceList", collectionGroupList);
                        collectiontaskProps.put("loginID", loginID);
                        // If any remaining group is outside the caller's scope, the whole
                        // remainder is skipped for this profile with only a log line, while the
                        // flagged groups handled above are already recorded.
                        if (RBCAUtil.getInstance().groupIdsInScope(collectionGroupList)) {
                            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.bmp.server.config.task.AssignTargetForCollnTask", taskInfoMap, collectiontaskProps);
                        }
                        else {
                            BMPProfileAssociateHandler.logger.log(Level.SEVERE, "Exception in associateCollectionForGroup groupIds - {0} not in scope", Arrays.toString(groupList.toArray()));
                        }
                    }
                }
            }
            // Batch path: one AssignTargetForCollnTask receives all groups, all collections and
            // the scope details, and this method writes nothing to the database first.
            if (!isCommandDeployed) {
                final Properties taskProps = new Properties();
                taskProps.put("isGroup", Boolean.TRUE);
                taskProps.put("resourceList", groupList);
                taskProps.put("collectionList", collectionList);
                taskProps.put("profileCollnMap", profileCollnMap);
                taskProps.put("isAppConfig", isAppConfig);
                if (commandName != null) {
                    taskProps.put("commandName", commandName);
                }
                // The app-install flags are copied only for app configs. isAppConfig must not be
                // null here, because it is unboxed in the condition.
                if (isAppConfig) {
                    taskProps.put("isSilentInstall", (Boolean)properties.get("isSilentInstall"));
                    taskProps.put("isNotify", (Boolean)properties.get("isNotify"));
                }
                taskProps.put("groupList", groupList);
                taskProps.put("platformtype", platformtype);
                taskProps.put("customerId", customerId);
                taskProps.put("profileCollectionList", profileCollectionList);
                taskProps.put("scopeMap", scopeMap);
                taskProps.put("scopeType", scopeType);
                taskProps.put("loginID", loginID);
                final HashMap taskInfoMap = new HashMap();
                taskInfoMap.put("taskName", "AssignDeviceCommandTask");
                taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                taskInfoMap.put("poolName", "bspPool");
                // Uses the same taskInfoMap layout as the per-profile path but names the target
                // task class.
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.bmp.server.config.task.AssignTargetForCollnTask", taskInfoMap, taskProps);
            }
        }
        catch (final Exception exp) {
            BMPProfileAssociateHandler.logger.log(Level.SEVERE, "Exception in associateCollectionForGroup", exp);
        }
    }

    /**
     * Clears queued device commands of type commandType for every collection of the given profiles
     * on the given resources. Example: profile 5 owns collections [100, 101, 102] and
     * associatedProfileCollnMap is {5=102}. With ignoreLatestCollectionComamnd true, only the
     * commands of 100 and 101 are cleared, keeping the one now being deployed; with it false, all
     * three are cleared.
     */
    public void removeCollectionCommandsForSameProfile(final List resourceList, final Map<Long, Long> associatedProfileCollnMap, final boolean ignoreLatestCollectionComamnd, final String commandType) {
        BMPProfileAssociateHandler.logger.log(Level.INFO, "** Remove collection commands initiated. ResourceList : {0}, ProfileCollectionList : {1}", new Object[] { resourceList, associatedProfileCollnMap });
        // Only the map's keys are used to look up collections; its values matter only for the
        // exclusion step below.
        final Set<Long> profileIDSet = associatedProfileCollnMap.keySet();
        final Map<Long, List<Long>> profileCollnMap = BSPProfileHandler.getProfileCollections(profileIDSet);
        final List<List<Long>> collectionList = new ArrayList<List<Long>>(profileCollnMap.values());
        final List<Long> collnMergeList = new ArrayList<Long>();
        for (final List<Long> collections : collectionList) {
            collnMergeList.addAll(collections);
        }
        if (ignoreLatestCollectionComamnd) {
            // removeAll drops every occurrence, so a collection gathered twice is excluded
            // entirely.
            collnMergeList.removeAll(new ArrayList(associatedProfileCollnMap.values()));
        }
        // With nothing left to clear, the command repository is not touched.
        if (!collnMergeList.isEmpty()) {
            final BMPCommandRepository deviceCommandRepository = BMPCommandRepository.getInstance();
            // First resolves the command ids for those collections and that command type, then
            // clears exactly those ids on the listed resources.
            final List<Long> commandIDList = deviceCommandRepository.getCollectionIdsCommandList((List)collnMergeList, commandType);
            deviceCommandRepository.clearDeviceCommand(resourceList, commandIDList);
            BMPProfileAssociateHandler.logger.log(Level.INFO, "** Removed collection of profile command");
        }
    }

    /**
     * Same gathering as removeCollectionCommandsForSameProfile, with the command type fixed to
     * InstallProfile and no exclusion step, so the commands of the collection currently mapped are
     * cleared too.
     */
    public void removeInstallProfileCommand(final List resourceList, final Map<Long, Long> associatedProfileCollnMap) {
        BMPProfileAssociateHandler.logger.log(Level.INFO, "** Remove earlier version commands initiated. ResourceList : {0}, ProfileCollectionList : {1}", new Object[] { resourceList, associatedProfileCollnMap });
        final Set<Long> profileIDSet = associatedProfileCollnMap.keySet();
        final Map<Long, List<Long>> profileCollnMap = BSPProfileHandler.getProfileCollections(profileIDSet);
        final List<List<Long>> collectionList = new ArrayList<List<Long>>(profileCollnMap.values());
        final List<Long> collnMergeList = new ArrayList<Long>();
        for (final List<Long> collections : collectionList) {
            collnMergeList.addAll(collections);
        }
        if (!collnMergeList.isEmpty()) {
            final BMPCommandRepository deviceCommandRepository = BMPCommandRepository.getInstance();
            final List<Long> commandIDList = deviceCommandRepository.getCollectionIdsCommandList((List)collnMergeList, "InstallProfile");
            deviceCommandRepository.clearDeviceCommand(resourceList, commandIDList);
            BMPProfileAssociateHandler.logger.log(Level.INFO, "** Removed earlier verion of profile command");
        }
    }

    /**
     * Keeps one RecentProfileForResource row per resource and profile, naming the collection in
     * force and whether it is being revoked. Existing rows for all resources are loaded with one
     * query, and all inserts and updates are saved by a single update call at the end. An empty
     * list or a null profileId or collectionId makes the method do nothing. A null markForDelete
     * throws NullPointerException when unboxed.
     */
    public void addOrUpdateRecentProfileForResource(final List resourceList, final Long profileId, final Long collectionId, final Boolean markForDelete) throws Exception {
        if (!resourceList.isEmpty() && profileId != null && collectionId != null) {
            BMPProfileAssociateHandler.logger.log(Level.INFO, "addOrUpdateRecentProfileForResource: profileId{0}", new Object[] { profileId });
            BMPProfileAssociateHandler.logger.log(Level.INFO, "addOrUpdateRecentProfileForResource: collectionId{0}", new Object[] { collectionId });
            final Column resourceIdColumn = new Column("RecentProfileForResource", "RESOURCE_ID");
            final Column profileColumn = new Column("RecentProfileForResource", "PROFILE_ID");
            final Criteria resourceCriteria = new Criteria(resourceIdColumn, resourceList.toArray(), 8);
            final Criteria profileCriteria = new Criteria(profileColumn, (Object)profileId, 0);
            final Criteria criteria = resourceCriteria.and(profileCriteria);
            final DataObject resourceProfileCheckDO = BSPUtil.getPersistence().get("RecentProfileForResource", criteria);
            Criteria resourceIDCriteria = null;
            Row collectionRow = null;
            // For each resource: with no row, associating inserts one and revoking does nothing.
            // An existing row is either repointed to collectionId with the flag cleared or, when
            // revoking, flagged only if it still names collectionId.
            for (int j = 0; j < resourceList.size(); ++j) {
                resourceIDCriteria = new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), resourceList.get(j), 0);
                collectionRow = resourceProfileCheckDO.getRow("RecentProfileForResource", resourceIDCriteria);
                if (collectionRow == null && !markForDelete) {
                    collectionRow = new Row("RecentProfileForResource");
                    collectionRow.set("RESOURCE_ID", resourceList.get(j));
                    collectionRow.set("PROFILE_ID", (Object)profileId);
                    collectionRow.set("COLLECTION_ID", (Object)collectionId);
                    collectionRow.set("MARKED_FOR_DELETE", (Object)markForDelete);
                    resourceProfileCheckDO.addRow(collectionRow);
                }
                else if (collectionRow != null) {
                    // A row already pointing at another collection keeps its flag. For example,
                    // revoking 101 while the row names 102 leaves the row for 102 unflagged.
                    if (markForDelete) {
                        if (collectionRow.getLong("COLLECTION_ID").equals(collectionId)) {
                            collectionRow.set("MARKED_FOR_DELETE", (Object)markForDelete);
                        }
                    }
                    else {
                        collectionRow.set("MARKED_FOR_DELETE", (Object)markForDelete);
                        collectionRow.set("COLLECTION_ID", (Object)collectionId);
                    }
                    resourceProfileCheckDO.updateRow(collectionRow);
                }
            }
            // Inserts and updates go out together in this one call, so nothing is written if an
            // exception occurs in the loop.
            BSPUtil.getPersistence().update(resourceProfileCheckDO);
        }
    }

    /**
     * Associates each profile collection with devices directly. Devices are first narrowed to
     * those eligible in the caller's scope. For each profile, the target rows, recent-profile
     * rows, history and summaries are then written, and finally one AssignBMPCommandTask carries
     * all collections. Exceptions inside the try are logged and swallowed.
     */
    public void associateCollectionForResource(final Properties properties) {
        List resourceList = (List)properties.get("resourceList");
        final List profileCollectionList = (List)properties.get("profileCollectionList");
        final Boolean isAppConfig = (Boolean)properties.get("isAppConfig");
        final String commandName = (String)properties.get("commandName");
        final long customerId = (long)properties.get("customerId");
        final int platformtype = (int)properties.get("platformtype");
        String sLoggedOnUserName = (String)properties.get("loggedOnUserName");
        // A missing isAppUpgrade defaults to false before it goes into the task properties.
        Boolean isAppUpgrade = (Boolean)properties.get("isAppUpgrade");
        if (isAppUpgrade == null) {
            isAppUpgrade = false;
        }
        List removedInstalledAppResourceList = null;
        // Runs before the try, so a failure here reaches the caller; later failures are only
        // logged.
        BSPUtil.getInstance().validateDeviceCustomerMapping(resourceList);
        try {
            // The filtered list replaces the local reference only; the rest of the method and the
            // task use the filtered ids.
            resourceList = RBCAUtil.getInstance().getEligibleDeviceIdsInScope(resourceList);
            BMPProfileAssociateHandler.logger.log(Level.INFO, "associateCollection:Resource ID {0}", new Object[] { resourceList.toString() });
            BMPProfileAssociateHandler.logger.log(Level.INFO, "associateCollection:profileId {0}", profileCollectionList.toString());
            final List collectionList = new ArrayList();
            final Map<Long, Long> profileCollnMap = new HashMap<Long, Long>();
            for (int j = 0; j < profileCollectionList.size(); ++j) {
                final Properties profileColProp = (Properties)profileCollectionList.get(j);
                final Long profileID = (Long)profileColProp.get("PROFILE_ID");
                final Long collectionID = (Long)profileColProp.get("COLLECTION_ID");
                collectionList.add(collectionID);
                profileCollnMap.put(profileID, collectionID);
                // Target rows come first, then recent rows, then history. The summary refresh that
                // follows counts the recent rows just written, and it repeats for each profile in
                // the list.
                this.addTargetIDsForCollectionProfile(collectionID, resourceList, "--", false);
                this.addOrUpdateRecentProfileForResource(resourceList, profileID, collectionID, false);
                // History records the user id from the auth API, with profileOriginType false for
                // a direct association.
                this.addOrUpdateResourceProfileHistory(resourceList, profileID, collectionID, false, ApiFactoryProvider.getAuthUtilAccessAPI().getUserID());
                getInstance().updateDeviceProfileSummary(resourceList);
                if (sLoggedOnUserName == null) {
                    final HashMap hash = BSPUtil.getInstance().getCurrentlyLoggenOnUserInfo();
                    sLoggedOnUserName = (String)hash.get("UserName");
                }
                this.profileLogger.log(Level.INFO, "{0}\t\t{1}\t\t{2}\t\t{3}\t\t{4}\t\tResourceID: {5}", new Object[] { profileID, collectionID, isAppConfig ? "App" : "Profile", platformtype, "PROFILE_ASSOCIATION", resourceList });
            }
            final Properties taskProps = new Properties();
            taskProps.put("isGroup", Boolean.FALSE);
            taskProps.put("resourceList", resourceList);
            taskProps.put("collectionList", collectionList);
            taskProps.put("profileCollnMap", profileCollnMap);
            taskProps.put("isAppConfig", isAppConfig);
            taskProps.put("platformtype", platformtype);
            taskProps.put("customerId", customerId);
            taskProps.put("isAppUpgrade", isAppUpgrade);
            taskProps.put("profileCollectionList", profileCollectionList);
            if (commandName != null) {
                taskProps.put("commandName", commandName);
            }
            final HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", "AssignDeviceCommandTask");
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            taskInfoMap.put("poolName", "bspPool");
            // The scope check comes after all rows are written. When it fails, the database
            // already shows the association, but no command task is queued.
            if (RBCAUtil.getInstance().deviceIdsInScope(resourceList)) {
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.bmp.server.config.task.AssignBMPCommandTask", taskInfoMap, taskProps);
            }
            else {
                BMPProfileAssociateHandler.logger.log(Level.SEVERE, "Exception in associateCollectionForGroup groupIds - {0} not in scope", Arrays.toString(resourceList.toArray()));
            }
        }
        catch (final Exception exp) {
            BMPProfileAssociateHandler.logger.log(Level.SEVERE, "Exception in associateCollectionForResource", exp);
        }
    }

    /**
     * Revokes profile collections from devices directly. Returns the device list after scope
     * filtering, or the unfiltered list if the filtering call threw. Rows are flagged, not
     * removed: target rows and recent rows get MARKED_FOR_DELETE handling. Per collection, the
     * task receives the devices returned by getResourceListForWhichDirectProfileRemovalSafe.
     * APIException is rethrown; any other exception is logged.
     */
    public List disAssociateCollectionForResource(final Properties properties) {
        List resourceList = (List)properties.get("resourceList");
        final List profileCollectionList = (List)properties.get("profileCollectionList");
        final Boolean isAppConfig = (Boolean)properties.get("isAppConfig");
        final String commandName = (String)properties.get("commandName");
        final long customerId = (long)properties.get("customerId");
        final int platformtype = (int)properties.get("platformtype");
        String sLoggedOnUserName = (String)properties.get("loggedOnUserName");
        BSPUtil.getInstance().validateDeviceCustomerMapping(resourceList);
        try {
            resourceList = RBCAUtil.getInstance().getEligibleDeviceIdsInScope(resourceList);
            BMPProfileAssociateHandler.logger.log(Level.INFO, "associateCollection:groupId {0}", new Object[] { resourceList.toString() });
            BMPProfileAssociateHandler.logger.log(Level.INFO, "associateCollection:profileId {0}", profileCollectionList.toString());
            final List collectionList = new ArrayList();
            final Map<Long, List> collnToProfileDirectRemovalResources = new HashMap<Long, List>();
            for (int j = 0; j < profileCollectionList.size(); ++j) {
                final Properties profileColProp = (Properties)profileCollectionList.get(j);
                final Long profileID = (Long)profileColProp.get("PROFILE_ID");
                final Long collectionID = (Long)profileColProp.get("COLLECTION_ID");
                // Computed before the rows below are flagged, because that query selects on
                // MARKED_FOR_DELETE and target status, both of which the next two calls change.
                collnToProfileDirectRemovalResources.put(collectionID, this.getResourceListForWhichDirectProfileRemovalSafe(profileID, resourceList));
                collectionList.add(collectionID);
                // With markedForDelete true, no new target rows are created; only devices that
                // already have one for this collection are updated.
                this.addTargetIDsForCollectionProfile(collectionID, resourceList, "--", true);
                // Flags the recent rows that still name this collection; rows already moved to
                // another collection keep their state.
                this.addOrUpdateRecentProfileForResource(resourceList, profileID, collectionID, true);
                getInstance().updateDeviceProfileSummary(resourceList);
                if (sLoggedOnUserName == null) {
                    final HashMap hash = BSPUtil.getInstance().getCurrentlyLoggenOnUserInfo();
                    sLoggedOnUserName = (String)hash.get("UserName");
                }
                this.profileLogger.log(Level.INFO, "{0}\t\t{1}\t\t{2}\t\t{3}\t\t{4}\t\tResourceID: {5}", new Object[] { profileID, collectionID, isAppConfig ? "App" : "Profile", platformtype, "PROFILE_DIS_ASSOCIATION", resourceList });
            }
            final Properties taskProps = new Properties();
            taskProps.put("isGroup", Boolean.FALSE);
            taskProps.put("platformtype", platformtype);
            taskProps.put("resourceList", resourceList);
            taskProps.put("collectionList", collectionList);
            taskProps.put("isAppConfig", isAppConfig);
            taskProps.put("commandName", commandName);
            taskProps.put("customerId", customerId);
            taskProps.put("collnToProfileDirectRemovalResources", collnToProfileDirectRemovalResources);
            // profileCollnMap is passed through from the caller's properties instead of being
            // built here as in the association path.
            taskProps.put("profileCollnMap", properties.get("profileCollnMap"));
            taskProps.put("profileCollectionList", profileCollectionList);
            final HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", "AssignDeviceCommandTask");
            taskInfoMap.put("schedulerTime", System.currentTimeMillis());
            taskInfoMap.put("poolName", "bspPool");
            // As in association, the scope check follows the row writes, so a failure leaves the
            // rows flagged with no task queued.
            if (RBCAUtil.getInstance().deviceIdsInScope(resourceList)) {
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.bmp.server.config.task.AssignBMPCommandTask", taskInfoMap, taskProps);
            }
            else {
                BMPProfileAssociateHandler.logger.log(Level.SEVERE, "Exception in associateCollectionForResource resourceIds - {0} not in scope", Arrays.toString(resourceList.toArray()));
            }
        }
        catch (final APIException e) {
            throw e;
        }
        catch (final Exception exp) {
            BMPProfileAssociateHandler.logger.log(Level.SEVERE, "Exception in disAssociateCollectionForResource", exp);
        }
        return resourceList;
    }

    /**
     * Revokes profile collections from groups, one profile at a time. Groups flagged in
     * BSPCommandDeployedGroup for the collection are expanded to member devices and revoked row by
     * row here; the others are handed to AssignTargetForCollnTask. Returns the member device list
     * computed for the last profile that had flagged groups, or an empty list when none did.
     */
    public List disAssociateCollectionForGroup(final Properties properties) {
        List fullResourceList = new ArrayList();
        final List groupList = (List)properties.get("resourceList");
        final List profileCollectionList = (List)properties.get("profileCollectionList");
        final Boolean isAppConfig = (Boolean)properties.get("isAppConfig");
        final String commandName = (String)properties.get("commandName");
        final long customerId = (long)properties.get("customerId");
        final int platformtype = (int)properties.get("platformtype");
        String sLoggedOnUserName = (String)properties.get("loggedOnUserName");
        HashMap<Long, String> scopeMap = new HashMap<Long, String>();
        int scopeType = -1;
        BSPUtil.getInstance().validateGroupCustomerMapping(groupList);
        try {
            BMPProfileAssociateHandler.logger.log(Level.INFO, "associateCollection:groupId {0}", new Object[] { groupList.toString() });
            BMPProfileAssociateHandler.logger.log(Level.INFO, "associateCollection:profileId {0}", profileCollectionList.toString());
            final Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            final Boolean isSOMAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            if (!isSOMAdmin) {
                // Same scope narrowing as association: the caller's list shrinks in place, and
                // scopeType becomes 3, 2 or -1 for the task.
                groupList.retainAll(RBCAUtil.getInstance().getGroupsIdsInScope(loginID));
                final long scope = DCCoreUserHandler.getLoginScope(loginID);
                if (scope == DCUserConstants.CG_MAPPED_USER) {
                    scopeMap = RBCAUtil.getInstance().getGroupScopeMap(loginID);
                    BMPProfileUtil.getInstance();
                    scopeType = 3;
                }
                else if (scope == DCUserConstants.RO_MAPPED_USER) {
                    scopeMap = RBCAUtil.getInstance().getBranchOfficeScopeMap(loginID);
                    BMPProfileUtil.getInstance();
                    scopeType = 2;
                }
            }
            BMPProfileAssociateHandler.logger.log(Level.INFO, "eligible disassociateCollection:groupId {0}", new Object[] { groupList.toString() });
            // Profile id to collection map supplied by the caller; the two member lookups below
            // are made against it.
            final HashMap profileCollnMap = (HashMap)properties.get("profileCollnMap");
            for (int j = 0; j < profileCollectionList.size(); ++j) {
                final Properties profileColProp = (Properties)profileCollectionList.get(j);
                final Long profileID = (Long)profileColProp.get("PROFILE_ID");
                final Long collectionID = (Long)profileColProp.get("COLLECTION_ID");
                final List collectionList = new ArrayList();
                collectionList.add(collectionID);
                if (sLoggedOnUserName == null) {
                    final HashMap hash = BSPUtil.getInstance().getCurrentlyLoggenOnUserInfo();
                    sLoggedOnUserName = (String)hash.get("UserName");
                }
                // The split is made for every profile, with no earlier overall check. A profile
                // with no flagged groups sends all groups to the target task.
                final List commandGroupList = this.commandDeployedGroupList(groupList, collectionID);
                final List collectionGroupList = new ArrayList(groupList);
                if (commandGroupList != null && commandGroupList.size() > 0) {
                    collectionGroupList.removeAll(commandGroupList);
                }
                final Properties taskProps = new Properties();
                taskProps.put("isGroup", Boolean.TRUE);
                // The remainder goes in twice, as excludeList and as groupList, each as its own
                // copy of collectionGroupList.
                taskProps.put("excludeList", new ArrayList(collectionGroupList));
                taskProps.put("collectionList", collectionList);
                taskProps.put("isAppConfig", isAppConfig);
                taskProps.put("commandName", commandName);
                taskProps.put("groupList", new ArrayList(collectionGroupList));
                taskProps.put("platformtype", platformtype);
                taskProps.put("customerId", customerId);
                taskProps.put("scopeMap", scopeMap);
                taskProps.put("scopeType", scopeType);
                taskProps.put("profileCollnMap", properties.get("profileCollnMap"));
                taskProps.put("profileCollectionList", profileCollectionList);
                taskProps.put("loginID", loginID);
                final HashMap taskInfoMap = new HashMap();
                taskInfoMap.put("taskName", "AssignDeviceCommandTask");
                taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                taskInfoMap.put("poolName", "bspPool");
                // A scope failure skips only the target task for the remainder; the flagged groups
                // below are still processed.
                if (RBCAUtil.getInstance().groupIdsInScope(collectionGroupList)) {
                    ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.bmp.server.config.task.AssignTargetForCollnTask", taskInfoMap, taskProps);
                }
                else {
                    BMPProfileAssociateHandler.logger.log(Level.SEVERE, "Exception in associateCollectionForGroup groupIds - {0} not in scope", Arrays.toString(groupList.toArray()));
                }
                if (commandGroupList != null && commandGroupList.size() > 0) {
                    // Cloned after the remainder task was queued, so the clone carries the same
                    // excludeList and groupList, plus the member devices as resourceList.
                    final Properties commandtaskProps = (Properties)taskProps.clone();
                    fullResourceList = this.getMemberGroupsId(commandGroupList, 1);
                    fullResourceList = RBCAUtil.getInstance().getEligibleDeviceIdsInScope(fullResourceList);
                    commandtaskProps.put("resourceList", fullResourceList);
                    final BMPProfileDistributionListHandler handler = new BMPProfileDistributionListHandler();
                    // Members listed under profileID in either returned map are taken out of
                    // groupMember below and are therefore not revoked here.
                    final HashMap<Long, List> excludeProfileForGroup = handler.getGroupDeviceDeletableProfileMap(fullResourceList, profileCollnMap, commandGroupList);
                    final HashMap<Long, List> excludeProfileForDevice = handler.getDeviceDeletableProfileMap(fullResourceList, profileCollnMap);
                    final Map<Long, List> collnToProfileDirectRemovalResources = new HashMap<Long, List>();
                    // Computed from the full member list before the group and device rows are
                    // flagged, for the same ordering reason as in
                    // disAssociateCollectionForResource.
                    collnToProfileDirectRemovalResources.put(collectionID, this.getResourceListForWhichDirectProfileRemovalSafe(profileID, fullResourceList));
                    this.addOrUpdateRecentProfileForGroup(commandGroupList, profileID, collectionID, true);
                    this.addOrUpdateGroupProfileHistory(commandGroupList, profileID, collectionID, DMUserHandler.getUserIdForLoginId(loginID));
                    final List groupMember = new ArrayList(fullResourceList);
                    final List groupExclude = excludeProfileForGroup.get(profileID);
                    if (groupExclude != null) {
                        groupMember.removeAll(groupExclude);
                    }
                    final List deviceExclude = excludeProfileForDevice.get(profileID);
                    if (deviceExclude != null) {
                        groupMember.removeAll(deviceExclude);
                    }
                    // Members whose target is still pending for this collection.
                    // getYettoApplyResourceList deletes their pending target rows, and the next
                    // call deletes their recent rows and any remaining target rows, so these
                    // members are dropped outright instead of flagged. Example: members [1, 2, 3]
                    // with 1 and 3 pending leave groupMember as [2].
                    final List excludeList = this.getYettoApplyResourceList(groupMember, collectionID);
                    groupMember.removeAll(excludeList);
                    this.deleteRecentProfileForResourceListCollection(excludeList, collectionID);
                    // Only the members left after every exclusion get their target and recent rows
                    // flagged. Summaries, however, are refreshed for the full member list.
                    this.addTargetIDsForCollectionProfile(collectionID, groupMember, "--", true);
                    this.addOrUpdateRecentProfileForResource(groupMember, profileID, collectionID, true);
                    GroupCollectionStatusSummary.getInstance().updateGroupCollectionStatusSummary(commandGroupList, collectionID);
                    getInstance().updateGroupProfileSummary(commandGroupList);
                    getInstance().updateDeviceProfileSummary(fullResourceList);
                    this.profileLogger.log(Level.INFO, "{0}\t\t{1}\t\t{2}\t\t{3}\t\t{4}\t\tGroupID: {5}; Group memeber resourceID: {6}", new Object[] { profileID, collectionID, isAppConfig ? "App" : "Profile", platformtype, "PROFILE_DIS_ASSOCIATION", commandGroupList, fullResourceList });
                    // The command task is queued last, after all rows for this profile are
                    // written.
                    ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.bmp.server.config.task.AssignBMPCommandTask", taskInfoMap, commandtaskProps);
                }
            }
        }
        catch (final APIException e) {
            throw e;
        }
        catch (final Exception exp) {
            BMPProfileAssociateHandler.logger.log(Level.SEVERE, "Exception in disAssociateCollectionForGroup", exp);
        }
        // Only the last flagged-group member list survives the loop; earlier profiles' lists are
        // overwritten.
        return fullResourceList;
    }

    public void addProfileActionEventLogEntry(final JSONObject jsonObject) {
        try {
            Object remarksArgs = null;
            final JSONArray resourceArray = jsonObject.getJSONArray("resources");
            final Long profileID = jsonObject.getLong("profile_id");
            final HashMap profileHash = BMPProfileUtil.getInstance().getProfileDetails(profileID);
            final String profileName = (String)profileHash.get("PROFILE_NAME");
            final String resourceOrGroupCount = jsonObject.getString("message");
            remarksArgs = profileName + "@@@" + resourceOrGroupCount;
            jsonObject.put("remarks_args", remarksArgs);
            jsonObject.put("resource_id", resourceArray.getLong(0));
            BMPEventLogHandler.getInstance().BMPEventLogEntry(jsonObject);
        }
        catch (final Exception ex) {
            BMPProfileAssociateHandler.logger.log(Level.SEVERE, "Exception in addProfileActionEventLogEntry", ex);
        }
    }

    /**
     * Writes APP_COUNT and PROFILE_COUNT into BSPResourceToProfileSummary for each id key of
     * summaryData, whose values are Properties holding those counts. Existing rows are updated and
     * their keys removed from the map, so the caller's map is consumed. Keys left afterwards are
     * inserted as new rows, and a missing count is written as 0. Example: {11 = PROFILE_COUNT 2,
     * 12 = APP_COUNT 1} with only row 11 stored updates 11 to 0 apps and 2 profiles and inserts 12
     * with 1 app and 0 profiles.
     */
    private void updateResourceProfileSummary(final Map summaryData) {
        try {
            final List resourceList = new ArrayList(summaryData.keySet());
            final Criteria cri = new Criteria(Column.getColumn("BSPResourceToProfileSummary", "RESOURCE_ID"), resourceList.toArray(), 8);
            final DataObject profileSummaryDO = DataAccess.get("BSPResourceToProfileSummary", cri);
            Row profileSummaryRow = null;
            final Iterator iterator = profileSummaryDO.getRows("BSPResourceToProfileSummary");
            Long resourceID = null;
            while (iterator.hasNext()) {
                profileSummaryRow = (Row)iterator.next();
                resourceID = (Long)profileSummaryRow.get("RESOURCE_ID");
                // A loaded row with no entry in the map falls to the else branch and is reset to
                // zero counts.
                final Properties properties = (Properties)summaryData.get(resourceID);
                if (properties != null) {
                    Integer appCount = (Integer)properties.get("APP_COUNT");
                    Integer profileCount = (Integer)properties.get("PROFILE_COUNT");
                    if (appCount == null) {
                        appCount = new Integer(0);
                    }
                    if (profileCount == null) {
                        profileCount = new Integer(0);
                    }
                    profileSummaryRow.set("APP_COUNT", (Object)appCount);
                    profileSummaryRow.set("PROFILE_COUNT", (Object)profileCount);
                    profileSummaryDO.updateRow(profileSummaryRow);
                }
                else {
                    profileSummaryRow.set("APP_COUNT", (Object)new Integer(0));
                    profileSummaryRow.set("PROFILE_COUNT", (Object)new Integer(0));
                    profileSummaryDO.updateRow(profileSummaryRow);
                }
                // Removing inside the row loop is what leaves only the ids not yet stored for the
                // insert pass below.
                summaryData.remove(resourceID);
            }
            if (!summaryData.isEmpty()) {
                final Set keySet = summaryData.keySet();
                final Iterator keyIterator = keySet.iterator();
                while (keyIterator.hasNext()) {
                    resourceID = (Long)keyIterator.next();
                    final Properties properties = (Properties)summaryData.get(resourceID);
                    Integer appCount = (Integer)properties.get("APP_COUNT");
                    Integer profileCount = (Integer)properties.get("PROFILE_COUNT");
                    if (appCount == null) {
                        appCount = new Integer(0);
                    }
                    if (profileCount == null) {
                        profileCount = new Integer(0);
                    }
                    profileSummaryRow = new Row("BSPResourceToProfileSummary");
                    profileSummaryRow.set("RESOURCE_ID", (Object)resourceID);
                    profileSummaryRow.set("APP_COUNT", (Object)appCount);
                    profileSummaryRow.set("PROFILE_COUNT", (Object)profileCount);
                    profileSummaryDO.addRow(profileSummaryRow);
                }
            }
            // Nothing is sent to persistence when no row was loaded and none was added.
            if (!profileSummaryDO.isEmpty()) {
                BSPUtil.getPersistence().update(profileSummaryDO);
            }
        }
        catch (final Exception exp) {
            BMPProfileAssociateHandler.logger.log(Level.SEVERE, "Exception in updateResourceProfileSummary", exp);
        }
    }

    /**
     * Zeroes both counts for the listed ids with one update query. Ids without a stored row get no
     * new row.
     */
    private void updateResourceProfileSummary(final List resourceList) {
        final UpdateQuery uQuery = (UpdateQuery)new UpdateQueryImpl("BSPResourceToProfileSummary");
        final Criteria cRes = new Criteria(new Column("BSPResourceToProfileSummary", "RESOURCE_ID"), resourceList.toArray(), 8);
        uQuery.setCriteria(cRes);
        uQuery.setUpdateColumn("APP_COUNT", (Object)0);
        uQuery.setUpdateColumn("PROFILE_COUNT", (Object)0);
        try {
            BSPUtil.getPersistence().update(uQuery);
        }
        catch (final DataAccessException ex) {
            BMPProfileAssociateHandler.logger.log(Level.SEVERE, "Exception in updateResourceProfileSummary", (Throwable)ex);
        }
    }

    /**
     * Recomputes profile and app counts for groups from RecentProfileForGroup joined with Profile,
     * and stores them in BSPResourceToProfileSummary under the group ids. One grouped query counts
     * distinct PROFILE_IDs per group, run twice on the same connection: first with comparator 9
     * against six PROFILE_TYPE codes for PROFILE_COUNT, then with comparator 8 against three of
     * those codes for APP_COUNT. Failures are logged, and an opened connection is closed in
     * finally.
     */
    public void updateGroupProfileSummary(final List groupList) {
        Connection dbConnection = null;
        final Map summaryData = new HashMap();
        try {
            final SelectQuery profileCountQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("RecentProfileForGroup"));
            final Join profileJoin = new Join("RecentProfileForGroup", "Profile", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, 2);
            profileCountQuery.addJoin(profileJoin);
            final Column groupIdCol = Column.getColumn("RecentProfileForGroup", "GROUP_ID");
            final Criteria resourceIdCriCri = new Criteria(Column.getColumn("RecentProfileForGroup", "GROUP_ID"), groupList.toArray(), 8);
            final List profileGrouplist = new ArrayList();
            profileGrouplist.add(groupIdCol);
            final GroupByClause profileGroupBy = new GroupByClause(profileGrouplist);
            profileCountQuery.setGroupByClause(profileGroupBy);
            Column resourceCol = Column.getColumn("RecentProfileForGroup", "GROUP_ID");
            profileCountQuery.addSelectColumn(resourceCol);
            Column selCol = Column.getColumn("RecentProfileForGroup", "PROFILE_ID");
            selCol = selCol.distinct();
            selCol = selCol.count();
            profileCountQuery.addSelectColumn(selCol);
            final List profileExcludes = new ArrayList();
            profileExcludes.add(64020);
            profileExcludes.add(64021);
            profileExcludes.add(64022);
            profileExcludes.add(64500);
            profileExcludes.add(64501);
            profileExcludes.add(64502);
            final Criteria profileTypeCri = new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), profileExcludes.toArray(), 9);
            profileCountQuery.setCriteria(resourceIdCriCri.and(profileTypeCri));
            profileCountQuery.setCriteria(resourceIdCriCri.and(profileTypeCri));
            dbConnection = RelationalAPI.getInstance().getConnection();
            DataSet dataSet = RelationalAPI.getInstance().executeQuery(profileCountQuery, dbConnection);
            while (dataSet.next()) {
                // The group id is read by column name, and the distinct count by index 2, its
                // position in the select list.
                final Object key = dataSet.getValue(resourceCol.getColumnName());
                final Object value = dataSet.getValue(2);
                final Properties properties = new Properties();
                if (value != null) {
                    properties.put("PROFILE_COUNT", value);
                    summaryData.put(key, properties);
                }
                else {
                    properties.put("PROFILE_COUNT", 0);
                    summaryData.put(key, properties);
                }
            }
            dataSet.close();
            final List appIncludes = new ArrayList();
            appIncludes.add(64020);
            appIncludes.add(64021);
            appIncludes.add(64022);
            // Only the criteria change for the second pass; the join, grouping and select columns
            // of profileCountQuery are reused.
            final Criteria appTypeCri = new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), appIncludes.toArray(), 8);
            profileCountQuery.setCriteria(resourceIdCriCri.and(appTypeCri));
            dataSet = RelationalAPI.getInstance().executeQuery(profileCountQuery, dbConnection);
            while (dataSet.next()) {
                final Object key = dataSet.getValue(resourceCol.getColumnName());
                final Object value = dataSet.getValue(2);
                // Groups seen only in the app pass still get PROFILE_COUNT 0, so both counts are
                // present.
                Properties properties = null;
                properties = (Properties)summaryData.get(key);
                if (properties == null) {
                    properties = new Properties();
                    properties.put("PROFILE_COUNT", 0);
                }
                if (value != null) {
                    properties.put("APP_COUNT", value);
                    summaryData.put(key, properties);
                }
                else {
                    properties.put("APP_COUNT", 0);
                    summaryData.put(key, properties);
                }
            }
            dataSet.close();
            // All listed groups are zeroed only when both passes return no rows. If some groups
            // have rows, groups absent from the results keep whatever counts are already stored.
            if (!summaryData.isEmpty()) {
                this.updateResourceProfileSummary(summaryData);
            }
            else {
                this.updateResourceProfileSummary(groupList);
            }
        }
        catch (final Exception exp) {
            BMPProfileAssociateHandler.logger.log(Level.SEVERE, "Exception in updateGroupProfileSummary", exp);
        }
        finally {
            if (dbConnection != null) {
                try {
                    dbConnection.close();
                }
                catch (final Exception exp2) {
                    BMPProfileAssociateHandler.logger.log(Level.SEVERE, "Exception in updateGroupProfileSummary dbconnection close", exp2);
                }
            }
        }
    }

    /**
     * Same two-pass count as updateGroupProfileSummary, over RecentProfileForResource for devices.
     * An empty list returns without opening a connection.
     */
    public void updateDeviceProfileSummary(final List resourceList) {
        Connection dbConnection = null;
        final Map summaryData = new HashMap();
        try {
            if (!resourceList.isEmpty()) {
                final SelectQuery profileCountQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
                final Join profileJoin = new Join("RecentProfileForResource", "Profile", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, 2);
                profileCountQuery.addJoin(profileJoin);
                final Column groupIdCol = Column.getColumn("RecentProfileForResource", "RESOURCE_ID");
                final Criteria resourceIdCriCri = new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), resourceList.toArray(), 8);
                final List profileGrouplist = new ArrayList();
                profileGrouplist.add(groupIdCol);
                final GroupByClause profileGroupBy = new GroupByClause(profileGrouplist);
                profileCountQuery.setGroupByClause(profileGroupBy);
                Column resourceCol = Column.getColumn("RecentProfileForResource", "RESOURCE_ID");
                profileCountQuery.addSelectColumn(resourceCol);
                Column selCol = Column.getColumn("RecentProfileForResource", "PROFILE_ID");
                selCol = selCol.distinct();
                selCol = selCol.count();
                profileCountQuery.addSelectColumn(selCol);
                final List profileExcludes = new ArrayList();
                profileExcludes.add(64020);
                profileExcludes.add(64021);
                profileExcludes.add(64022);
                profileExcludes.add(64500);
                profileExcludes.add(64501);
                profileExcludes.add(64502);
                final Criteria profileTypeCri = new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), profileExcludes.toArray(), 9);
                profileCountQuery.setCriteria(resourceIdCriCri.and(profileTypeCri));
                dbConnection = RelationalAPI.getInstance().getConnection();
                DataSet dataSet = RelationalAPI.getInstance().executeQuery(profileCountQuery, dbConnection);
                while (dataSet.next()) {
                    // The device id is read by column name, and the distinct profile count by
                    // index 2.
                    final Object key = dataSet.getValue(resourceCol.getColumnName());
                    final Object value = dataSet.getValue(2);
                    final Properties properties = new Properties();
                    if (value != null) {
                        properties.put("PROFILE_COUNT", value);
                        summaryData.put(key, properties);
                    }
                    else {
                        properties.put("PROFILE_COUNT", 0);
                        summaryData.put(key, properties);
                    }
                }
                dataSet.close();
                final List appIncludes = new ArrayList();
                appIncludes.add(64020);
                appIncludes.add(64021);
                appIncludes.add(64022);
                final Criteria appTypeCri = new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), appIncludes.toArray(), 8);
                profileCountQuery.setCriteria(resourceIdCriCri.and(appTypeCri));
                dataSet = RelationalAPI.getInstance().executeQuery(profileCountQuery, dbConnection);
                while (dataSet.next()) {
                    final Object key = dataSet.getValue(resourceCol.getColumnName());
                    final Object value = dataSet.getValue(2);
                    Properties properties = null;
                    properties = (Properties)summaryData.get(key);
                    // No PROFILE_COUNT is set here for an app-only device;
                    // updateResourceProfileSummary then writes 0 for it.
                    if (properties == null) {
                        properties = new Properties();
                    }
                    if (value != null) {
                        properties.put("APP_COUNT", value);
                        summaryData.put(key, properties);
                    }
                    else {
                        properties.put("APP_COUNT", 0);
                        summaryData.put(key, properties);
                    }
                }
                dataSet.close();
                // Same rule as the group version: all listed devices are zeroed only when neither
                // pass returned a row.
                if (!summaryData.isEmpty()) {
                    this.updateResourceProfileSummary(summaryData);
                }
                else {
                    this.updateResourceProfileSummary(resourceList);
                }
            }
        }
        catch (final Exception exp) {
            BMPProfileAssociateHandler.logger.log(Level.SEVERE, "Exception in updateDeviceProfileSummary", exp);
        }
        finally {
            if (dbConnection != null) {
                try {
                    dbConnection.close();
                }
                catch (final Exception exp2) {
                    BMPProfileAssociateHandler.logger.log(Level.SEVERE, "Exception in updateDeviceProfileSummary", exp2);
                }
            }
        }
    }

    /**
     * Returns those of resourceIds whose RecentProfileForResource row for profileId matches a
     * CollnToResources row on both collection and resource. The target status must be 12, 8 or 18
     * for an unflagged row, or 6 or 8 for a flagged one. The disassociation paths call it before
     * flagging any rows and pass the result to the command task per collection.
     * DataAccessException reaches the caller.
     */
    public List getResourceListForWhichDirectProfileRemovalSafe(final Long profileId, final List resourceIds) throws DataAccessException {
        final SelectQuery profileSafeQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("ProfileToCollection"));
        final Join profileJoin = new Join("ProfileToCollection", "RecentProfileForResource", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, 2);
        final Join collectionToResourceJoin = new Join("RecentProfileForResource", "CollnToResources", new String[] { "COLLECTION_ID", "RESOURCE_ID" }, new String[] { "COLLECTION_ID", "RESOURCE_ID" }, 2);
        profileSafeQuery.addJoin(profileJoin);
        profileSafeQuery.addJoin(collectionToResourceJoin);
        profileSafeQuery.addSelectColumn(Column.getColumn("ProfileToCollection", "*"));
        profileSafeQuery.addSelectColumn(Column.getColumn("RecentProfileForResource", "*"));
        final Criteria profileCriteria = new Criteria(new Column("ProfileToCollection", "PROFILE_ID"), (Object)profileId, 0, (boolean)Boolean.FALSE);
        final Criteria resourceCriteria = new Criteria(new Column("RecentProfileForResource", "RESOURCE_ID"), resourceIds.toArray(), 8, (boolean)Boolean.FALSE);
        final Criteria notMarkedForDeleteCriteria = new Criteria(new Column("RecentProfileForResource", "MARKED_FOR_DELETE"), (Object)Boolean.valueOf(Boolean.FALSE), 0, (boolean)Boolean.FALSE).and(new Criteria(new Column("CollnToResources", "STATUS"), new Integer[] { 12, 8, 18 }, 8, (boolean)Boolean.FALSE));
        final Criteria markedForDeleteCriteria = new Criteria(new Column("RecentProfileForResource", "MARKED_FOR_DELETE"), (Object)Boolean.valueOf(Boolean.TRUE), 0, (boolean)Boolean.FALSE).and(new Criteria(new Column("CollnToResources", "STATUS"), new Integer[] { 6, 8 }, 8, (boolean)Boolean.FALSE));
        // The profile and resource conditions always apply, while the status set depends on the
        // row's MARKED_FOR_DELETE value through the or.
        final Criteria criteria = profileCriteria.and(resourceCriteria).and(notMarkedForDeleteCriteria.or(markedForDeleteCriteria));
        profileSafeQuery.setCriteria(criteria);
        final DataObject dao = BSPUtil.getPersistence().get(profileSafeQuery);
        // Ids are read from the RecentProfileForResource rows of the result, one per matching
        // resource row.
        final Iterator iter = dao.getRows("RecentProfileForResource");
        final List resourceList = new ArrayList();
        while (iter.hasNext()) {
            final Row row = (Row)iter.next();
            resourceList.add((Long)row.get("RESOURCE_ID"));
        }
        return resourceList;
    }

    /**
     * Adds or refreshes the GroupToProfileHistory row for each group with this profile and
     * collection. A new row gets the associating user and time, COLLECTION_STATUS 2 and empty
     * remarks. An existing row keeps ASSOCIATED_BY and ASSOCIATED_TIME; only its last-modified
     * fields, status 2 and empty remarks are set. Association and disassociation of flagged groups
     * call it the same way. All changes are saved by one update.
     */
    public void addOrUpdateGroupProfileHistory(final List groupList, final Long profileId, final Long collectionId, final Long associatedUserID) throws DataAccessException {
        final Column col1 = Column.getColumn("GroupToProfileHistory", "GROUP_ID");
        final Criteria cri1 = new Criteria(col1, groupList.toArray(), 8);
        final Column col2 = Column.getColumn("GroupToProfileHistory", "PROFILE_ID");
        final Criteria cri2 = new Criteria(col2, (Object)profileId, 0);
        final Column col3 = Column.getColumn("GroupToProfileHistory", "COLLECTION_ID");
        final Criteria cri3 = new Criteria(col3, (Object)collectionId, 0);
        final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("GroupToProfileHistory"));
        query.addSelectColumn(Column.getColumn("GroupToProfileHistory", "*"));
        query.setCriteria(cri1.and(cri2).and(cri3));
        final DataObject resourceProfileCheckDO = BSPUtil.getPersistence().get(query);
        Criteria groupIDCriteria = null;
        Row historyRow = null;
        // Each group's row is looked up in the one prefetched DataObject instead of a query per
        // group.
        for (int j = 0; j < groupList.size(); ++j) {
            groupIDCriteria = new Criteria(Column.getColumn("GroupToProfileHistory", "GROUP_ID"), groupList.get(j), 0);
            historyRow = resourceProfileCheckDO.getRow("GroupToProfileHistory", groupIDCriteria);
            if (historyRow == null) {
                historyRow = new Row("GroupToProfileHistory");
                historyRow.set("GROUP_ID", groupList.get(j));
                historyRow.set("PROFILE_ID", (Object)profileId);
                historyRow.set("COLLECTION_ID", (Object)collectionId);
                historyRow.set("ASSOCIATED_BY", (Object)associatedUserID);
                historyRow.set("COLLECTION_STATUS", (Object)2);
                historyRow.set("ASSOCIATED_TIME", System.currentTimeMillis());
                historyRow.set("LAST_MODIFIED_BY", (Object)associatedUserID);
                historyRow.set("LAST_MODIFIED_TIME", System.currentTimeMillis());
                historyRow.set("REMARKS", "");
                resourceProfileCheckDO.addRow(historyRow);
            }
            else {
                historyRow.set("LAST_MODIFIED_BY", (Object)associatedUserID);
                historyRow.set("LAST_MODIFIED_TIME", System.currentTimeMillis());
                historyRow.set("COLLECTION_STATUS", (Object)2);
                historyRow.set("REMARKS", "");
                resourceProfileCheckDO.updateRow(historyRow);
            }
        }
        BSPUtil.getPersistence().update(resourceProfileCheckDO);
    }

    /**
     * Device counterpart of addOrUpdateGroupProfileHistory; it also stores PROFILE_ORIGIN_TYPE and
     * sets no COLLECTION_STATUS. An existing row's origin type is overwritten, so a device first
     * associated directly (false) and later through a group (true) ends up true. An empty list or
     * a null profile or collection id skips everything.
     */
    public void addOrUpdateResourceProfileHistory(final List resourceList, final Long profileId, final Long collectionId, final boolean profileOriginType, final Long associatedUserID) throws DataAccessException {
        if (!resourceList.isEmpty() && profileId != null && collectionId != null) {
            final Column col1 = Column.getColumn("ResourceToProfileHistory", "RESOURCE_ID");
            final Criteria cri1 = new Criteria(col1, resourceList.toArray(), 8);
            final Column col2 = Column.getColumn("ResourceToProfileHistory", "PROFILE_ID");
            final Criteria cri2 = new Criteria(col2, (Object)profileId, 0);
            final Column col3 = Column.getColumn("ResourceToProfileHistory", "COLLECTION_ID");
            final Criteria cri3 = new Criteria(col3, (Object)collectionId, 0);
            final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("ResourceToProfileHistory"));
            // A null table name with * selects every column of the query.
            query.addSelectColumn(Column.getColumn((String)null, "*"));
            query.setCriteria(cri1.and(cri2).and(cri3));
            final DataObject resourceProfileCheckDO = BSPUtil.getPersistence().get(query);
            Criteria resourceIDCriteria = null;
            Row historyRow = null;
            for (int j = 0; j < resourceList.size(); ++j) {
                resourceIDCriteria = new Criteria(Column.getColumn("ResourceToProfileHistory", "RESOURCE_ID"), resourceList.get(j), 0);
                historyRow = resourceProfileCheckDO.getRow("ResourceToProfileHistory", resourceIDCriteria);
                if (historyRow == null) {
                    historyRow = new Row("ResourceToProfileHistory");
                    historyRow.set("RESOURCE_ID", resourceList.get(j));
                    historyRow.set("PROFILE_ID", (Object)profileId);
                    historyRow.set("COLLECTION_ID", (Object)collectionId);
                    historyRow.set("ASSOCIATED_BY", (Object)associatedUserID);
                    historyRow.set("ASSOCIATED_TIME", System.currentTimeMillis());
                    historyRow.set("LAST_MODIFIED_BY", (Object)associatedUserID);
                    historyRow.set("LAST_MODIFIED_TIME", System.currentTimeMillis());
                    historyRow.set("PROFILE_ORIGIN_TYPE", (Object)profileOriginType);
                    historyRow.set("REMARKS", "");
                    resourceProfileCheckDO.addRow(historyRow);
                }
                else {
                    historyRow.set("LAST_MODIFIED_BY", (Object)associatedUserID);
                    historyRow.set("LAST_MODIFIED_TIME", System.currentTimeMillis());
                    historyRow.set("PROFILE_ORIGIN_TYPE", (Object)profileOriginType);
                    historyRow.set("REMARKS", "");
                    resourceProfileCheckDO.updateRow(historyRow);
                }
            }
            BSPUtil.getPersistence().update(resourceProfileCheckDO);
        }
    }

    /**
     * Creates or refreshes the CollnToResources target row of collectionId for each resource,
     * reading the matching RecentProfileForResource and MDMCollnToResErrorCode rows with it. Every
     * caller in this class invokes it before updating recent-profile rows, so the flag it reads is
     * the value from before the current call. An empty list or null collection id does nothing.
     * Any exception is rethrown as SyMException with code 1001.
     */
    public void addTargetIDsForCollectionProfile(final Long collectionId, final List resourceIds, final String remarks, final boolean markedForDelete) throws SyMException {
        try {
            if (!resourceIds.isEmpty() && collectionId != null) {
                BMPProfileAssociateHandler.logger.log(Level.INFO, "addTargetIDsForCollectionProfile: collectionId {0}", collectionId);
                BMPProfileAssociateHandler.logger.log(Level.INFO, "addTargetIDsForCollectionProfile: resourceIds {0}", resourceIds);
                final SelectQuery collnQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("CollnToResources"));
                final Criteria joinCri = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), (Object)new Column("RecentProfileForResource", "RESOURCE_ID"), 0).and(new Criteria(new Column("CollnToResources", "COLLECTION_ID"), (Object)new Column("RecentProfileForResource", "COLLECTION_ID"), 0));
                final Join colnToResource = new Join("CollnToResources", "RecentProfileForResource", joinCri, 1);
                final Criteria joinCri2 = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), (Object)new Column("MDMCollnToResErrorCode", "RESOURCE_ID"), 0).and(new Criteria(new Column("CollnToResources", "COLLECTION_ID"), (Object)new Column("MDMCollnToResErrorCode", "COLLECTION_ID"), 0));
                final Join colnToErrorCodeJoin = new Join("CollnToResources", "MDMCollnToResErrorCode", joinCri2, 1);
                final Criteria collectionCriteria = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), (Object)collectionId, 0);
                final Criteria resourceCriteria = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resourceIds.toArray(), 8);
                final Criteria criteria = resourceCriteria.and(collectionCriteria);
                collnQuery.addJoin(colnToResource);
                collnQuery.addJoin(colnToErrorCodeJoin);
                collnQuery.setCriteria(criteria);
                collnQuery.addSelectColumn(new Column("CollnToResources", "*"));
                collnQuery.addSelectColumn(new Column("RecentProfileForResource", "*"));
                collnQuery.addSelectColumn(new Column("MDMCollnToResErrorCode", "*"));
                final DataObject dataObject = BSPUtil.getPersistence().get(collnQuery);
                Criteria resourceIDCriteria = null;
                Row collectionRow = null;
                Row recentColln = null;
                for (int s = 0; s < resourceIds.size(); ++s) {
                    final Long resId = (Long)resourceIds.get(s);
                    resourceIDCriteria = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), (Object)resId, 0);
                    final Criteria resourceIDCriteriaProf = new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), (Object)resId, 0);
                    if (!dataObject.isEmpty()) {
                        collectionRow = dataObject.getRow("CollnToResources", resourceIDCriteria);
                        recentColln = dataObject.getRow("RecentProfileForResource", resourceIDCriteriaProf);
                    }
                    // A new target row starts with status 12 and the given remarks. When revoking,
                    // a device with no target row gets none.
                    if (collectionRow == null && !markedForDelete) {
                        collectionRow = new Row("CollnToResources");
                        collectionRow.set("COLLECTION_ID", (Object)collectionId);
                        collectionRow.set("RESOURCE_ID", (Object)resId);
                        collectionRow.set("STATUS", (Object)new Integer(12));
                        collectionRow.set("APPLIED_TIME", System.currentTimeMillis());
                        collectionRow.set("AGENT_APPLIED_TIME", System.currentTimeMillis());
                        collectionRow.set("REMARKS", (Object)remarks);
                        collectionRow.set("REMARKS_EN", (Object)"--");
                        dataObject.addRow(collectionRow);
                    }
                    else if (collectionRow != null) {
                        // For an existing row, oldVal is the recent row's flag. Without a recent
                        // row, a revoke only refreshes the timestamps. A row with status 6 whose
                        // flag already equals markedForDelete is left as is. Otherwise status
                        // becomes 12 with new remarks, except in the re-association case below.
                        // Example: status 6, flag false and revoking give status 12 with remarks;
                        // status 6, flag false and associating again change nothing.
                        final int status = (int)collectionRow.get("STATUS");
                        final String remarksCheck = (String)collectionRow.get("REMARKS");
                        boolean updateRemarks = true;
                        boolean updateTime = false;
                        Boolean oldVal = null;
                        int newStatus = new Integer(12);
                        String newRemarks = remarks;
                        if (recentColln != null) {
                            oldVal = ((Boolean)recentColln.get("MARKED_FOR_DELETE")).booleanValue();
                        }
                        else if (markedForDelete) {
                            updateRemarks = false;
                            updateTime = true;
                        }
                        if (status == new Integer(6) && oldVal != null && oldVal == markedForDelete) {
                            updateRemarks = false;
                        }
                        // A revoked profile that is re-associated while still pending is treated as applied
                        if (oldVal != null && oldVal == Boolean.TRUE && markedForDelete == Boolean.FALSE && status == new Integer(12)) {
                            newStatus = new Integer(6);
                            newRemarks = I18N.getMsg("bmp.policy.appliedSuccessfully", new Object[0]);
                        }
                        if (updateRemarks) {
                            collectionRow.set("STATUS", (Object)newStatus);
                            collectionRow.set("APPLIED_TIME", System.currentTimeMillis());
                            collectionRow.set("AGENT_APPLIED_TIME", System.currentTimeMillis());
                            collectionRow.set("REMARKS", (Object)newRemarks);
                            collectionRow.set("REMARKS_EN", (Object)"--");
                            dataObject.updateRow(collectionRow);
                        }
                        else if (updateTime) {
                            collectionRow.set("APPLIED_TIME", System.currentTimeMillis());
                            collectionRow.set("AGENT_APPLIED_TIME", System.currentTimeMillis());
                            dataObject.updateRow(collectionRow);
                        }
                    }
                    // Removes an MDMCollnToResErrorCode row loaded with the query, so the final
                    // update deletes that stored error code along with the target changes.
                    if (!dataObject.isEmpty() && dataObject.containsTable("MDMCollnToResErrorCode")) {
                        final Row collnToResErrorCodeRow = dataObject.getRow("MDMCollnToResErrorCode");
                        if (collnToResErrorCodeRow != null) {
                            dataObject.deleteRow(collnToResErrorCodeRow);
                        }
                    }
                }
                // All inserts, updates and the error-code deletion are saved in this single call.
                BSPUtil.getPersistence().update(dataObject);
            }
        }
        catch (final Exception ex) {
            throw new SyMException(1001, (Throwable)ex);
        }
    }

    /**
     * Single-id convenience over the list version.
     */
    public void updateDeviceProfileSummary(final Long resourceID) {
        final List resourceList = new ArrayList();
        resourceList.add(resourceID);
        this.updateDeviceProfileSummary(resourceList);
    }

    /**
     * Group counterpart of addOrUpdateRecentProfileForResource, with the same update rules for
     * existing rows. A group with no row gets one inserted even when markForDelete is true, and
     * the new row carries the flag.
     */
    public void addOrUpdateRecentProfileForGroup(final List groupList, final Long profileId, final Long collectionId, final Boolean markForDelete) throws Exception {
        BMPProfileAssociateHandler.logger.log(Level.INFO, "addOrUpdateRecentProfileForGroup: groupId{0}", groupList.toString());
        BMPProfileAssociateHandler.logger.log(Level.INFO, "addOrUpdateRecentProfileForGroup: profileId{0}", profileId);
        BMPProfileAssociateHandler.logger.log(Level.INFO, "addOrUpdateRecentProfileForGroup: collectionId{0}", collectionId);
        final Column groupIdColumn = new Column("RecentProfileForGroup", "GROUP_ID");
        final Column profileColumn = new Column("RecentProfileForGroup", "PROFILE_ID");
        final Criteria groupIdCriteria = new Criteria(groupIdColumn, groupList.toArray(), 8);
        final Criteria profileCriteria = new Criteria(profileColumn, (Object)profileId, 0);
        final Criteria criteria = groupIdCriteria.and(profileCriteria);
        final DataObject groupProfileCheckDO = BSPUtil.getPersistence().get("RecentProfileForGroup", criteria);
        Criteria resourceIDCriteria = null;
        Row collectionRow = null;
        for (int j = 0; j < groupList.size(); ++j) {
            resourceIDCriteria = new Criteria(Column.getColumn("RecentProfileForGroup", "GROUP_ID"), groupList.get(j), 0);
            if (!groupProfileCheckDO.isEmpty()) {
                collectionRow = groupProfileCheckDO.getRow("RecentProfileForGroup", resourceIDCriteria);
            }
            if (collectionRow == null) {
                collectionRow = new Row("RecentProfileForGroup");
                collectionRow.set("GROUP_ID", groupList.get(j));
                collectionRow.set("PROFILE_ID", (Object)profileId);
                collectionRow.set("COLLECTION_ID", (Object)collectionId);
                collectionRow.set("MARKED_FOR_DELETE", (Object)markForDelete);
                groupProfileCheckDO.addRow(collectionRow);
            }
            else {
                // Revoking flags the row only while it still names collectionId; associating
                // repoints it and clears the flag.
                if (markForDelete) {
                    if (collectionRow.getLong("COLLECTION_ID").equals(collectionId)) {
                        collectionRow.set("MARKED_FOR_DELETE", (Object)markForDelete);
                    }
                }
                else {
                    collectionRow.set("MARKED_FOR_DELETE", (Object)markForDelete);
                    collectionRow.set("COLLECTION_ID", (Object)collectionId);
                }
                groupProfileCheckDO.updateRow(collectionRow);
            }
        }
        BSPUtil.getPersistence().update(groupProfileCheckDO);
    }

    /**
     * Removes both the RecentProfileForResource rows and the CollnToResources target rows of
     * collectionID for the listed resources, as two separate deletes. Group revocation uses it for
     * members whose target was still pending.
     */
    public void deleteRecentProfileForResourceListCollection(final List resourceList, final Long collectionID) throws DataAccessException {
        final Criteria resourceCriteria = new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), resourceList.toArray(), 8, (boolean)Boolean.FALSE);
        final Criteria collectionCriteria = new Criteria(Column.getColumn("RecentProfileForResource", "COLLECTION_ID"), (Object)collectionID, 0, (boolean)Boolean.FALSE);
        DataAccess.delete("RecentProfileForResource", collectionCriteria.and(resourceCriteria));
        final Criteria resourceCriteria2 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), resourceList.toArray(), 8, (boolean)Boolean.FALSE);
        final Criteria collectionCriteria2 = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), (Object)collectionID, 0, (boolean)Boolean.FALSE);
        DataAccess.delete("CollnToResources", collectionCriteria2.and(resourceCriteria2));
    }

    /**
     * Returns the CustomGroup Row objects, not ids, for those of groupId with GROUP_CATEGORY 2. It
     * returns null when none match, so callers must check for null as getAssociatedResourceList
     * does.
     */
    public ArrayList getDynamicGroups(final List groupId) throws DataAccessException {
        final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("CustomGroup"));
        selectQuery.addSelectColumn(new Column("CustomGroup", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("CustomGroup", "GROUP_TYPE"));
        selectQuery.setCriteria(new Criteria(new Column("CustomGroup", "RESOURCE_ID"), groupId.toArray(), 8).and(new Criteria(new Column("CustomGroup", "GROUP_CATEGORY"), (Object)2, 0)));
        final DataObject dataObject = DataAccess.get(selectQuery);
        if (!dataObject.isEmpty()) {
            final ArrayList arrayList = new ArrayList();
            final Iterator itr = dataObject.getRows("CustomGroup");
            while (itr.hasNext()) {
                arrayList.add(itr.next());
            }
            return arrayList;
        }
        return null;
    }

    /**
     * True when at least one of the groups has a BSPCommandDeployedGroup row for at least one of
     * the collections. Empty lists give false without a query; neither list may be null.
     */
    public boolean iscommandDeployedGroupPresent(final List groupList, final List collectionList) throws Exception {
        if (groupList.size() > 0 && collectionList.size() > 0) {
            final Criteria cri = new Criteria(new Column("BSPCommandDeployedGroup", "GROUP_ID"), groupList.toArray(), 8).and(new Criteria(new Column("BSPCommandDeployedGroup", "COLLECTION_ID"), collectionList.toArray(), 8));
            final DataObject dO = DataAccess.get("BSPCommandDeployedGroup", cri);
            if (!dO.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Group ids among groupList that have a BSPCommandDeployedGroup row for exactly this
     * collection. The list stays empty when the input is empty, the id is null, or nothing
     * matches.
     */
    public List commandDeployedGroupList(final List groupList, final Long collectionId) throws Exception {
        List excludeList = new ArrayList();
        if (groupList.size() > 0 && collectionId != null) {
            final Criteria cri = new Criteria(new Column("BSPCommandDeployedGroup", "GROUP_ID"), groupList.toArray(), 8).and(new Criteria(new Column("BSPCommandDeployedGroup", "COLLECTION_ID"), (Object)collectionId, 0));
            final DataObject dO = DataAccess.get("BSPCommandDeployedGroup", cri);
            if (!dO.isEmpty()) {
                final Iterator iter = dO.getRows("BSPCommandDeployedGroup");
                excludeList = DBUtil.getColumnValuesAsList(iter, "GROUP_ID");
            }
        }
        return excludeList;
    }

    /**
     * Finds members whose target row for the collection has status 12 while their recent row is
     * unflagged, deletes the status-12 target rows of those members, and returns their ids.
     * Because the delete runs after the select, the returned list is the only record of which rows
     * were removed. Example: members [1, 2, 3] where 1 and 3 match return [1, 3].
     */
    public List getYettoApplyResourceList(final List resorceList, final Long collectionId) throws Exception {
        List excludeList = new ArrayList();
        if (resorceList.size() > 0 && collectionId != null) {
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("CollnToResources"));
            final Criteria joinCri = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), (Object)new Column("RecentProfileForResource", "RESOURCE_ID"), 0).and(new Criteria(new Column("CollnToResources", "COLLECTION_ID"), (Object)new Column("RecentProfileForResource", "COLLECTION_ID"), 0));
            selectQuery.addJoin(new Join("CollnToResources", "RecentProfileForResource", joinCri, 2));
            final Criteria cri = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), resorceList.toArray(), 8).and(new Criteria(new Column("CollnToResources", "COLLECTION_ID"), (Object)collectionId, 0)).and(new Criteria(new Column("CollnToResources", "STATUS"), (Object)12, 0)).and(new Criteria(new Column("RecentProfileForResource", "MARKED_FOR_DELETE"), (Object)Boolean.valueOf(false), 0));
            selectQuery.setCriteria(cri);
            selectQuery.addSelectColumn(new Column("CollnToResources", "*"));
            final DataObject dO = DataAccess.get(selectQuery);
            if (!dO.isEmpty()) {
                final Iterator iter = dO.getRows("CollnToResources");
                excludeList = DBUtil.getColumnValuesAsList(iter, "RESOURCE_ID");
            }
        }
        // The delete repeats the status-12 condition, so a target whose status changed after the
        // select is kept.
        final Criteria cri2 = new Criteria(new Column("CollnToResources", "RESOURCE_ID"), excludeList.toArray(), 8).and(new Criteria(new Column("CollnToResources", "COLLECTION_ID"), (Object)collectionId, 0)).and(new Criteria(new Column("CollnToResources", "STATUS"), (Object)12, 0));
        final DeleteQuery deleteQuery = (DeleteQuery)new DeleteQueryImpl("CollnToResources");
        deleteQuery.setCriteria(cri2);
        DataAccess.delete(deleteQuery);
        return excludeList;
    }

    /**
     * Deletes the BSPCommandDeployedGroup entry for the group and collection only when that
     * group's RecentProfileForGroup row for the same collection is flagged MARKED_FOR_DELETE. The
     * entry stays for a group still associated.
     */
    public void deleteCommandDeployedGroup(final Long groupId, final Long collectionId) throws Exception {
        final DeleteQuery deleteQuery = (DeleteQuery)new DeleteQueryImpl("BSPCommandDeployedGroup");
        final Criteria joinCri = new Criteria(new Column("BSPCommandDeployedGroup", "GROUP_ID"), (Object)new Column("RecentProfileForGroup", "GROUP_ID"), 0).and(new Criteria(new Column("BSPCommandDeployedGroup", "COLLECTION_ID"), (Object)new Column("RecentProfileForGroup", "COLLECTION_ID"), 0));
        deleteQuery.addJoin(new Join("BSPCommandDeployedGroup", "RecentProfileForGroup", joinCri, 2));
        final Criteria cri = new Criteria(new Column("BSPCommandDeployedGroup", "GROUP_ID"), (Object)groupId, 0).and(new Criteria(new Column("BSPCommandDeployedGroup", "COLLECTION_ID"), (Object)collectionId, 0)).and(new Criteria(new Column("RecentProfileForGroup", "MARKED_FOR_DELETE"), (Object)Boolean.valueOf(true), 0));
        deleteQuery.setCriteria(cri);
        DataAccess.delete(deleteQuery);
    }

    /**
     * Pushes the latest collection of a profile to the groups and devices that currently hold the
     * profile without a revoke. Direct devices go first through associateCollectionForResource,
     * then groups through associateCollectionForGroup, both with commandName InstallProfile and
     * isAppConfig false. The same Properties object is reused, with resourceList replaced in
     * between. Validation and the lookups can throw to the caller; failures inside the two
     * associate calls are only logged.
     */
    public void associateUpgradedProfile(final Long profileId) throws Exception {
        new BSPProfileFacade().validateIfProfileFound(new HashSet(Arrays.asList(profileId)));
        final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        final Long collectionId = BSPProfileHandler.getRecentProfileCollectionID(profileId);
        final List<Properties> profileCollectionList = new ArrayList<Properties>();
        final Properties profileColProp = new Properties();
        profileColProp.put("PROFILE_ID", profileId);
        profileColProp.put("commandName", new BSPProfileDistributionHandler().getProfileCommandName(profileId));
        profileColProp.put("COLLECTION_ID", collectionId);
        profileCollectionList.add(profileColProp);
        // includeRevoked false keeps flagged rows out. collectionId narrows only the device rows,
        // compared with comparator 1.
        final Properties props = this.getAssociatedResourceList(profileId, collectionId, false);
        final List groupList = (List)props.get("groupList");
        final List commandResourceList = (List)props.get("resourceList");
        final Properties properties = new Properties();
        properties.put("isAppConfig", false);
        properties.put("commandName", "InstallProfile");
        properties.put("customerId", customerId);
        properties.put("loggedOnUserName", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName());
        properties.put("profileCollectionList", profileCollectionList);
        properties.put("platformtype", new BMPProfileUtil().getPlatformType(profileId));
        // collectionList feeds the BSPCommandDeployedGroup check on the group path.
        properties.put("collectionList", Arrays.asList(collectionId));
        if (commandResourceList != null && !commandResourceList.isEmpty()) {
            // Copies are passed because associateCollectionForGroup narrows its list in place with
            // retainAll, which would otherwise change the list held in props.
            properties.put("resourceList", new ArrayList(commandResourceList));
            this.associateCollectionForResource(properties);
        }
        if (groupList != null && !groupList.isEmpty()) {
            properties.put("resourceList", new ArrayList(groupList));
            this.associateCollectionForGroup(properties);
        }
    }

    /**
     * Collects who currently holds a profile. groupMap and groupList map group id to collection
     * from RecentProfileForGroup. resourceMap and resourceList map device id to collection for
     * devices holding the profile other than through membership of those groups. Each key is
     * present only when non-empty. With includeRevoked false, flagged rows are skipped, and
     * collectionId filters only the device rows. Exceptions are logged, and whatever was gathered
     * so far is returned.
     */
    public Properties getAssociatedResourceList(final Long profileId, final Long collectionId, final boolean includeRevoked) {
        final Properties properties = new Properties();
        try {
            Criteria resourceCri = new Criteria(Column.getColumn("RecentProfileForResource", "PROFILE_ID"), (Object)profileId, 0);
            Criteria groupCri = new Criteria(Column.getColumn("RecentProfileForGroup", "PROFILE_ID"), (Object)profileId, 0);
            if (collectionId != null) {
                resourceCri = resourceCri.and(new Criteria(Column.getColumn("RecentProfileForResource", "COLLECTION_ID"), (Object)collectionId, 1));
            }
            if (!includeRevoked) {
                resourceCri = resourceCri.and(new Criteria(Column.getColumn("RecentProfileForResource", "MARKED_FOR_DELETE"), (Object)false, 0));
                groupCri = groupCri.and(new Criteria(Column.getColumn("RecentProfileForGroup", "MARKED_FOR_DELETE"), (Object)false, 0));
            }
            // Group rows are read first, because their ids decide which memberships are excluded
            // from the device query.
            final DataObject dO = DataAccess.get("RecentProfileForGroup", groupCri);
            final Iterator itr = dO.getRows("RecentProfileForGroup");
            final HashMap<Object, Object> grpMap = new HashMap<Object, Object>();
            while (itr.hasNext()) {
                final Row groupRow = (Row)itr.next();
                final Object value = groupRow.get("COLLECTION_ID");
                final Object key = groupRow.get("GROUP_ID");
                grpMap.put(key, value);
            }
            List groupList = new ArrayList();
            if (!grpMap.isEmpty()) {
                properties.put("groupMap", grpMap);
                groupList = new ArrayList(grpMap.keySet());
                properties.put("groupList", groupList);
            }
            final SelectQuery sq = (SelectQuery)new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
            final SelectQuery staticQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
            staticQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
            staticQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
            // Static membership of all custom groups mapped from the associated groups, wrapped as
            // a derived table and joined against the device rows.
            staticQuery.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), CustomGroupUtil.getAllMappedCGIds(groupList).toArray(), 8));
            final DerivedTable staticTable = new DerivedTable("staticQuery", staticQuery);
            // Left join on group members; keeping only unmatched rows leaves resources not covered by the associated groups
            sq.addJoin(new Join(Table.getTable("RecentProfileForResource"), (Table)staticTable, new String[] { "RESOURCE_ID" }, new String[] { "MEMBER_RESOURCE_ID" }, 1));
            // A null member id after the join marks a device with no static membership in those
            // groups.
            resourceCri = resourceCri.and(new Criteria(new Column(staticTable.getTableName(), "MEMBER_RESOURCE_ID"), (Object)null, 0));
            // Dynamic groups are resolved from their filter criteria, rebuilt into a query and
            // joined the same way.
            final List dynamicGroups = this.getDynamicGroups(groupList);
            if (dynamicGroups != null && dynamicGroups.size() > 0) {
                final ArrayList convCriteriaList = new ArrayList();
                SelectQuery dynamicQuery = null;
                for (int i = 0; i < dynamicGroups.size(); ++i) {
                    new DynamicCustomGroupUtil();
                    // Each dynamic group's criteria are converted to the andOr, columnName,
                    // criteriaType and criteriaValue keys that iterateCriteriaList takes, with the
                    // value list joined by commas. The entries of all dynamic groups go into one
                    // list and one query.
                    final ArrayList criteriaList = DynamicCustomGroupUtil.getCGFilterCriteria((Long)((Row) dynamicGroups.get(i)).get("RESOURCE_ID"));
                    final Iterator iter2 = criteriaList.iterator();
                    while (iter2.hasNext()) {
                        final HashMap newHash = new HashMap();
                        final HashMap criteriaHash = (HashMap)iter2.next();
                        newHash.put("andOr", criteriaHash.get("logicalOperator"));
                        newHash.put("columnName", criteriaHash.get("columnId"));
                        newHash.put("criteriaType", criteriaHash.get("comparator"));
                        final List<String> criteriaValueList = (List)criteriaHash.get("criteriaValue");
                        newHash.put("criteriaValue", String.join(",", criteriaValueList));
                        convCriteriaList.add(newHash);
                    }
                }
                new DynamicCustomGroupUtil();
                dynamicQuery = DynamicCustomGroupUtil.iterateCriteriaList(convCriteriaList, new Long[0]);
                final DerivedTable dynamicTable = new DerivedTable("dynamicQuery", dynamicQuery);
                sq.addJoin(new Join(Table.getTable("RecentProfileForResource"), (Table)dynamicTable, new String[] { "RESOURCE_ID" }, new String[] { "Resource.RESOURCE_ID" }, 1));
                // Keeping only rows with no match leaves devices not selected by the combined
                // dynamic criteria.
                resourceCri = resourceCri.and(new Criteria(new Column(dynamicTable.getTableName(), "Resource.RESOURCE_ID"), (Object)null, 0));
            }
            sq.setCriteria(resourceCri);
            sq.addSelectColumn(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"));
            sq.addSelectColumn(Column.getColumn("RecentProfileForResource", "PROFILE_ID"));
            sq.addSelectColumn(Column.getColumn("RecentProfileForResource", "COLLECTION_ID"));
            final DataObject dataObject = DataAccess.get(sq);
            final Iterator iter = dataObject.getRows("RecentProfileForResource");
            final HashMap<Object, Object> resourceMap = new HashMap<Object, Object>();
            while (iter.hasNext()) {
                final Row row = (Row)iter.next();
                final Object value = row.get("COLLECTION_ID");
                final Object key = row.get("RESOURCE_ID");
                resourceMap.put(key, value);
            }
            List commandResourceList = new ArrayList();
            // Duplicate device ids collapse in the map, keeping the collection of the last row
            // read.
            if (!resourceMap.isEmpty()) {
                properties.put("resourceMap", resourceMap);
                commandResourceList = new ArrayList(resourceMap.keySet());
                properties.put("resourceList", commandResourceList);
            }
        }
        catch (final Exception e) {
            BMPProfileAssociateHandler.logger.log(Level.WARNING, "Exception occured while getting the associated group & resource list", e);
        }
        return properties;
    }

    /**
     * Returns those of resourceList whose Computer.OS_PLATFORM equals osPlatform. On failure the
     * error is logged and an empty list is returned instead of the declared SyMException.
     */
    public List getOSSpecificResource(final List resourceList, final int osPlatform) throws SyMException {
        final ArrayList resIdList = new ArrayList();
        try {
            final Criteria criteria = new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceList.toArray(), 8);
            final Criteria osCri = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), (Object)osPlatform, 0);
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("Computer"));
            selectQuery.setCriteria(criteria.and(osCri));
            selectQuery.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID"));
            final DataObject resultDO = DataAccess.get(selectQuery);
            if (!resultDO.isEmpty()) {
                final Iterator memberRows = resultDO.getRows("Computer");
                resIdList.addAll(DBUtil.getColumnValuesAsList(memberRows, "RESOURCE_ID"));
            }
        }
        catch (final Exception ex) {
            BMPProfileAssociateHandler.logger.log(Level.SEVERE, "Exception in getOSSpecificResource", ex);
        }
        return resIdList;
    }

    /**
     * Returns the MEMBER_RESOURCE_ID of each member of the given groups whose Computer row has
     * OS_PLATFORM equal to osPlatform, each id once, in the order first read. Both group paths in
     * this class call it with 1. Failures are logged, and the list gathered so far is returned.
     */
    public List getMemberGroupsId(final List groupList, final int osPlatform) throws SyMException {
        final ArrayList resIdList = new ArrayList();
        try {
            final Criteria criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupList.toArray(), 8).and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), (Object)osPlatform, 0));
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
            selectQuery.addJoin(new Join("CustomGroupMemberRel", "Computer", new String[] { "MEMBER_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
            final DataObject resultDO = DataAccess.get(selectQuery);
            Long memberResourceID = null;
            if (!resultDO.isEmpty()) {
                final Iterator memberRows = resultDO.getRows("CustomGroupMemberRel");
                while (memberRows.hasNext()) {
                    final Row memRow = (Row)memberRows.next();
                    memberResourceID = (Long)memRow.get("MEMBER_RESOURCE_ID");
                    // contains on the ArrayList keeps the ids unique, so a device in two groups
                    // appears once.
                    if (!resIdList.contains(memberResourceID)) {
                        resIdList.add(memberResourceID);
                    }
                }
            }
        }
        catch (final Exception ex) {
            BMPProfileAssociateHandler.logger.log(Level.SEVERE, "Exception in getMemberGroupsId", ex);
        }
        return resIdList;
    }

    static {
        // Runs at class load, so the static logger exists before getInstance or any method is
        // used.
        BMPProfileAssociateHandler.logger = Logger.getLogger("BMPInventoryLogger");
        BMPProfileAssociateHandler.profileassociator = null;
    }
}
