/*
 * Implements the ConfigOperations contract for BMP profile collections. persistCollection saves or
 * updates the profile, remembers any collection the profile was previously published with, maps
 * the profile to the new collection, and sets its status and version rows. It then calls
 * createJSON, which writes install and remove payload files, registers them as MdCommands rows
 * linked to the collection, and, for MDM profiles, writes Mac data and calls
 * persistCollectioninMDM. persistCollectioninMDM creates or modifies a modern collection through
 * the modern management API, publishes it, and records the legacy-to-modern mapping. The caller's
 * collectionProps is shared and mutated along the whole chain: keys that earlier steps write
 * (PROFILE_ID, old_collectionId, Label, encoded_data, profile_id) are read by later steps.
 */
package com.me.bmp.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.mdm.command.DeviceCommand;
import com.adventnet.sym.server.util.DBUtil;
import com.me.bmp.server.payload.PayloadHandler;
import com.me.bmp.server.profiles.BSPProfileHandler;
import com.me.bmp.server.util.BSPMetaDataUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.dc.integration.mdm.mdmactions.ConfigurationAction;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.config.ConfigOperations;
import com.me.devicemanagement.framework.server.config.SYMConfigUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BMPConfigHandler implements ConfigOperations{

    /**
     * Shared instance handed out by getInstance; it is created lazily on the first call.
     */
    private static BMPConfigHandler handler = null;
    /**
     * Stored as COMMAND_DATA_TYPE on every command that addCollectionCommand builds.
     */
    public static final int BMP_COMMAND_DATA_TYPE = 1;
    /**
     * File names, together with the next two, are resolved inside the per-customer, per-collection
     * directory from BSPMetaDataUtil.getCollnDirFullPath.
     */
    public static final String INSTALL_PROFILE_JSON = "collections.json";
    public static final String REMOVE_PROFILE_JSON = "remove_collections.json";
    public static final String MAC_DATA_XML = "mac_profile_data.xml";
    
    private String className = BMPConfigHandler.class.getName();
    private static Logger logger = Logger.getLogger("BMPConfigurationLogger");
    /**
     * Public, so that other code can log profile configuration events; inside this class,
     * addCommand uses it for its warnings.
     */
    public static Logger profileLogger = Logger.getLogger("BMPProfileConfigLogger");
    
    public static BMPConfigHandler getInstance() {
        if (handler == null) {
            handler = new BMPConfigHandler();
        }
        return handler;
    }
    
    @Override
	public Properties persistCollection(Properties collectionProps) throws SyMException {
        Long collectionID = null;
        Long profileID = null;
        int platformType = -1;
        Long modifiedUserID = null;
        try {
            logger.log(Level.FINE, "persistCollection(): collectionProps: ",collectionProps);
            collectionID = (Long) collectionProps.get("collectionId");
            profileID = (Long) collectionProps.get("PROFILE_ID");
            modifiedUserID = (Long) collectionProps.get("LAST_MODIFIED_BY");
            
           
            JSONObject profileMap = new JSONObject();
            profileMap.put("PROFILE_ID", profileID);
            profileMap.put("LAST_MODIFIED_BY", modifiedUserID);
            // The id returned by addOrUpdateProfile replaces the local profileID, and it is
            // written back to collectionProps only when non-null, so createJSON and later steps
            // see the saved profile's id.
            profileID = BSPProfileHandler.addOrUpdateProfile(profileMap);
            if (profileID != null) {
                collectionProps.put("PROFILE_ID", profileID);
            }
            
            
            /*
             * If the profile was already published, remember its previous collection id.
             */
            Object oldCollnId = DBUtil.getValueFromDB("RecentPubProfileToColln", "PROFILE_ID", profileID, "COLLECTION_ID");
            // The previous collection is read before the mapping below is pointed at the new
            // collection id. Its presence later makes createNewCollectionFromModernForAdd modify
            // the existing modern collection instead of creating a new one.
            if(oldCollnId != null){
                collectionProps.put("old_collectionId", oldCollnId);
            }
            
            // Add in RecentPubProfileToColln
            BSPProfileHandler.addOrUpdateRecentPublishedProfileToCollection(profileID, collectionID);
            
            BSPProfileHandler.addOrUpdateProfileCollectionStatus(collectionID,
                    110);
            
           
            // The version is the current time in whole seconds and the target is 0. For example, a
            // clock of 1234567 ms gives VERSION and RESET_VERSION 1234 on insert.
            addOrUpdateProfileCollectionStatus(collectionID, System.currentTimeMillis()/1000, 0L);
            // createJSON logs and swallows its own exceptions, so a failure while writing payloads
            // or commands does not reach the catch below and the method still returns normally.
            createJSON(collectionProps);
        } catch (Exception ex) {
            SyMLogger.error(logger,className,"persistCollection","Exception",ex);
            throw new SyMException(1002, ex);
        }
        return collectionProps;
    }
    
    /**
     * Does nothing when collectionID is null. When no CollectionVersion row exists, one is
     * inserted with VERSION and RESET_VERSION both set to collectionVersion. When a row exists,
     * only TARGET_VERSION changes and the stored versions are kept. The read goes through
     * SyMUtil's persistence while the write goes through BSPUtil's.
     */
    public static void addOrUpdateProfileCollectionStatus(Long collectionID,Long collectionVersion,Long targetVersion) throws DataAccessException{
        
    	if(collectionID != null)
	    	{
	        Criteria criteria = new Criteria(Column.getColumn("CollectionVersion", "COLLECTION_ID"),collectionID,0);
	        DataObject collnVersionDO = SyMUtil.getPersistence().get("CollectionVersion", criteria);
	        if(collnVersionDO.isEmpty()){
	        	Row collnVersion = new Row("CollectionVersion");
	        	collnVersion.set("COLLECTION_ID", collectionID);
	                collnVersion.set("RESET_VERSION", collectionVersion);
                collnVersion.set("TARGET_VERSION", targetVersion);
	        	collnVersion.set("VERSION", collectionVersion);
	        	collnVersionDO.addRow(collnVersion);
	        	BSPUtil.getPersistence().add(collnVersionDO);
	        }else{
	                // Only the first matching row is changed if the lookup returns more than one.
	                Row collnVersion = collnVersionDO.getFirstRow("CollectionVersion");
	                collnVersion.set("TARGET_VERSION", targetVersion);
	        	collnVersionDO.updateRow(collnVersion);
	        	BSPUtil.getPersistence().update(collnVersionDO);
	        }   
            }
                
    }
    
    
     /**
      * Returns false when the key is absent; a present value must be a Boolean or the cast throws.
      */
     public boolean isMobileConfig(Properties collectionProps) {
            boolean isMobileConfig = false;
            if(collectionProps.get("isMobileConfig") != null){
                    isMobileConfig = (Boolean)collectionProps.get("isMobileConfig");
            }
            return isMobileConfig;
    }
    
    /**
     * The string under payload key "1" is parsed as JSON and drives the install file, the remove
     * file and the collection label. The string under key "2" is used only for MDM profiles. Any
     * exception, including a missing key or a null CUSTOMER_ID, is logged and leaves whatever was
     * already written in place.
     */
    private void createJSON(Properties collectionProps) {
        Long collectionID = null;
        Long customerID = null;
        Long profileID = null;
        try {
            logger.log(Level.FINE, "createJSON : collectionProps: ",collectionProps);
            collectionID = (Long) collectionProps.get("collectionId");
            profileID = (Long) collectionProps.get("PROFILE_ID");
            customerID = (Long) collectionProps.get("CUSTOMER_ID");

            String mdmProfileDir = BSPMetaDataUtil.getInstance().getCollnDirFullPath(customerID,collectionID);
            String installProfileFileName = mdmProfileDir + File.separator + INSTALL_PROFILE_JSON;
            
            logger.log(Level.INFO, "createJSON #####  Going to create profile file in  : {0}",installProfileFileName);

            PayloadHandler payloadHdlr = PayloadHandler.getInstance();
            String removeProfileFileName = mdmProfileDir + File.separator + REMOVE_PROFILE_JSON;
            
            String macDataFileName = mdmProfileDir+File.separator+ MAC_DATA_XML;
            
            List metaDataList = new ArrayList();
            DeviceCommand installCommand = new DeviceCommand();
            DeviceCommand removeCommand = new DeviceCommand();
            Properties installProperties = new Properties();
            Properties removeProperties = new Properties();
            installCommand.commandFilePath = installProfileFileName;
            removeCommand.commandFilePath = removeProfileFileName;
            JSONObject payloadData =payloadHdlr.getProfilePayloadData(profileID, collectionID);
            collectionProps.getProperty("PROFILE_PAYLOAD_IDENTIFIER", null);
            // Each generate call receives its target file path and returns the UUID that becomes
            // the command's identifier in MdCommands.
            installCommand.commandUUID = payloadHdlr.generateProfile(collectionID, installProfileFileName, new JSONObject(payloadData.getString("1")));
            removeCommand.commandUUID = payloadHdlr.generateRemoveProfile(new JSONObject(payloadData.getString("1")), collectionID, removeProfileFileName);
            installCommand.commandType = "InstallProfile";
            removeCommand.commandType = "RemoveProfile";
            installCommand.dynamicVariable = false;
            installProperties.setProperty("commandUUID", installCommand.commandUUID);
            installProperties.setProperty("commandType", installCommand.commandType);
            installProperties.setProperty("commandFilePath", installCommand.commandFilePath);
            installProperties.setProperty("dynamicVariable", String.valueOf(installCommand.dynamicVariable));
            // The install entry is added before the remove entry, and addCollectionCommand links
            // commands to the collection in this list order.
            metaDataList.add(installProperties);
            removeProperties.setProperty("commandUUID", removeCommand.commandUUID);
            removeProperties.setProperty("commandType", removeCommand.commandType);
            removeProperties.setProperty("commandFilePath", removeCommand.commandFilePath);
            removeProperties.setProperty("dynamicVariable", String.valueOf(installCommand.dynamicVariable));
            metaDataList.add(removeProperties);
	    Boolean addConfigCommand = (Boolean)collectionProps.get("addConfig");
            // Commands are registered when addConfig is absent or true; only an explicit Boolean
            // false skips them, and a non-Boolean value fails the cast.
            if(addConfigCommand ==  null || addConfigCommand){
                addCollectionCommand(collectionID ,metaDataList);
            }
            // Label must be set before persistCollectioninMDM runs, because
            // createNewCollectionFromModernForAdd sends it as the modern profile name.
            collectionProps.put("Label",new JSONObject(payloadData.getString("1")).getString("PayloadDisplayName"));            
           
            
             if (BMPProfileUtil.getInstance().isMDMProfile(profileID)) {
                payloadHdlr.generateMacDataForCollection(payloadData.getString("2"), macDataFileName);
                // Putting encoded_data here makes createNewCollectionFromModernForAdd send the Mac
                // data inline instead of the XML file path. getBytes uses the platform default
                // charset.
                collectionProps.put("encoded_data",  Base64.getEncoder().encodeToString(payloadData.getString("2").getBytes()));
                // persistCollectioninMDM needs collectionProps to carry a WritableDataObject under
                // collectionDO. Its SyMException is caught by this method's handler and only
                // logged.
                persistCollectioninMDM(collectionProps);
             }
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception in createJSON", ex);
        }
    }
    
    
    /**
     * Finds the MdCommands row by COMMAND_UUID and inserts it when absent, so calling this twice
     * with the same UUID yields one row and the same COMMAND_ID. It returns -1 without touching
     * the database when the command has no UUID.
     */
    private Long addCommand(DeviceCommand command) throws Exception {
        logger.log(Level.INFO, "addCommand(): command.commandUUID", command.commandUUID);
        Long commandID = null;
        try {
            // Sets a fixed value so that the COMMAND_DATA_VALUE column is filled on insert.
            command.commandStr = "--";
            if (command.commandUUID != null) {
                SelectQuery sQuery = new SelectQueryImpl(new Table("MdCommands"));
                Criteria criteria = new Criteria(Column.getColumn("MdCommands", "COMMAND_UUID"), command.commandUUID, 0, false);
                sQuery.setCriteria(criteria);
                sQuery.addSelectColumn(new Column("MdCommands", "COMMAND_ID"));
                DataObject dataObject = SyMUtil.getPersistence().get(sQuery);
                if (dataObject.isEmpty()) {
                    try {
                        Row commandRow = new Row("MdCommands");
                        commandRow.set("COMMAND_UUID", command.commandUUID);
                        if(command.commandFilePath != null)
                            commandRow.set("COMMAND_DATA_FILE_PATH", command.commandFilePath);
                        if(command.commandStr != null)
                        commandRow.set("COMMAND_DATA_VALUE", command.commandStr);
                        commandRow.set("COMMAND_DATA_TYPE", command.commandDataType);
                        commandRow.set("COMMAND_TYPE", command.commandType);
                        commandRow.set("COMMAND_DYNAMIC_VARIABLE", command.dynamicVariable);
                        dataObject.addRow(commandRow);
                        // add returns the persisted object carrying the generated COMMAND_ID that
                        // is read below.
                        dataObject = SyMUtil.getPersistence().add(dataObject);
                    } catch (DataAccessException exp) {
                        int errorCode = exp.getErrorCode();
                        // Error code 1001 is treated as a concurrent insert of the same UUID; the
                        // row is re-read so its existing COMMAND_ID is returned. Any other code
                        // propagates.
                        if (errorCode == 1001) {
                            profileLogger.log(Level.WARNING, "DeviceCommand Seems to be already added by another Transaction, So gracefully handle the Exception", exp);
                            dataObject = SyMUtil.getPersistence().get(sQuery);
                        } else {
                            throw exp;
                        }
                    }
                }
                commandID = (Long) dataObject.getFirstValue("MdCommands", "COMMAND_ID");
                return commandID;
            }
            return -1L;
        } catch (DataAccessException exp) {
            profileLogger.log(Level.WARNING,"Exception While adding Command {0}",exp);
            throw exp;
        }
    }
    
    /**
     * Converts each Properties entry back into a DeviceCommand, with dynamicVariable parsed by
     * Boolean.valueOf, so only "true" in any case gives true. Each command is saved immediately by
     * addCommand, but the MdCollectionCommand link rows are gathered and added in one call after
     * the loop. An exception anywhere is only logged: commands saved so far stay, while none of
     * the links are written. An empty list writes nothing.
     */
    public void addCollectionCommand(Long collectionID, List collectionMetaDataList) {
        logger.log(Level.INFO, "addCollectionCommand(): collectionID:",collectionID);
        logger.log(Level.INFO, "addCollectionCommand(): collectionMetaDataList:",collectionMetaDataList);
        try {
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            for (int i = 0; i < collectionMetaDataList.size(); i++) {
                Properties collectionMetaData = (Properties) collectionMetaDataList.get(i);
                String commandUUID = (String) collectionMetaData.get("commandUUID");
                String commandFilePath = (String) collectionMetaData.get("commandFilePath");
                String commandType = (String) collectionMetaData.get("commandType");
                Boolean dynamicVariable = Boolean.valueOf((String)collectionMetaData.get("dynamicVariable"));
                DeviceCommand command = new DeviceCommand();
                command.commandUUID = commandUUID;
                command.commandFilePath = commandFilePath;
                command.commandType = commandType;
                command.commandDataType = BMP_COMMAND_DATA_TYPE;
                command.dynamicVariable = dynamicVariable;
                Long commandID = addCommand(command);

                Row collectionCommandRow = new Row("MdCollectionCommand");
                collectionCommandRow.set("COLLECTION_ID", collectionID);
                collectionCommandRow.set("COMMAND_ID", commandID);
                dataObject.addRow(collectionCommandRow);
            }
            if (!dataObject.isEmpty()) {
                SyMUtil.getPersistence().add(dataObject);
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE,"Exception in addCollectionCommand", exp);
        }
    }
    
    @Override
    public void addorUpdateCollectionMetaData(Long collectionId, String collectionPath, String domainNBName) throws SyMException {
        SYMConfigUtil.addorUpdateCollectionMetaData(collectionId, collectionPath, domainNBName);
    }

    /**
     * Every ConfigOperations method from here to moveCollectionsToTrash throws
     * UnsupportedOperationException on each call.
     */
    @Override
    public Properties persistAndDeployCollection(Properties collectionProps) throws SyMException {
       throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Properties persistModifiedCollection(Properties collectionProps) throws SyMException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Properties persistAndDeployModifiedCollection(Properties collectionProps) throws SyMException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Properties deployCollection(Long collectionId, String userName) throws SyMException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Properties deleteCollection(Long collectionId) throws SyMException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Properties suspendCollection(Long collectionId) throws SyMException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Properties suspendCollection(Long collectionId, Long userID) throws SyMException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Properties resumeCollection(Long collectionId, Long userID) throws SyMException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Properties resumeCollection(Long collectionId) throws SyMException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void moveCollectionsToTrash(List<Long> collectionIds, Long userID) throws SyMException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * Creates or modifies the modern collection for this collection and records the
     * mapping in the collectionDO.
     * 
     * <params> collectionDO, CUSTOMER_ID, collectionId, LAST_MODIFIED_BY, Label, encoded_data, old_collectionId </params>
     */
    
    @Override
    public Properties persistCollectioninMDM(Properties collectionProps) throws SyMException {
        
        // Reads the legacy id from the Collection row of the supplied data object and asks
        // createNewCollectionFromModernForAdd for the modern collection. The response's profile_id
        // is copied into collectionProps. Any failure, including a missing collectionDO, is logged
        // and replaced by SyMException 1002 with a generic message, so the original cause only
        // appears in the log.
        try {
            WritableDataObject collnDO = (WritableDataObject) collectionProps.get("collectionDO");           
        Object collnID = collnDO.getRow("Collection").get("COLLECTION_ID");
        Long mdmCollnID = null;        
            JSONObject response = createNewCollectionFromModernForAdd(collectionProps);
            // The key becomes "collection_id"; getLong throws if the response lacks it.
            mdmCollnID = response.getLong("COLLECTION_ID".toLowerCase());
            collectionProps.put("profile_id", response.getLong("profile_id"));
            // The search runs over rows already held in collnDO, not a fresh database read, so the
            // mapping row must have been loaded into that object to be updated rather than added.
            Row row = collnDO.getRow("CollectionToModernCollection", new Criteria(Column.getColumn("CollectionToModernCollection", "COLLECTION_ID"), collnID, 0));
            if(row == null){
                row =   new Row("CollectionToModernCollection");   
                row.set("COLLECTION_ID", collnID);
                row.set("MODERN_COLLECTION_ID",mdmCollnID);
                row.set("OPERATION_TYPE",100);
                row.set("SOURCE_TYPE",100);
                collnDO.addRow(row);                                  
                }
                else
                {
                row.set("MODERN_COLLECTION_ID",mdmCollnID);
                row.set("OPERATION_TYPE",100);
                row.set("SOURCE_TYPE",100);
                collnDO.updateRow(row);   
                }
            
            // Writes the added or updated mapping row together with any other pending changes held
            // in collnDO.
            DataAccess.update(collnDO);       
     

            logger.log(Level.INFO,"[Modern] [Configuration][legacy] : Added row for legacy to modern colleciton in DO");
        
        
        
        return collectionProps;
        
        } catch (Exception e) {
           logger. log(Level.WARNING,"[Modern] [Configuration][legacy]  : Creating modern Collection has Failed. reason 1. MDMAI failure, 2. Improper data sent" );
           logger.log(Level.WARNING, "Exception Trace", e);
            throw new SyMException(1002, new Throwable("Error in PreHandler"));
            
        }
       
        
        
    }     
    
    
  /**
   * Builds a request with msg_header.filters holding customer_id and user_id, and a msg_body with
   * profile_name, platform_type 1 and payloads.ioscustomprofiles as a one-element array holding
   * macPayload.
   */
  private JSONObject getMDMAPIJSONForPosting(String profileName,Long customerID , Long userID , JSONObject macPayload ) throws Exception
  { 
      
      JSONObject jsonObject = new JSONObject();
      JSONObject header = new JSONObject();
      JSONObject body = new JSONObject();
      JSONObject filter = new JSONObject();
      filter.put("customer_id", customerID );
      filter.put("user_id", userID );
      header.put("filters", filter);
      
      // A millisecond suffix is appended to the name; for example, label "Wifi" at clock 1234
      // gives "Wifi_1234".
      body.put("profile_name",profileName+"_"+System.currentTimeMillis());
      jsonObject.put("msg_body", body);
      jsonObject.put("msg_header", header);
      
      JSONObject payloads= new JSONObject();
      body.put("payloads", payloads);
      JSONArray payArray= new JSONArray();
      payArray.put(macPayload);
      
      payloads.put("ioscustomprofiles", payArray);
      body.put("platform_type", 1);
      return jsonObject;
      
  }
         
  /**
   * Sends the Mac payload either inline (encoded_data) or as the mac_profile_data.xml path in the
   * collection directory, always with allow_existing_payload true. It modifies the modern
   * collection mapped from old_collectionId when that key is present, and creates a new one
   * otherwise. It then publishes the resulting profile and returns the create or modify response,
   * not the publish response.
   */
  private JSONObject createNewCollectionFromModernForAdd(Properties collectionProps) throws Exception{
        Long customerID = (Long) collectionProps.get("CUSTOMER_ID");
        Long collnId = (Long) collectionProps.get("collectionId");
        Long userID = (Long) collectionProps.get("LAST_MODIFIED_BY");
        String label = (String) collectionProps.get("Label");
        String fileName = BSPMetaDataUtil.getInstance().getCollnDirFullPath(customerID, collnId) + File.separator +MAC_DATA_XML;
  
                JSONObject payload = new JSONObject();
                if(collectionProps.get("encoded_data")!=null) {
                    payload.put("encoded_data",collectionProps.get("encoded_data"));
                }
                else {
                    payload.put("custom_profile_file_path", fileName);
                }
                payload.put("allow_existing_payload", true);

                JSONObject mdmAPIJSON = getMDMAPIJSONForPosting(label, customerID, userID, payload);
                JSONObject response = null;   

                if(collectionProps.containsKey("old_collectionId")){
                    // The previous legacy collection is translated to its modern id through
                    // CollectionToModernCollection, and that id is added to the body as
                    // collection_id for the modify call.
                    Long oldCollnId = (Long) DBUtil.getValueFromDB("CollectionToModernCollection", "COLLECTION_ID", collectionProps.get("old_collectionId"), "MODERN_COLLECTION_ID");
                    mdmAPIJSON.getJSONObject("msg_body").put("COLLECTION_ID".toLowerCase(), oldCollnId);
                    response = DCApiFactoryProvider.getDCModernMgmtAPI().configurationListener(ConfigurationAction.MODIFY_MODERN_COLLECTION, mdmAPIJSON);
                }else{
                    response = DCApiFactoryProvider.getDCModernMgmtAPI().configurationListener(ConfigurationAction.CREATE_MODERN_COLLECTION, mdmAPIJSON);
                }
            
                // profile_id is read before the success check, so a response without it throws a
                // JSONException here.
                Long profileId = response.getLong("profile_id");
                try{
                // A missing isSuccessfull flag counts as failure. The SyMException thrown here is
                // caught by the catch below and rethrown wrapped in another SyMException 1002.
                if(!response.optBoolean("isSuccessfull",false)){
                    throw new SyMException(1002, new Throwable("MDM Collection Creation Failed"));
                    }
                }catch(Exception ex){
                    throw new SyMException(1002, ex);
                }

                /* -------- Publish the created profile --------*/
                JSONObject jsonObject = new JSONObject();
                // The publish request carries only a header: filters with customer_id and user_id,
                // and a resource_identifier naming the new profile_id.
                JSONObject header = new JSONObject();
                JSONObject resourceIdentifier = new JSONObject();
                JSONObject filter = new JSONObject();
                filter.put("CUSTOMER_ID".toLowerCase(), customerID);
                filter.put("USER_ID".toLowerCase(), userID);
                header.put("filters", filter);
                // JSONObject.put returns the same object, so resource_identifier becomes
                // {"profile_id": profileId}.
                header.put("resource_identifier", resourceIdentifier.put("profile_id", profileId));
                jsonObject.put("msg_header", header);
                // The publish call's return value is ignored; an exception it throws propagates to
                // persistCollectioninMDM, which then rolls nothing back on the modern side.
                DCApiFactoryProvider.getDCModernMgmtAPI().configurationListener(ConfigurationAction.PUBLISH_MODERN_COLLECTION, jsonObject);
                return response;
            
    }
}
