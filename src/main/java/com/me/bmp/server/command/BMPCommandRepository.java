/*
 * Keeps device commands in three places: command definitions in MdCommands, device assignments in
 * MdCommandsToDevice (each with a repository type, a status and timestamps), and two shared
 * caches. The "BMP_COMMAND" cache maps repository type to device key string to a list of pending
 * command IDs. "BMP_COMMAND_REPOSITORY" maps repository type to command ID to a DeviceCommand.
 * addCommand turns a UUID into a command ID, creating the row when needed. The assign methods
 * write rows with status 12 and append the ID to each device's cached list;
 * getDeviceCommandFromCache pops the oldest ID, resolves it through the second cache and marks the
 * row 3. Clear, delete and refresh methods take rows and cached IDs back out, using two shared
 * lock objects.
 */
package com.me.bmp.server.command;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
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
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.mdm.command.DeviceCommand;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.BMPCriteria;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.mdm.server.command.CommandQueueItem;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used through the single instance that getInstance returns; apart from the two loggers it keeps
 * no per-instance state, and all pending work lives in the database and the shared caches.
 */
public class BMPCommandRepository {
	/**
	 * Filled in by the first getInstance call and reused after that.
	 */
	private static BMPCommandRepository bmpCommandUtil = null;
	public Logger logger = Logger.getLogger("BMPConfigurationLogger");
	/**
	 * Uses the same logger name as logger, so access lines such as the "DATA-REMOVED" messages go
	 * to the same named Logger as the diagnostic output.
	 */
	Logger accesslogger = Logger.getLogger("BMPConfigurationLogger");
	/**
	 * Values for the COMMAND_DATA_TYPE column; addCollectionCommand stores FS_COMMAND_DATA_TYPE
	 * for each command it registers.
	 */
	public static final int RUNTIME_COMMAND_DATA_TYPE = 0;
	public static final int FS_COMMAND_DATA_TYPE = 1;
	public static final int DB_COMMAND_DATA_TYPE = 2;
	/**
	 * Lock object held while assignCommandToDevices and assignCommandToAllDevices build
	 * MdCommandsToDevice rows and push IDs to the device cache. new Integer gives a distinct
	 * instance, so it is never the same object as a cached boxed 1 used somewhere else.
	 */
	private static final Integer SYNCHRONIZE_ADD_COMMAND = new Integer(1);
	/**
	 * Lock object for read-modify-write of the "BMP_COMMAND" cache; getDeviceCommandFromCache and
	 * addDeviceCommandsToCache take it around their cache access.
	 */
	private static final Integer SYNCHRONIZE_COMMAND_CACHE = new Integer(2);
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static BMPCommandRepository getInstance()
	{
		if(bmpCommandUtil == null)
		{
			bmpCommandUtil = new BMPCommandRepository(); 
		}
		return bmpCommandUtil;
	}
	
	/**
	 * Gets the "AssetScan" command ID, inserting the MdCommands row if no row has that UUID, and
	 * assigns it to the given resources with repository type 1 through the single-ID overload.
	 * Failures are logged and not rethrown.
	 */
	public void addscancommand(List resourceIds)
	{
		try {
			Long commandID = addCommand("AssetScan");
	    	assignCommandToDevices(commandID, resourceIds);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in adding command",e);
		}
		
	}

	/**
	 * Uses commandName as both the UUID and the type. The returned ID is null when the delegate
	 * throws, and -1 is impossible here because the UUID is never null unless commandName is.
	 */
	public Long addCommand(String commandName) {
    	Long commandID = null;
    	logger.log(Level.INFO,"addCommand()");
    	DeviceCommand command = new DeviceCommand();
    	command.commandUUID = commandName;
    	command.commandType = commandName;
    	command.commandStr = "--";
    	try{
    		commandID = addCommand(command);
    	}
    	catch(Exception exp){
    		logger.log(Level.SEVERE,"Exception in addCommand",exp);
    	}
    	return commandID;
	}
	
	/**
	 * Deletes assignment rows whose resource is in resourceList and whose command is in
	 * commandList. Passing a null commandRepositoryType deletes matches of every repository type.
	 * The device cache is not touched, so cached IDs for these pairs stay until a refresh or clear
	 * runs.
	 */
	public void deleteResourcesCommands(List commandList, List resourceList, Integer commandRepositoryType)
	{
		try{
	    	Criteria resourceCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN);
	    	Criteria commandCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), commandList.toArray(), QueryConstants.IN);
	    	Criteria baseCriteria = resourceCriteria.and(commandCriteria);
	    	
	    	if (commandRepositoryType!=null) {
	    		Criteria commandRepositoryCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_REPOSITORY_TYPE"), commandRepositoryType, QueryConstants.EQUAL);
	    		baseCriteria = baseCriteria.and(commandRepositoryCriteria);
	    	}

	    	DataAccess.delete(baseCriteria);
		}
		catch(Exception exp){
			logger.log(Level.SEVERE,"Exception in deleteResourcesCommands ",exp);
		}
	}
	
	/**
	 * Same as the customer overload with no customer filter.
	 */
	public List getManagedResourceList() {
		return getManagedResourceList(null);
	}
	
	/**
	 * Returns the MANAGED_RESOURCE_ID of every ManagedResourceBsp row that has inner-join matches
	 * in ManagedComputer and Resource and passes BMPCriteria.getManagedCriteria. A non-null
	 * customerId limits the result to that customer. On an exception the IDs collected before the
	 * failure are returned, so the list can be partial.
	 */
	public List getManagedResourceList(Long customerId)
	{
		List resourceList= new ArrayList();
		Connection conn = null;
		DataSet ds = null;
		try {
			SelectQuery sq= new SelectQueryImpl(Table.getTable("ManagedResourceBsp"));
			sq.addJoin(new Join("ManagedResourceBsp","ManagedComputer", new String[]{"MANAGED_RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
			sq.addJoin(new Join("ManagedResourceBsp","Resource", new String[]{"MANAGED_RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
			sq.addSelectColumn(new Column("ManagedResourceBsp","MANAGED_RESOURCE_ID"));
			sq.setCriteria(BMPCriteria.getManagedCriteria());			
			// ANDs the customer filter onto the managed criteria already set, instead of replacing
			// it.
			if (customerId != null) {
				sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
			}
			RelationalAPI rapi = RelationalAPI.getInstance();
			conn = null;
			conn =rapi.getConnection();
			ds=rapi.executeQuery(sq,conn);
				while(ds.next())
				{
				   Long resourceID = (Long) ds.getValue("MANAGED_RESOURCE_ID");
				   resourceList.add(resourceID);
				}
		}
		catch (Exception ex) {
    		logger.log(Level.SEVERE,"Exception in adding command",ex);
    		// Returning here still runs the finally block, so the dataset and connection are
    		// closed on the error path as well.
    		return resourceList;
		} finally {
			// Runs on both paths. ds or conn may still be null if the failure came before they
			// were assigned.
			BSPUtil bspUtil=new BSPUtil();
			bspUtil.closeDataSetAndConnection(ds, conn);
		}
		return resourceList;
	}
	
    /**
     * Get-or-insert by UUID. If an MdCommands row already has the UUID, its COMMAND_ID is returned
     * and the rest of the given command is ignored, so an existing row is never changed. Otherwise
     * a new row is inserted from the command's fields. A null UUID returns -1 without touching the
     * database. DataAccessException is logged and rethrown to the caller.
     */
    protected Long addCommand(DeviceCommand command) throws Exception
    {
    	logger.log(Level.INFO,"addCommand(): command.commandUUID", command.commandUUID);
    	Long commandID = null;
    	DataObject dataObject = null;
    	try
    	{
    	  // Overwrites whatever commandStr the caller set, so a newly inserted row always gets
    	  // "--" in COMMAND_DATA_VALUE.
    	  command.commandStr = "--"; 
		  if(command.commandUUID != null){
		    SelectQuery sQuery = new SelectQueryImpl(new Table("MdCommands"));
		    Criteria criteria = new Criteria(Column.getColumn("MdCommands", "COMMAND_UUID"), command.commandUUID,QueryConstants.EQUAL,false);
		    sQuery.setCriteria(criteria);
		    sQuery.addSelectColumn(new Column("MdCommands", "COMMAND_ID"));
		    // The result of this lookup is reused: when it is empty, the new row is added to this
		    // same object, and its stored form takes its place.
		    dataObject = BSPUtil.getPersistence().get(sQuery);
		    if(dataObject.isEmpty())
		    {
		      try
		      {
		        Row commandRow = new Row("MdCommands");
		    	commandRow.set("COMMAND_UUID", command.commandUUID);
	    	    if(command.commandFilePath != null)
	    	    {
	    	  	    commandRow.set("COMMAND_DATA_FILE_PATH", command.commandFilePath);
	    	    }
	    	    if(command.commandStr != null)
	    	    {
	    	  	    commandRow.set("COMMAND_DATA_VALUE", command.commandStr);
	    	    }
	    	    commandRow.set("COMMAND_DATA_TYPE", command.commandDataType);
	    	    commandRow.set("COMMAND_TYPE", command.commandType);
	    	    commandRow.set("COMMAND_DYNAMIC_VARIABLE", command.dynamicVariable);
		    	// The object returned by add replaces the query result, and COMMAND_ID is read
		    	// from it after this block.
		    	dataObject.addRow(commandRow);
		    	dataObject = BSPUtil.getPersistence().add(dataObject);
		      }
		      catch(DataAccessException exp)
		      {
		    	  // Error code 1001 is handled by running the UUID query again and using the row
		    	  // it returns. Every other code is rethrown to the outer catch.
		    	  int errorCode = exp.getErrorCode();
	    		  switch (errorCode)
			      {
			    	case 1001:
			    		  accesslogger.log(Level.WARNING,"DeviceCommand Seems to be already added by another Transaction, So gracefully handle the Exception",exp);
			    		  dataObject = BSPUtil.getPersistence().get(sQuery);
	    			  break;
	    			  
	    			  default:  
				      {
				    	throw exp;
				      }
			      }	    		  
    		  }
		    }
		    // Reads the ID from whichever object is current: the original lookup, the inserted
		    // row, or the re-read after error 1001.
		    commandID = (Long) dataObject.getFirstValue("MdCommands", "COMMAND_ID");
		  }
		  else
		  {
			// -1 marks "no UUID given"; callers get this value instead of null or an exception.
			commandID = -1L;
		  }
	    }
    	catch(DataAccessException exp)
	    {
    		accesslogger.log(Level.WARNING,"Exception While adding Command {0}",exp);
			throw exp;
	    }
		return commandID;
    }
    
    /**
     * Precondition: resourceUDID must be a decimal long. Long.parseLong sits outside any try, so a
     * non-numeric value throws NumberFormatException to the caller. A numeric value such as "42"
     * becomes 42L and is passed to the Long overload.
     */
    public void updateResourceCommandStatus(Long commandID, String resourceUDID, int commandRepositoryType, int status)
    {
    	logger.log(Level.INFO,"updateResourceCommandStatus(): commandID:{0}", commandID);
    	logger.log(Level.INFO,"updateResourceCommandStatus(): resourceUDID:{0}", resourceUDID);
    	logger.log(Level.INFO,"updateResourceCommandStatus(): status:{0}", status);
    	Long resourceID = Long.parseLong(resourceUDID);
    	if(resourceID != null)
    	{
    		updateResourceCommandStatus(commandID, resourceID,commandRepositoryType,status);
    	}
    	else
    	{
    		try
	    	{
	    	    UpdateQuery updateQuery = new UpdateQueryImpl("MdCommandsToDevice");
	    	    Criteria resourceCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "UDID"), resourceUDID, QueryConstants.EQUAL);
		    	Criteria commandCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), commandID, QueryConstants.EQUAL);
		    	Criteria agentTypeCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_REPOSITORY_TYPE"), commandRepositoryType, QueryConstants.EQUAL);
		    	Criteria criteria = resourceCriteria.and(commandCriteria).and(agentTypeCriteria);
		    	updateQuery.setCriteria(criteria);
		    	updateQuery.setUpdateColumn("RESOURCE_COMMAND_STATUS", status);
		    	updateQuery.setUpdateColumn("UPDATED_AT", SyMUtil.getCurrentTimeInMillis());
		        BSPUtil.getPersistence().update(updateQuery);
	    	}
	    	catch(Exception exp)
	    	{
	    		logger.log(Level.SEVERE,"Exception in updateResourceCommandStatus",exp);
	    	}
    	}
    }
    
    /**
     * Sets RESOURCE_COMMAND_STATUS and UPDATED_AT on rows that match the resource, the command and
     * the repository type together. If nothing matches, the update changes no rows. Errors are
     * logged only, and the device cache is not changed.
     */
    public void updateResourceCommandStatus(Long commandID, Long resourceID, int commandRepositoryType, int status)
    {
    	logger.log(Level.INFO,"updateResourceCommandStatus(): commandID:{0}", commandID);
    	logger.log(Level.INFO,"updateResourceCommandStatus(): resourceID:{0}", resourceID);
    	logger.log(Level.INFO,"updateResourceCommandStatus(): status:{0}", status);
    	try
    	{
    	    UpdateQuery updateQuery = new UpdateQueryImpl("MdCommandsToDevice");
    	    Criteria resourceCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
	    	Criteria commandCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), commandID, QueryConstants.EQUAL);
	    	Criteria agentTypeCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_REPOSITORY_TYPE"), commandRepositoryType, QueryConstants.EQUAL);
	    	Criteria criteria = resourceCriteria.and(commandCriteria).and(agentTypeCriteria);	    	
	    	updateQuery.setCriteria(criteria);
	    	updateQuery.setUpdateColumn("RESOURCE_COMMAND_STATUS", status);
	    	updateQuery.setUpdateColumn("UPDATED_AT", SyMUtil.getCurrentTimeInMillis());
	        BSPUtil.getPersistence().update(updateQuery);
    	}
    	catch(Exception exp)
    	{
    		logger.log(Level.SEVERE,"Exception in updateResourceCommandStatus",exp);
    	}
    }
    
    /**
     * Takes the next pending command for one device. While holding SYNCHRONIZE_COMMAND_CACHE it
     * removes the first ID from the device's list in "BMP_COMMAND" and resolves it with
     * getCommandFromCache. Example: list [101, 205] returns command 101 and leaves [205]; the row
     * for the device, command 101 and this repository type is then set to status 3. Returns null
     * when there is no cache, no repository map, no list, an empty list, or an error.
     */
    public DeviceCommand getDeviceCommandFromCache(String strUDID, int commandRepositoryType)
    {
		HashMap parentHash = null;
		DeviceCommand command= null;
    	Long commandID = null;
	 	try
	 	{
			synchronized (SYNCHRONIZE_COMMAND_CACHE) 
			{
	 			parentHash = (HashMap)ApiFactoryProvider.getCacheAccessAPI().getCache("BMP_COMMAND", 2);
				if (parentHash != null)
				{
					HashMap cacheHash = (HashMap)parentHash.get(commandRepositoryType);
		 			if(cacheHash != null) {
			 			List commandList =(ArrayList)cacheHash.get(strUDID);
			 			if(commandList != null && !commandList.isEmpty())
			 			{
				 			// Removing index 0 makes the list first-in, first-out in the order
				 			// addDeviceCommandsToCache appended IDs.
				 			commandID = (Long) commandList.remove(0);
				 			command = getCommandFromCache(commandID,commandRepositoryType);
				 			// Only when isSAS is true is the changed map written back with
				 			// putCache; otherwise no putCache call follows the removal.
				 			if(CustomerInfoUtil.getInstance().isSAS())
				 			{
				 				ApiFactoryProvider.getCacheAccessAPI().putCache("BMP_COMMAND", parentHash, 2);
				 			}
			 			}
			 		}
			 	}
			}
	 	}
	 	catch(Exception ex)
	 	{
	 		logger.log(Level.WARNING, "Exception occurred in getDeviceCommandFromCache() {0}", ex);
	 	}
	 	// Runs after the lock is released, so the database update does not extend the time
	 	// SYNCHRONIZE_COMMAND_CACHE is held. It runs whenever an ID was removed, even if resolving
	 	// the DeviceCommand gave null.
	 	if(commandID != null)
		{
			updateResourceCommandStatus(commandID, strUDID, commandRepositoryType, 3);
		}
	 	return command;
    }
	
    /**
     * Registers each command described in collectionMetaDataList through addCommand, then links it
     * to the collection in MdCollectionCommand unless such a link already exists. New links are
     * collected and inserted in one add at the end, so an exception part way leaves earlier
     * MdCommands rows in place but adds none of the links.
     */
    public void addCollectionCommand(Long collectionID, List collectionMetaDataList)
    {
		logger.log(Level.INFO,"addCollectionCommand(): collectionID:",collectionID);
		logger.log(Level.INFO,"addCollectionCommand(): collectionMetaDataList:",collectionMetaDataList);
    	try
    	{
    	    Criteria cCollection = new Criteria(new Column("MdCollectionCommand", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
            DataObject commandDO = BSPUtil.getPersistence().get("MdCollectionCommand", cCollection);
		    DataObject dataObject = BSPUtil.getPersistence().constructDataObject();
		    
		    for (int i=0; i < collectionMetaDataList.size();i++) 
    	    {
    	    	Properties collectionMetaData = (Properties)collectionMetaDataList.get(i);
    			String commandUUID = (String)collectionMetaData.get("commandUUID");
    			String commandFilePath = (String)collectionMetaData.get("commandFilePath");
    			String commandType = (String)collectionMetaData.get("commandType");
    			// Boolean.valueOf(String) yields true only for "true" in any letter case; null, a
    			// missing key or any other text gives false.
    			Boolean dynamicVariable = Boolean.valueOf(((String) collectionMetaData.get("dynamicVariable")));
    			String priority=(String)collectionMetaData.get("priority");
    			
    			DeviceCommand command = new DeviceCommand();
    			command.commandUUID = commandUUID;
    			command.commandFilePath = commandFilePath;
    			command.commandType = commandType;
    			command.commandDataType = BMPCommandRepository.FS_COMMAND_DATA_TYPE;
    			command.dynamicVariable = dynamicVariable;
    			
    			//This priority is set as default value
    			command.priority=40;
    			// A missing or empty "priority" keeps 40. A non-numeric value throws
    			// NumberFormatException, which the outer catch logs, and the remaining entries are
    			// skipped.
    			if(!SyMUtil.isStringEmpty(priority))
    			{
    			command.priority=Integer.parseInt(priority);
    			}
    			
    			Long commandID = addCommand(command);
    			// The duplicate check uses the links loaded before the loop, not the database, so
    			// it costs no query per entry.
    			Row collectionCommandRow = commandDO.getRow("MdCollectionCommand", new Criteria(new Column("MdCollectionCommand", "COMMAND_ID"), commandID, QueryConstants.EQUAL));
    			if(collectionCommandRow == null)
    			{
        		    collectionCommandRow = new Row("MdCollectionCommand");
        		    collectionCommandRow.set("COLLECTION_ID", collectionID);
        		    collectionCommandRow.set("COMMAND_ID", commandID);
        		    dataObject.addRow(collectionCommandRow);
    			}
    	    }
		    // Skips the database call when every command was already linked.
		    if(!dataObject.isEmpty())
		    {
				BSPUtil.getPersistence().add(dataObject);
		    }
    	}
    	catch(Exception exp)
    	{
    		logger.log(Level.SEVERE,"Exception in addCollectionCommand",exp);
    	}
    }
	
	
	/**
	 * Returns the COMMAND_ID of every link row whose collection is in collectionList and whose
	 * joined MdCommands row passes the COMMAND_TYPE criterion built from commandName. A command
	 * linked to two listed collections appears twice. An error returns whatever was collected,
	 * usually an empty list.
	 */
	public List getCollectionIdsCommandList(List collectionList, String commandName)
	{
		logger.log(Level.INFO,"getCollectionIdsCommandList(): collectionList: {0}",collectionList);
		logger.log(Level.INFO,"getCollectionIdsCommandList(): commandName: {0}",commandName);
		
		List collectionCommandIdList = new ArrayList();
		try
		{
	    	SelectQuery selectQuery = new SelectQueryImpl(new Table("MdCollectionCommand"));
			Join commandJoin = new Join("MdCollectionCommand", "MdCommands", new String[] {"COMMAND_ID"}, new String[] {"COMMAND_ID"}, Join.INNER_JOIN);
			Criteria commandCriteria = new Criteria(Column.getColumn("MdCommands", "COMMAND_TYPE"), commandName, 10,false);
	        selectQuery.addJoin(commandJoin);
			Criteria criteria = new Criteria(Column.getColumn("MdCollectionCommand", "COLLECTION_ID"), collectionList.toArray(), QueryConstants.IN);
			selectQuery.setCriteria(criteria.and(commandCriteria));
			
			selectQuery.addSelectColumn(Column.getColumn("MdCollectionCommand", "*"));
			selectQuery.addSelectColumn(Column.getColumn("MdCommands", "*"));
			DataObject dataObject = BSPUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()) 
			{ 
				Iterator rowIterator = dataObject.getRows("MdCollectionCommand");
				while (rowIterator.hasNext()) 
				{
					Row collectionCommandRow = (Row) rowIterator.next();
					Long commandID = (Long)collectionCommandRow.get("COMMAND_ID");
					collectionCommandIdList.add(commandID);
				}
			}
		}
		catch(Exception exp)
    	{
    		logger.log(Level.SEVERE,"Exception in getCollectionIdsCommandList",exp);
    	}
		return collectionCommandIdList;
	}

	/**
	 * Defaults the repository type to 1.
	 */
	public void assignCommandToDevices(List commandList, List resourceList) {
		assignCommandToDevices(commandList, resourceList, 1);
	}

    /**
     * Each ID is passed to the single-command overload, which catches and logs its own failures,
     * so one command failing does not stop the others. A non-Long element ends the loop through
     * the cast exception caught here.
     */
    public void assignCommandToDevices(List commandList, List resourceList, int repoType)
    {
    	logger.log(Level.INFO,"assignCommandToDevice(): commandList:{0}", commandList);
    	logger.log(Level.INFO,"assignCommandToDevice(): resourceList:{0}", resourceList);
    	try
    	{
    		for(int j=0;j<commandList.size();j++)
    		{
    			Long commandID = (Long)commandList.get(j);
    	    	assignCommandToDevices(commandID, resourceList, repoType);
    		}
    	}
    	catch(Exception exp)
    	{
    		logger.log(Level.SEVERE,"Exception in assignCommandToDevices",exp);
    	}
    }
    
    /**
     * Defaults the repository type to 1.
     */
    public void assignCommandToDevices(Long commandID, List resourceList) {
	assignCommandToDevices(commandID, resourceList, 1);
    }

    /**
     * Loads pending assignments for one device into the "BMP_COMMAND" cache. It selects rows with
     * status 12 and the given repository type whose UDID equals resourceUDID or whose RESOURCE_ID
     * equals its numeric value, and appends each ID through addDeviceCommandsToCache, which skips
     * IDs already listed. A non-numeric resourceUDID throws inside the try, so the error is logged
     * and nothing is loaded.
     */
    public void loadCommandsForDevice(String resourceUDID, int commandRepositoryType)
    {
    	logger.log(Level.INFO,"updating the commands to cache for resource {0}",resourceUDID);
    	try
    	{
    	    SelectQuery selectQuery = new SelectQueryImpl(new Table("MdCommandsToDevice"));
	    	Criteria resourceCommandStatusCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_COMMAND_STATUS"), 12, QueryConstants.EQUAL);
			Criteria agentTypeCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_REPOSITORY_TYPE"), commandRepositoryType, QueryConstants.EQUAL);
	    	Criteria resourceCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "UDID"), resourceUDID, QueryConstants.EQUAL,false);
	    	Long resourceId = Long.parseLong(resourceUDID);
	    	if(resourceId != null){
	    		resourceCriteria = resourceCriteria.or(new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
	    	}
	    	// resourceCriteria already holds the UDID-or-RESOURCE_ID pair, so the condition is
	    	// (UDID or RESOURCE_ID) and status and type.
	    	Criteria criteria = resourceCriteria.and(resourceCommandStatusCriteria).and(agentTypeCriteria);
	    	selectQuery.setCriteria(criteria);
	    	selectQuery.addSelectColumn(Column.getColumn("MdCommandsToDevice", "*"));
	    	
	    	DataObject dataObject = BSPUtil.getPersistence().get(selectQuery);
	    	if(!dataObject.isEmpty()) 
	    	{ 
	    	    Iterator rowIterator = dataObject.getRows("MdCommandsToDevice");
	    	    while (rowIterator.hasNext()) 
	    	    {
	    	    	Row deviceToCommandRow = (Row) rowIterator.next();
	    	    	addDeviceCommandsToCache(resourceUDID,(Long)deviceToCommandRow.get("COMMAND_ID"),commandRepositoryType);
	    	    }
				Long.parseLong(resourceUDID);
	    	}
    	}
    	catch(Exception exp)
    	{
    		logger.log(Level.SEVERE,"Exception in loadCommandsForDevice",exp);
    	}
    }

    /**
     * Makes commandID pending (status 12) for each listed resource under one repository type.
     * Existing rows for the pair are read in one query first. In the loop a missing row is created
     * with ADDED_AT and UPDATED_AT, an existing row only has its status reset, and in both cases
     * the ID is appended to the device's cached list. One DataAccess.update at the end writes the
     * added and changed rows. Errors are logged only.
     */
    public void assignCommandToDevices(Long commandID, List resourceList, int commandRepositoryType)
    {
    	logger.log(Level.INFO,"assignCommandToDevice(): commandID:{0} resourceList {1} ", new Object[] {commandID,resourceList});
    	Criteria resourceCriteria = null;
    	try 
    	{
	    	Criteria commandIDCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), commandID, QueryConstants.EQUAL);
			Criteria commandRepCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_REPOSITORY_TYPE"), commandRepositoryType, QueryConstants.EQUAL);
	    	Column resourceColumn = Column.getColumn("MdCommandsToDevice", "RESOURCE_ID");
		    Criteria resourceListCriteria = new Criteria(resourceColumn, resourceList.toArray(), QueryConstants.IN);
	    	DataObject deviceCommandObject = DataAccess.get("MdCommandsToDevice", resourceListCriteria.and(commandIDCriteria).and(commandRepCriteria));

    		for(int i=0;i<resourceList.size();i++)
    		{
    			// Measures time spent waiting for the lock and time spent inside it. Example:
    			// start 1000 ms, lock at 1004 ms, done at 1010 ms gives a wait of 4 and a process
    			// time of 6.
    			long startTime = System.currentTimeMillis();
    			long lockTime = 0L;
				synchronized (SYNCHRONIZE_ADD_COMMAND) 
				{
					lockTime = System.currentTimeMillis();
					// Looks up the row in the object loaded above instead of querying again for
					// each resource.
					resourceCriteria = new Criteria(resourceColumn, resourceList.get(i), QueryConstants.EQUAL);
					Criteria criteria = resourceCriteria.and(commandIDCriteria).and(commandRepCriteria);
		    		Row deviceCommandRow = deviceCommandObject.getRow("MdCommandsToDevice", criteria);
	    	    	if(deviceCommandRow==null)
					{
	    	    		deviceCommandRow = new Row("MdCommandsToDevice");
	    	    		deviceCommandRow.set("RESOURCE_ID",(resourceList.get(i)));
	    	    		deviceCommandRow.set("COMMAND_ID",commandID);
	    	    		deviceCommandRow.set("COMMAND_REPOSITORY_TYPE",commandRepositoryType);
	    	    		deviceCommandRow.set("RESOURCE_COMMAND_STATUS", 12);
	    	    		deviceCommandRow.set("ADDED_AT",SyMUtil.getCurrentTimeInMillis());
	    	    		deviceCommandRow.set("UPDATED_AT",SyMUtil.getCurrentTimeInMillis());
	    	    		deviceCommandObject.addRow(deviceCommandRow);
					}
					else
					{
						// An existing row keeps its ADDED_AT and UPDATED_AT values; only the
						// status is reset.
						deviceCommandRow.set("RESOURCE_COMMAND_STATUS", 12);
						deviceCommandObject.updateRow(deviceCommandRow);
					}
					// ""+ turns the resource ID into the cache key, e.g. 42L becomes "42", the
					// same form String.valueOf gives in refreshResourceCommandsToCache.
					addDeviceCommandsToCache(""+resourceList.get(i),commandID, commandRepositoryType);
				}	
				logger.log(Level.INFO, "assignCommandToDevices(): Wait Time For Cache - {0} Process Time - {1}", 
							new Object[]{lockTime - startTime, System.currentTimeMillis() - lockTime});
    		}
	    	// Rows are persisted only here, after every resource has been handled and its cache
	    	// entry added.
	    	DataAccess.update(deviceCommandObject);
    	}
		catch(Exception exp)
    	{
    		logger.log(Level.SEVERE,"Exception in assignCommandToDevices",exp);
    	}
    }

    /**
     * Rebuilds the cached lists for the given resources from rows that still have status 12 and
     * the given repository type. All rows are read in one query and then grouped per resource. A
     * resource with no remaining rows gets an empty list. The method is synchronized on this
     * instance, not on SYNCHRONIZE_COMMAND_CACHE.
     */
    public synchronized void refreshResourceCommandsToCache(List<Long> resourceIDList, int commandRepositoryType)
    {
    	logger.log(Level.INFO,"updating the commands to cache for resources {0}",resourceIDList);
    	try
    	{
    	    SelectQuery selectQuery = new SelectQueryImpl(new Table("MdCommandsToDevice"));
	    	Criteria resourceCommandStatusCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_COMMAND_STATUS"), 12, QueryConstants.EQUAL);
			Criteria agentTypeCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_REPOSITORY_TYPE"), commandRepositoryType, QueryConstants.EQUAL);
	    	Criteria resourceCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), resourceIDList.toArray(), QueryConstants.IN, false);
	    	Criteria criteria = resourceCriteria.and(resourceCommandStatusCriteria).and(agentTypeCriteria);
	    	selectQuery.setCriteria(criteria);
	    	selectQuery.addSelectColumn(Column.getColumn("MdCommandsToDevice", "COMMAND_DEVICE_ID"));
	    	selectQuery.addSelectColumn(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"));
	    	selectQuery.addSelectColumn(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"));
	    	selectQuery.addSelectColumn(Column.getColumn("MdCommandsToDevice", "COMMAND_REPOSITORY_TYPE"));
	    	selectQuery.addSelectColumn(Column.getColumn("MdCommandsToDevice", "RESOURCE_COMMAND_STATUS"));
	    	DataObject dataObject = BSPUtil.getPersistence().get(selectQuery);
	    	
	    	for (int index = 0; index < resourceIDList.size(); index++)
	    	{
	    		List<Long> commandIDList = new ArrayList<Long>();
	    		Criteria resource = new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), resourceIDList.get(index), QueryConstants.EQUAL);
	    		Iterator rowIterator = dataObject.getRows("MdCommandsToDevice",resource);
	    		while (rowIterator.hasNext()) 
		    	{
		    		Row deviceToCommandRow = (Row) rowIterator.next();
		    		commandIDList.add((Long)deviceToCommandRow.get("COMMAND_ID"));
		    	}
	    		 // The list replaces the cached one only for devices already present in the cache;
	    		 // others are left out.
	    		 updateResourceCommandsToCache(String.valueOf(resourceIDList.get(index)), commandIDList, commandRepositoryType);
	    	}
    	}
    	catch(Exception exp)
    	{
    		logger.log(Level.SEVERE,"Exception occurred while updating the commands to cache for resource",exp);
    	}
    }
    
    /**
     * Replaces the device's command list only when the "BMP_COMMAND" cache exists, has a map for
     * the repository type, and already holds deviceUDID as a key. In every other case the cache is
     * left as it is, so this never adds a device. The whole parent map is written back.
     */
    private void updateResourceCommandsToCache(String deviceUDID, List<Long> commandIDList, int commandRepositoryType)
    {
    	logger.log(Level.INFO,"updateresourceCommandsToCache initiated. deviceUDID : {0}; CommandIDList : {1}; reposositoryType : {2}", new Object[] {deviceUDID,commandIDList,commandRepositoryType});
    	HashMap deviceCommandCache = (HashMap) ApiFactoryProvider.getCacheAccessAPI().getCache("BMP_COMMAND", 2); 
    	if (deviceCommandCache!=null) {
    		HashMap cmdRepoCache = (HashMap) deviceCommandCache.get(commandRepositoryType);
    		if (cmdRepoCache!=null && cmdRepoCache.containsKey(deviceUDID)) {
    			cmdRepoCache.put(deviceUDID, commandIDList);
    			deviceCommandCache.put(commandRepositoryType, cmdRepoCache);
    			ApiFactoryProvider.getCacheAccessAPI().putCache("BMP_COMMAND", deviceCommandCache, 2);
    		}
    	}
    }
    
    /**
     * Deletes the assignment of one command to one resource in every repository type. The cache is
     * not touched.
     */
    public void deleteResourceCommand(Long commandID, Long resourceID)
    {
    	logger.log(Level.INFO,"deleteResourceCommand(): commandID:{0}", commandID);
    	logger.log(Level.INFO,"deleteResourceCommand(): resourceID:{0}", resourceID);
    	try
    	{
    	    Criteria resourceCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
	    	Criteria commandCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), commandID, QueryConstants.EQUAL);
	    	Criteria criteria = resourceCriteria.and(commandCriteria);
	    	DataAccess.delete("MdCommandsToDevice",criteria);
    	}
    	catch(Exception exp)
    	{
    		logger.log(Level.SEVERE,"Exception in deleteResourceCommand",exp);
    	}
    }

    /**
     * Loads one MdCommands row by ID into a new DeviceCommand and stores it in
     * "BMP_COMMAND_REPOSITORY" under the repository type, creating the parent or inner map when
     * missing. Returns null when the ID has no row or on error; null is not cached, so the next
     * lookup queries again.
     */
    protected DeviceCommand addCommandToCache(Long commandID,int commandRepositoryType)
    {
    	logger.log(Level.INFO,"addCommandToCache(): commandID:{0}", commandID);
    	DeviceCommand command= null;
    	try
    	{
	    	SelectQuery sQuery = new SelectQueryImpl(new Table("MdCommands"));
	    	Criteria criteria = new Criteria(Column.getColumn("MdCommands", "COMMAND_ID"), commandID, QueryConstants.EQUAL);
	    	sQuery.setCriteria(criteria);
	    	sQuery.addSelectColumn(new Column(null,"*"));
	    	DataObject dataObject = BSPUtil.getPersistence().get(sQuery);
	    	if(!dataObject.isEmpty()) 
	    	{
	    	    Row commandRow = dataObject.getRow("MdCommands");
	    	    command = new DeviceCommand();
	    	    command.commandUUID = (String) commandRow.get("COMMAND_UUID");
	    	    command.commandType = (String) commandRow.get("COMMAND_TYPE");
	    	    command.commandFilePath = (String) commandRow.get("COMMAND_DATA_FILE_PATH");
	    	    command.commandStr = (String) commandRow.get("COMMAND_DATA_VALUE");
	    	    command.commandDataType = (Integer) commandRow.get("COMMAND_DATA_TYPE");
	    	    command.dynamicVariable = (Boolean) commandRow.get("COMMAND_DYNAMIC_VARIABLE");	    	    
	    	}
		 	if(command != null)
			{
				HashMap cacheParentHash = (HashMap)ApiFactoryProvider.getCacheAccessAPI().getCache("BMP_COMMAND_REPOSITORY", 2);
				if(cacheParentHash == null){
					cacheParentHash = new HashMap();
				}
				HashMap cacheHash = (HashMap) cacheParentHash.get(commandRepositoryType);
				if(cacheHash == null){
					cacheHash = new HashMap();
				}
				cacheHash.put(commandID, command);
				cacheParentHash.put(commandRepositoryType, cacheHash);
				ApiFactoryProvider.getCacheAccessAPI().putCache("BMP_COMMAND_REPOSITORY", cacheParentHash, 2);
			}
    	}
    	catch(Exception exp)
    	{
    		logger.log(Level.SEVERE,"Exception in addCommandToCache",exp);
    	}
		return command;
    }
    
    /**
     * Returns the cached DeviceCommand for the ID and repository type, loading and caching it
     * through addCommandToCache on a miss. No method here removes entries from
     * "BMP_COMMAND_REPOSITORY", so a cached command keeps the values read when it was first
     * loaded.
     */
    protected DeviceCommand getCommandFromCache(Long commandID, int commandRepositoryType)
    {
    	logger.log(Level.INFO,"getCommandFromCache(): commandID:{0}", commandID);
    	DeviceCommand command = null;
    	try
    	{
    		HashMap cacheParentHash = (HashMap)ApiFactoryProvider.getCacheAccessAPI().getCache(
    				"BMP_COMMAND_REPOSITORY", 2);
    		if(cacheParentHash != null){
        		HashMap cacheHash = (HashMap) cacheParentHash.get(commandRepositoryType);
        		if(cacheHash != null){
        			command = (DeviceCommand)cacheHash.get(commandID);
        		}
    		}
    		if(command == null)
    		{
    			command = addCommandToCache(commandID,commandRepositoryType);
    		}
    	}
		catch(Exception exp)
    	{
    		logger.log(Level.SEVERE,"Exception in getCommandFromCache",exp);
    	}
    	return command;
    }

    /**
     * Appends commandID to the device's list in "BMP_COMMAND" under SYNCHRONIZE_COMMAND_CACHE,
     * creating the parent map, the repository map or the list as needed, then writes the parent
     * map back. An ID already in the list is not added again. Example: [7] plus 7 stays [7]; [7]
     * plus 9 becomes [7, 9].
     */
    private void addDeviceCommandsToCache(String resourceUDID, Long commandID,int commandRepositoryType)
    {
    	logger.log(Level.INFO,"addDeviceCommandsToCache(): resourceUDID:{0}", resourceUDID);
    	logger.log(Level.INFO,"addDeviceCommandsToCache(): commandID:{0}", commandID);
		synchronized (SYNCHRONIZE_COMMAND_CACHE) 
		{
			try
			{
				String cacheName = "BMP_COMMAND";
				HashMap cacheParentHash = (HashMap)ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName, 2);
				if(cacheParentHash == null) {
					cacheParentHash = new HashMap();
				}
				if(cacheParentHash != null)
				{
					HashMap cacheHash = (HashMap)cacheParentHash.get(commandRepositoryType);
					if(cacheHash == null) {
						cacheHash = new HashMap();
					}
					ArrayList cacheCommandList = (ArrayList)cacheHash.get(resourceUDID);
					if(cacheCommandList != null)
					{
						if(!cacheCommandList.contains(commandID))
						{
							cacheCommandList.add(commandID);
							cacheHash.put(resourceUDID,cacheCommandList);
						}
					}
					else
					{
						List commandList = new ArrayList();
						commandList.add(commandID);
						cacheHash.put(resourceUDID,commandList);
					}
					cacheParentHash.put(commandRepositoryType, cacheHash);
					ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, cacheParentHash, 2);
				}
			}
			catch(Exception exp)
			{
				logger.log(Level.SEVERE,"Exception in addDeviceCommandsToCache",exp);
			}
		}
    }

/**
 * Removes the pairing of every listed resource with every listed command, across all repository
 * types. It then rebuilds the cached lists for repository type 1 only and writes one access line
 * per resource per command UUID found. Example: 2 resources and 3 known commands give 6 lines. A
 * null list for either argument makes the call do nothing.
 */
public void clearDeviceCommand(List<Long> resourceList, List<Long> commandIDList)
    {
    	logger.log(Level.INFO,"Clear Device Command. ResourceList : {0}, CommandIDList : {1}", new Object[] {resourceList, commandIDList});
    	if(commandIDList == null || resourceList == null){
    		return;
    	}
    	deleteResourceCommand(resourceList, commandIDList);
    	refreshResourceCommandsToCache(resourceList, 1);
    	Map<Long,String> commandInfo = getCommandInfoMap(commandIDList);
    	List<String> commandNameList = new ArrayList(commandInfo.values());
		for(int i=0;i<resourceList.size();i++)
		{
			for(String commandName : commandNameList){
				String accessMessage = "DATA-REMOVED: "+commandName+"\t"+resourceList.get(i)+"\tCommand-Removed";
				accesslogger.log(Level.INFO,accessMessage);
			}
		}
    }
 /**
  * Maps each found COMMAND_ID to its COMMAND_UUID. IDs with no row are absent from the map. An
  * error is logged and the entries gathered so far, possibly none, are returned.
  */
 public Map<Long,String> getCommandInfoMap(List<Long> commandID)
 	{
	Map<Long,String> commandInfoMap = new HashMap();
    try{
		Criteria criteria = new Criteria(Column.getColumn("MdCommands", "COMMAND_ID"), commandID.toArray(), QueryConstants.IN);
		DataObject dataObj = BSPUtil.getPersistence().get("MdCommands", criteria);
		if(!dataObj.isEmpty())
		{
		  Iterator deviceIterator = dataObj.getRows("MdCommands");
		  while(deviceIterator.hasNext())
		  {
			Row row = (Row) deviceIterator.next();
			commandInfoMap.put((Long)row.get("COMMAND_ID"), (String)row.get("COMMAND_UUID"));
		  }
		 }
		}catch(Exception exp){
			logger.log(Level.WARNING,"Exception while getting commandInfoMap",exp);
		}
		return commandInfoMap;
	}
 
     /**
      * Defaults the repository type to 1.
      */
     public void clearCommandFromDevice(String strUDID,Long resourceID,String commandName)
    {
    	clearCommandFromDevice(strUDID, resourceID, commandName, 1);
    }

    /**
     * Removes the command whose UUID is commandName from the device's cached list under strUDID,
     * then deletes its database row for resourceID when one exists. The cache step is limited to
     * the repository type; the existence check and the delete are not. One access line is logged
     * if either step removed something.
     */
    public void clearCommandFromDevice(String strUDID,Long resourceID,String commandName,int commandRepositoryType)
    {		
    	boolean isCommandCleared = clearDeviceCommand(strUDID,commandName,commandRepositoryType);
    	boolean isCommandAvailableForDevice=checkCommandAvailableForDevice(commandName,resourceID);
    	if(isCommandAvailableForDevice)
    	{
    	deleteResourceCommand(commandName, resourceID);
    	}
		if (isCommandCleared || isCommandAvailableForDevice)
		{
			String accessMessage = "DATA-REMOVED: "+commandName+"\t"+strUDID+"\tCommand-Removed";
			accesslogger.log(Level.INFO,accessMessage);
		}
    }
    
    /**
     * Resolves the UUID to an ID, then deletes the rows for that command and resource in every
     * repository type. Errors are logged at WARNING.
     */
    public void deleteResourceCommand(String commandUUID, Long resourceID)
    {
    	logger.log(Level.INFO,"deleteResourceCommand(): commandUUID:{0}", commandUUID);
    	logger.log(Level.INFO,"deleteResourceCommand(): resourceID:{0}", resourceID);
    	try
    	{
    		Long commandID=getCommandID(commandUUID);
	    	Criteria commandCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), commandID, QueryConstants.EQUAL, false);
    	    Criteria resourceCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
	    	DataAccess.delete("MdCommandsToDevice",commandCriteria.and(resourceCriteria));
    	}
    	catch(Exception exp)
    	{
			logger.log(Level.WARNING,"Exception occurred in deleteResourceCommand() {0}", exp);
    	}
    }

    /**
     * Returns the first COMMAND_ID whose row has this UUID. Returns null when no row matches or
     * when the query fails.
     */
    public Long getCommandID(String commandUUID){
    	Long commandID = null;
    	try{
		SelectQuery sQuery = new SelectQueryImpl(new Table("MdCommands"));
		Criteria criteria = new Criteria(Column.getColumn("MdCommands", "COMMAND_UUID"), commandUUID,QueryConstants.EQUAL, false);
		sQuery.setCriteria(criteria);
		sQuery.addSelectColumn(new Column("MdCommands", "COMMAND_ID"));
		DataObject dataObject = BSPUtil.getPersistence().get(sQuery);
		if (!dataObject.isEmpty()) {
		    commandID = (Long) dataObject.getFirstValue("MdCommands","COMMAND_ID");
		  }
    	}catch(Exception exp){
    		logger.log(Level.SEVERE,"Exception in getCommandID",exp);
    	}
    	logger.log(Level.INFO, "The command ID  {0} for CommandUUID {1}", new Object[] { commandID, commandUUID } );
    	return commandID;
    }
    /**
     * True when any row pairs the command with the resource, whatever its repository type or
     * status. False when there is no row or the lookup fails.
     */
    public boolean checkCommandAvailableForDevice(String commandUUID, Long resourceID)
    {
    	boolean isCommandAvailable = false;
    	try
    	{
    		Long commandID=getCommandID(commandUUID);
	    	Criteria commandCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), commandID, QueryConstants.EQUAL, false);
    	    Criteria resourceCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
    	    DataObject dataObject = BSPUtil.getPersistence().get("MdCommandsToDevice",commandCriteria.and(resourceCriteria));
    	    if (!dataObject.isEmpty()) {
    	    	isCommandAvailable= true;
    	    }
    	}
    	catch(Exception exp)
    	{
			logger.log(Level.WARNING,"Exception occurred in checkCommandAvailableForDevice() {0}", exp);
    	}
    	return isCommandAvailable;
    }
    
    /**
     * Deletes every row whose command is in commandIDList and whose resource is in resourceIDList,
     * in all repository types.
     */
    public void deleteResourceCommand(List<Long> resourceIDList, List<Long> commandIDList)
    {
    	logger.log(Level.INFO,"deleteResourceCommand(): commandUUID:{0}", commandIDList);
    	logger.log(Level.INFO,"deleteResourceCommand(): resourceID:{0}", resourceIDList);
    	try
    	{
	    	Criteria commandCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), commandIDList.toArray(), QueryConstants.IN, false);
    	    Criteria resourceCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), resourceIDList.toArray(), QueryConstants.IN);
	    	DataAccess.delete("MdCommandsToDevice",commandCriteria.and(resourceCriteria));
    	}
    	catch(Exception exp)
    	{
			logger.log(Level.WARNING,"Exception occurred in deleteResourceCommand() {0}", exp);
    	}
    }
    
/**
 * Builds one CommandQueueItem per ID, in the list's order. The priority is copied from the
 * DeviceCommand that getCommandFromCache resolves. When that gives null, the priority field is
 * left as CommandQueueItem sets it.
 */
protected List<CommandQueueItem> getQueueItemListforCommandList (List commandList, int commandRepositoryType) throws DataAccessException {
	List<CommandQueueItem> queueItemCommandList = new ArrayList<CommandQueueItem>();
	
	for(Iterator iterator = commandList.iterator(); iterator.hasNext();){
		CommandQueueItem temp = new CommandQueueItem();
		Long cmdID = (Long)iterator.next();
		temp.commandID = cmdID;
		DeviceCommand command = getCommandFromCache(cmdID, commandRepositoryType);
		if (command != null) {
			temp.priority = command.priority;
		}
		
		queueItemCommandList.add(temp);
	}
	return queueItemCommandList;
}

/**
 * For each resource ID, removes every listed command ID from that device's cached list under the
 * repository type. Returns true once at least one device had a cached list, even if none of the
 * IDs were in it, and false otherwise. Only DataAccessException is caught; other exceptions reach
 * the caller.
 */
public Boolean clearCommandsFromCacheForResources(List commandIDList, List resourceList, int commandRepositoryType)
{
	Boolean isCommandCleared=null;
	try
	{
		HashMap parentHash = null;
		isCommandCleared = false;
		List<Long> udidList = resourceList;
		List<CommandQueueItem> commandList = getQueueItemListforCommandList(commandIDList, commandRepositoryType);
		if(commandIDList == null || udidList == null){
			return isCommandCleared;
		}
		for(Long UDID:udidList){
			String strUDID = String.valueOf(UDID);
			
			parentHash = (HashMap)ApiFactoryProvider.getCacheAccessAPI().getCache("BMP_COMMAND", 2);
			if (parentHash != null){
				HashMap childCacheHash = (HashMap)parentHash.get(commandRepositoryType);
				if (childCacheHash != null && !childCacheHash.isEmpty())
				{
					ArrayList cacheCommandList =(ArrayList)childCacheHash.get(strUDID);
					if(cacheCommandList != null ){
						// removeAll drops every occurrence of each listed ID. Example: [4, 5, 6]
						// with [5, 9] becomes [4, 6].
						cacheCommandList.removeAll(commandIDList);
						parentHash.put(strUDID,cacheCommandList);
						ApiFactoryProvider.getCacheAccessAPI().putCache("BMP_COMMAND", parentHash,2);
						isCommandCleared = true;//As we have found and removed the commands in cache.
						logger.log(Level.INFO,"{0} for device uuid, the {1} command to be removed, without processing.",new Object[]{strUDID, commandIDList});
						String accessMessage = "DATA-REMOVED: "+commandIDList.toString()+"\t"+strUDID+"\tCommand-Removed";
						accesslogger.log(Level.INFO,accessMessage);
					}else{
						logger.log(Level.INFO,"{0} for device uuid, no commands are available to process.",strUDID);
					}
				}
			}
		}
	}
	catch(DataAccessException ex)
	{
		logger.log(Level.SEVERE,"Exception occured while removing commands from cache", ex);
	}	
	return isCommandCleared;
}
/**
 * Looks up the command ID for the UUID in commandName and, if the device's cached list for the
 * repository type contains it, removes it. Returns true only in that case. An unknown UUID, a
 * missing cache or map, or an error returns false.
 */
protected boolean clearDeviceCommand(String strUDID,String commandName,int commandRepositoryType)
{
	HashMap parentHash = null;
	boolean isCommandCleared = false;
	try
	{
		Long commandId = (Long) DBUtil.getValueFromDB("MdCommands", "COMMAND_UUID", commandName, "COMMAND_ID");
		if (commandId != null){
			parentHash = (HashMap)ApiFactoryProvider.getCacheAccessAPI().getCache("BMP_COMMAND", 2);
			if(parentHash != null)
			{
			HashMap childCacheHash = (HashMap)parentHash.get(commandRepositoryType);
			if (childCacheHash != null && !childCacheHash.isEmpty())
			{
			ArrayList cacheCommandList =(ArrayList)childCacheHash.get(strUDID);
				if(cacheCommandList != null && cacheCommandList.contains(commandId))
				{
					// commandId is a Long, so this calls remove(Object) and removes the first
					// element equal to the ID, not the element at that index.
					cacheCommandList.remove(commandId);
					parentHash.put(strUDID,cacheCommandList);
					ApiFactoryProvider.getCacheAccessAPI().putCache("BMP_COMMAND", parentHash,2);
					isCommandCleared = true;//As we have found and removed the commands in cache.
					logger.log(Level.INFO,"{0} for device uuid, the {1} command to be removed, without processing.",new Object[]{strUDID, commandId});
				}
				else
				{
				logger.log(Level.INFO,"{0} for device uuid, no commands are available to process.",strUDID);
				}
			}
			}
		}
	} 
	catch(Exception ex)
	{
	logger.log(Level.WARNING, "Exception occurred in clearRemoveDeviceCommand() {0}", ex);
	}
	return isCommandCleared;
}

/**
 * Defaults the repository type to 1.
 */
public void assignCommandToAllDevices(Long commandID,  Long customerId)
{
	assignCommandToAllDevices(commandID, 1, customerId);
}

/**
 * Makes commandID pending for all of one customer's managed devices. First, one joined UPDATE
 * resets to status 12 the rows that already exist for this command, repository type and customer.
 * Then a query finds managed devices of the customer that have no such row; each gets a new
 * status-12 row and a cache entry. The new rows are written in one update at the end.
 */
public void assignCommandToAllDevices(Long commandID, int commandRepositoryType,  Long customerId)
{
	logger.log(Level.INFO,"assignCommandToDevice(): commandID:{0} ", new Object[] {commandID});
	try 
	{
    	Criteria commandIDCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), commandID, QueryConstants.EQUAL);
		Criteria commandRepCriteria = new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_REPOSITORY_TYPE"), commandRepositoryType, QueryConstants.EQUAL);
		UpdateQuery updateQuery = new UpdateQueryImpl("MdCommandsToDevice");

		updateQuery.addJoin(new Join("MdCommandsToDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
		updateQuery.setUpdateColumn("RESOURCE_COMMAND_STATUS", 12);
		updateQuery.setCriteria(commandIDCriteria.and(commandRepCriteria).and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));	        
    	DataAccess.update(updateQuery);
    	
		SelectQuery derivedQuery= new SelectQueryImpl(Table.getTable("MdCommandsToDevice"));
		derivedQuery.addJoin(new Join("MdCommandsToDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
		Column resourceColumn = Column.getColumn("MdCommandsToDevice", "RESOURCE_ID");
		derivedQuery.addSelectColumn(resourceColumn);
		derivedQuery.setCriteria(commandIDCriteria.and(commandRepCriteria).and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
		
		// The derived query lists the customer's resources that already hold a row for this
		// command and repository type. It is joined to Resource under the name derivedQuery, which
		// the criterion below refers to.
		DerivedTable derivedTable =new DerivedTable("derivedQuery",derivedQuery);
		SelectQuery sq=new SelectQueryImpl(Table.getTable("ManagedResourceBsp"));
		sq.addJoin(new Join("ManagedResourceBsp","ManagedComputer", new String[]{"MANAGED_RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
		sq.addJoin(new Join("ManagedComputer","Resource", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
		sq.addJoin(new Join(Table.getTable("Resource"),derivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},1));
		sq.addSelectColumn(new Column("ManagedResourceBsp","MANAGED_RESOURCE_ID"));
		// Only devices that have no row yet for this command
		Criteria resourceCri=new Criteria(new Column("derivedQuery", "RESOURCE_ID"), null, QueryConstants.EQUAL);
		sq.setCriteria(BMPCriteria.getManagedCriteria().and(resourceCri).and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
    	
		DataObject deviceCommandObject = new WritableDataObject();
		long startTime = System.currentTimeMillis();
		long lockTime = 0L;
		synchronized (SYNCHRONIZE_ADD_COMMAND) 
		{
			lockTime = System.currentTimeMillis();
		     // The query runs while the lock is held, so building rows and cache entries cannot
		     // interleave with assignCommandToDevices.
		     DMDataSetWrapper ds=DMDataSetWrapper.executeQuery(sq);
		     while(ds.next())
			 {
					Row deviceCommandRow = new Row("MdCommandsToDevice");
					deviceCommandRow.set("RESOURCE_ID",(ds.getValue("MANAGED_RESOURCE_ID")));
					deviceCommandRow.set("COMMAND_ID",commandID);
					deviceCommandRow.set("COMMAND_REPOSITORY_TYPE",commandRepositoryType);
					deviceCommandRow.set("RESOURCE_COMMAND_STATUS", 12);
					deviceCommandRow.set("ADDED_AT",SyMUtil.getCurrentTimeInMillis());
					deviceCommandRow.set("UPDATED_AT",SyMUtil.getCurrentTimeInMillis());
					deviceCommandObject.addRow(deviceCommandRow);
					addDeviceCommandsToCache(""+ds.getValue("MANAGED_RESOURCE_ID"),commandID, commandRepositoryType);
			 }
		} 
		logger.log(Level.INFO, "assignCommandToDevices(): Wait Time For Cache - {0} Process Time - {1}", 
							new Object[]{lockTime - startTime, System.currentTimeMillis() - lockTime});
    	// Inserts all rows built above in one call after the lock is released; if the query
    	// returned nothing, the object stays empty.
    	DataAccess.update(deviceCommandObject);
	}
	catch(Exception exp)
	{
    	logger.log(Level.SEVERE,"Exception in assignCommandToDevices",exp);
	}
}

}
