/*
 * Builds, saves and publishes browser add-on management settings for a configuration collection.
 * Saving starts in addManageAddOnPayload, which fills rows in the DataObject passed under the key
 * data_object and hands off to the Chrome, IE or Firefox policy writer and to the native host
 * handler. getAddOnSettings reads that same DataObject back into lower-case keyed JSON and uses
 * the two query helpers to turn binary ids into names. Publishing starts in publishAddOnProfile,
 * which links the profile to the collection and then calls createAddOnJSONFile.
 * addManageAddOnCommand then builds install and remove payloads from getManageAddOnDetails, writes
 * them as two files and registers them as collection commands. createAddOnJSONFile must run before
 * addManageAddOnCommand, because the latter reads the addon_profile_url key that the former puts
 * into the shared details object.
 */
package com.me.bmp.server.addonmanagement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.server.mdm.command.DeviceCommand;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.binaries.BinaryHandler;
import com.me.bmp.server.command.BMPCommandRepository;
import com.me.bmp.server.config.BMPConfigHandler;
import com.me.bmp.server.config.BMPConfigUtil;
import com.me.bmp.server.config.BMPProfileConfigHandler;
import com.me.bmp.server.constants.BMPProfileConstant;
import com.me.bmp.server.nativehosts.NativeHostsHandler;
import com.me.bmp.server.profiles.BSPProfileHandler;
import com.me.bmp.server.util.BSPMetaDataUtil;
import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Its only fields are the two payload file names and a logger; all other state travels in the
 * JSONObject and DataObject handed to each method.
 */
public class AddOnManagementHandler {

    /**
     * File name of the install command payload. addManageAddOnCommand uses it both for the file it
     * writes and for the commandFilePath it registers, so those two paths match.
     */
    private static String installAddOnFile = "collections.json";
    /**
     * Name of the removal payload, written beside the install file in the same collection
     * directory.
     */
    private static String removeAddOnFile = "remove_collections.json";
    /**
     * Only the two query helpers write to this logger, when a query fails or a close fails.
     */
    Logger logger = Logger.getLogger("BMPProfileAPILogger");

    /**
     * Publishes the add-on profile of one collection. Any exception is recorded as the Status of
     * the payload log and then thrown on to the caller.
     * That includes the APIException raised when nothing is configured. The log entry is written
     * in every case.
     */
    public void publishAddOnProfile(JSONObject addOnDetails) throws Exception {
        // Collects the collection id and the Status outcome that the finally block logs, whether
        // the publish succeeded or threw.
        JSONObject logData = new JSONObject();
        // Receives the payload array once it has been built; if an earlier step throws, it is
        // logged empty.
        JSONObject addonDetailsSlog = new JSONObject();
        try {
            Long collectionID = null;
            Long profileID = null;
            int platformType = -1;
            Long modifiedUserID = null;
            // These casts assume the caller stored Long values; an Integer under any of these keys
            // raises ClassCastException, which the catch records and rethrows.
            collectionID = (Long) addOnDetails.get("COLLECTION_ID");
            profileID = (Long) addOnDetails.get("PROFILE_ID");
            modifiedUserID = (Long) addOnDetails.get("LAST_MODIFIED_BY");

            JSONObject profileMap = new JSONObject();
            profileMap.put("PROFILE_ID", profileID);
            profileMap.put("LAST_MODIFIED_BY", modifiedUserID);
            // The id returned here replaces profileID and is the one linked to the collection.
            profileID = BSPProfileHandler.addOrUpdateProfile(profileMap);
            logData.put("Collection ID", collectionID);
            // Runs before getManageAddOnDetails, which finds its collection through
            // getRecentProfileCollectionID from the input PROFILE_ID, not from COLLECTION_ID.
            BSPProfileHandler.addOrUpdateRecentPublishedProfileToCollection(profileID, collectionID);
            // This copy of the payload only feeds the payload log; addManageAddOnCommand builds
            // its own. It throws the APIException when the merged configurations are empty, which
            // stops the publish before any file is written.
            JSONArray addonDetailsArray = getManageAddOnDetails(addOnDetails);
            addonDetailsSlog.put("payloadDetailsArray", addonDetailsArray);
                //Creating Add On related JSON File
                createAddOnJSONFile(addOnDetails);

                // Needs the addon_profile_url key set by createAddOnJSONFile just above; without
                // that key, getString throws JSONException.
                addManageAddOnCommand(addOnDetails);
                // Reached only after both command files are written and registered, so a failure
                // in addManageAddOnCommand leaves the status untouched by this call.
                BSPProfileHandler.addOrUpdateProfileCollectionStatus(collectionID, 110);
                // Passes the current time in whole seconds; for example, 1700000000123 ms becomes
                // 1700000000.
                BMPConfigHandler.addOrUpdateProfileCollectionStatus(collectionID, (System.currentTimeMillis() / 1000L), 0L);
                logData.put("Status", "success");

        } catch (Exception e) {
            // Only the message is recorded. With org.json, putting a null message removes the
            // Status key rather than storing null.
            logData.put("Status", e.getMessage());
            throw e;
        } finally {
            // addonDetailsSlog is still empty here when the failure came before the payload array
            // was built.
            BMPConfigUtil.sLogPayloadSpecific("ADD_ON_MANAGEMENT", addonDetailsSlog, logData, "Policy_Publish");
        }
    }

    /**
     * Resolves the collection's absolute and relative directories from CUSTOMER_ID and
     * COLLECTION_ID, and getLong throws if either key is missing. The paths are stored back into
     * addOnDetails, which is also returned. addon_profile_url receives the absolute directory that
     * addManageAddOnCommand writes under; url and addon_json_url both receive the relative path.
     * The files themselves are written later, by addManageAddOnCommand.
     */
    public JSONObject createAddOnJSONFile(JSONObject addOnDetails) throws Exception {
        String bmpProfileDir = BSPMetaDataUtil.getInstance().getCollnDirFullPath(addOnDetails.getLong("CUSTOMER_ID"), addOnDetails.getLong("COLLECTION_ID"));
        String bmpProfileRelativeDirPath = BSPMetaDataUtil.getInstance().getCollnDirRelPath(addOnDetails.getLong("CUSTOMER_ID"), addOnDetails.getLong("COLLECTION_ID"));
        String url = bmpProfileRelativeDirPath;
        String fileName = bmpProfileDir + File.separator + installAddOnFile;
        addOnDetails.put("url", url);
        addOnDetails.put("addon_profile_url", bmpProfileDir);
        addOnDetails.put("addon_json_url", url);
        return addOnDetails;
    }

    /**
     * Produces an install payload and a remove payload for one collection, both sharing the
     * RequestData built from getManageAddOnDetails. Each payload is written as JSON to the
     * collection directory and also described by a Properties entry. Both entries go into one list
     * handed to addCollectionCommand, install first, then remove.
     */
    private void addManageAddOnCommand(JSONObject routerDetails) throws Exception {

        DeviceCommand installManageAddOns = new DeviceCommand();
        JSONObject installManageAddOnJSON = new JSONObject();
        JSONObject removeManageAddOnJSON = new JSONObject();
        JSONObject command = new JSONObject();
        JSONObject responseData = new JSONObject();
        // Computed once and reused by both commands, so the remove payload carries the same add-on
        // list as the install payload.
        responseData.put("PayloadContent", getManageAddOnDetails(routerDetails));
        installManageAddOns.commandType = "InstallAddOnManagement";
        installManageAddOns.commandFilePath = routerDetails.getString("addon_profile_url") + File.separator + installAddOnFile;
        // The UUID is the type, then ;Collection=, then the id. For example, collection 42 gives
        // InstallAddOnManagement;Collection=42, so a collection's install UUID is the same on
        // every publish.
        installManageAddOns.commandUUID = installManageAddOns.commandType + ";Collection=" + routerDetails.getLong("COLLECTION_ID");
        Properties installAddOnProperties = new Properties();
        List metaDataList = new ArrayList();
        installAddOnProperties.setProperty("commandUUID", installManageAddOns.commandUUID);
        installAddOnProperties.setProperty("commandType", installManageAddOns.commandType);
        installAddOnProperties.setProperty("commandFilePath", installManageAddOns.commandFilePath);
        // Stored as the string false, since Properties values are Strings.
        installAddOnProperties.setProperty("dynamicVariable", String.valueOf(Boolean.FALSE));
        metaDataList.add(installAddOnProperties);

        // The JSON payload mirrors the properties: a CommandUUID plus a Command whose RequestType
        // equals commandType and whose RequestData holds PayloadContent.
        command.put("RequestType", installManageAddOns.commandType);
        command.put("RequestData", responseData);
        installManageAddOnJSON.put("CommandUUID", installManageAddOns.commandUUID);
        installManageAddOnJSON.put("CommandVersion", "1.0");
        installManageAddOnJSON.put("Command", command);

        //Initialising the Add-on Management Remove JSON parameters
        DeviceCommand removeManageAddOns = new DeviceCommand();
        Properties removeAddOnProperties = new Properties();
        removeManageAddOns.commandFilePath = routerDetails.getString("addon_profile_url") + File.separator + removeAddOnFile;
        removeManageAddOns.commandType = "RemoveAddOnManagement";
        removeManageAddOns.commandUUID = removeManageAddOns.commandType + ";Collection=" + routerDetails.getLong("COLLECTION_ID");
        removeAddOnProperties.setProperty("commandUUID", removeManageAddOns.commandUUID);
        removeAddOnProperties.setProperty("commandType", removeManageAddOns.commandType);
        removeAddOnProperties.setProperty("commandFilePath", removeManageAddOns.commandFilePath);
        removeAddOnProperties.setProperty("commandFilePath", removeManageAddOns.commandFilePath);
        removeAddOnProperties.setProperty("dynamicVariable", String.valueOf(Boolean.FALSE));
        metaDataList.add(removeAddOnProperties);
        removeManageAddOnJSON.put("CommandUUID", removeManageAddOns.commandUUID);
        removeManageAddOnJSON.put("CommandVersion", "1.0");
        // A fresh object is needed here; changing the earlier one would also change the install
        // payload, which still holds a reference to it.
        command = new JSONObject();
        command.put("RequestType", "RemoveAddOnManagement");
        command.put("RequestData", responseData);
        removeManageAddOnJSON.put("Command", command);

        //Writing the Creation and Removal payloads in the Add-on Management
        ApiFactoryProvider.getFileAccessAPI().writeFile(routerDetails.getString("addon_profile_url") + File.separator + installAddOnFile, installManageAddOnJSON.toString().getBytes());
        // Both payloads are serialized with getBytes() in the platform default charset. If a write
        // throws, addCollectionCommand is not reached.
        ApiFactoryProvider.getFileAccessAPI().writeFile(routerDetails.getString("addon_profile_url") + File.separator + removeAddOnFile, removeManageAddOnJSON.toString().getBytes());

        // Registers both metadata entries against the collection; their commandFilePath values are
        // the paths written just above.
        BMPCommandRepository.getInstance().addCollectionCommand(routerDetails.getLong("COLLECTION_ID"), metaDataList);
    }

    /**
     * Builds one JSON payload for each AddOnManagement row in the collection's merged
     * configurations. Each payload carries TargetBrowser, a Blacklist or Whitelist of binary ids
     * and browser-specific Policies. It may also carry permission lists and native messaging
     * lists, and it always carries NativePermission and AddonsToPin. The collection comes from
     * PROFILE_ID, which optLong reads as 0 when the key is absent.
     */
    private JSONArray getManageAddOnDetails(JSONObject addOnDetails) throws Exception {
        Long collectionId = BSPProfileHandler.getRecentProfileCollectionID(addOnDetails.optLong("PROFILE_ID"));
        List DOList = BMPConfigUtil.getConfigurations(collectionId);
        Iterator DOIterator = DOList.iterator();
        // Every configuration DataObject is merged into this one, so the per-table lookups below
        // see rows from all of them at once.
        DataObject dO = DataAccess.constructDataObject();
        JSONArray payloadArray = new JSONArray();
        while (DOIterator.hasNext()) {
            dO.merge((DataObject) DOIterator.next());
        }

        // The emptiness check chooses between building payloads and throwing the
        // EXPECTATION_FAILED APIException.
        if (dO != null && !dO.isEmpty()) {
            Iterator managedAddOnsItr = dO.getRows("AddOnManagement");
            while (managedAddOnsItr.hasNext()) {
                JSONObject addOnPayloadJSON = new JSONObject();
                Row addOnManagementRow = (Row) managedAddOnsItr.next();
                Long addOnId = (Long) addOnManagementRow.get("ADD_ON_MANAGEMENT_ID");
                // Casting Object to int unboxes through Integer, so these columns must hold
                // Integer values or a ClassCastException ends the whole publish.
                int restrict_addOn = (int) addOnManagementRow.get("RESTRICT_ADD_ON");
                int browser_type = (int)addOnManagementRow.get("BROWSER_TYPE");
                // TargetBrowser starts as the browser name looked up by type and may be replaced
                // below for type 1024.
                addOnPayloadJSON.put("TargetBrowser", DBUtil.getValueFromDB("Browsers", "BROWSER_ID", browser_type, "BROWSER_NAME"));

                // For type 1024 the target becomes the collection's browser list when that list
                // has entries; with an empty list, the single looked-up name stays. org.json
                // stores the List as a JSONArray, and the instanceof test further down relies on
                // that.
                if(browser_type == 1024) {
                    List browserList = BMPProfileConfigHandler.getCollectionBrowsersList(collectionId);
                    if(!browserList.isEmpty()) {
                        addOnPayloadJSON.put("TargetBrowser", browserList);
                    }
                }

                // Binaries are matched by this row's ADD_ON_MANAGEMENT_ID, so each payload lists
                // only its own binaries.
                Criteria binaryCriteria = new Criteria(new Column("AddOnManagementBinaries", "ADD_ON_MANAGEMENT_ID"), addOnId, 0);
                Iterator binariesItr = dO.getRows("AddOnManagementBinaries", binaryCriteria);
                JSONArray binaryArray = new JSONArray();
                while (binariesItr.hasNext()) {
                    Row binaries = (Row) binariesItr.next();
                    JSONObject tempBinary = new JSONObject();
                    tempBinary.put("binary_id", binaries.get("BINARY_ID"));
                    // getBinaryDetails fills tempBinary in place; the payload keeps only its id
                    // field, not the numeric BINARY_ID.
                    new BinaryHandler().getBinaryDetails(tempBinary);
                    String id = tempBinary.getString("id");
                    binaryArray.put(id);
                }
                // A restrict value of 1 sends the list as Blacklist; any other value, 0 included,
                // sends it as Whitelist.
                if (restrict_addOn == 1) {
                    addOnPayloadJSON.put("Blacklist", binaryArray);
                } else {
                    addOnPayloadJSON.put("Whitelist", binaryArray);
                }
                
                JSONObject policies = new JSONObject();
                // The tests below run left to right, so a list-valued TargetBrowser is caught by
                // the instanceof test before any getString call on it.
                Iterator itr=null;
                // Chrome, multi-browser Chromium and type 31 targets use the Chrome policy table
                if (addOnPayloadJSON.get("TargetBrowser") instanceof JSONArray || addOnPayloadJSON.getString("TargetBrowser").equalsIgnoreCase("chrome") || browser_type == 1024 || browser_type == 31) {
                    // Only the first Chrome policy row found is read; with none, Policies stays
                    // empty and no permission list is added.
                    itr = dO.getRows("AddOnManagementChromePolicies", addOnManagementRow);
                    Row chromePolicyRow = null;
                    if (itr.hasNext()) {
                        chromePolicyRow = (Row) itr.next();
                        policies.put("AllowFlash", String.valueOf(chromePolicyRow.get("ALLOW_FLASH")));
                        policies.put("KeepUserInstalledExtensions", String.valueOf(chromePolicyRow.get("USER_INSTALLED_EXTENSION_REMOVE")));
                        int restrict_permission = (int) chromePolicyRow.get("RESTRICT_PERMISSIONS");
                        // Permission rows are selected by PERMISSIONS_ID against the deprecated-id
                        // list and the constant 59, and the loop below also drops any deprecated
                        // id.
                        itr = dO.getRows("ConfiguredAddOnPermissions", new Criteria(new Column("ConfiguredAddOnPermissions", "PERMISSIONS_ID"), BMPProfileConstant.DEPRECATED_PERMISSION_IDS, 9).and(new Criteria(new Column("ConfiguredAddOnPermissions", "PERMISSIONS_ID"), 59, 7)));
                        JSONArray permissions = new JSONArray();
                        while (itr.hasNext()) {
                            Row confPerm = (Row) itr.next();
                            if (!Arrays.stream(BMPProfileConstant.DEPRECATED_PERMISSION_IDS).boxed().anyMatch(id -> id.equals(confPerm.get("PERMISSIONS_ID")))) {
                                // Each permission id is turned into its PERMISSIONS text by a
                                // database lookup, one query per row.
                                permissions.put(DBUtil.getValueFromDB("ExtensionPermissions", "PERMISSIONS_ID", confPerm.get("PERMISSIONS_ID"), "PERMISSIONS"));
                            }
                        }
                        // With no permissions left, neither key is set. Otherwise a restrict value
                        // of 1 selects BlacklistBasedOnPermissions and any other value selects
                        // WhitelistBasedOnPermissions.
                        if (restrict_permission == 1 && permissions.length() > 0) {
                            addOnPayloadJSON.put("BlacklistBasedOnPermissions", permissions);
                        } else if (!(restrict_permission == 1) && permissions.length() > 0) {
                            addOnPayloadJSON.put("WhitelistBasedOnPermissions", permissions);
                        }
                    }
                } else if (addOnPayloadJSON.getString("TargetBrowser").equalsIgnoreCase("firefox")) {
                    // Firefox targets carry only the user-extension policy, with no Flash or
                    // permission settings.
                    itr = dO.getRows("AddOnManagementFirefoxPolicies", addOnManagementRow);
                    Row firefoxPolicyRow = null;
                    if (itr.hasNext()) {
                        firefoxPolicyRow = (Row) itr.next();
                        policies.put("KeepUserInstalledExtensions", String.valueOf(firefoxPolicyRow.get("USER_INSTALLED_EXTENSION_REMOVE")));
                    }
                } else if (addOnPayloadJSON.getString("TargetBrowser").equalsIgnoreCase("Chromium Edge")) {
                    // Edge reads the same Chrome policy table but emits EdgeAllowFlash, and its
                    // row filter uses only the constant 59 test; deprecated ids are still dropped
                    // in the loop.
                    itr = dO.getRows("AddOnManagementChromePolicies", addOnManagementRow);
                    Row chromePolicyRow = null;
                    if (itr.hasNext()) {
                        chromePolicyRow = (Row) itr.next();
                        policies.put("EdgeAllowFlash", String.valueOf(chromePolicyRow.get("ALLOW_FLASH")));
                        policies.put("KeepUserInstalledExtensions", String.valueOf(chromePolicyRow.get("USER_INSTALLED_EXTENSION_REMOVE")));
                        int restrict_permission = (int) chromePolicyRow.get("RESTRICT_PERMISSIONS");
                        itr = dO.getRows("ConfiguredAddOnPermissions", new Criteria(new Column("ConfiguredAddOnPermissions", "PERMISSIONS_ID"), 59, 7));
                        JSONArray permissions = new JSONArray();
                        while (itr.hasNext()) {
                            Row confPerm = (Row) itr.next();
                            if (!Arrays.stream(BMPProfileConstant.DEPRECATED_PERMISSION_IDS).boxed().anyMatch(id -> id.equals(confPerm.get("PERMISSIONS_ID")))) {
                                permissions.put(DBUtil.getValueFromDB("ExtensionPermissions", "PERMISSIONS_ID", confPerm.get("PERMISSIONS_ID"), "PERMISSIONS"));
                            }
                        }
                        if (restrict_permission == 1 && permissions.length() > 0) {
                            addOnPayloadJSON.put("BlacklistBasedOnPermissions", permissions);
                        } else if (!(restrict_permission == 1) && permissions.length() > 0) {
                            addOnPayloadJSON.put("WhitelistBasedOnPermissions", permissions);
                        }
                    }
                }else {
                    // Any remaining target falls through to the IE policy table and reads its
                    // first row.
                    itr = dO.getRows("AddOnManagementIEPolicies");
                    Row iePolicyRow = null;
                    if (itr.hasNext()) {
                        iePolicyRow = (Row) itr.next();
                        policies.put("Enable Browser Extensions", String.valueOf(iePolicyRow.get("ENABLE_BROWSER_EXTENSIONS")));
                        policies.put("Restrict ActiveX Install", String.valueOf(iePolicyRow.get("RESTRICT_ACTIVEX_INSTALL")));
                        policies.put("Remove Run this time button", String.valueOf(iePolicyRow.get("REMOVE_RUN_THIS_TIME")));
                        policies.put("Turn off blocking of outdated ActiveX", String.valueOf(iePolicyRow.get("TURN_OFF_BLOCKING_OF_OUTDATED_ACTIVEX")));
                    }
                }
                addOnPayloadJSON.put("Policies", policies);
                Criteria cri = new Criteria(Column.getColumn("AddOnConfigDataItemRel", "ADD_ON_MANAGEMENT_ID"), addOnId, 0);
                // The AddOnConfigDataItemRel row for this add-on supplies the CONFIG_DATA_ITEM_ID
                // that keys both native messaging tables.
                Long configId = (Long) (dO.getRow("AddOnConfigDataItemRel", cri)).get("CONFIG_DATA_ITEM_ID");
                Criteria configCri = new Criteria(Column.getColumn("NativeMessagingConfigRel", "CONFIG_DATA_ITEM_ID"), configId, 0);
                Row configRow = dO.getRow("NativeMessagingConfigRel", configCri);
                // Stays -1 when no native messaging config exists, and is then sent as
                // NativePermission "-1".
                int permission = -1;
                if (configRow != null) {
                    permission = (int) configRow.get("NATIVE_MESSAGING_PERMISSION");
                    Iterator nativeItr = dO.getRows("NativeMessagingIdRel", new Criteria(Column.getColumn("NativeMessagingIdRel", "CONFIG_DATA_ITEM_ID"), configId, 0));
                    List nativeList = DBUtil.getColumnValuesAsList(nativeItr, "ID");
                    // Lists are added only when host ids exist. Permission 1 gives
                    // NativeMessagingAllowlist, 0 gives NativeMessagingBlocklist, and any other
                    // value adds neither, while NativePermission is still sent.
                    if (nativeList.size() > 0) {
                        JSONArray nativeDetails = new NativeHostsHandler().getNativeHostdetails(nativeList);
                        // Full host details are reduced to their Name values for the payload.
                        List finalList = JSONUtil.convertJSONArraysJSONKeyValuesToList(nativeDetails, "Name");
                        if (permission == 1) {
                            addOnPayloadJSON.put("NativeMessagingAllowlist", finalList);
                        } else if (permission == 0) {
                            addOnPayloadJSON.put("NativeMessagingBlocklist", finalList);
                        }
                    }
                }
                addOnPayloadJSON.put("NativePermission", String.valueOf(permission));

                // Pinned add-ons resolve ids the same way as the main binaries and go out as
                // AddonsToPin, which may be an empty array.
                Criteria pinCri = new Criteria(new Column("AddOnManagementPinnedBinaries", "ADD_ON_MANAGEMENT_ID"), addOnId, 0);
                Iterator addOnPinnedBinariesItr = dO.getRows("AddOnManagementPinnedBinaries", pinCri);
                JSONArray pinnedBinaryArray = new JSONArray();
                while (addOnPinnedBinariesItr.hasNext()) {
                    Row binaryRow = (Row) addOnPinnedBinariesItr.next();
                    JSONObject tempBinary = new JSONObject();
                    tempBinary.put("binary_id", binaryRow.get("BINARY_ID"));
                    new BinaryHandler().getBinaryDetails(tempBinary);
                    String id = tempBinary.getString("id");
                    pinnedBinaryArray.put(id);
                }
                addOnPayloadJSON.put("AddonsToPin", pinnedBinaryArray);
                payloadArray.put(addOnPayloadJSON);
            }
            return payloadArray;
        } else {
            // Its message becomes the Status that publishAddOnProfile records before rethrowing.
            throw new APIException(Response.Status.EXPECTATION_FAILED, null, "No Settings Saved To be Published");
        }
    }
    
    
    /**
     * Writes one add-on configuration into the DataObject held under data_object, either adding
     * new rows or updating existing ones. It returns the same requestJSON, now carrying
     * newAddMore, add_on_management_id and a manage_per_app_id on each ADD_ONS entry. Binary rows
     * missing from the DataObject are added. Rows left out of the request are deleted directly
     * through DataAccess, and only for an existing add-on.
     */
    public JSONObject addManageAddOnPayload(JSONObject requestJSON) throws Exception {
        CustomerInfoUtil.getInstance().getCustomerId();
        DataObject dataItemObject = (DataObject) requestJSON.get("data_object");
        dataItemObject.getFirstValue("ConfigData", "CONFIG_DATA_ID");
        Object add_on_id = requestJSON.get("CONFIG_DATA_ITEM_ID");
        Boolean isNewAddMore = false;
        // A UniqueValueHolder in CONFIG_DATA_ITEM_ID marks a new add-on; any other value means the
        // existing rows are updated. The policy writers read this flag as newAddMore to choose
        // between addRow and updateRow.
        if(add_on_id instanceof UniqueValueHolder){
            isNewAddMore = true;
        }
        requestJSON.put("newAddMore", isNewAddMore);
        int browserType = requestJSON.getInt("BROWSER_TYPE");
        Row addOnRow =null;
        Row addOnConfigRelRow = null;

        Boolean isBrowserChanged = Boolean.valueOf(requestJSON.optBoolean("is_added"));       
        if(isNewAddMore){
            addOnRow = new Row("AddOnManagement");
            addOnConfigRelRow = new Row("AddOnConfigDataItemRel");
        }else{
            addOnRow = dataItemObject.getRow("AddOnManagement");
            addOnConfigRelRow = dataItemObject.getRow("AddOnConfigDataItemRel");
        }
        // Whatever ADD_ON_MANAGEMENT_ID the row holds, whether freshly generated or stored, is
        // copied into requestJSON so the child rows below and the policy writers share it.
        requestJSON.put("add_on_management_id",addOnRow.get("ADD_ON_MANAGEMENT_ID") );
        // RESTRICT_ADDONS, RESTRICT_DOMAINS and BROWSER_TYPE are required; get throws
        // JSONException if any of them is missing.
        addOnRow.set("RESTRICT_ADD_ON", requestJSON.get("RESTRICT_ADDONS"));
		 addOnRow.set("RESTRICT_SITES", requestJSON.get("RESTRICT_DOMAINS"));
		 addOnRow.set("BROWSER_TYPE", requestJSON.get("BROWSER_TYPE"));
		 addOnConfigRelRow.set("ADD_ON_MANAGEMENT_ID", addOnRow.get("ADD_ON_MANAGEMENT_ID"));
                 // Links the add-on row to the config item id from the request; for a new add-on,
                 // this is the same UniqueValueHolder tested above.
                 addOnConfigRelRow.set("CONFIG_DATA_ITEM_ID", add_on_id);
                 
        if(isNewAddMore){
            dataItemObject.addRow(addOnRow);
            dataItemObject.addRow(addOnConfigRelRow);
        }else{
            dataItemObject.updateRow(addOnRow);
            dataItemObject.updateRow(addOnConfigRelRow);
        }
        // The browser policy writers are called from inside this block, so a request without
        // ADD_ONS saves no Chrome, IE or Firefox policy row.
        if(requestJSON.has("ADD_ONS")){
            JSONArray addOns = requestJSON.getJSONArray("ADD_ONS");
            for (int j = 0; j < addOns.length(); j++) {
                JSONObject addOnDetail = addOns.getJSONObject(j);
                Long id = addOnDetail.getLong("BINARY_ID");
                Criteria cr = new Criteria(new Column("AddOnManagementBinaries", "BINARY_ID"), id, 0);
                // An existing binary row is found by BINARY_ID alone; when found, it is kept and
                // its id is reported back.
                Row manageBinaryRow = dataItemObject.getRow("AddOnManagementBinaries", cr);
                if(manageBinaryRow == null){
                    manageBinaryRow =  new  Row("AddOnManagementBinaries");
                    manageBinaryRow.set("ADD_ON_MANAGEMENT_ID", requestJSON.get("add_on_management_id"));
                    manageBinaryRow.set("BINARY_ID", id);
                    dataItemObject.addRow(manageBinaryRow);
                }
                // Reports a row id for every requested binary, whether the row is new or existing.
                addOnDetail.put("manage_per_app_id", manageBinaryRow.get("ADD_ON_MANAGEMENT_BINARY_ID"));
            }
            // Rows whose BINARY_ID is outside the requested list are targeted. For an existing
            // add-on the criteria is narrowed to this add-on and the rows are deleted in the
            // database directly, outside the DataObject.
            Criteria deleteBinaries = new Criteria(new Column("AddOnManagementBinaries", "BINARY_ID"), JSONUtil.convertJSONArraysJSONKeyValuesToList(addOns, "BINARY_ID").toArray(), 9);
            if(!isNewAddMore){
            deleteBinaries = deleteBinaries.and(new Criteria(new Column("AddOnManagementBinaries", "ADD_ON_MANAGEMENT_ID"), requestJSON.get("add_on_management_id"), 0));
                DataAccess.delete("AddOnManagementBinaries",deleteBinaries);
            }
        // Types 1, 5, 1024 and 31 share the Chrome writer, 3 uses the IE writer and 2 uses the
        // Firefox writer; any other type writes no browser policy.
        if(browserType == 1 || browserType == 5 || browserType == 1024 || browserType == 31){
             addChromePolicy(requestJSON);
        }else if(browserType == 3){
            addIEPolicy(requestJSON);
        }else if(browserType == 2){
            addFFPolicy(requestJSON);
        }
        }
        // The native host policy is saved for every request, with or without ADD_ONS.
        new NativeHostsHandler().addNativeHostPolicy(requestJSON);
        if(requestJSON.has("PINNED_ADDONS")){
            JSONArray addOns = requestJSON.getJSONArray("PINNED_ADDONS");
            for (int j = 0; j < addOns.length(); j++) {
                // PINNED_ADDONS is a plain array of ids, while ADD_ONS holds objects with a
                // BINARY_ID key.
                Long id = addOns.getLong(j);
                Criteria cr = new Criteria(new Column("AddOnManagementPinnedBinaries", "BINARY_ID"), id, 0);
                Row manageBinaryRow = dataItemObject.getRow("AddOnManagementPinnedBinaries", cr);
                if(manageBinaryRow == null){
                    manageBinaryRow =  new  Row("AddOnManagementPinnedBinaries");
                    manageBinaryRow.set("ADD_ON_MANAGEMENT_ID", requestJSON.get("add_on_management_id"));
                    manageBinaryRow.set("BINARY_ID", id);
                    dataItemObject.addRow(manageBinaryRow);
                }
            }
            Criteria deleteBinaries = new Criteria(new Column("AddOnManagementPinnedBinaries", "BINARY_ID"), JSONUtil.convertJSONArrayToList(addOns).toArray(), 9);
            if(!isNewAddMore){
            deleteBinaries = deleteBinaries.and(new Criteria(new Column("AddOnManagementPinnedBinaries", "ADD_ON_MANAGEMENT_ID"), requestJSON.get("add_on_management_id"), 0));
                DataAccess.delete("AddOnManagementPinnedBinaries",deleteBinaries);
            }
        }else if(!isNewAddMore){
           // An existing add-on whose request omits PINNED_ADDONS loses all of its pinned binary
           // rows.
           Criteria cr = new Criteria(new Column("AddOnManagementPinnedBinaries", "ADD_ON_MANAGEMENT_ID"), requestJSON.get("add_on_management_id"), 0);
           DataAccess.delete("AddOnManagementPinnedBinaries",cr);
        }
        return requestJSON;
    }
    
    /**
     * Reconciles ConfiguredAddOnPermissions rows with the PERMISSIONS array, then writes the
     * Chrome policy row for the add-on. Each id that is not deprecated gets a row unless a
     * matching one already exists. Rows for this add-on whose id is absent from the request are
     * removed from the DataObject. PERMISSIONS and POLICIES are required keys.
     */
    public void addChromePolicy(JSONObject json) throws JSONException, Exception {
        JSONArray permissions = json.getJSONArray("PERMISSIONS");
        DataObject dataItemObject = (DataObject) json.get("data_object");
        for (int i = 0; i < permissions.length(); i++) {
            Long permissionId = permissions.getLong(i);
            // Deprecated ids are skipped here and never get a row.
            if (permissionId != null && !Arrays.stream(BMPProfileConstant.DEPRECATED_PERMISSION_IDS).anyMatch(id -> id == permissionId)) {
                // The lookup combines equality on the id with the same deprecated-list and 59
                // filters used when reading, so an existing row is reused instead of duplicated.
                Criteria cr = new Criteria(new Column("ConfiguredAddOnPermissions", "PERMISSIONS_ID"), permissionId, 0).and(new Criteria(new Column("ConfiguredAddOnPermissions", "PERMISSIONS_ID"), BMPProfileConstant.DEPRECATED_PERMISSION_IDS, 9).and(new Criteria(new Column("ConfiguredAddOnPermissions", "PERMISSIONS_ID"), 59, 7)));
                Row permissionRow = dataItemObject.getRow("ConfiguredAddOnPermissions", cr);
                if (permissionRow == null) {
                    permissionRow = new Row("ConfiguredAddOnPermissions");
                    permissionRow.set("ADD_ON_MANAGEMENT_ID", json.get("add_on_management_id"));
                    permissionRow.set("PERMISSIONS_ID", permissionId);
                    dataItemObject.addRow(permissionRow);
                }
            }
        }
        Column column = new Column("ConfiguredAddOnPermissions", "PERMISSIONS_ID");
        JSONUtil.getInstance();
        // deleteRows works on the DataObject, unlike the DataAccess.delete calls for binaries, so
        // the removal lands in the object the caller holds rather than directly in the database.
        dataItemObject.deleteRows("ConfiguredAddOnPermissions", new Criteria(column, JSONUtil.convertLongJSONArrayTOList(permissions).toArray(), 9).and(new Criteria(new Column("ConfiguredAddOnPermissions", "ADD_ON_MANAGEMENT_ID"), json.get("add_on_management_id"), 0)));
        
        
        // A single Chrome policy row is read from the DataObject; when one exists, it is
        // overwritten in place.
        Row chromePolicyRow = dataItemObject.getRow("AddOnManagementChromePolicies");
        if (chromePolicyRow == null) {
            chromePolicyRow = new Row("AddOnManagementChromePolicies");
        }
        JSONObject policies = json.getJSONObject("POLICIES");
        chromePolicyRow.set("ADD_ON_MANAGEMENT_ID", json.get("add_on_management_id"));
        // Missing policy keys are stored as -1; for example, POLICIES of {} gives ALLOW_FLASH -1
        // and USER_INSTALLED_EXTENSION_REMOVE -1. RESTRICT_PERMISSIONS comes from the top-level
        // request, not from POLICIES.
        chromePolicyRow.set("ALLOW_FLASH", policies.optInt("ALLOW_FLASH", -1));
        chromePolicyRow.set("RESTRICT_PERMISSIONS", json.optInt("RESTRICT_PERMISSIONS", -1));
        chromePolicyRow.set("USER_INSTALLED_EXTENSION_REMOVE", policies.optInt("DISABLE_USER_EXTENSIONS", -1));

        // newAddMore from addManageAddOnPayload selects addRow for a new add-on; when the flag is
        // absent, the row is updated.
        if (json.optBoolean("newAddMore", Boolean.FALSE)) {
            dataItemObject.addRow(chromePolicyRow);
        } else {
            dataItemObject.updateRow(chromePolicyRow);
        }
    }

    /**
     * Writes the IE policy row from POLICIES. All four keys are required, because get throws
     * JSONException on a missing key; the Chrome and Firefox writers default to -1 instead.
     */
    public void addIEPolicy(JSONObject json) throws JSONException, DataAccessException {
        DataObject dataItemObject = (DataObject) json.get("data_object");
        Row iePolicyRow = dataItemObject.getRow("AddOnManagementIEPolicies");
        if (iePolicyRow == null) {
            iePolicyRow = new Row("AddOnManagementIEPolicies");
        }
        JSONObject policies = json.getJSONObject("POLICIES");
        iePolicyRow.set("ADD_ON_MANAGEMENT_ID", json.get("add_on_management_id"));
        iePolicyRow.set("ENABLE_BROWSER_EXTENSIONS", policies.get("ENABLE_EXTENSIONS"));
        iePolicyRow.set("RESTRICT_ACTIVEX_INSTALL", policies.get("RESTRICT_ACTIVEX"));
        iePolicyRow.set("REMOVE_RUN_THIS_TIME", policies.get("REMOVE_RUN_THIS_TIME"));
        iePolicyRow.set("TURN_OFF_BLOCKING_OF_OUTDATED_ACTIVEX", policies.get("TURN_OFF_BLOCKING_OUTDATED_ADDON"));
        if (json.optBoolean("newAddMore", Boolean.FALSE)) {
            dataItemObject.addRow(iePolicyRow);
        } else {
            dataItemObject.updateRow(iePolicyRow);
        }
    }

    /**
     * Follows the same add-or-update pattern as the Chrome writer, but stores only the
     * user-extension setting, as -1 when it is absent.
     */
    public void addFFPolicy(JSONObject json) throws JSONException, DataAccessException {
        DataObject dataItemObject = (DataObject) json.get("data_object");
        Row ffPolicyRow = dataItemObject.getRow("AddOnManagementFirefoxPolicies");
        if (ffPolicyRow == null) {
            ffPolicyRow = new Row("AddOnManagementFirefoxPolicies");
        }
        JSONObject policies = json.getJSONObject("POLICIES");
        ffPolicyRow.set("ADD_ON_MANAGEMENT_ID", json.get("add_on_management_id"));
        ffPolicyRow.set("USER_INSTALLED_EXTENSION_REMOVE", policies.optInt("DISABLE_USER_EXTENSIONS", -1));

        if (json.optBoolean("newAddMore", Boolean.FALSE)) {
            dataItemObject.addRow(ffPolicyRow);
        } else {
            dataItemObject.updateRow(ffPolicyRow);
        }
    }

    /**
     * Reads the saved add-on configuration from the DataObject under data_object into one JSON
     * object. Every AddOnConfigDataItemRel row is visited, but all of them write to the same keys,
     * so with several rows the last one's values remain. Returns an empty object when the
     * DataObject is null or empty.
     */
    public JSONObject getAddOnSettings(JSONObject addOnDetails) throws Exception {
        DataObject dO = (DataObject) addOnDetails.get("data_object");
        JSONObject addOnDetailsJSON = new JSONObject();
        if (dO != null && !dO.isEmpty()) {
            Iterator confItr = dO.getRows("AddOnConfigDataItemRel");
            while (confItr.hasNext()) {
                    Row confDataItemRow = (Row) confItr.next();
                    // configDataItemId holds the ADD_ON_MANAGEMENT_ID value and keys every add-on
                    // table lookup below; the CONFIG_DATA_ITEM_ID of the same row keys the native
                    // tables.
                    Long configDataItemId = (Long) confDataItemRow.get("ADD_ON_MANAGEMENT_ID");
                    Criteria cr = new Criteria(new Column("AddOnManagement", "ADD_ON_MANAGEMENT_ID"), configDataItemId, 0);
                    Iterator addOnItr = dO.getRows("AddOnManagement", cr);
                    if (addOnItr.hasNext()) {
                        Row addOnRow = (Row) addOnItr.next();
                        addOnDetailsJSON.put("restrict_addons", addOnRow.get("RESTRICT_ADD_ON"));
                        addOnDetailsJSON.put("restrict_domains", addOnRow.get("RESTRICT_SITES"));
                        Criteria crBinary = new Criteria(new Column("AddOnManagementBinaries", "ADD_ON_MANAGEMENT_ID"), configDataItemId, 0);
                        Iterator addOnBinariesItr = dO.getRows("AddOnManagementBinaries", crBinary);
                        List binaryIdList = DBUtil.getColumnValuesAsList(addOnBinariesItr,"BINARY_ID");
                        // Parsing through toString accepts both Integer and Long column values.
                        Long browserType = Long.parseLong(addOnRow.get("BROWSER_TYPE").toString());
                        // Type 3 resolves binaries as plugins and every other type through
                        // extension groups; pinned binaries further down always use the extension
                        // lookup.
                        if(browserType == 3L){
                            addOnDetailsJSON.put("binaries_details", getPluginDetailsFromIds(browserType,binaryIdList));
                        } else{
                            addOnDetailsJSON.put("binaries_details", getAddonNameFromIds(browserType, binaryIdList));
                        }
                        JSONObject policies = new JSONObject();
                        Iterator chromePolicies = dO.getRows("AddOnManagementChromePolicies", new Criteria(new Column("AddOnManagementChromePolicies", "ADD_ON_MANAGEMENT_ID"), configDataItemId, 0));
                        // browser_type is set from the add-on row only when a Chrome policy row
                        // exists; IE or Firefox rows found later overwrite it with 3 or 2.
                        if(chromePolicies.hasNext()){
                            Row chromePolicyRow = (Row)chromePolicies.next();
                            policies.put("allow_flash", chromePolicyRow.get("ALLOW_FLASH"));
                            policies.put("disable_user_extensions",chromePolicyRow.get("USER_INSTALLED_EXTENSION_REMOVE"));
                            addOnDetailsJSON.put("browser_type",addOnRow.get("BROWSER_TYPE"));
                            // For type 1024, the applicable browsers come from the collection that
                            // the config data is attached to.
                            if( (int) addOnRow.get("BROWSER_TYPE") == 1024){
                                addOnDetailsJSON.put("applicable_browsers",BMPProfileConfigHandler.getCollectionBrowsersList((Long) dO.getFirstValue("CfgDataToCollection", "COLLECTION_ID")));
                            }
                        }

                        Iterator perItr = dO.getRows("ConfiguredAddOnPermissions",new Criteria(new Column("ConfiguredAddOnPermissions","PERMISSIONS_ID"),BMPProfileConstant.DEPRECATED_PERMISSION_IDS,9).and(new Criteria(new Column("ConfiguredAddOnPermissions","PERMISSIONS_ID"),59,7)));
                        JSONArray permissions = new JSONArray();
                        while (perItr.hasNext()) {
                            Row confPerm = (Row)perItr.next();
                            JSONObject temp = new JSONObject();
                            Long perId = (Long) confPerm.get("PERMISSIONS_ID");
                            // The "" prefix turns the looked-up value into a String key for
                            // I18N.getMsg, which returns the localized name.
                            temp.put("name", I18N.getMsg("" + DBUtil.getValueFromDB("ExtensionPermissionsExtn","PERMISSIONS_ID", perId, "PERMISSIONS_NAME"), new Object[0]));
                            temp.put("id",perId);
                            permissions.put(temp);
                        }
                        // The permissions key is left out when the list is empty, so readers of
                        // this JSON must treat it as optional.
                        if(permissions.length()>0) addOnDetailsJSON.put("permissions",permissions);
                        // The IE and Firefox tables are read without an add-on filter, taking the
                        // first row of each.
                        Iterator itr = dO.getRows("AddOnManagementIEPolicies");
                        Row iePolicyRow = null;
                        if(itr.hasNext()){
                            iePolicyRow = (Row)itr.next();
                            policies.put("enable_extension", iePolicyRow.get("ENABLE_BROWSER_EXTENSIONS"));
                            policies.put("restrict_activex",iePolicyRow.get("RESTRICT_ACTIVEX_INSTALL"));
                            policies.put("remove_run_this_time",iePolicyRow.get("REMOVE_RUN_THIS_TIME"));
                            policies.put("turn_off_blocking_outdated_addon",iePolicyRow.get("TURN_OFF_BLOCKING_OF_OUTDATED_ACTIVEX"));
                            addOnDetailsJSON.put("browser_type", 3);
                        }
                        itr = dO.getRows("AddOnManagementFirefoxPolicies");
                        Row ffPolicyRow = null;
                        if(itr.hasNext()){
                            ffPolicyRow = (Row)itr.next();
                            policies.put("disable_user_extensions", ffPolicyRow.get("USER_INSTALLED_EXTENSION_REMOVE"));
                            addOnDetailsJSON.put("browser_type", 2);
                        }
                        addOnDetailsJSON.put("policies", policies);
                        
                        Criteria pinCri = new Criteria(new Column("AddOnManagementPinnedBinaries", "ADD_ON_MANAGEMENT_ID"), configDataItemId, 0);
                        Iterator addOnPinnedBinariesItr = dO.getRows("AddOnManagementPinnedBinaries", pinCri);
                        List pinnedBinaryIdList = DBUtil.getColumnValuesAsList(addOnPinnedBinariesItr,"BINARY_ID");
                        addOnDetailsJSON.put("pinned_binaries_details",getAddonNameFromIds(browserType,pinnedBinaryIdList));
                    }
                    // Native hosts are read for every relation row, even when no matching
                    // AddOnManagement row was found.
                    Criteria configCri = new Criteria(Column.getColumn("NativeMessagingConfigRel", "CONFIG_DATA_ITEM_ID"), confDataItemRow.get("CONFIG_DATA_ITEM_ID"), 0);
                    Row nativeConfigRow = dO.getRow("NativeMessagingConfigRel", configCri);
                    if (nativeConfigRow != null) {
                        JSONObject json = new JSONObject();
                        json.put("native_permission", nativeConfigRow.get("NATIVE_MESSAGING_PERMISSION"));
                        Criteria nativeCri = new Criteria(Column.getColumn("NativeMessagingIdRel", "CONFIG_DATA_ITEM_ID"), confDataItemRow.get("CONFIG_DATA_ITEM_ID"), 0);
                        Iterator itr = dO.getRows("NativeMessagingIdRel", nativeCri);
                        List nativeList = DBUtil.getColumnValuesAsList(itr,"ID");
                        // native_details keeps the full host details, whereas the publish payload
                        // keeps only their names.
                        json.put("native_details",new NativeHostsHandler().getNativeHostdetails(nativeList));
                        addOnDetailsJSON.put("native_hosts", json);
                    }
            }
            }
        return addOnDetailsJSON;
    }

    /**
     * For the current customer, looks up the extension groups among the given ids and returns one
     * entry per group with name, ID, group id and browser type. Types other than 1, 5, 1024, 2 and
     * 31 return an empty array without running a query. Query errors are logged, and whatever rows
     * were read before the failure are returned.
     */
    public  JSONArray getAddonNameFromIds(long browserType, List binaryId) {
        SelectQuery addonDetails = null;
        JSONArray response = new JSONArray();
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        if (browserType == 1 || browserType == 5 || browserType == 1024 || browserType == 2 || browserType == 31) {
            Criteria extnCri = null;
            Criteria browserCri = null;
            if (browserType == 1024) {
                // Type 1024 matches any browser in the supported-browsers constant, type 31
                // matches browsers 31 and 1, and every other type matches only its own id.
                browserCri = new Criteria(Column.getColumn("Browsers", "BROWSER_ID"), BMPProfileConstant.CHROMIUM_ADDONMGMT_SUPPORTED_BROWERS, 8);
            } else if (browserType == 31) {
                browserCri = new Criteria(Column.getColumn("Browsers", "BROWSER_ID"), new int[]{31, 1}, 8);
            } else {
                browserCri = new Criteria(new Column("Browsers", "BROWSER_ID"), browserType, 0);
            }
            addonDetails = new SelectQueryImpl(Table.getTable("ExtensionGroups"));
            // Grouping by name, ID, type and group id while taking MAX of VERSION collapses
            // several versions of one extension into one row; the aggregate is selected but not
            // copied into the result.
            Column extensionVersion = Column.getColumn("ExtensionDetails", "VERSION", "extensionVersion").maximum();
            addonDetails.addJoin(new Join("ExtensionGroups", "ExtensionDetails", new String[]{"EXTENSION_GROUP_ID"}, new String[]{"EXTENSION_GROUP_ID"}, 1));
            addonDetails.addJoin(new Join("ExtensionGroups", "Browsers", new String[]{"BROWSER_TYPE"}, new String[]{"BROWSER_ID"}, 1));
            // Results are limited to the requested group ids, the browser criteria and the current
            // customer.
            extnCri = new Criteria(new Column("ExtensionGroups", "EXTENSION_GROUP_ID"), binaryId.toArray(), 8)
                    .and(browserCri)
                    .and(new Criteria(Column.getColumn("ExtensionGroups", "CUSTOMER_ID"), customerId, 0));
            addonDetails.setCriteria(extnCri);
            addonDetails.addSelectColumn(Column.getColumn("ExtensionDetails", "NAME"));
            addonDetails.addSelectColumn(Column.getColumn("ExtensionGroups", "BROWSER_TYPE"));
            addonDetails.addSelectColumn(new Column("ExtensionGroups", "EXTENSION_GROUP_ID"));
            addonDetails.addSelectColumn(Column.getColumn("ExtensionGroups", "ID"));
            addonDetails.addSelectColumn(extensionVersion);
            List groupByColumns = new ArrayList();
            groupByColumns.add(Column.getColumn("ExtensionDetails", "NAME"));
            groupByColumns.add(Column.getColumn("ExtensionGroups", "ID"));
            groupByColumns.add(Column.getColumn("ExtensionGroups", "BROWSER_TYPE"));
            groupByColumns.add(Column.getColumn("ExtensionGroups", "EXTENSION_GROUP_ID"));
            addonDetails.setGroupByClause(new GroupByClause(groupByColumns));
            Connection conn = null;
            RelationalAPI rapi = RelationalAPI.getInstance();
            DataSet ds = null;
            try {
                conn = rapi.getConnection();
                ds = rapi.executeQuery(addonDetails, conn);
                while (ds.next()) {
                    JSONObject eachBinary = new JSONObject();
                    Object name = ds.getValue("NAME");
                    // A null group id becomes 0; otherwise the value must be a Long for the cast
                    // to succeed.
                    long binary_id = ds.getValue("EXTENSION_GROUP_ID") == null ? 0L : (long) ds.getValue("EXTENSION_GROUP_ID");
                    if(name!=null){
                        eachBinary.put("name",(String)name);
                    }
                    eachBinary.put("name", name);
                    eachBinary.put("id", ds.getValue("ID"));
                    eachBinary.put("binary_id", binary_id);
                    eachBinary.put("browser_type",ds.getValue("BROWSER_TYPE"));
                    response.put(eachBinary);
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Exception while getting addon details from Identifier", ex);
            } finally {
                // The DataSet is closed before the connection, and a failure while closing is
                // logged, not thrown.
                try {
                    if (ds != null) {
                        ds.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                }
            }
        }

        return response;
    }
    /**
     * Resolves plugin group ids into name, CLS_ID, type and group id for the current customer,
     * grouping per plugin group and taking MAX of MINOR_PLUGIN_VERSION. getAddOnSettings calls it
     * with type 3, which adds the joins from installed plugins through browser groups to Browsers
     * and sets the browser criteria.
     */
    public JSONArray getPluginDetailsFromIds(long browserType, List binaryId) {
        SelectQuery sq = null;
        JSONArray response = new JSONArray();
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        sq = new SelectQueryImpl(Table.getTable("PluginDetails"));
        sq.addJoin(new Join("PluginDetails", "PluginVersionGroups", new String[]{"PLUGIN_VERSION_GROUP_ID"}, new String[]{"PLUGIN_VERSION_GROUP_ID"}, 2));
        sq.addJoin(new Join("PluginVersionGroups", "PluginGroups", new String[]{"PLUGIN_GROUP_ID"}, new String[]{"PLUGIN_GROUP_ID"}, 2));
        Column pluginName = new Column("PluginVersionGroups", "PLUGIN_NAME");
        Column clsId = new Column("PluginGroups", "CLS_ID");
        Column pluginType = new Column("PluginGroups", "PLUGIN_TYPE");
        Column pluginId =  new Column("PluginVersionGroups", "PLUGIN_GROUP_ID");
        // The MAX aggregate lets the grouping collapse version rows; its value is not read from
        // the DataSet.
        Column pluginMainId = new Column("PluginDetails", "MINOR_PLUGIN_VERSION").maximum();
        ArrayList columns =new ArrayList();
        columns.add(pluginName);
        columns.add(clsId);
        columns.add(pluginType);
        columns.add(pluginId);
        Criteria cr = null;
        GroupByClause gpc = new GroupByClause(columns);
        sq.setGroupByClause(gpc);
        if (browserType == 3L) {
            sq.addJoin(new Join("PluginDetails", "BrowserPluginRel", new String[]{"PLUGIN_ID"}, new String[]{"INSTALLED_PLUGIN_ID"}, 2));
            sq.addJoin(new Join("BrowserPluginRel", "InstalledBrowsers", new String[]{"APPLICATION_ID"}, new String[]{"APPLICATION_ID"}, 2));
            sq.addJoin(new Join("InstalledBrowsers", "BrowsersGroup", new String[]{"BROWSER_GROUP_ID"}, new String[]{"BROWSER_GROUP_ID"}, 2));
            sq.addJoin(new Join("BrowsersGroup", "Browsers", new String[]{"BROWSER_ID"}, new String[]{"BROWSER_ID"}, 2));
            if (cr == null) {
                cr = new Criteria(new Column("Browsers", "BROWSER_ID"), browserType, 0);
            }
        }
        // The group-id filter is added to the browser criteria set above.
        cr = cr.and(new Criteria(new Column("PluginVersionGroups", "PLUGIN_GROUP_ID"), binaryId.toArray(), 8));
        sq.setCriteria(cr);
        Criteria customer_Cri = new Criteria(Column.getColumn("PluginGroups", "CUSTOMER_ID"), customerId, 0);
        // The customer filter is added to whatever criteria is already set, or becomes the
        // criteria when none is set.
        sq.setCriteria(sq.getCriteria() != null ? sq.getCriteria().and(customer_Cri) : customer_Cri);
        sq.addSelectColumns(columns);
        sq.addSelectColumn(pluginMainId);
        Connection conn = null;
        RelationalAPI rapi = RelationalAPI.getInstance();
        DataSet ds = null;
        try {
            conn = rapi.getConnection();
            ds = rapi.executeQuery(sq, conn);
            while (ds.next()) {
                JSONObject eachBinary = new JSONObject();
                Object name = ds.getValue("PLUGIN_NAME");
                // Null group ids map to 0, as in getAddonNameFromIds.
                long binary_id = ds.getValue("PLUGIN_GROUP_ID") == null ? 0L : (long) ds.getValue("PLUGIN_GROUP_ID");
                if(name!=null){
                    eachBinary.put("name",(String)name);
                }
                eachBinary.put("name", name);
                eachBinary.put("id", ds.getValue("CLS_ID"));
                eachBinary.put("binary_id", binary_id);
                eachBinary.put("type", ds.getValue("PLUGIN_TYPE"));
                response.put(eachBinary);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting addon details from Identifier", ex);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        }
        return response;
    }
}
