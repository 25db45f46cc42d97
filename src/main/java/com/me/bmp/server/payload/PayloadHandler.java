/*
 * Builds device command payloads for profile install and removal, asset scans and agent installs,
 * and writes them to files. The install and remove paths first pick a request type from the
 * PayloadType of each PayloadContent entry. They then create a CommandPayload, attach the request
 * data, and set a collection-based command UUID, the profile scope read from the database and the
 * platform type. Last, they write the serialized command to the given path. For removal,
 * changeToRemoveProfilePayload rewrites the caller's payload in place before it is attached, and
 * getProfilePayloadData returns configuration payloads keyed "1" and "2" instead of writing a
 * file.
 */
package com.me.bmp.server.payload;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.config.BMPConfigUtil;
import com.me.bmp.server.config.BMPProfileUtil;
import com.me.bmp.server.profiles.BSPProfileHandler;
import com.me.bmp.server.transform.DO2IOSPayloadHandler;
import com.me.bmp.server.transform.DO2PayloadHandler;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayloadHandler {

    private static PayloadHandler pHandler = null;
    private Logger logger = Logger.getLogger("BMPConfigurationLogger");
    /**
     * Both loggers use the same name, so messages sent through either one go to the same log.
     */
    public Logger mdmLogger = Logger.getLogger("BMPConfigurationLogger");

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static PayloadHandler getInstance() {
        if (pHandler == null) {
            pHandler = new PayloadHandler();
        }
        return pHandler;
    }

    /**
     * Uses the request type as the initial command UUID as well; the profile paths call
     * setCommandUUID again with the collection.
     */
    public CommandPayload createCommandPayload(String requestType) throws JSONException {
        CommandPayload commandPayload = new CommandPayload();
        commandPayload.setRequestType(requestType);
        commandPayload.setCommandUUID(requestType);
        return commandPayload;
    }

    /**
     * Only the AssetScan request type and command UUID are set here; the command carries no
     * request data, collection or platform.
     */
    public CommandPayload createAssetScanCommand() throws JSONException {
        CommandPayload commandPayload = createCommandPayload("AssetScan");
        mdmLogger.log(Level.INFO, "AssetScan Command has been created successfully");
        mdmLogger.log(Level.FINE, "{0} Command Payload Data : {1}", new Object[]{"AssetScan", commandPayload.toString()});
        return commandPayload;
    }

    public CommandPayload createBSPAgentInstallCommand() {
        CommandPayload commandPayload = createCommandPayload("InstallAgent");
        logger.log(Level.INFO, "{0} Command has been created successfully", new Object[]{"InstallAgent"});
        logger.log(Level.FINE, "{0} Command Payload Data : {1}", new Object[]{"InstallAgent", commandPayload.toString()});
        return commandPayload;
    }

    /**
     * Requires a non-null collectionID. The caller's payloads object is changed in place by
     * changeToRemoveProfilePayload and then attached as request data, so the caller sees its
     * content values replaced.
     */
    public CommandPayload createRemoveProfileCommand(JSONObject payloads, Long collectionID) throws JSONException, SyMException, DataAccessException {
        String requestType = "RemoveProfile";
        if (payloads.has("PayloadContent")) {
            JSONArray payloadJSONArray = payloads.getJSONArray("PayloadContent");
            // Each entry overwrites requestType when its PayloadType matches one of three
            // configured labels, ignoring case, so the last matching entry decides and
            // non-matching entries leave the value alone. For example, entries matching labels
            // 64950 and then 64960 give RemoveBlockExe, and a payload without PayloadContent keeps
            // RemoveProfile.
            for (int i = 0; i < payloadJSONArray.length(); i++) {
                JSONObject temp = payloadJSONArray.getJSONObject(i);
                String payloadType = temp.getString("PayloadType");
                if (payloadType.equalsIgnoreCase(BMPConfigUtil.getConfigLabel(64950))) {
                    requestType = "RemoveWebFilter";
                } else if (payloadType.equalsIgnoreCase(BMPConfigUtil.getConfigLabel(64800))) {
                    requestType = "RemoveDownloadsFilter";
                } else if (payloadType.equalsIgnoreCase(BMPConfigUtil.getConfigLabel(64960))) {
                    requestType = "RemoveBlockExe";
                }
            }
        }
        CommandPayload commandPayload = createCommandPayload(requestType);
        // Runs after the request type is chosen, but it only rewrites values under each entry's
        // type key, so PayloadType and the chosen type are unaffected.
        changeToRemoveProfilePayload(payloads);
        commandPayload.setRequestData(payloads);
        // Replaces the request-type UUID set by createCommandPayload; collection 1001 gives
        // "RemoveProfile;Collection=1001".
        commandPayload.setCommandUUID("Collection=" + collectionID.toString());
        BMPProfileUtil instance = BMPProfileUtil.getInstance();
        BSPProfileHandler.getInstance();
        // The platform comes from the profile linked to the collection; a result of -1 is replaced
        // by 3, so setPlatform never receives -1.
        int platform = instance.getPlatformType(BSPProfileHandler.getProfileIDFromCollectionID(collectionID));
        if (platform == -1) {
            platform = 3;
        }
        commandPayload.setPlatform(platform);
        logger.log(Level.INFO, "RemoveProfile Command has been created successfully");
        logger.log(Level.FINE, "{0} Command Payload Data : {1}", new Object[]{"RemoveProfile", commandPayload.toString()});
        return commandPayload;
    }

    /**
     * Returns the SCOPE of the Profile row reached from the collection through
     * ProfileToCollection, or 0 when the query yields no Profile row.
     */
    public Integer getProfileScopeForCollection(Long collectionId) throws DataAccessException {
        SelectQuery sQuery = new SelectQueryImpl(new Table("Collection"));
        Join profileToCollectionJoin = new Join("Collection", "ProfileToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2);
        Join profileJoin = new Join("ProfileToCollection", "Profile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 2);
        sQuery.addJoin(profileToCollectionJoin);
        sQuery.addJoin(profileJoin);
        sQuery.addSelectColumn(new Column(null, "*"));
        sQuery.setCriteria(new Criteria(new Column("Collection", "COLLECTION_ID"), collectionId, 0));
        DataObject dobject = BSPUtil.getPersistence().get(sQuery);
        Row row = dobject.getRow("Profile");
        Integer scope = 0;
        if (row != null) {
            scope = (Integer) row.get("SCOPE");
        }
        return scope;
    }

    /**
     * Writes an install command for the collection to profileFilePath and returns its command
     * UUID, or null if a step fails before the UUID is read. Unlike the removal path, the request
     * data is attached unchanged. Exceptions are not thrown: they are logged, and a one-line
     * Policy_Publish record carries the exception message as its status.
     */
    public String generateProfile(Long collectionID, String profileFilePath, JSONObject payloadJSON) {
        String commandUUID = null;
        try {
            String requestType = "InstallProfile";
            logger.log(Level.INFO, "Profile payloadData for collection ID -- {0} \n\n{1}", new Object[]{collectionID, payloadJSON});
            if (payloadJSON.has("PayloadContent")) {
                JSONArray payloadJSONArray = payloadJSON.getJSONArray("PayloadContent");
                // Uses the same last-match selection as createRemoveProfileCommand, with Install
                // request types; if no entry matches, the type stays InstallProfile.
                for (int i = 0; i < payloadJSONArray.length(); i++) {
                    JSONObject temp = payloadJSONArray.getJSONObject(i);
                    String payloadType = temp.getString("PayloadType");
                    if (payloadType.equalsIgnoreCase(BMPConfigUtil.getConfigLabel(64950))) {
                        requestType = "InstallWebFilter";
                    } else if (payloadType.equalsIgnoreCase(BMPConfigUtil.getConfigLabel(64800))) {
                        requestType = "InstallDownloadsFilter";
                    } else if (payloadType.equalsIgnoreCase(BMPConfigUtil.getConfigLabel(64960))) {
                        requestType = "InstallBlockExe";
                    }
                }
            }
            // The private createCommandPayLoad sets the request type and the initial UUID exactly
            // as createCommandPayload does.
            CommandPayload commandPayload = createCommandPayLoad(requestType);
            commandPayload.setRequestData(payloadJSON);
            commandPayload.setCommandUUID("Collection=" + collectionID.toString());
            commandPayload.setScope(getProfileScopeForCollection(collectionID));
            BMPProfileUtil instance = BMPProfileUtil.getInstance();
            BSPProfileHandler.getInstance();
            int platform = instance.getPlatformType(BSPProfileHandler.getProfileIDFromCollectionID(collectionID));
            if (platform == -1) {
                platform = 3;
            }
            commandPayload.setPlatform(platform);
            // The UUID is read before the file write, so a failure while writing or logging below
            // still returns it, even though the catch block runs.
            commandUUID = commandPayload.getCommandUUID();
            String property = commandPayload.getPayloadJSON().toString();
            // The whole command JSON is written with getBytes(), which uses the platform default
            // charset.
            ApiFactoryProvider.getFileAccessAPI().writeFile(profileFilePath, property.getBytes());
            // One success record is logged per payload entry, and only after the file write
            // succeeded; an exception here ends the loop and leads to a single failure record for
            // the collection.
            if (payloadJSON.has("PayloadContent")) {
                JSONArray payloadJSONArray = payloadJSON.getJSONArray("PayloadContent");
                for (int i = 0; i < payloadJSONArray.length(); i++) {
                    JSONObject templogData = new JSONObject();
                    templogData.put("Collection ID", collectionID);
                    JSONObject tempPayload = payloadJSONArray.getJSONObject(i);
                    templogData.put("Status", "success");
                    BMPConfigUtil.sLogPayloadSpecific(tempPayload.getString("PayloadType"), tempPayload, templogData, "Policy_Publish");
                }
            }
            logger.log(Level.INFO, "Profile file {0} has been generated successfully", profileFilePath);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting generateProfile ", ex);
            JSONObject tempErlogData = new JSONObject();
            tempErlogData.put("Collection ID", collectionID);
            tempErlogData.put("Status", ex.getMessage());
            SecurityOneLineLogger.log("Browser_Security", "Policy_Publish",
                    String.valueOf(tempErlogData), Level.INFO);
        }
        return commandUUID;
    }

    private CommandPayload createCommandPayLoad(String requestType) throws JSONException {
        CommandPayload commandPayload = new CommandPayload();
        commandPayload.setRequestType(requestType);
        commandPayload.setCommandUUID(requestType);
        return commandPayload;
    }

    /**
     * Returns key "1" holding the generic configuration payload as a JSON string and, for MDM
     * profiles, key "2" holding the same configurations as an XML property list. On SyMException
     * or DataAccessException the error is logged and whatever keys were already added are
     * returned, possibly none; other exceptions propagate.
     */
    public JSONObject getProfilePayloadData(Long profileID, Long collectionID) {
        JSONObject jsonObject = new JSONObject();
        String toXMLPropertyList = null;
        try {
            DataObject dataObject = BSPProfileHandler.getCollection(collectionID);
            List configDOList = BMPConfigUtil.getConfigurations(collectionID);
            DO2PayloadHandler handler = new DO2PayloadHandler();
            DO2IOSPayloadHandler ioshandler = new DO2IOSPayloadHandler();
            ConfigurationPayload cfgPayload = handler.createPayload(dataObject, configDOList);
            toXMLPropertyList = cfgPayload.getPayloadJSON().toString();
            jsonObject.put("1", toXMLPropertyList);
            if (BMPProfileUtil.getInstance().isMDMProfile(profileID)) {
                IOSConfigurationPayload cfgIOSPayload = ioshandler.createPayload(dataObject, configDOList);
                toXMLPropertyList = cfgIOSPayload.getPayloadDict().toXMLPropertyList();
                // The %profileId% placeholders are filled with the collection ID, so for
                // collection 1001 each one becomes 1001. Neither the pattern nor a numeric ID
                // contains regex or replacement metacharacters, so replaceAll replaces the text
                // literally.
                toXMLPropertyList = toXMLPropertyList.replaceAll("%profileId%", collectionID.toString());
                jsonObject.put(String.valueOf(2), toXMLPropertyList);
            }
        } catch (SyMException | DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception ", ex);
        }
        return jsonObject;
    }

    /**
     * Builds the removal command, which also rewrites payloads in place, and writes its toString
     * form to profileFileName. The UUID is captured right after the command is built, so a later
     * failure in scope lookup or writing still returns it, while failures before that return null;
     * exceptions are only logged.
     */
    public String generateRemoveProfile(JSONObject payloads, Long collectionID, String profileFileName) {
        String commandUUID = null;
        try {
            CommandPayload commandPayload = createRemoveProfileCommand(payloads, collectionID);
            commandUUID = commandPayload.getCommandUUID();
            commandPayload.setScope(getProfileScopeForCollection(collectionID));
            String toXMLPropertyList = commandPayload.toString();
            ApiFactoryProvider.getFileAccessAPI().writeFile(profileFileName, toXMLPropertyList.getBytes());
            logger.log(Level.INFO, "Profile file {0} has been generated successfully", profileFileName);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception  ", exp);
        }
        return commandUUID;
    }

    /**
     * Writes the given string unchanged in the platform default charset; no command is built, and
     * failures are only logged.
     */
    public void generateMacDataForCollection(String payloads, String profileFileName) {
        try {
            ApiFactoryProvider.getFileAccessAPI().writeFile(profileFileName, payloads.getBytes());
            logger.log(Level.INFO, "Profile file {0} has been generated successfully", profileFileName);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception  ", exp);
        }
    }

    /**
     * Expects PayloadContent to be an array whose entries each hold an object under the key named
     * by their own PayloadType. A missing key ends the loop at that entry and logs the error, so
     * earlier entries stay rewritten and later ones are left as they were.
     */
    public void changeToRemoveProfilePayload(JSONObject payloadData) {
        try {
            JSONArray tempJSON = payloadData.getJSONArray("PayloadContent");
            for (int i = 0; i < tempJSON.length(); i++) {
                JSONObject json = tempJSON.getJSONObject(i);
                String payloadType = json.getString("PayloadType");
                JSONObject jsontemp = json.getJSONObject(payloadType);
                // Every value, including those one level down in nested objects, is set to "-1"
                Iterator<?> iter = jsontemp.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    // Nested objects keep their keys but get "-1" values, so anything two levels
                    // down is replaced by the string; arrays and plain values at the first level
                    // become "-1" directly. For example, {"a":1,"b":{"c":{"d":2}}} becomes
                    // {"a":"-1","b":{"c":"-1"}}.
                    if (jsontemp.get(key) instanceof JSONObject) {
                        JSONObject jsontemp1 = jsontemp.getJSONObject(key);
                        Iterator<?> iter1 = jsontemp1.keys();
                        while (iter1.hasNext()) {
                            String key1 = (String) iter1.next();
                            jsontemp1.put(key1, "-1");
                        }
                    } else {
                        jsontemp.put(key, "-1");
                    }
                }
                // These puts store the same objects back; the edits were already made in place on
                // them.
                json.put(payloadType, jsontemp);
                tempJSON.put(i, json);
            }
        } catch (Exception ex) {
            Logger.getLogger("BMPProfileConfigLogger").log(Level.SEVERE, null, ex);
        }
    }
}
