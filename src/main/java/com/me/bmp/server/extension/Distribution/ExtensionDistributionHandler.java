/*
 * Builds and distributes browser-extension install and remove commands for profile collections,
 * and looks up the stored link between a configuration item and an extension binary.
 * addOrUpdateExtensionPayload writes that link into a caller-supplied DataObject, and
 * getExtensionPayloadDetails reads it back. publishExtensionInstallation updates the profile and
 * collection status, merges the collection's configurations into one DataObject, and then calls
 * addExtensionDistributionCommand. addExtensionDistributionCommand writes two JSON command files
 * under the customer's collection directory and registers them with the command repository. The
 * two query methods run the join chain in each direction, from profile to extension item and from
 * binary to profile.
 */
package com.me.bmp.server.extension.Distribution;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.server.mdm.command.DeviceCommand;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.command.BMPCommandRepository;
import com.me.bmp.server.config.BMPConfigHandler;
import com.me.bmp.server.config.BMPConfigUtil;
import com.me.bmp.server.extension.ExtensionHandler;
import com.me.bmp.server.profiles.BSPProfileHandler;
import com.me.bmp.server.util.BSPMetaDataUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtensionDistributionHandler {
	/**
	 * File names for the install and remove command payloads, written inside each collection's
	 * directory. These fields are public, static and non-final, so any caller that reassigns them
	 * changes where later commands are written.
	 */
	public static String installExtensionFileName = "collections.json";
	public static String removeExtensionFileName = "remove_collections.json";

	public ExtensionDistributionHandler() {
		super();
	}

	/**
	 * Expects BINARY_ID, CONFIG_DATA_ITEM_ID and data_object in the input. The row is only staged
	 * in the DataObject and nothing is persisted here.
	 */
	public void addOrUpdateExtensionPayload(JSONObject json) throws Exception {
		Long binaryId = json.getLong("BINARY_ID");
		Object configDataItemId = json.get("CONFIG_DATA_ITEM_ID");
		DataObject dataItemObject = (DataObject) json.get("data_object");
		Row configExt = new Row("ExtensionDistributionConfigRel");
		// A UniqueValueHolder id is treated as a new item, so a fresh relation row is added. Any
		// other id updates the first existing relation row, which must already be in the
		// DataObject or getFirstRow yields no row to set.
		if (configDataItemId instanceof UniqueValueHolder) {
			configExt.set("CONFIG_DATA_ITEM_ID", configDataItemId);
			configExt.set("BINARY_ID", binaryId);
			dataItemObject.addRow(configExt);
		} else {
			configExt = dataItemObject.getFirstRow("ExtensionDistributionConfigRel");
			configExt.set("BINARY_ID", binaryId);
			dataItemObject.updateRow(configExt);
		}
	}

	/**
	 * The input must carry a data_object holding ExtensionDistributionConfigRel rows. If there are
	 * no such rows, the result is an empty JSONObject.
	 */
	public JSONObject getExtensionPayloadDetails(JSONObject json) throws Exception {
		DataObject dataItemObject = (DataObject) json.get("data_object");
		Iterator itr = dataItemObject.getRows("ExtensionDistributionConfigRel");
		JSONObject jsonResponse = new JSONObject();
		// Each pass overwrites the same three keys, so with several rows only the last one
		// survives.
		while (itr.hasNext()) {
			Row configRow = (Row) itr.next();
			jsonResponse.put("config_data_item", configRow.get("CONFIG_DATA_ITEM_ID"));
			jsonResponse.put("binary_id", configRow.get("BINARY_ID"));
			// jsonResponse is passed in while it holds config_data_item and binary_id, so the
			// lookup sees the current row's ids.
			jsonResponse.put("extension_details", new ExtensionHandler().getExtensionDetails(jsonResponse));
		}

		return jsonResponse;
	}

	/**
	 * Expects COLLECTION_ID, PROFILE_ID and LAST_MODIFIED_BY as Long values. The casts fail on
	 * Integer values, and the later command step also needs CUSTOMER_ID. The profile update,
	 * collection link and status writes happen before the command is built, so a failure there
	 * leaves the status already set.
	 */
	public void publishExtensionInstallation(JSONObject json) throws Exception {
		Long collectionID = null;
		Long profileID = null;
		Long modifiedUserID = null;
		collectionID = (Long) json.get("COLLECTION_ID");
		profileID = (Long) json.get("PROFILE_ID");
		modifiedUserID = (Long) json.get("LAST_MODIFIED_BY");
		JSONObject profileMap = new JSONObject();
		profileMap.put("PROFILE_ID", profileID);
		profileMap.put("LAST_MODIFIED_BY", modifiedUserID);
		profileID = BSPProfileHandler.addOrUpdateProfile(profileMap);
		BSPProfileHandler.addOrUpdateRecentPublishedProfileToCollection(profileID, collectionID);
		BSPProfileHandler.addOrUpdateProfileCollectionStatus(collectionID, 110);
		// The publish time is stored in whole seconds, for example 1700000000123 ms becomes
		// 1700000000.
		BMPConfigHandler.addOrUpdateProfileCollectionStatus(collectionID, System.currentTimeMillis() / 1000, 0L);
		// This re-reads PROFILE_ID from the input rather than the id returned by
		// addOrUpdateProfile. optLong yields 0 when the key is absent.
		Long collectionId = BSPProfileHandler.getRecentProfileCollectionID(Long.valueOf(json.optLong("PROFILE_ID")));
		List DOList = BMPConfigUtil.getConfigurations(collectionId);
		Iterator<DataObject> DOIterator = DOList.iterator();
		DataObject dO = DataAccess.constructDataObject();
		// All configuration DataObjects of the collection are merged into one so that
		// getExtensionPayloadDetails can scan every relation row at once.
		while (DOIterator.hasNext()) {
			dO.merge(DOIterator.next());
		}
		json.put("data_object", dO);
		// This stores the payload details under "ext", which addExtensionDistributionCommand reads
		// as ext.extension_details.
		json.put("ext", getExtensionPayloadDetails(json));
		addExtensionDistributionCommand(json);
	}

	public void addExtensionDistributionCommand(JSONObject extensionDetails) throws Exception {
		JSONObject extDetails = extensionDetails.getJSONObject("ext").getJSONObject("extension_details");
		// For a collection 42 the directory becomes the customer's client data dir, then
		// collections, then 42. Both command files go here.
		String bmpProfileDir = BSPMetaDataUtil.getInstance()
				.getClientDataDir(Long.valueOf(extensionDetails.getLong("CUSTOMER_ID"))) + File.separator
				+ "collections" + File.separator + extensionDetails.getLong("COLLECTION_ID");
		DeviceCommand installExtension = new DeviceCommand();
		JSONObject installBrowserRouter = new JSONObject();
		JSONObject command = new JSONObject();
		JSONObject responseData = new JSONObject();
		responseData.put("ManifestURL", extDetails.get("updateurl"));
		int browserType = extDetails.getInt("browser_type");
		// Browser codes map as 1 to Chrome, 2 to Firefox, and 5 or 9 to Chromium Edge. Any other
		// code throws before any file is written or command registered.
		if (browserType == 1) {
			responseData.put("TargetBrowser", "Chrome");
		} else if (browserType == 2) {
			responseData.put("TargetBrowser", "Firefox");
		} else if (browserType == 5 || browserType == 9) {
			responseData.put("TargetBrowser", "Chromium Edge");
		} else {
			throw new APIException("IAM0003");
		}
		responseData.put("InstallType", "ForceInstall");
		responseData.put("ExtensionID", extDetails.get("id"));
		responseData.put("version", extDetails.get("version"));
		if (extDetails.has("InstallSource")) {
			responseData.put("InstallSource", extDetails.getString("InstallSource"));
		}
		// This repeats the earlier InstallType put with the same value, so the payload is
		// unchanged.
		responseData.put("InstallType", "ForceInstall");
		Properties installExtensionProp = new Properties();
		List metaDataList = new ArrayList();
		installExtension.commandType = "InstallExtension";
		installExtension.commandFilePath = bmpProfileDir + File.separator + installExtensionFileName;
		// The UUID embeds the collection id, for example "InstallExtension;Collection=42", so each
		// collection gets one install command id. The remove command follows the same pattern.
		installExtension.commandUUID = "InstallExtension;Collection=" + extensionDetails.getLong("COLLECTION_ID");
		installExtensionProp.setProperty("commandUUID", installExtension.commandUUID);
		installExtensionProp.setProperty("commandType", installExtension.commandType);
		installExtensionProp.setProperty("commandFilePath", installExtension.commandFilePath);
		installExtensionProp.setProperty("dynamicVariable", String.valueOf(Boolean.FALSE));
		// The metadata list collects the install properties first and the remove properties
		// second, and that order is handed to the repository.
		metaDataList.add(installExtensionProp);
		command.put("RequestType", installExtension.commandType);
		command.put("RequestData", responseData);
		installBrowserRouter.put("CommandUUID", installExtension.commandUUID);
		installBrowserRouter.put("CommandVersion", "4.0");
		installBrowserRouter.put("Command", command);
		DeviceCommand removeExtension = new DeviceCommand();
		Properties removeExtensionProp = new Properties();
		JSONObject removeBrowserRouter = new JSONObject();
		removeExtension.commandFilePath = bmpProfileDir + File.separator + removeExtensionFileName;
		removeExtension.commandType = "RemoveExtension";
		removeExtension.commandUUID = "RemoveExtension;Collection=" + extensionDetails.getLong("COLLECTION_ID");
		removeExtensionProp.setProperty("commandUUID", removeExtension.commandUUID);
		removeExtensionProp.setProperty("commandType", removeExtension.commandType);
		removeExtensionProp.setProperty("commandFilePath", removeExtension.commandFilePath);
		removeExtensionProp.setProperty("dynamicVariable", String.valueOf(Boolean.FALSE));
		metaDataList.add(removeExtensionProp);
		removeBrowserRouter.put("CommandUUID", removeExtension.commandUUID);
		removeBrowserRouter.put("CommandVersion", "4.0");
		// The remove command reuses the same responseData as the install command, so it carries
		// the same ExtensionID, browser and URL.
		command = new JSONObject();
		command.put("RequestData", responseData);
		command.put("RequestType", "RemoveExtension");
		removeBrowserRouter.put("Command", command);
		// Both files are written before the commands are registered. If a write fails, nothing is
		// added to the repository.
		ApiFactoryProvider.getFileAccessAPI()
				.writeFile(bmpProfileDir + File.separator + installExtensionFileName, installBrowserRouter.toString().getBytes());
		ApiFactoryProvider.getFileAccessAPI()
		.writeFile(bmpProfileDir + File.separator + removeExtensionFileName, removeBrowserRouter.toString().getBytes());
		BMPCommandRepository.getInstance().addCollectionCommand(extensionDetails.getLong("COLLECTION_ID"), metaDataList);
		JSONObject templogData = new JSONObject();
		templogData.put("Collection ID", extensionDetails.getLong("COLLECTION_ID"));
		templogData.put("Status", "success");
		templogData.put("Extension_Type", extDetails.get("extn_type"));
		// The log entry records success only after the files are written and the commands
		// registered.
		BMPConfigUtil.sLogPayloadSpecific("InstallExtension", null, templogData, "Policy_Publish");
	}

	/**
	 * Follows the joins from the profile's recent collection to its config data items and then to
	 * the extension relation. Only the first matching row's CONFIG_DATA_ITEM_ID is returned.
	 */
	public JSONObject getExtensionDetailsForProfile(Long profileId) throws Exception {
		JSONObject response = new JSONObject();
		SelectQuery extensionDetails = new SelectQueryImpl(Table.getTable("RecentProfileToColln"));
		extensionDetails.addJoin(new Join("RecentProfileToColln", "CfgDataToCollection",
				new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
		extensionDetails.addJoin(new Join("CfgDataToCollection", "ConfigDataItem",
				new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
		extensionDetails.addJoin(new Join("ConfigDataItem", "ExtensionDistributionConfigRel",
				new String[] { "CONFIG_DATA_ITEM_ID" }, new String[] { "CONFIG_DATA_ITEM_ID" }, 2));
		extensionDetails.addSelectColumn(new Column("ExtensionDistributionConfigRel", "*"));
		extensionDetails.setCriteria(new Criteria(new Column("RecentProfileToColln", "PROFILE_ID"), profileId, 0));
		DataObject dO = DataAccess.get(extensionDetails);
		Long extensionId = Long.valueOf(-1L);
		if ((dO != null) && (!dO.isEmpty())) {
			Row extRow = dO.getFirstRow("ExtensionDistributionConfigRel");
			extensionId = (Long) extRow.get("CONFIG_DATA_ITEM_ID");
			response.put("config_data_item_id", extensionId);
		} else {
			// A profile with no linked extension raises a plain Exception instead of returning the
			// -1 default.
			throw new Exception("there is no extension binded with this profile");
		}
		return response;
	}

	/**
	 * The input key extension_id holds a binary id, which is matched against BINARY_ID. Rows from
	 * profiles moved to trash are excluded.
	 */
	public JSONObject getProfileRelatedIdsFromExtensionID(JSONObject json) throws JSONException, DataAccessException {
		Long binary_id = Long.valueOf(json.getLong("extension_id"));
		SelectQuery lastConfExtQuery = new SelectQueryImpl(Table.getTable("ExtensionDistributionConfigRel"));
		lastConfExtQuery.addJoin(new Join("ExtensionDistributionConfigRel", "ConfigDataItem",
				new String[] { "CONFIG_DATA_ITEM_ID" }, new String[] { "CONFIG_DATA_ITEM_ID" }, 2));
		lastConfExtQuery.addJoin(new Join("ConfigDataItem", "ConfigData",
				new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
		lastConfExtQuery.addJoin(new Join("ConfigData", "CfgDataToCollection",
				new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
		lastConfExtQuery.addJoin(new Join("CfgDataToCollection", "ProfileToCollection",
				new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
		lastConfExtQuery.addJoin(new Join("ProfileToCollection", "Profile", new String[] { "PROFILE_ID" },
				new String[] { "PROFILE_ID" }, 2));
		lastConfExtQuery
				.setCriteria(new Criteria(new Column("ExtensionDistributionConfigRel", "BINARY_ID"), binary_id, 0)
						.and(new Criteria(new Column("Profile", "IS_MOVED_TO_TRASH"), Boolean.valueOf(false), 0)));
		lastConfExtQuery.addSelectColumn(new Column(null, "*"));
		DataObject lastConfProfileDO = DataAccess.get(lastConfExtQuery);
		// The input JSONObject itself is filled and returned. When nothing matches it comes back
		// unchanged, and callers must check for profile_id. With several matches only the first
		// row's values are used.
		if ((lastConfProfileDO != null) && (!lastConfProfileDO.isEmpty())) {
			json.put("config_data_item_id", lastConfProfileDO.getFirstValue("ExtensionDistributionConfigRel", "CONFIG_DATA_ITEM_ID"));
			json.put("profile_id", lastConfProfileDO.getFirstValue("ProfileToCollection", "PROFILE_ID"));
		}
		return json;
	}
}
