/*
 * Applies custom-group membership changes to browser-management profile deployments. processData
 * parses each queued payload as JSON and hands data type 2 to groupMemberModified. For every
 * profile collection linked to the group, groupMemberModified narrows the added and removed
 * resources by platform and then by the collection's filters (getEligibleResourceList). It records
 * the associations and schedules install or remove command tasks. Afterwards each collection gets
 * its domain metadata refreshed and its target version bumped; the three metadata methods share
 * one pattern of upserting a ClientMetaData row per domain and regenerating XMLs through
 * AssignTargetForCollnTask.
 */
package com.me.bmp.server.command.processors;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.TargetBasedConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.filter.FilterUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.bmp.server.config.BMPProfileAssociateHandler;
import com.me.bmp.server.config.BMPProfileUtil;
import com.me.bmp.server.config.task.AssignTargetForCollnTask;
import com.me.bmp.server.profiles.BMPProfileDistributionListHandler;
import com.me.bmp.server.util.BSPMetaDataUtil;
import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides the logger field, the processor holds no state between events, so each processData call
 * works only from the payload it is given.
 */
public class BMPSOMListenerProcessor extends DCQueueDataProcessor {

    /**
     * Used for queue-level entries and failures; the metadata methods further down log through a
     * separate logger field instead.
     */
    private Logger queueLogger = Logger.getLogger("BMPConfigurationLogger");

    @Override
    public void processData(DCQueueData qData) {

        try {
            int dataType = qData.queueDataType;
            String qDataString = String.valueOf(qData.queueData);
            JSONObject jsonObject = new JSONObject(qDataString);
            queueLogger.log(Level.INFO, "BMPSomListenerDataProcessor: {0},{1}", new Object[]{dataType, qData.queueData});
            // Only data type 2 (a group membership change) does any work; any other type is logged
            // and dropped.
            switch (dataType) {
                case 2:
                    groupMemberModified(jsonObject);
                    break;
                default:
                    queueLogger.log(Level.INFO, "No Impl for Browser Control");
                    break;

            }
        } catch (Exception ex) {
            queueLogger.log(Level.WARNING, "Exception occurred in ACPSomListenerDataProcessor:: ", ex);
        }
    }

    /**
     * Expects groupEvent to carry a numeric customGroupID and a cgProperties object; getLong and
     * getJSONObject throw if either is missing, which aborts the whole event. Added and removed
     * IDs are read from cgProperties.newlyAddedResources and removedResources; when an array is
     * absent or empty, its list stays empty and that branch of the per-collection loop is skipped.
     */
    private void groupMemberModified(JSONObject groupEvent) throws Exception {
        List fullResourceList=new ArrayList(), fullRemResourceList=new ArrayList(), windowsResourceList=new ArrayList(),macResourceList=new ArrayList(), windowsRemResourceList=new ArrayList(),macRemResourceList=new ArrayList();
        ArrayList removeList =new ArrayList(),resList=new ArrayList();
        // The group's LAST_MODIFIED_BY value is read once and is used only when writing profile
        // history for added resources.
        Long userID = (Long) DBUtil.getValueFromDB("CustomGroupExtn", "RESOURCE_ID", groupEvent.getLong("customGroupID"), "LAST_MODIFIED_BY");
        JSONArray resourceObjects = groupEvent.getJSONObject("cgProperties").optJSONArray("newlyAddedResources");
        if(resourceObjects!=null && resourceObjects.length()>0){
            fullResourceList = JSONUtil.getInstance().convertLongJSONArrayTOList(resourceObjects);
        }
        JSONArray resourceObjectsRem = groupEvent.getJSONObject("cgProperties").optJSONArray("removedResources");
        if(resourceObjectsRem!=null && resourceObjectsRem.length()>0){
            fullRemResourceList = JSONUtil.getInstance().convertLongJSONArrayTOList(resourceObjectsRem);
       }
        // platform type 1 is Windows, 2 is macOS
        windowsResourceList=BMPProfileAssociateHandler.getInstance().getOSSpecificResource(fullResourceList,1);
        // All four platform lists are built up front, so the per-collection loop only copies
        // whichever one matches the profile's platform.
        macResourceList=BMPProfileAssociateHandler.getInstance().getOSSpecificResource(fullResourceList,2);
        windowsRemResourceList=BMPProfileAssociateHandler.getInstance().getOSSpecificResource(fullRemResourceList,1);
        macRemResourceList =BMPProfileAssociateHandler.getInstance().getOSSpecificResource(fullRemResourceList,2);
        BMPProfileDistributionListHandler handler = new BMPProfileDistributionListHandler();
        // Looks up the profiles associated with this group, then their collections. Each element
        // of profileCollectionList is a Properties object holding COLLECTION_ID and PROFILE_ID.
        List addedProfileGroupList=handler.getAddedProfileGroupList(groupEvent.getLong("customGroupID"));
        List profileCollectionList=handler.getProfileCollnListForGroupListener(addedProfileGroupList);
        List collectionList= new ArrayList();
        List groupList= new ArrayList();
        // Holds just the one group ID. It is the input to commandDeployedGroupList, which decides
        // whether commands are scheduled for each collection.
        groupList.add(groupEvent.getLong("customGroupID"));
        for (int i = 0; i < profileCollectionList.size(); i++) {
            Properties profileMap= (Properties) profileCollectionList.get(i);
            Long collnId= ((Long)profileMap.get("COLLECTION_ID"));
            Long profileID = ((Long)profileMap.get("PROFILE_ID"));
            // collectionList grows by exactly one entry per iteration, so collectionList.get(i)
            // below is the same value as collnId.
            collectionList.add(collnId);
            // The profile's platform selects which candidate list to use: 1 takes the Windows
            // subset, 2 the macOS subset, and any other value keeps the full unfiltered list.
            int platform = new BMPProfileUtil().getPlatformType(profileID);
            if(resourceObjects!=null && resourceObjects.length()>0){
                if(platform == 1) {
                    // A fresh copy is made because getEligibleResourceList may hand back the very
                    // list it was given, and later steps store it in task properties.
                    resList = new ArrayList(windowsResourceList);
                } else if(platform == 2) {
                    resList = new ArrayList(macResourceList);
                } else {
                    resList = new ArrayList(fullResourceList);
                }
                // Keeps only the resources this collection's filters actually reach through this
                // group or a remote office. For example, candidates [11, 12] with only 12 in a
                // mapped group become [12].
                resList =getEligibleResourceList(groupEvent.getLong("customGroupID"), collnId, resList);
                // The order is: target IDs first, then the recent-profile row, then a history
                // entry stamped with userID, then a refresh of the device summary built from those
                // rows.
                BMPProfileAssociateHandler.getInstance().addTargetIDsForCollectionProfile(collnId, resList,"--",false);
                BMPProfileAssociateHandler.getInstance().addOrUpdateRecentProfileForResource(resList, profileID, collnId, false);
                BMPProfileAssociateHandler.getInstance().addOrUpdateResourceProfileHistory(resList, profileID, collnId, true, userID);
                BMPProfileAssociateHandler.getInstance().updateDeviceProfileSummary(resList);
            }
            if(resourceObjectsRem!=null && resourceObjectsRem.length()>0){
                if(platform==1){
                    removeList=new ArrayList(windowsRemResourceList);
                }else if(platform ==2){
                    removeList=new ArrayList(macRemResourceList);
                }else{
                    removeList=new ArrayList(fullRemResourceList);
                }
                removeList =getEligibleResourceList(groupEvent.getLong("customGroupID"), collnId, removeList);
                // Resources for which the collection has not yet been applied are taken out of the
                // removal list. Only their recent-profile rows are deleted, so no RemoveProfile
                // command is sent for them.
                List excludeList = BMPProfileAssociateHandler.getInstance().getYettoApplyResourceList(removeList,collnId);
                removeList.removeAll(excludeList);
                BMPProfileAssociateHandler.getInstance().deleteRecentProfileForResourceListCollection(excludeList ,collnId);
                // The trailing true flags this as a removal, in contrast to the false passed for
                // additions. Removals write no history entry.
                BMPProfileAssociateHandler.getInstance().addTargetIDsForCollectionProfile(collnId, removeList,"--",true);
                BMPProfileAssociateHandler.getInstance().addOrUpdateRecentProfileForResource(removeList, profileID, collnId, true);
                BMPProfileAssociateHandler.getInstance().updateDeviceProfileSummary(removeList);
            }
            // Commands are scheduled only when commandDeployedGroupList returns something for this
            // group and collection; otherwise only the database records above change.
            List commandGroupList = BMPProfileAssociateHandler.getInstance().commandDeployedGroupList(groupList,collnId);
            if(commandGroupList.size()>0){
                Properties taskProps = new Properties();
                taskProps.put("isGroup", true);
                taskProps.put("collectionList", new ArrayList(Arrays.asList(collnId)));
                // Each scheduled task covers a single profile-to-collection pair, so one event can
                // produce up to two tasks per collection.
                Map<Long,Long> profileCollectionMap = new HashMap<Long,Long>();
                profileCollectionMap.put(profileID,collnId);
                taskProps.put("profileCollnMap", profileCollectionMap);
                taskProps.put("profileCollectionList", new ArrayList<>(Arrays.asList(profileMap)));
                Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForCollnID((Long) collectionList.get(i));
                taskProps.put("customerId", customerId);
                HashMap taskInfoMap = new HashMap();
                taskInfoMap.put("taskName", "AssignDeviceCommandTask");
                taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                taskInfoMap.put("poolName", "bspPool");
                // resourceObjects is the same for every iteration, so when the event adds nothing,
                // resList stays the empty list created before the loop and no InstallProfile task
                // is queued.
                if(resList!=null && resList.size()>0){
                    taskProps.put("commandName", "InstallProfile");
                    taskProps.put("resourceList", resList);
                    ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.bmp.server.config.task.AssignBMPCommandTask", taskInfoMap, taskProps);
                }
                if(removeList!=null && removeList.size()>0){
                    // The clone keeps the remove task's commandName and resourceList separate from
                    // the install task's Properties, while both share the same taskInfoMap and
                    // collection, profile and customer entries.
                    Properties commandtaskProps = (Properties) taskProps.clone();
                    commandtaskProps.put("commandName", "RemoveProfile");
                    commandtaskProps.put("resourceList", removeList);
                    ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.bmp.server.config.task.AssignBMPCommandTask", taskInfoMap, commandtaskProps);
                }
            }
        }
        Properties properties = new Properties();
        properties.put("collectionList",collectionList);
        properties.put("resourceList",groupList);
        properties.put("isGroup",true);
        // Runs after every collection has been processed, so metadata and version updates see the
        // associations written above.
        for (int i=0 ; i < collectionList.size(); i++) {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForCollnID((Long) collectionList.get(i));
            updateCollectionMetaDataDuringCGModify((Long) collectionList.get(i),customerId, groupEvent.getJSONObject("cgProperties"));
            // A failure in updateTargetVersion for one collection is caught here, so the loop
            // still continues to the remaining collections.
            try {
                updateTargetVersion((Long) collectionList.get(i),Boolean.TRUE,Boolean.TRUE);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Acts on the newDomainAdded and domainRemoved flags in cgProperties; optBoolean yields false
     * when a flag is absent, so that branch is skipped. Exceptions are logged at SEVERE and not
     * rethrown, so the caller's loop goes on.
     */
    public void updateCollectionMetaDataDuringCGModify(Long collectionId, Long customerId, JSONObject cgProperties) {

        try{
            Boolean isDomainAdded = false;
            Boolean isDomainRemoved = false;
            JSONArray addedDomainArray = null;
            JSONArray removedDomainArray = null;
            ArrayList newDomains = new ArrayList();
            ArrayList<String> removedDomains = new ArrayList<String>();
            // The collection's relative directory is stored as COLLECTION_FILE_PATH in new rows
            // and is passed along when deleting per-domain metadata.
            String collnPath = BSPMetaDataUtil.getInstance().getCollnDirRelPath(customerId, collectionId);
            isDomainAdded = cgProperties.optBoolean("newDomainAdded");
            isDomainRemoved =cgProperties.optBoolean("domainRemoved");

            if(isDomainAdded) {
                addedDomainArray= cgProperties.optJSONArray("newlyAddedDomains");
                if(addedDomainArray!=null && addedDomainArray.length()>0 ) {
                    newDomains =  (ArrayList) JSONUtil.getInstance().convertJSONArrayTOList(addedDomainArray);
                    // Inserting the missing CollectionMetaData rows comes first; the client
                    // metadata for the new domains is then regenerated through the same method
                    // that the removal branch uses.
                    addCollectionMetaDataIfNotPresent(collectionId,collnPath,newDomains);
                    updateCollectionMetaXmlForDeletedDomains(collectionId,customerId,newDomains);
                }
            }
            if(isDomainRemoved){

                // With domainRemoved true, a removedDomains array is expected. If it is absent,
                // the exception lands in the catch below and nothing further happens for this
                // collection.
                removedDomainArray = cgProperties.optJSONArray("removedDomains");
                removedDomains = (ArrayList) JSONUtil.getInstance().convertJSONArrayTOList(removedDomainArray);
                Iterator deleteDomainItr = removedDomainArray.iterator();
                while(deleteDomainItr.hasNext()) {
                    // Each element of the array is cast to String, so non-string entries fail the
                    // cast and end up in the catch.
                    String domainName = (String) deleteDomainItr.next();
                    TargetBasedConfigHandler.getInstance().deleteCollectionMetaData(collectionId,collnPath,domainName);
                }
                updateCollectionMetaXmlForDeletedDomains(collectionId,customerId,removedDomains);
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Caught exception in updateCollectionMetaDataDuringCGModify for collection id: "+collectionId,e);
        }
    }

    /**
     * Does nothing when the collection cannot be loaded or is empty. For each domain name in the
     * list, it upserts the bspcollections ClientMetaData row for the customer and registers the
     * domain's directory in the master repository. One generateMetaDataXMLs call then covers all
     * of them. Errors are logged as warnings and not rethrown.
     */
    public void updateCollectionMetaXmlForDeletedDomains(Long collectionId,Long customerId,ArrayList deletedDomains){

        try{

            DataObject collectionDO = CollectionUtil.getCollection(collectionId);
            if(collectionDO !=null && !collectionDO.isEmpty()){
                Properties properties = new Properties();
                // Carries the loaded collection DataObject into generateMetaDataXMLs at the end.
                properties.put("collectionDO",collectionDO);
                int nsSize = deletedDomains.size();
                for(int s=0;s<nsSize;s++)
                {
                    String ns = (String)deletedDomains.get(s);
                    DataObject resultDO= BSPMetaDataUtil.getInstance().getMetaData("bspcollections", ns, customerId);
                    String metaDataFileName = "bspcollections.xml";
                    logger.log(Level.INFO, "Final MetaData File Name : {0}",new Object[]{metaDataFileName});
                    // An empty result means this customer has no row for this domain yet, so a
                    // complete new row is built; otherwise only the time, file name and path of
                    // the existing row are overwritten.
                    if(resultDO.isEmpty())
                    {
                        Row metaDataRow = new Row("ClientMetaData");
                        metaDataRow.set("META_DATA_KEY", "bspcollections");
                        metaDataRow.set("CUSTOMER_ID", customerId);
                        metaDataRow.set("DOMAIN_NETBIOS_NAME", ns);
                        metaDataRow.set("META_DATA_FILE_NAME", metaDataFileName);
                        // The path is the customer's client data directory, then "domains", then
                        // the lower-cased domain name; for example, domain CORP with "/" as
                        // separator ends in /domains/corp.
                        metaDataRow.set("META_DATA_FILE_PATH", BSPMetaDataUtil.getInstance().getClientDataDirRelative(customerId) + File.separator +"domains"+File.separator + ns.toLowerCase());
                        // Stored in whole seconds: 1700000000123 ms divided by 1000L gives
                        // 1700000000.
                        metaDataRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000L);
                        resultDO.addRow(metaDataRow);
                        SyMUtil.getPersistence().add(resultDO);
                    }
                    else
                    {
                        Row metaDataRow = resultDO.getRow("ClientMetaData");
                        metaDataRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000L);
                        metaDataRow.set("META_DATA_FILE_NAME", metaDataFileName);
                        metaDataRow.set("META_DATA_FILE_PATH", BSPMetaDataUtil.getInstance().getClientDataDirRelative(customerId) + File.separator +"domains"+File.separator + ns.toLowerCase());
                        resultDO.updateRow(metaDataRow);
                        SyMUtil.getPersistence().update(resultDO);
                    }
                    String domainsDir = "domains"+File.separator + ns.toLowerCase();
                    // Uses the same lower-cased domains/<name> directory as the row above, so the
                    // repository entry and the metadata row point to the same place.
                    DCMetaDataUtil.getInstance().addOrUpdateMasterRepository(ns, domainsDir,DCMetaDataUtil.getInstance().getMetaDataFileNameForKey("metaData") , new Integer(5 * 60), customerId);
                }
                AssignTargetForCollnTask asstarg = new AssignTargetForCollnTask();
                asstarg.generateMetaDataXMLs(deletedDomains, collectionId, 3, 1, customerId,110 ,properties,true);
            }

        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING,"caught exception in updateCollectionMetaXmlForDeletedDomains for collection : "+collectionId,ex);
        }
    }

    /**
     * Stamps TARGET_VERSION with the current epoch seconds and then regenerates per-domain
     * metadata the same way as updateCollectionMetaXmlForDeletedDomains. It does so only when a
     * CollectionVersion row exists. Returns Properties holding collectionDO, or null when there is
     * no version row. Any failure is logged and rethrown as SyMException with code 1002. The two
     * Boolean parameters are not read in this body.
     */
    public Properties updateTargetVersion(Long collectionId,Boolean isGenerateXML,Boolean isGenerateCollnXML) throws SyMException{
        Properties props = null;
        try {
            Row collnVerRow = new Row("CollectionVersion");
            collnVerRow.set("COLLECTION_ID", collectionId);
            DataObject collnVerDO = SyMUtil.getPersistence().get("CollectionVersion", collnVerRow);
            if (!collnVerDO.isEmpty()) {
                collnVerRow = collnVerDO.getRow("CollectionVersion");
                // The long division gives seconds before the int cast; for example, 1700000000123
                // ms becomes 1700000000, which fits in an int.
                collnVerRow.set("TARGET_VERSION", (int) (System.currentTimeMillis() / 1000L));
                collnVerDO.updateRow(collnVerRow);
                SyMUtil.getPersistence().update(collnVerDO);
                props = new Properties();
                props.put("collectionDO", CollectionUtil.getCollection(collectionId));

                DataObject collectionDO = (DataObject) props.get("collectionDO");
                if(collectionDO !=null && !collectionDO.isEmpty()){

                    // The customer comes from the collection's own CollnToCustomerRel row rather
                    // than from a parameter.
                    Long customerID = (Long) collectionDO.getFirstValue("CollnToCustomerRel", "CUSTOMER_ID");
                    List filterDOList=FilterUtil.getFilters(collectionId);
                    List nameSpaces ;
                    Integer filterType = FilterUtil.getFilterType(collectionId);
                    // The filter type decides where the domain names come from: types other than
                    // 12 and 10 use the domains named in the collection's filters, while those two
                    // use every domain of the customer.
                    if(filterType!=12 && filterType != 10)
                    {
                        nameSpaces=TargetBasedConfigHandler.getInstance().getDomainNetBIOSNames(filterDOList);
                    }
                    else{
                        nameSpaces=TargetBasedConfigHandler.getInstance().getDomainNetBIOSNames(customerID);
                    }
                    // For each domain, the row upsert and master-repository update below match the
                    // ones in updateCollectionMetaXmlForDeletedDomains, keyed by this method's
                    // customerID.
                    int nsSize = nameSpaces.size();
                    for(int s=0;s<nsSize;s++)
                    {
                        String ns = (String)nameSpaces.get(s);
                        DataObject resultDO= BSPMetaDataUtil.getInstance().getMetaData("bspcollections", ns, customerID);
                        String metaDataFileName = "bspcollections.xml";
                        logger.log(Level.INFO, "Final MetaData File Name : {0}",new Object[]{metaDataFileName});
                        if(resultDO.isEmpty())
                        {
                            Row metaDataRow = new Row("ClientMetaData");
                            metaDataRow.set("META_DATA_KEY", "bspcollections");
                            metaDataRow.set("CUSTOMER_ID", customerID);
                            metaDataRow.set("DOMAIN_NETBIOS_NAME", ns);
                            metaDataRow.set("META_DATA_FILE_NAME", metaDataFileName);
                            metaDataRow.set("META_DATA_FILE_PATH", BSPMetaDataUtil.getInstance().getClientDataDirRelative(customerID) + File.separator +"domains"+File.separator + ns.toLowerCase());
                            metaDataRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000L);
                            resultDO.addRow(metaDataRow);
                            SyMUtil.getPersistence().add(resultDO);
                        }
                        else
                        {
                            Row metaDataRow = resultDO.getRow("ClientMetaData");
                            metaDataRow.set("MODIFIED_TIME", System.currentTimeMillis() / 1000L);
                            metaDataRow.set("META_DATA_FILE_NAME", metaDataFileName);
                            metaDataRow.set("META_DATA_FILE_PATH", BSPMetaDataUtil.getInstance().getClientDataDirRelative(customerID) + File.separator +"domains"+File.separator + ns.toLowerCase());
                            resultDO.updateRow(metaDataRow);
                            SyMUtil.getPersistence().update(resultDO);
                        }
                        String domainsDir = "domains"+File.separator + ns.toLowerCase();
                        DCMetaDataUtil.getInstance().addOrUpdateMasterRepository(ns, domainsDir,DCMetaDataUtil.getInstance().getMetaDataFileNameForKey("metaData") , new Integer(5 * 60), customerID);
                    }
                    AssignTargetForCollnTask asstarg = new AssignTargetForCollnTask();
                    // props carries the collectionDO loaded above, the same object that the caller
                    // gets back.
                    asstarg.generateMetaDataXMLs(nameSpaces, collectionId, 3, 1, customerID,110 ,props,true);
                }
            } else {
                logger.log(Level.INFO, "No collection version present for the collection id : {0}", new Object[]{collectionId});
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while updating the target version of collection : "+collectionId ,ex);
            throw new SyMException(1002, ex.getMessage(), ex.fillInStackTrace());
        }
        // props stays null when the collection has no version row.
        return props;
    }

    /**
     * Returns the subset of resourceList that this collection's filters reach through groupId. The
     * query finds filters on the collection whose component class is 16 or 25 and whose component
     * value is the group ID, along with any custom-group or remote-office scoping. If any matched
     * filter has neither scoping, the input list itself is returned. Otherwise the result is the
     * union of matching custom-group members and branch members, with duplicates removed and the
     * order not kept. It is empty when no filter matches.
     */
    private ArrayList getEligibleResourceList(Long groupId, Long collectionId, ArrayList resourceList) throws Exception{
        HashSet eligibleResourceList=new HashSet();
        SelectQuery query=new SelectQueryImpl(Table.getTable("Filter"));
        query.addJoin(new Join("Filter","FilterToCollection",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},2));
        query.addJoin(new Join("FilterToCollection","FilterExpression",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},2));
        query.addJoin(new Join("FilterExpression","FilterComponentExpr",new String[]{"FILTER_EXPRESSION_ID"},new String[]{"FILTER_EXPRESSION_ID"},2));
        query.addJoin(new Join("FilterComponentExpr","FilterComponentParams",new String[]{"FILTER_COMP_EXPR_ID"},new String[]{"FILTER_COMP_EXPR_ID"},1));
        query.addJoin(new Join("FilterComponentExpr","FilterComponentValue",new String[]{"FILTER_COMP_EXPR_ID"},new String[]{"FILTER_COMP_EXPR_ID"},1));
        query.addJoin(new Join("Filter","FilterToCustomGroupMap",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},1));
        query.addJoin(new Join("Filter","FilterToRemoteOfficeMap",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},1));
        query.addJoin(new Join("FilterToRemoteOfficeMap","BranchMemberResourceRel",new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },1));
        Criteria criteria = new Criteria(new Column("FilterToCollection", "COLLECTION_ID"), (Object) collectionId, 0);
        Criteria filterCri=new Criteria(new Column("FilterComponentExpr", "FILTER_CLASS_ID"), new int[] {16, 25}, 8);
        Criteria valueCri=new Criteria(Column.getColumn("FilterComponentValue", "ID"),groupId,0);
        // Branch member rows are limited to the candidate resources, and rows with no branch
        // member are also allowed, so filters without remote-office scoping still come back.
        Criteria roScopeCri=new Criteria(Column.getColumn("BranchMemberResourceRel","RESOURCE_ID"),resourceList.toArray(),8).or(new Criteria(Column.getColumn("BranchMemberResourceRel","RESOURCE_ID"),null,0));
        query.setCriteria(criteria.and(filterCri).and(valueCri).and(roScopeCri));
        query.addSelectColumn(new Column("Filter", "FILTER_ID"));
        query.addSelectColumn(new Column("FilterToCollection", "COLLECTION_ID"));
        query.addSelectColumn(new Column("FilterExpression", "FILTER_EXPRESSION_ID"));
        query.addSelectColumn(new Column("FilterComponentExpr", "FILTER_EXPRESSION_ID"));
        query.addSelectColumn(new Column("FilterComponentExpr", "FILTER_COMP_EXPR_ID"));
        query.addSelectColumn(new Column("FilterComponentValue", "FILTER_COMP_VALUE_ID"));
        query.addSelectColumn(new Column("FilterComponentValue", "ID"));
        query.addSelectColumn(new Column("FilterToCustomGroupMap","*"));
        query.addSelectColumn(new Column("FilterToRemoteOfficeMap","*"));
        query.addSelectColumn(new Column("BranchMemberResourceRel","*"));
        DataObject dataObject= DataAccess.get(query);
        if(dataObject.containsTable("Filter")){
            Iterator itr=dataObject.getRows("Filter");
            // filterList starts with every matched filter; scoped filters are removed from it
            // below, so whatever remains is unscoped.
            List filterList= DBUtil.getColumnValuesAsList(itr,"FILTER_ID");

            if(dataObject.containsTable("FilterToCustomGroupMap")){
                filterList.removeAll(DBUtil.getColumnValuesAsList(dataObject.getRows("FilterToCustomGroupMap"),"FILTER_ID"));
                List groupList=DBUtil.getColumnValuesAsList(dataObject.getRows("FilterToCustomGroupMap"),"GROUP_RESOURCE_ID");
                SelectQuery sQuery=new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
                // Membership is checked against every custom group returned by getAllMappedCGIds
                // for the mapped groups, limited to the candidate resources. For example,
                // candidates [11, 12] where only 12 is a member give {12}.
                Criteria cri = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), CustomGroupUtil.getAllMappedCGIds(groupList).toArray(), 8).and(new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), resourceList.toArray(), 8));
                sQuery.setCriteria(cri);
                sQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel","*"));
                DMDataSetWrapper ds= DMDataSetWrapper.executeQuery(sQuery);
                Set<Long> resourceIds = new TreeSet<Long>();
                while(ds.next()){
                    resourceIds.add((Long)ds.getValue("MEMBER_RESOURCE_ID"));
                }
                eligibleResourceList.addAll(resourceIds);
            }
            if(dataObject.containsTable("FilterToRemoteOfficeMap")){
                filterList.removeAll(DBUtil.getColumnValuesAsList(dataObject.getRows("FilterToRemoteOfficeMap"),"FILTER_ID"));
                if(dataObject.containsTable("BranchMemberResourceRel")){
                    // Rows are filtered again in memory against the candidates, because the query
                    // also let through rows that have no branch member.
                    Iterator resourceitr =dataObject.getRows("BranchMemberResourceRel",new Criteria(Column.getColumn("BranchMemberResourceRel","RESOURCE_ID"),resourceList.toArray(),8));
                    eligibleResourceList.addAll(DBUtil.getColumnValuesAsList(resourceitr,"RESOURCE_ID"));
                }
            }
            // filters not scoped to a custom group or remote office apply to every resource
            if(filterList.size()>0){
                // Returns the caller's own list object rather than a copy; any unscoped filter
                // makes every candidate eligible.
                return resourceList;
            }
        }
        // The HashSet merges resources found through both custom groups and remote offices, so
        // each appears once.
        return new ArrayList(eligibleResourceList);
    }

    /**
     * Checks the database once per domain name and collects the missing CollectionMetaData rows in
     * one WritableDataObject. All of them are added in a single persistence call after the loop.
     * When every domain already has a row, that call is made with an empty object. Failures are
     * logged and rethrown as SyMException with code 1002.
     */
    private void addCollectionMetaDataIfNotPresent(Long collectionId,String collectionPath,List domainNBNameList) throws  SyMException {
        try {

            DataObject addCollnMetaDataDO = new WritableDataObject();
            Iterator addDomainItr =domainNBNameList.iterator();
            while(addDomainItr.hasNext()) {
                // Elements are converted with toString, so any element type works, but a null
                // element throws.
                String domainName =addDomainItr.next().toString();
                SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionMetaData"));
                Criteria criteria = new Criteria(new Column("CollectionMetaData", "COLLECTION_ID"), (Object) collectionId, 0);
                criteria=criteria.and(new Criteria(new Column("CollectionMetaData", "DOMAIN_NETBIOS_NAME"), (Object) domainName, 0));
                query.setCriteria(criteria);
                query.addSelectColumn(new Column("CollectionMetaData", "COLLECTION_ID"));
                query.addSelectColumn(new Column("CollectionMetaData", "DOMAIN_NETBIOS_NAME"));
                DataObject collnMetaDataDO = SyMUtil.getPersistence().get(query);
                // Only the combination of collection ID and domain name is checked, so an existing
                // row is never updated with a new path.
                if (collnMetaDataDO.isEmpty()) {
                    Row collnMetaDataRow = new Row("CollectionMetaData");
                    collnMetaDataRow.set("COLLECTION_ID", collectionId);
                    collnMetaDataRow.set("COLLECTION_FILE_PATH", collectionPath);
                    collnMetaDataRow.set("DOMAIN_NETBIOS_NAME", domainName);
                    addCollnMetaDataDO.addRow(collnMetaDataRow);
                }
            }
            SyMUtil.getPersistence().add(addCollnMetaDataDO);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while add CollectionMetaData for given collectionId: "+collectionId,ex);
            throw new SyMException(1002, ex.getMessage(), ex.fillInStackTrace());
        }

    }

}
