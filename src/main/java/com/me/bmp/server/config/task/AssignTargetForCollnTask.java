/*
 * Reassigns a profile's collections to newly added or removed target groups, then rewrites the
 * derived filter and metadata files. executeTask reads the resource, exclude and collection lists
 * from the task properties. It widens the collection list with collections tied to excluded
 * groups. For each collection it trims the stored filters through checkAndUpdateOldFilter, turns
 * the remaining targets into filter JSON with getDomainResourceRel and convertTargetData, saves
 * that JSON, and records per-group and per-device association or removal. generateClientMeta then
 * refreshes per-domain client metadata and calls generateMetaDataXMLs, which reads the
 * collectionDO, collectionId and customerID that executeTask stored into the same Properties
 * beforehand. One notification covering every touched resource is sent after the loop.
 */
package com.me.bmp.server.config.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.TargetBasedConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.filter.FilterUtil;
import com.adventnet.sym.server.filter.PersistFilter;
import com.adventnet.sym.server.filter.TargetsUpdateUtil;
import com.adventnet.sym.server.filter.TargetsUpdateUtilNew;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.bmp.server.agent.notificationserver.NotificationHandler;
import com.me.bmp.server.config.BMPConfigHandler;
import com.me.bmp.server.config.BMPProfileAssociateHandler;
import com.me.bmp.server.config.BMPProfileUtil;
import com.me.bmp.server.profiles.BSPProfileHandler;
import com.me.bmp.server.status.GroupCollectionStatusSummary;
import com.me.bmp.server.util.BSPMetaDataUtil;
import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scheduler task with no state of its own beyond the logger; all inputs arrive through the
 * Properties passed to executeTask.
 */
public class AssignTargetForCollnTask implements SchedulerExecutionInterface{

    /**
     * Shared by executeTask, generateClientMeta and the metadata generators for failures and
     * progress; the association audit lines go to a separate logger.
     */
    Logger logger = Logger.getLogger("BMPConfigLogger");
    
    /**
     * Reads "resourceList" (groups to add), "excludeList" (groups to remove), "collectionList",
     * "scopeMap", "scopeType", "profileCollnMap" and "loginID" from taskInfo. It writes
     * "collectionDO", "collectionId" and "customerID" back into taskInfo, because the helpers read
     * those keys. "collectionList" is changed in place when exclusions are present. Any exception
     * stops the remaining collections, is only logged, and suppresses the final notification.
     */
    @Override
    public void executeTask(Properties taskInfo) {
       
        List resourceList = (List)taskInfo.get("resourceList");
        List excludeList = (List) taskInfo.get("excludeList");
        List collectionList = (List) taskInfo.get("collectionList");
        HashMap scopeMap = (HashMap) taskInfo.get("scopeMap");
		HashMap profileCollnMap = (HashMap) taskInfo.get("profileCollnMap");
		Long loginId = (Long) taskInfo.get("loginID");
        // Collects the resource IDs affected by every collection, both associations and removals;
        // it may hold the same ID more than once and is sent as one notification at the end.
        List notifyList = new ArrayList();
        try {
        	
        	// One scope JSON is reused for every collection; its addList and removeList are reset
        	// from the task lists at the start of each iteration, so trimming done for one
        	// collection does not carry into the next.
        	JSONObject scopeJSON = new JSONObject();
        	scopeJSON.put("loginID", loginId);
        	// scopeMap and scopeType are only copied when a scope map is present; later steps test
        	// scopeJSON.has("scopeMap") to decide whether the caller's scope replaces the
        	// domain-derived one.
        	if(scopeMap != null && scopeMap.size() > 0) {
        		scopeJSON.put("scopeMap", scopeMap);
        		scopeJSON.put("scopeType", taskInfo.get("scopeType"));
        	}
        	// When groups are being removed, profileCollnMap must be present, because its keys
        	// name the profiles whose collections tied to those groups also need reprocessing.
        	if(excludeList != null && excludeList.size() > 0) {
				Set<Long> profileIDSet = profileCollnMap.keySet();
				Iterator itr = profileIDSet.iterator();
				List allAssociateCollectionList = new ArrayList<Long>();
				while (itr.hasNext()) {
					Long profileID = (Long) itr.next();
					allAssociateCollectionList
							.addAll(new BMPProfileUtil()
									.getCollnIdsGroupsAssociatedForProfile(
											profileID, excludeList));
				}
				// Dropping collections already in the list before appending keeps those from being
				// added a second time; the sort then gives collection IDs an ascending processing
				// order. For example, a list of [40] with associated [40, 35] becomes [35, 40].
				allAssociateCollectionList.removeAll(collectionList);
				collectionList.addAll(allAssociateCollectionList);
				Collections.sort(collectionList);
        	}
        	for(int i =0; i < collectionList.size(); i++) {
        		Long collectionId = (Long) collectionList.get(i);
        		BSPProfileHandler bmpProfileHndlr = new BSPProfileHandler();
        		Long profileId = bmpProfileHndlr.getProfileIDFromCollectionID(collectionId);
        		// Stamps the collection's status with the current time in epoch seconds, used for
        		// both time arguments.
        		BMPConfigHandler.addOrUpdateProfileCollectionStatus(collectionId,System.currentTimeMillis()/1000, System.currentTimeMillis()/1000);
                DataObject collectionDO = ConfigHandler.getInstance().getCollectionDO(collectionId);
                // Stored here because generateMetaDataXMLs, reached later through
                // generateClientMeta, reads "collectionDO" from the same Properties to find the
                // apply type.
                taskInfo.put("collectionDO", collectionDO);
        		// Current filters of the collection; checkAndUpdateOldFilter trims these against
        		// the incoming targets.
        		List<DataObject> oldFilterDOList = FilterUtil.getFilters(collectionId);
				
				// Fetches this collection's custom-group and branch-office scope mappings for its
				// filters. Appending them to the filter list lets checkAndUpdateOldFilter see the
				// FilterToCustomGroupMap and FilterToRemoteOfficeMap rows when deciding each
				// filter's scope level. The same query is run again after the update to capture
				// the scope for filter.xml.
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FilterToCollection"));
				selectQuery.addJoin(new Join("FilterToCollection",
						"FilterToCustomGroupMap", new String[] { "FILTER_ID" },
						new String[] { "FILTER_ID" }, Join.LEFT_JOIN));
				selectQuery.addJoin(new Join("FilterToCollection",
						"FilterToRemoteOfficeMap", new String[] { "FILTER_ID" },
						new String[] { "FILTER_ID" }, Join.LEFT_JOIN));
				selectQuery.addSelectColumn(new Column("FilterToCustomGroupMap",
						"*"));
				selectQuery.addSelectColumn(new Column("FilterToRemoteOfficeMap",
						"*"));
				selectQuery.setCriteria(new Criteria(Column.getColumn(
						"FilterToCollection", "COLLECTION_ID"), collectionId,
						QueryConstants.EQUAL));
				DataObject oldScopeCgDO = DataAccess.get(selectQuery);
				// An empty result is skipped, so a collection without scope rows is merged only
				// from its plain filters.
				if (!oldScopeCgDO.isEmpty()) {
					oldFilterDOList.add(oldScopeCgDO);
				}
				
				// Fresh copies of the task lists, so checkAndUpdateOldFilter's replacement lists
				// never alias resourceList or excludeList. A null task list becomes an empty list
				// here rather than a null.
				List addList = new ArrayList();
				List removeList = new ArrayList();
				if(resourceList != null) {
					addList = new ArrayList(resourceList);
				}
				if(excludeList != null) {
					removeList = new ArrayList(excludeList);
				}
				scopeJSON.put("addList", addList);
				scopeJSON.put("removeList", removeList);
        		/*check the scope (Custom group & Branch office ) and other targets 
				 * against the incoming targets and remove the affected
				 * components from FilterExpression*/
				DataObject oldFilterDo = checkAndUpdateOldFilter(oldFilterDOList, scopeJSON); 
				
				// Read back after the trim: IDs that the existing filters should keep, rather than
				// re-add or remove, have been taken out by checkAndUpdateOldFilter.
				addList = JSONUtil.convertLongJSONArrayTOList(
						scopeJSON.getJSONArray("addList"));
				removeList = JSONUtil.convertLongJSONArrayTOList(
						scopeJSON.getJSONArray("removeList"));
        		
        		// returnJSON is the request shape that getDomainResourceRel fills ("target_data",
        		// "domains", "customerID") and that convertTargetData consumes.
        		JSONObject resourceJSON = new JSONObject();
				final JSONObject targetData = new JSONObject();
				final JSONObject returnJSON = new JSONObject();
				Long customerID = CustomerInfoUtil.getInstance().getCustomerIDForCollnID(collectionId);
				returnJSON.put("domains", new ArrayList());  
				returnJSON.put("target_data", targetData); 
				returnJSON.put("customerID", customerID); 
				
				Object include = resourceJSON.opt("includeList");
				List includeJL = null;
				
				
				// Parallel request for the removed groups; its "domains" array is also read by
				// generateClientMeta, so it stays an empty list when nothing is removed.
				JSONObject excludedChange = new JSONObject();
				final JSONObject excludedChangeReturn = new JSONObject();
				excludedChange.put("domains", new ArrayList());
				excludedChange.put("target_data", excludedChangeReturn);
				excludedChange.put("customerID", customerID);
				
				
				if (include != null) {
					includeJL = JSONUtil.convertJSONArrayToList((JSONArray) include);
					if (addList != null) {
						addList.removeAll(includeJL);
					}
				}
				
				// Fills returnJSON's target_data, domains and scopeMap from the added group IDs;
				// every call in this class passes exclude as false.
				getDomainResourceRel(returnJSON, addList, false);
				if(includeJL != null) {
					getDomainResourceRel(returnJSON, includeJL, false);
				}
				HashSet domainSetHash = new HashSet();
				// When the caller supplied its own scope, that map and type replace the domain map
				// and scope type 4 that getDomainResourceRel just wrote into returnJSON.
				if(scopeJSON.has("scopeMap")) {
					returnJSON.put("scopeMap", scopeJSON.get("scopeMap"));
					returnJSON.put("scopeType", scopeJSON.get("scopeType"));
				}
				// Builds the filter JSON for the added targets; it needs a "scopeMap" in
				// returnJSON, which getDomainResourceRel always writes.
				JSONObject jsonObject = convertTargetData(collectionId,
						returnJSON);
				String filterFileNameComplete = BSPMetaDataUtil.getInstance().getXMLFilePathForColln(customerID, collectionId, "filter.xml");
				// The trimmed old filters must be stored before saveFilterData and before
				// the getFilters call below. Otherwise the new filter list and the domain list would
				// still include the components deleted above.
				DataAccess.update(oldFilterDo);
				List newFilterList = new ArrayList();
				// New filters are saved only when some added group survived the trim;
				// newFilterList then drives the association block below.
				if(addList != null && addList.size() > 0) {
					newFilterList = ConfigHandler.getInstance().saveFilterData(collectionId, PersistFilter.getInstance().getNewTargetDOList(jsonObject, loginId, ""));
				}
				// Reloaded after the update and save, so this list reflects both the trimmed old
				// filters and any newly saved ones.
				List includeFilterList = FilterUtil.getFilters(collectionId);
				List includeDomains = new ArrayList();
				Integer filterType = FilterUtil.getFilterType(collectionId);
				// For filter types 12 and 10 the include domains are all of the customer's
				// domains; for any other type they come from the collection's own filters.
				if(filterType == 12 || filterType == 10){
					includeDomains = TargetBasedConfigHandler.getInstance().getDomainNetBIOSNames(customerID);
				}else{
					includeDomains = TargetBasedConfigHandler.getInstance().getDomainNetBIOSNames(includeFilterList);
				}

				// Re-runs the scope query after the filter changes, so the generated filter.xml
				// carries the collection's current scope mappings alongside its filters.
				DataObject scopeCgDO = DataAccess.get(selectQuery);
				if(!scopeCgDO.isEmpty()){
					includeFilterList.add(scopeCgDO);
				}
				DCMetaDataUtil.getInstance().generateXML(DBUtil.mergeDOs(includeFilterList), filterFileNameComplete);
				
				BMPProfileAssociateHandler associateHandler = new BMPProfileAssociateHandler();
				// platformtype also decides resource expansion below: -1 collects resources for
				// platforms 1 and 2, any other value only for that platform.
				int platformtype =  BMPProfileUtil.getInstance().getPlatformType(profileId);
				domainSetHash.addAll(includeDomains);
				// Association path for added groups. It expands the new filters into resource IDs,
				// keeps only managed computers, then records target IDs, recent-profile and
				// history rows for both the groups and their member devices, followed by status
				// and summary refreshes.
				if(newFilterList != null && newFilterList.size() > 0) {
					DataObject newFilter = DBUtil.mergeDOs(newFilterList);
					List includeResourceList = new ArrayList();
					// Resolves the newly saved filters into resource IDs for this customer and
					// platform type.
					List resourceIdList = TargetsUpdateUtilNew.getTargetResourceIdList(newFilter,
							1, customerID, platformtype);
					if(platformtype == -1){
						includeResourceList = TargetsUpdateUtil.getTargetResourceListForPlatForm(resourceIdList,	1,-1);
						includeResourceList.addAll(TargetsUpdateUtil.getTargetResourceListForPlatForm(resourceIdList,2,-1));
						includeResourceList = TargetsUpdateUtilNew.filterResourceIdsWithManagedComputers(includeResourceList);
					}else{
						includeResourceList = TargetsUpdateUtil.getTargetResourceListForPlatForm(resourceIdList,	platformtype,-1);
						includeResourceList = TargetsUpdateUtilNew	.filterResourceIdsWithManagedComputers(includeResourceList);
					}
					associateHandler.addTargetIDsForCollectionProfile(collectionId,
							includeResourceList, "--", false);
					associateHandler.addOrUpdateRecentProfileForGroup(
							addList, profileId, collectionId, false);
					associateHandler.addOrUpdateGroupProfileHistory(addList,
							profileId, collectionId, DMUserHandler.getUserID(loginId));

					associateHandler.addOrUpdateRecentProfileForResource(
							includeResourceList, profileId, collectionId, false);
					associateHandler.addOrUpdateResourceProfileHistory(includeResourceList, profileId, collectionId, true, DMUserHandler.getUserID(loginId));
					GroupCollectionStatusSummary.getInstance()
							.updateGroupCollectionStatusSummary(addList, collectionId);
					associateHandler.updateGroupProfileSummary(addList);
					associateHandler.updateDeviceProfileSummary(includeResourceList);
					notifyList.addAll(includeResourceList);
					Logger.getLogger("BMPProfileConfigLogger").log(Level.INFO, "{0}\t\t{1}\t\t{2}\t\t{3}\t\t{4}\t\tGroupID: {5}; Group memeber resourceID: {6}", new Object[]{profileId, collectionId, "Profile", platformtype, "PROFILE_ASSOCIATION", addList, includeResourceList});
				}
				// Removal path: resolves the removed groups to devices, keeps only those no longer
				// covered by any remaining filter, and marks the profile as removed for the groups
				// and those devices.
				if(removeList != null && removeList.size() > 0) {
					getDomainResourceRel(excludedChange, removeList, false);
					if(scopeJSON.has("scopeMap")) {
						excludedChange.put("scopeMap", scopeJSON.get("scopeMap"));
						excludedChange.put("scopeType", scopeJSON.get("scopeType"));
					}
					JSONObject excludeObject = convertTargetData(collectionId, excludedChange);
					// Builds filter rows for the removed groups without saving them; they are
					// merged only to resolve which resources the groups cover.
					List excludeFilterList =  PersistFilter.getInstance().getNewTargetDOList(excludeObject, (Long)taskInfo.get("loginID"), "");
					
					DataObject filterDO = new WritableDataObject();
					for (int j = 0; j < excludeFilterList.size(); j++) {
						Object[] filterObj =  (Object[]) excludeFilterList.get(j);
						filterDO.merge((DataObject) filterObj[0]);
					}
					List excludeResourceList = new ArrayList();
					List resourceIdList = TargetsUpdateUtilNew.getTargetResourceIdList(filterDO,
							1, customerID, platformtype);
					// Resources still reached by the collection's remaining filters are
					// subtracted, so a device in both a removed group and a kept target keeps the
					// profile. For example, removed-group resources {5, 6, 7} minus still-targeted
					// {6} leave {5, 7}.
					List<DataObject> installFilterList = FilterUtil.getFilters(collectionId);
					filterDO = new WritableDataObject();
					for (int j = 0; j < installFilterList.size(); j++) {
						filterDO.merge(installFilterList.get(j));
					}
					List nonRemovalresourceIdList = TargetsUpdateUtilNew.getTargetResourceIdList(filterDO,
							1, customerID, platformtype);
					resourceIdList.removeAll(nonRemovalresourceIdList);
					
					
					// Same platform expansion and managed-computer filtering as the association
					// path, applied to the removal candidates.
					if(platformtype == -1){
						excludeResourceList = TargetsUpdateUtil.getTargetResourceListForPlatForm(resourceIdList,	1,-1);
						excludeResourceList.addAll(TargetsUpdateUtil.getTargetResourceListForPlatForm(resourceIdList,2,-1));
						excludeResourceList = TargetsUpdateUtilNew.filterResourceIdsWithManagedComputers(excludeResourceList);
					}else{
						excludeResourceList = TargetsUpdateUtil.getTargetResourceListForPlatForm(resourceIdList,	platformtype,-1);
						excludeResourceList = TargetsUpdateUtilNew	.filterResourceIdsWithManagedComputers(excludeResourceList);
					}
					Map<Long, List> collnToProfileDirectRemovalResources = new HashMap<Long, List>();
					collnToProfileDirectRemovalResources.put(collectionId, associateHandler.getResourceListForWhichDirectProfileRemovalSafe(profileId, excludeResourceList));
					associateHandler.addOrUpdateRecentProfileForGroup(
							removeList, profileId, collectionId, true);
					associateHandler.addOrUpdateGroupProfileHistory(removeList,
							profileId, collectionId, DMUserHandler.getUserID(loginId));
					List groupMember = new ArrayList(excludeResourceList);
					// Devices where the profile is still pending only have their recent-profile
					// rows for this collection deleted. The rest, in groupMember, get target IDs
					// and recent-profile entries written with the removal flag set to true.
					List yetToApplyList = associateHandler.getYettoApplyResourceList(groupMember, collectionId);
					groupMember.removeAll(yetToApplyList);
					associateHandler.deleteRecentProfileForResourceListCollection(yetToApplyList, collectionId);
					associateHandler.addTargetIDsForCollectionProfile(collectionId,
							groupMember, "--", true);
					associateHandler.addOrUpdateRecentProfileForResource(
							groupMember, profileId, collectionId, true);
					GroupCollectionStatusSummary.getInstance()
							.updateGroupCollectionStatusSummary(removeList, collectionId);
					// Group and device summaries are refreshed for the removed groups and for
					// every removal candidate, including the pending ones.
					BMPProfileAssociateHandler.getInstance().updateGroupProfileSummary(removeList);
					BMPProfileAssociateHandler.getInstance().updateDeviceProfileSummary(excludeResourceList);
					notifyList.addAll(excludeResourceList);
					Logger.getLogger("BMPProfileConfigLogger").log(Level.INFO, "{0}\t\t{1}\t\t{2}\t\t{3}\t\t{4}\t\tGroupID: {5}; Group memeber resourceID: {6}", new Object[]{profileId, collectionId, "Profile", platformtype, "PROFILE_DIS_ASSOCIATION", removeList, excludeResourceList});
				}
				// sync filter with client domain
				taskInfo.put("collectionId",collectionId);
				taskInfo.put("customerID",customerID);
				
				// domainSetHash holds the include domains; generateClientMeta adds the domains of
				// the removed targets from excludedChange before refreshing metadata.
				generateClientMeta(domainSetHash, excludedChange, taskInfo);
        	}
        	// Sent once after all collections; when an exception breaks the loop, control jumps to
        	// the catch and no notification goes out.
        	Properties prop = new Properties();
			prop.put("resource_id", notifyList);
			prop.put("command", "profile");
			NotificationHandler.getInstance().sendNotification(prop);
        } catch (Exception e) {
			logger.log(Level.SEVERE, "Exception Occurred in collection deployment task", e);
		    }
        }

		/**
		 * Merges the removed-target domains into domainSetHash, then, for each domain name,
		 * creates or updates its "bspcollections" ClientMetaData row and its master repository
		 * entry. It finishes with one generateMetaDataXMLs call over all those domains. Elements
		 * of domainSetHash are cast to String, so only String domain names may be put into it.
		 * taskInfo must already hold "customerID", "collectionId" and "collectionDO".
		 */
		public void generateClientMeta(HashSet domainSetHash,
				JSONObject excludedChange, Properties taskInfo) throws Exception {
			Long customerID = (Long)taskInfo.get("customerID");
			Long collectionId =  (Long)taskInfo.get("collectionId");
			// excludedChange always has a "domains" entry, because executeTask seeds it with an
			// empty list, so nameSpaces is non-null here.
			JSONArray nameSpaces = (JSONArray) excludedChange.opt("domains");
			int nsSize = nameSpaces.length();
			for(int s=0;s<nsSize;s++){ // No I18N
				domainSetHash.add(nameSpaces.get(s));
			}
			Iterator ir = domainSetHash.iterator();
			while (ir.hasNext()) {
				String ns = (String) ir.next();
				DataObject resultDO = BSPMetaDataUtil.getInstance().getMetaData("bspcollections", ns, customerID);
				String metaDataFileName = "bspcollections.xml";
				logger.log(Level.INFO, "Final MetaData File Name : {0}", new Object[]{metaDataFileName}); // No I18N
				// No existing row for this key, domain and customer: a new ClientMetaData row is
				// added with file name, path and modification time.
				if (resultDO.isEmpty()) {

					// add client meta data entry
					Row metaDataRow = new Row("ClientMetaData");
					metaDataRow.set("META_DATA_KEY",
							"bspcollections");
					metaDataRow.set("CUSTOMER_ID", customerID);
					metaDataRow.set("DOMAIN_NETBIOS_NAME", ns);
					metaDataRow.set("META_DATA_FILE_NAME",
							metaDataFileName);

					// Path is the customer's relative client data directory, then "domains", then
					// the lower-cased domain name; for domain "CORP" the last segment is "corp".
					metaDataRow
							.set("META_DATA_FILE_PATH",
									BSPMetaDataUtil.getInstance()
											.getClientDataDirRelative(
													customerID)
											+ java.io.File.separator
											+ "domains"
											+ java.io.File.separator
											+ ns.toLowerCase());
					metaDataRow.set("MODIFIED_TIME", System
							.currentTimeMillis() / 1000);
					resultDO.addRow(metaDataRow);
					SyMUtil.getPersistence().add(resultDO);

				} else {
					Row metaDataRow = resultDO
							.getRow("ClientMetaData");
					metaDataRow.set("MODIFIED_TIME", System
							.currentTimeMillis() / 1000);
					metaDataRow.set("META_DATA_FILE_NAME",
							metaDataFileName);

					metaDataRow
							.set("META_DATA_FILE_PATH",
									BSPMetaDataUtil.getInstance()
											.getClientDataDirRelative(
													customerID)
											+ java.io.File.separator
											+ "domains"
											+ java.io.File.separator
											+ ns.toLowerCase());
					resultDO.updateRow(metaDataRow);
					SyMUtil.getPersistence().update(resultDO);
				}
				// ***Code to Add meta data key-Version in MasterRepository
				String domainNetBiosName = ns;
				String domainsDir = "domains"
						+ java.io.File.separator + domainNetBiosName.toLowerCase();
				// Registers the domain's metadata file in the master repository under the same
				// lower-cased domains directory, using 300 as the fourth argument.
				DCMetaDataUtil.getInstance().addOrUpdateMasterRepository(
						domainNetBiosName,
						domainsDir,
						DCMetaDataUtil.getInstance().getMetaDataFileNameForKey(
								"metaData"), new Integer(300),
						customerID);
			}
			// Collection type 3, platform 1 and state 110 are passed. Since 110 is not 2,
			// generateMetaDataXMLs leaves collection metadata generation on, and
			// generateDomainMeta true also triggers domain and master metadata.
			generateMetaDataXMLs(new ArrayList(domainSetHash), collectionId,
					3, new Integer(1),
					customerID, new Integer(110), taskInfo, true);
		}
		
		/**
		 * Returns a copy of the old filters with entries removed for the incoming targets, and
		 * rewrites scopeJSON's addList and removeList to drop IDs that must stay as they are. Rows
		 * are read from one merge of oldFilterDOList while deletions go into a second merge, which
		 * is what the caller persists. A null list returns an empty WritableDataObject and leaves
		 * scopeJSON untouched.
		 */
		public DataObject checkAndUpdateOldFilter(List oldFilterDOList,
				JSONObject scopeJSON) throws Exception {
			DataObject dataObject = new WritableDataObject();
			DataObject updateDo = new WritableDataObject();

			List includeList = JSONUtil.convertJSONArrayToList(
					scopeJSON.getJSONArray("addList"));
			List excludeList = JSONUtil.convertJSONArrayToList(
					scopeJSON.getJSONArray("removeList"));
			if (oldFilterDOList != null) {
				List userFullScopeList = new ArrayList();
				List notIncludeList = new ArrayList();
				List notExcludeList = new ArrayList();
				// Users in the "All_Managed_Computer" role may delete any matching filter
				// component or expression, whatever the filter's scope.
				boolean isAdmin = DMUserHandler.isUserInRole(scopeJSON.getLong("loginID"), "All_Managed_Computer"); // No I18N
				int scopeType = -1;
				if (scopeJSON.has("scopeMap")) {
					JSONObject scopeObj = scopeJSON.getJSONObject("scopeMap");
					// Scope map keys are Strings, while the filter's scope IDs read below are
					// Longs; the loops parse each key and remove it again by its String form.
					userFullScopeList.addAll(scopeObj.keySet());
					scopeType = scopeJSON.getInt("scopeType");
				}
				dataObject = DBUtil.mergeDOs(oldFilterDOList);
				updateDo = DBUtil.mergeDOs(oldFilterDOList);
				Iterator filterItr = dataObject.getRows("Filter");
				while (filterItr.hasNext()) {
					Row filterRow = (Row) filterItr.next();
					List scopeList = new ArrayList();
					int scopeLevel = 0;// 0-> filter has no scope mapping, 1-> collection scope
										// has groups outside the user scope, 2-> scopes match,
										// 3-> user scope has further groups
					boolean isAdminFilter = true;
					// Each filter starts from a fresh copy of the user's scope keys, so matches
					// removed for one filter do not affect the next.
					List userScopeList = new ArrayList(userFullScopeList);
					// scopeLevel is derived only when the scope type matches the mapping: 3 for
					// custom groups, 2 for branch offices. Example: user keys {"11", "12"} and
					// filter groups [11] leave [] and ["12"], so level 3. Groups [11, 13] leave 13
					// unmatched, so level 1. Groups [11] with user keys {"11"} give level 2.
					if (dataObject.containsTable("FilterToCustomGroupMap")) {
						// check the user have this scope
						Iterator scopeItr = dataObject
								.getRows("FilterToCustomGroupMap",
										new Criteria(
												Column.getColumn(
														"FilterToCustomGroupMap",
														"FILTER_ID"), filterRow
														.get("FILTER_ID"),
												QueryConstants.EQUAL));
						scopeList = DBUtil.getColumnValuesAsList(scopeItr,
								"GROUP_RESOURCE_ID");
						if (scopeList.size() > 0) {
							isAdminFilter = false;
							if (scopeType == 3) {
								// check user have the collection scope ?
								for (int s = 0; s < userScopeList.size(); s++) {
									Long scopeId = Long.parseLong(userScopeList
											.get(s) + "");
									if (scopeList.contains(scopeId)) {
										scopeList.remove(scopeId);
										userScopeList.remove(scopeId + "");
										// Steps the index back after a removal so the element that
										// shifts into position s is not skipped.
										s--;
									}

								}
								if (scopeList.size() > 0) {
									// collection scope contains other grp.
									scopeLevel = 1;
								} else if (scopeList.size() == 0
										&& userScopeList.size() == 0) {
									// target list have only scope
									scopeLevel = 2;
								} else if (userScopeList.size() > 0) {
									// remaining scope for other collection grp
									scopeLevel = 3;
								}
							} else {
								// user scope is of another type
								scopeLevel = 1;
							}
						}
					}
					// When a filter has both custom-group and branch-office mappings, this block
					// recomputes scopeList and scopeLevel, and its result is the one used below.
					if (dataObject.containsTable("FilterToRemoteOfficeMap")) {
						// check the user have this scope
						Iterator scopeItr = dataObject
								.getRows("FilterToRemoteOfficeMap",
										new Criteria(
												Column.getColumn(
														"FilterToRemoteOfficeMap",
														"FILTER_ID"), filterRow
														.get("FILTER_ID"),
												QueryConstants.EQUAL));
						scopeList = DBUtil.getColumnValuesAsList(scopeItr,
								"BRANCH_OFFICE_ID");
						if (scopeList.size() > 0) {
							isAdminFilter = false;
							if (scopeType == 2) {
								// check user have the collection scope ?
								for (int s = 0; s < userScopeList.size(); s++) {
									Long scopeId = Long.parseLong(userScopeList
											.get(s) + "");
									if (scopeList.contains(scopeId)) {
										scopeList.remove(scopeId);
										userScopeList.remove(scopeId + "");
										s--;
									}

								}
								if (scopeList.size() > 0) {
									// collection scope contains other grp.
									scopeLevel = 1;
								} else if (scopeList.size() == 0
										&& userScopeList.size() == 0) {
									// target list have only scope
									scopeLevel = 2;
								} else if (userScopeList.size() > 0) {
									// remaining scope for other collection grp
									scopeLevel = 3;
								}
							} else {
								// user scope is of another type
								scopeLevel = 1;
							}
						}
					}
					// check filter expression components which contains cg or branch office
					Criteria filterExpCri = new Criteria(
							Column.getColumn("FilterExpression", "FILTER_ID"),
							filterRow.get("FILTER_ID"), QueryConstants.EQUAL)
							.and(new Criteria(Column.getColumn(
									"FilterExpression",
									"FILTER_EXPRESSION_TYPE"),
									Integer.valueOf(0),
									QueryConstants.EQUAL));
					Iterator filterExpItr = dataObject
							.getRows("FilterExpression", filterExpCri);
					List filterExpList = DBUtil.getColumnValuesAsList(
							filterExpItr, "FILTER_EXPRESSION_ID");
					// Limits the work to component expressions of class 16 or 25 that belong to
					// this filter's type 0 expressions.
					Criteria filterCompExpCri = new Criteria(new Column(
							"FilterComponentExpr", "FILTER_CLASS_ID"),
							new int[] { 16, 25 },
							QueryConstants.IN).and(new Criteria(new Column(
							"FilterComponentExpr", "FILTER_EXPRESSION_ID"),
							filterExpList.toArray(), QueryConstants.IN));
					Iterator filterCompExpItr = dataObject.getRows(
							"FilterComponentExpr", filterCompExpCri);
					while (filterCompExpItr.hasNext()) {
						Row filterCompExpRow = (Row) filterCompExpItr.next();
						// update the FilterExpression according to the added
						// and removed targets
						if (includeList != null && includeList.size() > 0) {
							// The IDs become Strings so that includeList.removeAll below matches the
							// String IDs gathered in notIncludeList.
							includeList = (ArrayList) includeList.stream()
									.map(Object::toString)
									.collect(Collectors.toList());
							Criteria filterCompCri = new Criteria(new Column(
									"FilterComponentValue",
									"FILTER_COMP_EXPR_ID"),
									filterCompExpRow.get("FILTER_COMP_EXPR_ID"),
									QueryConstants.EQUAL);
							Criteria targetCri = new Criteria(Column.getColumn(
									"FilterComponentValue", "ID"),
									includeList.toArray(),
									QueryConstants.IN);
							Criteria nonTargetCri = new Criteria(
									Column.getColumn("FilterComponentValue",
											"ID"), includeList.toArray(),
									QueryConstants.NOT_IN);
							// if the filterComponentValue doesn't contains any other
							// targets and the scope allows it, delete the whole
							// filter expression and skip this component
							if (dataObject.getRow("FilterComponentValue",
									filterCompCri.and(nonTargetCri)) == null
									&& (isAdmin || scopeLevel > 1)
									&& !isAdminFilter
									&& (isAdmin || scopeLevel == 3)) {
								Criteria filterExpDelCri = new Criteria(
										Column.getColumn(
												"FilterExpression",
												"FILTER_EXPRESSION_ID"),
										filterCompExpRow
												.getLong("FILTER_EXPRESSION_ID"),
										QueryConstants.EQUAL);
								// delete the filter expression, and later check
								// this filter is empty, delete it
								updateDo.deleteRows("FilterExpression",
										filterExpDelCri);
								continue;
							}
							// otherwise only handle the matching components
							Iterator filterComponentItr = dataObject
									.getRows("FilterComponentValue",
											filterCompCri.and(targetCri));
							while (filterComponentItr.hasNext()) {
								Row filterComp = (Row) filterComponentItr
										.next();
								// Scope-equal or unscoped filters keep the component and withdraw
								// the ID from addList instead; scope level 1 for a non-admin keeps
								// both the component and the ID.
								if (isAdminFilter || scopeLevel == 2) {
									// collection scope present in targetlist,
									// mark it as false
									notIncludeList.add(filterComp
											.get("ID") + "");
								}
								// for other scope (or) admin, the component
								// is deleted
								else if (isAdmin || scopeLevel == 3) {
									updateDo.deleteRow(filterComp);
								}
							}
						}
						if (excludeList != null && excludeList.size() > 0) {
							excludeList = (ArrayList) excludeList.stream()
									.map(Object::toString)
									.collect(Collectors.toList());
							Criteria filterCompCri = new Criteria(new Column(
									"FilterComponentValue",
									"FILTER_COMP_EXPR_ID"),
									filterCompExpRow.get("FILTER_COMP_EXPR_ID"),
									QueryConstants.EQUAL);
							Criteria targetCri = new Criteria(Column.getColumn(
									"FilterComponentValue", "ID"),
									excludeList.toArray(),
									QueryConstants.IN);
							Criteria nonTargetCri = new Criteria(
									Column.getColumn("FilterComponentValue",
											"ID"), excludeList.toArray(),
									QueryConstants.NOT_IN);
							// if the filterComponentValue doesn't contains any other
							// targets and the scope allows it, delete the whole
							// filter expression
							if (dataObject.getRow("FilterComponentValue",
									filterCompCri.and(nonTargetCri)) == null
									&& (isAdmin || scopeLevel > 1)
									&& (isAdmin || (!isAdminFilter && scopeLevel > 1))) {
								Criteria filterExpDelCri = new Criteria(
										Column.getColumn(
												"FilterExpression",
												"FILTER_EXPRESSION_ID"),
										filterCompExpRow
												.getLong("FILTER_EXPRESSION_ID"),
										QueryConstants.EQUAL);
								// delete the filter expression, and later check
								// this filter is empty, delete it
								updateDo.deleteRows("FilterExpression",
										filterExpDelCri);
							} else {
								// otherwise only handle the matching components
								Iterator filterComponentItr = dataObject
										.getRows("FilterComponentValue",
												filterCompCri.and(targetCri));
								while (filterComponentItr.hasNext()) {
									Row filterComp = (Row) filterComponentItr
											.next();
									// Non-admin users on an unscoped or level 1 filter keep the
									// component, and the ID is withdrawn from removeList; admins
									// and level 2 or 3 delete the component row.
									if (!isAdmin
											&& (isAdminFilter || scopeLevel <= 1)) {
										if ((isAdminFilter && !isAdmin)
												|| (!isAdminFilter && scopeLevel == 1)) {
											// collection scope present in targetlist,
											// mark it as false
											notExcludeList.add(filterComp
													.get("ID") + "");
										}
									} else {
										// for admin (or) wider user scope, just
										// remove the component
										updateDo.deleteRow(filterComp);
									}
								}
							}
						}
					}
					// if the filter Component have only cg or branch office then delete
					// the filter
					if (updateDo.getRow("FilterExpression", filterExpCri) == null) {
						updateDo.deleteRow(filterRow);
					}

				}
				// remove above identified mismatched target list from it's property
				includeList.removeAll(notIncludeList);
				excludeList.removeAll(notExcludeList);
				scopeJSON.put("addList", includeList);
				scopeJSON.put("removeList", excludeList);
			}
			return updateDo;

		}
		/**
		 * Works out the flags and apply types, then delegates to generateMetaData and optionally
		 * regenerates the customer's master metadata. collectionProps must contain "collectionDO",
		 * or the apply type lookup fails. Any failure is logged with the properties and rethrown
		 * as SyMException 1002.
		 */
		public void generateMetaDataXMLs(List nameSpaces, Long collectionID,
				Integer collnType, Integer platFormID, Long customerID,
				Integer collnState, Properties collectionProps,
				Boolean generateDomainMeta) throws SyMException {
			try {
				Boolean generateCollnMetedata;
				generateCollnMetedata = Boolean.TRUE;
				// State 2 turns off collection metadata generation; every other state, such as the
				// 110 passed by generateClientMeta, leaves it on.
				if(collnState == 2){
					generateCollnMetedata = Boolean.FALSE;
					

				}
				Boolean genereteTrashMeta = (Boolean)collectionProps.get("genereteTrashMeta");
				DataObject collnDO = (DataObject)collectionProps.get("collectionDO");
				// A collection without an apply type is treated as type 1; a missing
				// OLD_APPLY_TYPE falls back to the current type, so by default old and new are
				// equal.
				Integer applyType = (Integer) collnDO.getFirstValue("Collection","APPLY_TYPE");
				if(applyType == null){
					applyType = 1;
				}
				Integer oldApplyType = (Integer) collectionProps.get("OLD_APPLY_TYPE");
				if(oldApplyType == null){
					oldApplyType = applyType;
				}
				Boolean collnRWType = Boolean.FALSE;
				
				generateMetaData(collectionID, customerID, nameSpaces,
						collnType, platFormID, generateCollnMetedata,
						genereteTrashMeta, false, collnRWType, oldApplyType, applyType,
						generateDomainMeta);
				
				if (generateDomainMeta) {
					BSPMetaDataUtil.getInstance().generateMasterMetaData(customerID);
				}

			} catch (Exception ex) {
				logger.log(
						Level.WARNING,
						"Caught exception while generating meta data with collection: "
								+ collectionProps, ex);
				throw new SyMException(1002,
						ex.getMessage(), ex.fillInStackTrace());
			}
		}
		/*
		 * This function generates the collections meta data XML for each namespace
		 * associated with the collection.
		 * 
		 * @param collnId - CollectionId
		 * @param customerID - CustomerID
		 * @param nameSpaces - List of namespaces
		 * @param generateCollnMetedata - Boolean flag - True for generating
		 * collection metadata else False
		 * 
		 * @throws SyMException - Throws SyMException in case of exception
		 */
		private void generateMetaData(Long collnId, Long customerID,
				List nameSpaces, Integer collectionType, Integer platFormID,
				Boolean generateCollnMetedata, Boolean generateTrash,
				Boolean oldRWType, Boolean newRWType, int oldApplyType,
				int newApplyType, Boolean generateDomainmeta)
				throws SyMException {
			// For each namespace this records the collection's relative directory and then
			// generates collection metadata when the flag is set. Domain metadata generation is
			// also inside the namespace loop, so it runs once per namespace. An empty namespace
			// list does nothing.
			try {
				int nsSize = nameSpaces.size();
				for (int s = 0; s < nsSize; s++) {
					String ns = (String) nameSpaces.get(s);
					String collnPath = BSPMetaDataUtil.getInstance().getCollnDirRelPath(customerID, collnId);
					BMPConfigHandler.getInstance().addorUpdateCollectionMetaData(collnId, collnPath, ns);
					if (generateCollnMetedata) {
						BSPMetaDataUtil.getInstance().generateCollectionMetaData(
								customerID, ns, collectionType, platFormID, 
								oldRWType, newRWType, oldApplyType, newApplyType);
				}
				if(generateDomainmeta) {
					DCMetaDataUtil.getInstance().generateMetaData(customerID, ns, false);
					}
				}
			} catch (Exception ex) {
				logger.log(
						Level.WARNING,
						"Caught exception while generating meta data for namespaces: "
								+ nameSpaces + " customerID: " + customerID, ex);
				throw new SyMException(1002,
						ex.getMessage(), ex.fillInStackTrace());
			}
		}
		/**
		 * Turns the request JSON from getDomainResourceRel into the filter's "allTargets"
		 * structure. target_data entries are sorted into node, CG, domain and matching exclude
		 * groups. Each non-empty include group is preceded by its own copy of the main scope row
		 * built from scopeMap, while exclude groups are appended alone. Example: key "501"
		 * (object, type 101, cgType 1) goes to the node row with order 0; key "502" (array, type
		 * 1) goes to the domain row with order 1 and domain "502".
		 */
		public static JSONObject convertTargetData(Long collectionId,
				JSONObject returnJSON) throws Exception {
			JSONObject scopeObj = returnJSON.getJSONObject("scopeMap");
			Iterator iter = scopeObj.keys();

			JSONObject rowProperties = new JSONObject();
			rowProperties.put("isMainTarget", true);
			rowProperties.put("targetType", returnJSON.get("scopeType"));
			rowProperties.put("isExclude", false);
			JSONArray rowValues = new JSONArray();
			int j = 0;
			// The main scope row lists every scopeMap entry, using its key as the ID and its value
			// as both the display and entered text, numbered from 0.
			while (iter.hasNext()) {
				String id = (String) iter.next();
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("targetDisplayText", scopeObj.getString(id));
				jsonObject.put("enteredValue", scopeObj.getString(id));
				jsonObject.put("order", j);
				jsonObject.put("idValue", id);
				jsonObject.put("isTargetValid", "true");
				rowValues.put(jsonObject);
				j++;

			}
			JSONObject singleTargetRoot = new JSONObject();
			singleTargetRoot.put("rowProperties", rowProperties);
			singleTargetRoot.put("rowValues", rowValues);

			JSONObject rowProperties1 = new JSONObject();
			rowProperties1.put("isMainTarget", false);
			rowProperties1.put("targetType", 3);
			rowProperties1.put("isExclude", false);
			JSONObject rowProperties2 = new JSONObject();
			rowProperties2.put("isMainTarget", false);
			rowProperties2.put("targetType", 8);
			rowProperties2.put("isExclude", false);
			JSONObject rowPropertiesExclude = new JSONObject();
			rowPropertiesExclude.put("isMainTarget", false);
			rowPropertiesExclude.put("targetType", 3);
			rowPropertiesExclude.put("isExclude", true);
			JSONObject rowPropertiesExclude1 = new JSONObject();
			rowPropertiesExclude1.put("isMainTarget", false);
			rowPropertiesExclude1.put("targetType", 8);
			rowPropertiesExclude1.put("isExclude", true);
			// CG
			JSONObject rowProperties3 = new JSONObject();
			rowProperties3.put("isMainTarget", false);
			rowProperties3.put("targetType", 15);
			rowProperties3.put("isExclude", false);
			JSONObject rowPropertiesExclude2 = new JSONObject();
			rowPropertiesExclude2.put("isMainTarget", false);
			rowPropertiesExclude2.put("targetType", 15);
			rowPropertiesExclude2.put("isExclude", true);

			JSONArray rowValues1 = new JSONArray();
			JSONArray rowValues2 = new JSONArray();
			JSONArray rowValuesComp = new JSONArray();
			JSONArray rowValuesExclude = new JSONArray();
			JSONArray rowValuesExclude2 = new JSONArray();
			JSONArray rowValuesExcludeComp = new JSONArray();
			JSONObject targetReqData = returnJSON.getJSONObject("target_data");
			Iterator itr = targetReqData.keySet().iterator();
			JSONArray singleTargetArray = new JSONArray();
			int order = 0;
			// The order counter runs across all entries, whichever group they land in, so orders
			// within one group can skip numbers.
			while (itr.hasNext()) {
				String key = (String) itr.next();
				JSONObject jsonObject = targetReqData.optJSONObject(key);
				// Type 1 resources are stored by getDomainResourceRel as arrays keyed by resource
				// ID; only the first array element is used here.
				if (jsonObject == null) {
					jsonObject = targetReqData.getJSONArray(key).getJSONObject(0);
				}
				JSONObject jsonObject2 = new JSONObject();
				jsonObject2.put("targetDisplayText",jsonObject.get("name"));
				jsonObject2.put("enteredValue", jsonObject.get("name"));
				jsonObject2.put("order", order);
				jsonObject2.put("idValue", jsonObject.get("resource_id"));
				jsonObject2.put("isTargetValid", "true");
				int type = jsonObject.getInt("type");
				int cgType = 0;
				if(jsonObject.has("cgType")) {
					cgType = jsonObject.getInt("cgType");
				}
				// Type 1 goes to the domain group and records the target_data key as "domain".
				// Otherwise cgType 2 goes to the type 15 row, and everything else to the type 3
				// row. Entries without cgType count as 0.
				if (jsonObject.optBoolean("exclude", false)) {
					if (type == 1) {
						jsonObject2.put("domain", key);
						rowValuesExcludeComp.put(jsonObject2);
					}else if(cgType == 2){
						jsonObject2.put("cgType", cgType);
						rowValuesExclude2.put(jsonObject2);
					}
					 else {
						rowValuesExclude.put(jsonObject2);
					}
				} else {
					if (type == 1) {
						jsonObject2.put("domain", key);
						rowValuesComp.put(jsonObject2);
					} else if (cgType == 2) {
						jsonObject2.put("cgType", cgType);
						rowValues2.put(jsonObject2);
					}
					else {
						rowValues1.put(jsonObject2);
					}
				}
				order++;
			}
			JSONArray singleCompArray = new JSONArray();
			// Node
			if (rowValues1.length() > 0) {
				JSONObject singleTargetRoot1 = new JSONObject();
				singleTargetRoot1.put("rowProperties", rowProperties1);
				singleTargetRoot1.put("rowValues", rowValues1);

				singleCompArray.put(new JSONObject().put("singleTargetRow",
						singleTargetRoot));
				singleCompArray.put(new JSONObject().put("singleTargetRow",
						singleTargetRoot1));
			}
			// CG
			if (rowValues2.length() > 0) {
				JSONObject singleTargetRoot1 = new JSONObject();
				singleTargetRoot1.put("rowProperties", rowProperties3);
				singleTargetRoot1.put("rowValues", rowValues2);

				singleCompArray.put(new JSONObject().put("singleTargetRow",
						singleTargetRoot));
				singleCompArray.put(new JSONObject().put("singleTargetRow",
						singleTargetRoot1));
			}
			// domain
			if (rowValuesComp.length() > 0) {
				JSONObject singleTargetRoot1 = new JSONObject();
				singleTargetRoot1.put("rowProperties", rowProperties2);
				singleTargetRoot1.put("rowValues", rowValuesComp);

				singleCompArray.put(new JSONObject().put("singleTargetRow",
						singleTargetRoot));
				singleCompArray.put(new JSONObject().put("singleTargetRow",
						singleTargetRoot1));
			}

			if (rowValuesExclude.length() > 0) {
				JSONObject singleTargetRootExclude = new JSONObject();
				singleTargetRootExclude.put("rowProperties", rowPropertiesExclude);
				singleTargetRootExclude.put("rowValues", rowValuesExclude);
				singleCompArray.put(new JSONObject().put("singleTargetRow",
						singleTargetRootExclude));
			}
			if (rowValuesExclude2.length() > 0) {
				JSONObject singleTargetRootExclude = new JSONObject();
				singleTargetRootExclude.put("rowProperties", rowPropertiesExclude2);
				singleTargetRootExclude.put("rowValues", rowValuesExclude2);
				singleCompArray.put(new JSONObject().put("singleTargetRow",
						singleTargetRootExclude));
			}

			if (rowValuesExcludeComp.length() > 0) {
				JSONObject singleTargetRootExclude = new JSONObject();
				singleTargetRootExclude.put("rowProperties", rowPropertiesExclude1);
				singleTargetRootExclude.put("rowValues", rowValuesExcludeComp);
				singleCompArray.put(new JSONObject().put("singleTargetRow",
						singleTargetRootExclude));
			}

			// When no target_data entry produced a row, the single component is an empty array.
			JSONObject singleTargetComponent = new JSONObject();
			singleTargetComponent.put("singleTargetComponent", singleCompArray);
			singleTargetArray.put(singleTargetComponent);

			JSONObject allTargets = new JSONObject();
			allTargets.put("allTargets", singleTargetArray);
			JSONObject targetData = new JSONObject();
			targetData.put("targetData", allTargets);
			return allTargets;
		}

		/**
		 * Looks up the given resource IDs with their custom-group data and adds entries to
		 * target_data. Type 101 resources need a CustomGroup row and exclude false; type 1
		 * resources are always used. Other types are ignored. It then replaces scopeMap with the
		 * collected domains, sets scopeType to 4 and writes back the grown domains list, which may
		 * contain repeats. A null or empty ID list still resets scopeMap to empty.
		 */
		public  JSONObject getDomainResourceRel(
				JSONObject returnJSONObject, List resource_id, boolean exclude) throws Exception {
			JSONObject jsonObject = returnJSONObject.getJSONObject("target_data");
			JSONArray domainSetArr = returnJSONObject.getJSONArray("domains");
			List domainSet = JSONUtil.convertJSONArrayToList(domainSetArr);
			HashMap scopeMap = new HashMap();
			if (resource_id != null && resource_id.size() > 0) {
				SelectQuery selectQuery = new SelectQueryImpl(
						Table.getTable("Resource"));

				selectQuery.addJoin(new Join("Resource", "CustomGroup",
						new String[] { "RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
				selectQuery.addJoin(new Join("CustomGroup",
						"MultiDomainCGMetaData",
						new String[] { "RESOURCE_ID" },
						new String[] { "GROUP_RESOURCE_ID" }, Join.LEFT_JOIN));
				selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
				selectQuery.addSelectColumn(new Column("Resource",
						"DOMAIN_NETBIOS_NAME"));
				selectQuery.addSelectColumn(new Column("Resource", "NAME"));
				selectQuery
						.addSelectColumn(new Column("Resource", "RESOURCE_TYPE"));
				selectQuery
						.addSelectColumn(new Column("CustomGroup", "RESOURCE_ID"));
				selectQuery.addSelectColumn(new Column("CustomGroup",
						"GROUP_CATEGORY"));
				selectQuery.addSelectColumn(new Column("MultiDomainCGMetaData",
						"MULTI_DOMAIN_CG_META_DATA_ID"));
				selectQuery.addSelectColumn(new Column("MultiDomainCGMetaData",
						"DOMAIN_NETBIOS_ID"));
				selectQuery.addSelectColumn(new Column("MultiDomainCGMetaData",
						"GROUP_RESOURCE_ID"));
				selectQuery.setCriteria(new Criteria(new Column("Resource",
						"RESOURCE_ID"), resource_id.toArray(),
						QueryConstants.IN));
				DataObject dataObject = DataAccess.get(selectQuery);
				// All of the customer's domains are loaded, because a custom group entry is spread
				// across every domain rather than its own.
				List domains = TargetBasedConfigHandler.getInstance()
						.getDomainNetBIOSNames(
								returnJSONObject.getLong("customerID"));
				if (dataObject != null && !dataObject.isEmpty()) {
					Iterator itr = dataObject.getRows("Resource");
					while (itr.hasNext()) {
						Row resourceRow = (Row) itr.next();
						String domain = (String) resourceRow
								.get("DOMAIN_NETBIOS_NAME");
						int type = ((Integer) resourceRow.get("RESOURCE_TYPE"))
								.intValue();
						Long resId = (Long) resourceRow.get("RESOURCE_ID");
						String resName = (String) resourceRow.get("NAME");
						if (type == 101 && !exclude) {
							Row customGroup = dataObject.getRow(
									"CustomGroup",
									new Criteria(new Column("CustomGroup",
											"RESOURCE_ID"), resId,
											QueryConstants.EQUAL));
							if (customGroup != null) {
								int gType = ((Integer) customGroup
										.get("GROUP_CATEGORY")).intValue();
								// Example: group 700 with customer domains ["CORP", "LAB"] stores
								// one entry under "700" and adds "corp"→"CORP" and "lab"→"LAB" to
								// scopeMap. It also appends CORP and LAB to domainSet. The has
								// check keeps the first entry when the group appears again.
								for (int i = 0; i < domains.size(); i++) {
									String subdomain = (String) domains.get(i);
									JSONObject jsonObject2 = new JSONObject();
									jsonObject2.put("resource_id", resId);
									jsonObject2.put("type", type);
									jsonObject2.put("name", resName);
									jsonObject2.put("cgType", gType);
									jsonObject2.put("exclude", exclude);
									if (!jsonObject.has(resId.toString())) {

										jsonObject.put(resId.toString(),
												jsonObject2);
									}
									scopeMap.put(subdomain.toLowerCase(),
											subdomain);
									domainSet.add(subdomain);
								}
							}

						} else if (type == 1) {
							// Type 1 entries are appended to an array under the resource ID, and
							// only the resource's own domain is added to scopeMap and domainSet.
							JSONArray json1 = jsonObject.optJSONArray(resId
									.toString());
							
							  if(json1 == null) { json1 = new JSONArray();
							  jsonObject.put(resId.toString(), json1); }
							 
							JSONObject jsonObject2 = new JSONObject();
							jsonObject2.put("resource_id", resId);
							jsonObject2.put("type", type);
							jsonObject2.put("name", resName);		
							jsonObject2.put("exclude", exclude);
							json1.put(jsonObject2);
							scopeMap.put(domain.toLowerCase(), domain);
							domainSet.add(domain);
						}
					}
				}
			}
			returnJSONObject.put("target_data", jsonObject);
			returnJSONObject.put("scopeMap", scopeMap);
			returnJSONObject.put("scopeType", 4);
			returnJSONObject.put("domains", domainSet);
			return returnJSONObject;
		}
	}
