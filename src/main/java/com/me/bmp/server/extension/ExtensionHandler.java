/*
 * Handles browser extensions for the current customer. It uploads and records an extension
 * package, keeps its versions, permissions and package rows, and wraps it in a distribution
 * profile. addExtension drives the main path: one JSON object passes through a browser-specific
 * processor, then addOrUpdateExtension, addOrUpdateExtensionDetails, updateExtensionPermission and
 * addBinaryDetails, and each step reads keys that earlier steps wrote into the object or its
 * manifest. The other public methods read the same tables back for listing, details, allowed
 * permissions and the icon. Some also keep up a per-customer default extension profile or re-send
 * install commands after failures. The logger is the only instance state.
 */
package com.me.bmp.server.extension;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.api.paging.PagingUtil;
import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.server.binaries.BSPBinaryUtil;
import com.me.bmp.server.command.BMPCommandRepository;
import com.me.bmp.server.config.BMPConfigHandler;
import com.me.bmp.server.config.BMPConfigUtil;
import com.me.bmp.server.config.BMPProfileConfigHandler;
import com.me.bmp.server.config.BMPProfileUtil;
import com.me.bmp.server.config.ConfigRetriever;
import com.me.bmp.server.constants.BMPProfileConstant;
import com.me.bmp.server.extension.Distribution.ExtensionDistributionFacade;
import com.me.bmp.server.extension.Distribution.ExtensionDistributionHandler;
import com.me.bmp.server.extension.crxhandler.Edge.EdgeExtensionProcessor;
import com.me.bmp.server.extension.crxhandler.ExtensionProcessor;
import com.me.bmp.server.extension.crxhandler.chromium.ChromiumExtensionProcessor;
import com.me.bmp.server.extension.crxhandler.firefox.FirefoxExtensionProcessor;
import com.me.bmp.server.factory.BSPAPIFactoryProvider;
import com.me.bmp.server.payload.PayloadHandler;
import com.me.bmp.server.profiles.BSPProfileHandler;
import com.me.bmp.server.util.BSPMetaDataUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.tika.Tika;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state besides the logger, so a fresh instance per call behaves the same as a shared
 * one.
 */
public class ExtensionHandler {

    Logger logger = Logger.getLogger("BMPConfigurationLogger");

    /**
     * Ingests one uploaded extension and returns its distribution profile, converted by
     * ExtensionProfileWrapper. If no distribution profile holds an earlier version, a new profile
     * is created. Otherwise the existing one is fetched, and its payload may be modified, or
     * cloned and then modified. In two of the reuse cases an update flag records whether the new
     * binary was pushed. Any exception is logged and rethrown, and the SAS staging cleanup runs
     * either way.
     */
    public JSONObject addExtension(JSONObject json) throws Exception {
        JSONObject profileResponseJSON;
        try {
            int browserType = json.getInt("browser_type");
            String path = BSPMetaDataUtil.getInstance().getClientDataDir(CustomerInfoUtil.getInstance().
                    getCustomerId()) + File.separator + "ManagedExtensions";
            // In SAS mode the upload is staged under server.home/bsp/extension-temp.
            // cloudFileCleanup removes the current customer's folder there in the finally block,
            // whether or not the upload succeeds.
            if (CustomerInfoUtil.isSAS()) {
                path = System.getProperty("server.home") + File.separator + "bsp" + File.separator + "extension-temp" + File.separator + CustomerInfoUtil.getInstance().getCustomerId() + File.separator + "ManagedExtensions";
            }
            json.put("path", path);
            // getExtensionHandler returns null for any browser_type other than 1, 2, 5 or 9.
            // Everything below reads manifest, packageId, app_id and related keys from json, and
            // nothing in this method sets them, so they must be present once processExtensionPack
            // returns.
            ExtensionProcessor extensionProcessor = getExtensionHandler(browserType);
            extensionProcessor.preProcessExtension(json);
            extensionProcessor.processExtensionPack(json);

            // browser_type is copied onto the manifest because addOrUpdateExtension and
            // getExtensionAppId read it from there, not from the outer json.
            json.getJSONObject("manifest").put("browser_type", browserType);
            if (CustomerInfoUtil.isSAS()) {
                String collectionPath = BSPAPIFactoryProvider.getBSPUtilAPI().getExtensionRepoPath() + File.separator + json.getLong("packageId");
                String newCollectionPath = "";
                // Both sides are canonicalised, so '..' segments and links are resolved before the
                // prefix test. A collection path that resolves outside the repository root ends
                // the upload with GENERIC0005.
                String whiteListPath = new File(BSPAPIFactoryProvider.getBSPUtilAPI().getExtensionRepoPath()).getCanonicalPath();
                if (!new File(collectionPath).getCanonicalPath().startsWith(whiteListPath)) {
                    logger.log(Level.SEVERE, "Filepath is outside of the target dir: {0}", collectionPath);
                    throw new APIException("GENERIC0005");
                }
                final String pathToBeReplaced = System.getProperty("server.home") + File.separator + "bsp" + File.separator + "extension-temp";
                // Swaps the staging root for client-data. For example,
                // <home>/bsp/extension-temp/7/ManagedExtensions/42 would become
                // client-data/7/ManagedExtensions/42. If the path does not contain the staging
                // root, replace leaves it unchanged.
                newCollectionPath = collectionPath.replace(pathToBeReplaced, "client-data");

                // Only the icon is copied out of staging and then deleted there. collection_path
                // is switched to the new folder only when an icon exists; otherwise it keeps any
                // earlier value, and addBinaryDetails stores that value as CRX_FILE_PATH.
                if (json.has("img_file")) {
                    final String imageFile = json.getString("img_file");
                    final String srcImageDfsPath = collectionPath + File.separator + imageFile;
                    final String destImageDfsPath = newCollectionPath + File.separator + imageFile;
                    ApiFactoryProvider.getFileAccessAPI().copyFileWithResponse(srcImageDfsPath, destImageDfsPath);
                    ApiFactoryProvider.getFileAccessAPI().deleteFile(srcImageDfsPath);
                    json.put("collection_path", newCollectionPath);
                }

            }
            // customer_id scopes the group lookup and is written onto the new ExtensionGroups and
            // ExtensionDetails rows.
            json.getJSONObject("manifest").put("customer_id", CustomerInfoUtil.getInstance().getCustomerId());
            // Order matters. addOrUpdateExtension puts extension_group_id and binary_id on the
            // manifest. addOrUpdateExtensionDetails needs extension_group_id and writes
            // extension_id. updateExtensionPermission links detected permissions to
            // extension_group_id.
            addOrUpdateExtension(json.getJSONObject("manifest"));
            addOrUpdateExtensionDetails(json.getJSONObject("manifest"));
            updateExtensionPermission(json.getJSONObject("manifest"));

            // addBinaryDetails must run before the next line. When an earlier version of the same
            // app and browser exists, it sets manifest.extension_distribution_id and
            // json.last_version_id through getProfileIdFromExtensionID. The -1 default means no
            // distribution profile holds any earlier version.
            Long binary_id = addBinaryDetails(json);
            Long ext_profile_id = json.getJSONObject("manifest").optLong("extension_distribution_id", -1);

            JSONObject message = new JSONObject();
            JSONObject resourceID = new JSONObject();
            resourceID.put("profile_id", ext_profile_id);
            message.put("resource_identifier", resourceID);

            JSONObject payloads = new JSONObject();
            JSONObject payloadData = new JSONObject();

            // Chooses the profile type from the browser type: 2 gives 64021, 5 or 9 gives 64022,
            // and any other value, such as 1, gives 64020.
            if (browserType == 2) {
                message.put("PROFILE_TYPE", 64021);
            } else if (browserType != 5 && browserType != 9) {
                message.put("PROFILE_TYPE", 64020);
            } else {
                message.put("PROFILE_TYPE", 64022);
            }

            String profileName = json.getJSONObject("manifest").getString("ExtensionName");
            String profileDescrip = json.getJSONObject("manifest").getString("Description");

            // HTML-encodes the name only when the text from the first '<' matches the pattern,
            // which needs a later '>'. For example, "a<b>c" is encoded, but "a>b<c" is not,
            // because "<c" has no '>'. Without the (?s) flag, a substring that contains a line
            // break does not match and is stored unencoded here.
            if (profileName.contains("<") && profileName.contains(">")) {
                int c = profileName.indexOf("<");
                String str = profileName.substring(c);

                if (Pattern.matches("(.*)<(.*)>(.*)", str)) {
                    profileName = IAMEncoder.encodeHTML(profileName);
                }
            }
            if (profileDescrip.contains("<") && profileDescrip.contains(">")) {
                int c = profileDescrip.indexOf("<");
                String str = profileDescrip.substring(c);
                if (Pattern.matches("(.*)<(.*)>(.*)", str)) {
                    profileDescrip = IAMEncoder.encodeHTML(profileDescrip);
                }
            }

            message.put("PROFILE_NAME", profileName);
            message.put("PROFILE_DESCRIPTION", profileDescrip);
            // platform_type is required; getInt throws JSONException when it is missing, and the
            // catch below rethrows that exception.
            int platform = json.getInt("platform_type");
            message.put("PLATFORM_TYPE", platform);

            // New-profile branch. The binary id is nested under PAYLOADS.EXTENSIONS, and the new
            // PROFILE_ID is written back onto the manifest.
            if (ext_profile_id.equals(-1L)) {
                payloadData.put("BINARY_ID", json.getJSONObject("manifest").getLong("extension_id"));
                payloads.put("EXTENSIONS", payloadData);
                message.put("PAYLOADS", payloads);
                profileResponseJSON = new ExtensionDistributionFacade().createProfile(message);
                json.getJSONObject("manifest").put("extension_distribution_id", profileResponseJSON.getLong("PROFILE_ID"));

                // An explicit, non-empty allowed_permissions list wins. If it is absent or empty,
                // every permission named in the manifest is allowed. Names for which
                // getPermissionId returns null (unknown, deprecated or filtered out) are dropped.
                JSONArray permissionsName = json.optJSONArray("allowed_permissions");
                if (permissionsName == null || permissionsName.length() <= 0) {
                    permissionsName = json.getJSONObject("manifest").optJSONArray("Permissions");
                }
                JSONArray permissions = new JSONArray();
                if (permissionsName != null) {
                    for (int i = 0; i < permissionsName.length(); i++) {
                        Object perId = getPermissionId(permissionsName.getString(i));
                        if (perId != null) {
                            permissions.put(getPermissionId(permissionsName.getString(i)));
                        }
                    }
                }

                JSONObject request = new JSONObject();
                request.put("allowed_permissions", permissions);
                // The config item is looked up through ExtensionDistributionConfigRel by the
                // binary id that addBinaryDetails returned, so that relation must exist once
                // createProfile has returned.
                request.put("config_data_item_id", DBUtil.getValueFromDB("ExtensionDistributionConfigRel", "BINARY_ID", binary_id, "CONFIG_DATA_ITEM_ID"));
                addOrUpdateAllowedPermissions(request);
                // resourceID is the same object already nested in message, so this changes
                // message.resource_identifier.profile_id from -1 to the new id before getProfile
                // is called.
                resourceID.put("profile_id", profileResponseJSON.getLong("PROFILE_ID"));
                JSONUtil.renameKey(message, "PROFILE_ID", "profile_id");
                profileResponseJSON = new ExtensionDistributionFacade().getProfile(message);

            } else {
                // Existing-profile branch. Here the binary id sits directly under PAYLOADS, not
                // under EXTENSIONS. isAvailableInTrash throws BSP_EXT0004 if the profile has been
                // moved to trash.
                payloads.put("BINARY_ID", json.getJSONObject("manifest").getLong("extension_id"));
                message.put("PAYLOADS", payloads);
                isAvailableInTrash(message);
                message.put("profile_id", ext_profile_id);
                profileResponseJSON = new ExtensionDistributionFacade().getProfile(message);

                Long collectionID = BSPProfileHandler.getRecentProfileCollectionID(profileResponseJSON.getLong("PROFILE_ID"));
                // The first payload of the fetched profile is the one modified; the code assumes
                // the profile has at least one payload.
                message.put("payload_id", profileResponseJSON.getJSONArray("payloads").getJSONObject(0).get("payload_id"));

                int currentCollectionStatus = (int) DBUtil.getValueFromDB("CollectionStatus", "COLLECTION_ID", collectionID, "PROFILE_COLLECTION_STATUS");

                // Binary ids are compared as numbers. For example, a manifest extension_id of 57
                // against a last_version_id of 42 takes this branch. At collection status 110 the
                // profile is cloned first, and the clone's first payload id replaces the target
                // before the modify.
                if (json.getJSONObject("manifest").getLong("extension_id") > json.getLong("last_version_id")) {
                    if (currentCollectionStatus == 110) {
                        JSONObject response = new ExtensionDistributionFacade().cloneProfile(message);
                        message.put("payload_id", response.getJSONArray("payloads").getJSONObject(0).get("payload_id"));
                    }
                    new ExtensionDistributionFacade().modifyPayload(message);
                    profileResponseJSON = new ExtensionDistributionFacade().getProfile(message);
                    profileResponseJSON.put("update", true);
                } else if (currentCollectionStatus != 110) {
                    new ExtensionDistributionFacade().modifyPayload(message);
                    profileResponseJSON = new ExtensionDistributionFacade().getProfile(message);
                } else {
                    profileResponseJSON = new ExtensionDistributionFacade().getProfile(message);
                    profileResponseJSON.put("update", false);
                }
            }
            profileResponseJSON = ExtensionProfileWrapper.toJSONFromInstallExtensionResponse(profileResponseJSON);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " --------------- " + ex.getMessage() + " --------------- ", ex);
            throw ex;
        } finally {
            // Runs after success or failure, so the staged files and the customer's temp folder
            // never outlive the request in SAS mode.
            if (CustomerInfoUtil.isSAS()) {
                cloudFileCleanup(json);
            }
        }
        return profileResponseJSON;
    }

    /**
     * Deletes each staged file whose key is present and whose file still exists. It then removes
     * the current customer's folder beneath the extension-temp directory.
     */
    public void cloudFileCleanup(JSONObject jsonObject) throws Exception {
        FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
        if (jsonObject.has("manifest_file_name")) {
            String manifestFilePath = jsonObject.getString("manifest_file_name");
            if (fileAccessAPI.isFileExists(manifestFilePath)) {
                fileAccessAPI.deleteFile(manifestFilePath);
            }
        }
        if (jsonObject.has("messages_file_name")) {
            String messageFilePath = jsonObject.getString("messages_file_name");
            if (fileAccessAPI.isFileExists(messageFilePath)) {
                fileAccessAPI.deleteFile(messageFilePath);
            }
        }
        if (jsonObject.has("mozilla_rsa_file")) {
            String mozillaRSAPath = jsonObject.getString("mozilla_rsa_file");
            if (fileAccessAPI.isFileExists(mozillaRSAPath)) {
                fileAccessAPI.deleteFile(mozillaRSAPath);
            }
        }
        // This folder is the parent of the staging path that addExtension builds, so the whole
        // ManagedExtensions upload tree goes with it.
        File extensionDirectory = new File(System.getProperty("server.home") + File.separator + "bsp" + File.separator + "extension-temp" + File.separator + CustomerInfoUtil.getInstance().getCustomerId());
        if (extensionDirectory.isDirectory()) {
            FileUtils.deleteDirectory(extensionDirectory);
        }

    }

    /**
     * Throws APIException BSP_EXT0004 when the profile named in resource_identifier.profile_id is
     * an extension profile of the current customer that has been moved to trash. Otherwise it
     * returns normally. Query errors propagate to the caller.
     */
    private void isAvailableInTrash(JSONObject jsonObject) throws Exception {
        Criteria trashProfilesCriteria = new Criteria(new Column("Profile", "IS_MOVED_TO_TRASH"), "true", 0);
        Criteria extensionProfileCriteria = new Criteria(new Column("Profile", "PROFILE_TYPE"), BMPProfileConstant.BSP_EXTENSION_TYPES, 8);
        SelectQuery trashProfilesQuery = new SelectQueryImpl(Table.getTable("Profile"));
        trashProfilesQuery.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 2));

        Connection conn = null;
        DataSet ds = null;
        try {
            Long profileId = jsonObject.getJSONObject("resource_identifier").getLong("profile_id");
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();

            Criteria profileNameCriteria = new Criteria(new Column("Profile", "PROFILE_ID"), profileId, 0);
            Criteria customerIdCriteria = new Criteria(new Column("ProfileToCustomerRel", "CUSTOMER_ID"), customerID, 0);

            Column trashColumn = new Column("Profile", "IS_MOVED_TO_TRASH");

            trashProfilesQuery.addSelectColumn(trashColumn);
            // All four filters are ANDed: extension profile types, the trash flag, the given
            // profile id, and the caller's customer through the ProfileToCustomerRel join.
            trashProfilesQuery.setCriteria(extensionProfileCriteria.and(trashProfilesCriteria.and(profileNameCriteria)).and(customerIdCriteria));

            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(trashProfilesQuery, conn);
            if (ds != null && ds.next()) {
                throw new APIException("BSP_EXT0004");
            }
        } finally {
            // Close failures are only logged, so they never replace the BSP_EXT0004 exception or a
            // query error.
            if (ds != null) {
                try {
                    ds.close();
                } catch (SQLException sqle) {
                    logger.log(Level.WARNING, "DS is not closed in ExtensionHandler", sqle);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException sqle) {
                    logger.log(Level.WARNING, "Connection is not closed in ExtensionHandler", sqle);
                }
            }
        }
    }

    /**
     * Makes the stored allowed permissions of one config item match the requested list. Rows no
     * longer requested are deleted, and newly requested ids are inserted unless they are
     * deprecated. Both changes are written in one DataAccess.update. The input object is returned
     * as is.
     */
    public JSONObject addOrUpdateAllowedPermissions(JSONObject jsonObject) throws Exception {
        Long configDataItemId = jsonObject.getLong("config_data_item_id");
        JSONArray permssions = jsonObject.getJSONArray("allowed_permissions");
        Criteria extenionCriteria = new Criteria(new Column("AllowedExtensionPermissions", "CONFIG_DATA_ITEM_ID"), configDataItemId, 0);
        SelectQuery allowedPermissionQuery = new SelectQueryImpl(Table.getTable("AllowedExtensionPermissions"));
        allowedPermissionQuery.addSelectColumn(new Column(null, "*"));
        allowedPermissionQuery.setCriteria(extenionCriteria);
        DataObject dataObject = DataAccess.get(allowedPermissionQuery);
        Iterator itr = dataObject.getRows("AllowedExtensionPermissions");
        // Example: stored {3, 5} and requested {5, 7} gives delete {3} and insert {7}. Both sets
        // compare with equals, so the JSON list and the column values must hold the same numeric
        // type; an Integer never equals a Long.
        HashSet permissionsSet = new HashSet(JSONUtil.getInstance().convertLongJSONArrayTOList(permssions));
        HashSet alreadyConfigured = new HashSet(DBUtil.getColumnValuesAsList(itr, "EXTN_PERMISSIONS"));
        HashSet toBeDeletedPermissions = (HashSet) alreadyConfigured.clone();
        toBeDeletedPermissions.removeAll(permissionsSet);
        permissionsSet.removeAll(alreadyConfigured);
        // Deprecated ids are removed only from the insert set. A deprecated id that is already
        // stored and still requested stays in place; if it is not requested, it is deleted like
        // any other.
        permissionsSet.removeAll(new HashSet(Arrays.asList(BMPProfileConstant.DEPRECATED_PERMISSION_IDS)));
        Iterator perItr = permissionsSet.iterator();
        Row allowedRow;
        while (perItr.hasNext()) {
            allowedRow = new Row("AllowedExtensionPermissions");
            allowedRow.set("CONFIG_DATA_ITEM_ID", configDataItemId);
            allowedRow.set("EXTN_PERMISSIONS", perItr.next());
            dataObject.addRow(allowedRow);
        }
        // deleteRows only marks rows inside dataObject. The inserts above and these deletions
        // reach the database together in the update call that follows.
        dataObject.deleteRows("AllowedExtensionPermissions", new Criteria(new Column("AllowedExtensionPermissions", "EXTN_PERMISSIONS"), toBeDeletedPermissions.toArray(), 8));
        DataAccess.update(dataObject);
        return jsonObject;
    }

    /**
     * Returns the allowed permission ids of config_data_item_id as a JSONArray. Deprecated ids and
     * rows that fail the comparison with 59 are left out. No rows give an empty array.
     */
    public JSONArray getAllowedExtensionPermissions(JSONObject jsonObject) throws Exception {
        Long extensionId = jsonObject.getLong("config_data_item_id");
        Criteria extenionCriteria = new Criteria(new Column("AllowedExtensionPermissions", "CONFIG_DATA_ITEM_ID"), extensionId, 0)
                .and(new Criteria(new Column("AllowedExtensionPermissions", "EXTN_PERMISSIONS"), BMPProfileConstant.DEPRECATED_PERMISSION_IDS, 9))
                .and(new Criteria(new Column("AllowedExtensionPermissions", "EXTN_PERMISSIONS"), 59, 7));
        SelectQuery allowedPermissionQuery = new SelectQueryImpl(Table.getTable("AllowedExtensionPermissions"));
        allowedPermissionQuery.addSelectColumn(new Column(null, "*"));
        allowedPermissionQuery.setCriteria(extenionCriteria);
        DataObject dataObject = DataAccess.get(allowedPermissionQuery);
        // Repeats the deprecated-id exclusion in memory on the fetched rows, on top of the same
        // filter in the query.
        Iterator itr = dataObject.getRows("AllowedExtensionPermissions", new Criteria(new Column("AllowedExtensionPermissions", "EXTN_PERMISSIONS"), BMPProfileConstant.DEPRECATED_PERMISSION_IDS, 9));
        return new JSONArray(DBUtil.getColumnValuesAsList(itr, "EXTN_PERMISSIONS"));
    }

    /**
     * Maps each allowed id to a {name, id} object, making one database lookup per id and keeping
     * the order of getAllowedExtensionPermissions.
     */
    public JSONArray getAllowedPermssionDetails(JSONObject jsonObject) throws Exception {
        JSONArray permssions = getAllowedExtensionPermissions(jsonObject);
        JSONArray permissionDetails = new JSONArray();
        for (int i = 0; i < permssions.length(); i++) {
            permissionDetails.put(getPermssionDetails(permssions.getLong(i)));
        }
        return permissionDetails;
    }

    public JSONObject getPermssionDetails(Long permissionId) throws Exception {
        JSONObject response = new JSONObject();
        // The PERMISSIONS_NAME value is used as the I18N key. String concatenation turns a missing
        // value into the key "null".
        response.put("name", I18N.getMsg("" + DBUtil.getValueFromDB("ExtensionPermissionsExtn", "PERMISSIONS_ID", permissionId, "PERMISSIONS_NAME"), new Object[0]));
        response.put("id", permissionId);
        return response;
    }

    /**
     * Returns the id of the first catalogue row whose PERMISSIONS text equals permissionName and
     * which passes the deprecated and 59 filters. It returns null when no row qualifies. Rows with
     * id -1 or a deprecated id are skipped by resetting to null and going on.
     */
    public Long getPermissionId(String permissionName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ExtensionPermissions"));
        sq.addSelectColumn(new Column(null, "*"));
        sq.setCriteria(new Criteria(new Column("ExtensionPermissions", "PERMISSIONS"), permissionName, 0)
                .and(new Criteria(new Column("ExtensionPermissions", "PERMISSIONS_ID"), BMPProfileConstant.DEPRECATED_PERMISSION_IDS, 9))
                .and(new Criteria(new Column("ExtensionPermissions", "PERMISSIONS_ID"), 59, 7)));
        DataObject dO = DataAccess.get(sq);
        Long permissionID = null;
        if (!dO.isEmpty()) {
            Iterator permissionRows = dO.getRows("ExtensionPermissions");
            while (permissionRows.hasNext()) {
                Row perRow = (Row) permissionRows.next();
                permissionID = (Long) perRow.get("PERMISSIONS_ID");
                // The loop ends at the first usable id. If every row is skipped, the null set at
                // the end of the last pass is returned.
                if (permissionID != -1L && !Arrays.asList(BMPProfileConstant.DEPRECATED_PERMISSION_IDS).contains(permissionID)) {
                    break;
                }
                permissionID = null;
            }
        }
        return permissionID;
    }

    /**
     * Returns the package id for json.app_id. An existing package has its modified time and
     * modifier updated; otherwise a new MdPackge row is added for the current customer. The id is
     * also written to json.package_id.
     */
    public Long addPackage(JSONObject json) throws Exception {
        // getPackageDetailsForAppid leaves the query result under data_object, which this branch
        // reuses instead of querying again.
        if (getPackageDetailsForAppid(json)) {
            DataObject extDo = (DataObject) json.get("data_object");
            Row packageRow = extDo.getFirstRow("MdPackge");
            json.put("package_id", (Long) packageRow.get("PACKAGE_ID"));
            packageRow.set("PACKAGE_MODIFIED_TIME", System.currentTimeMillis());
            packageRow.set("MODIFIED_BY", DMUserHandler.getDCUserID(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
            extDo.updateRow(packageRow);
            DataAccess.update(extDo);
        } else {
            Row packageRow = new Row("MdPackge");
            packageRow.set("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
            packageRow.set("ADDED_BY", DMUserHandler.getDCUserID(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
            packageRow.set("MODIFIED_BY", DMUserHandler.getDCUserID(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
            packageRow.set("PACKAGE_ADDED_TIME", System.currentTimeMillis());
            packageRow.set("PACKAGE_MODIFIED_TIME", System.currentTimeMillis());
            // type "web_store", in any case, gives package type 1; any other value gives 2.
            // getExtensionDetails later reports type 2 as "inhouse".
            packageRow.set("PACKAGE_TYPE", json.getString("type").equalsIgnoreCase("web_store") ? 1 : 2);
            DataObject packageDO = DataAccess.constructDataObject();
            packageDO.addRow(packageRow);
            DataAccess.add(packageDO);
            // PACKAGE_ID is read from the row only after DataAccess.add, so this read must stay
            // after the add.
            json.put("package_id", (Long) packageRow.get("PACKAGE_ID"));
        }
        return (Long) json.get("package_id");
    }

    /**
     * Lists the customer's extensions at their highest version, for paging and search. Each row is
     * joined to its group for the browser type. Rows whose binary has no distribution profile are
     * left out. Any failure is logged and caught; the response may then hold paging but no
     * managed_extensions.
     */
    public JSONObject getManagedExtensionList(JSONObject json) throws DataAccessException, JSONException {
        JSONObject response = new JSONObject();
        PagingUtil pagingUtil = BSPAPIUtil.getNewInstance().getPagingParams(json);

        SelectQuery extListQuery = new SelectQueryImpl(Table.getTable("ManagedBinaries"));

        extListQuery.addJoin(new Join(Table.getTable("ManagedBinaries"), Table.getTable("ExtensionDetails"), new String[]{"BINARY_ID"}, new String[]{"EXTENSION_ID"}, 2));

        // Subquery: for each extension ID, the maximum VERSION among details that reach a profile
        // through the recent published collection chain, with the trash flag and customer applied.
        SelectQuery extListSubQuery = new SelectQueryImpl(Table.getTable("ExtensionDetails"));

        Column idColumn = new Column("ExtensionDetails", "ID");
        Column extName = new Column("ExtensionDetails", "NAME");

        extListSubQuery.addJoin(new Join("ExtensionDetails", "ExtensionDistributionConfigRel", new String[]{"EXTENSION_ID"}, new String[]{"BINARY_ID"}, 2));
        extListSubQuery.addJoin(new Join("ExtensionDistributionConfigRel", "ConfigDataItem", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, 2));
        extListSubQuery.addJoin(new Join("ConfigDataItem", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
        extListSubQuery.addJoin(new Join("ConfigData", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
        extListSubQuery.addJoin(new Join("CfgDataToCollection", "RecentPubProfileToColln", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
        extListSubQuery.addJoin(new Join("RecentPubProfileToColln", "RecentProfileToColln", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
        extListSubQuery.addJoin(new Join("RecentProfileToColln", "Profile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 2));

        boolean isTrash = false;
        if (json.has("trash")) {
            // trash must be a string value; "true" in any case sets trash mode and any other
            // string gives false.
            isTrash = Boolean.parseBoolean((String) json.get("trash"));
        }

        extListSubQuery.setCriteria(new Criteria(new Column("Profile", "IS_MOVED_TO_TRASH"), isTrash, 0));

        extListSubQuery.addSelectColumn(idColumn);

        Column maxVersion = new Column("ExtensionDetails", "VERSION", "MAX_VERSION").maximum();
        maxVersion.setColumnAlias("MAX");
        extListSubQuery.addSelectColumn(maxVersion);

        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

        Criteria customerCri = new Criteria(Column.getColumn("ExtensionDetails", "CUSTOMER_ID"), customerId, 0);
        extListSubQuery.setCriteria(extListSubQuery.getCriteria().and(customerCri));

        List groupByList = new ArrayList();
        groupByList.add(idColumn);
        GroupByClause gpCls = new GroupByClause(groupByList);
        extListSubQuery.setGroupByClause(gpCls);

        // The derived tables are combined below: joining ExtensionTable to subQueryTable on ID and
        // VERSION = MAX keeps only the row holding each extension's maximum version.
        DerivedTable subQueryTable = new DerivedTable("subQueryTable", extListSubQuery);

        extListQuery.addSelectColumn(new Column("ExtensionDetails", "VERSION"));
        extListQuery.addSelectColumn(extName);
        extListQuery.addSelectColumn(idColumn);
        // ExtensionTable has managed binaries joined to their details, filtered by customer and by
        // the optional name search, and grouped by name, ID and version.
        extListQuery.setCriteria(extListQuery.getCriteria() != null ? (extListQuery.getCriteria().and(customerCri)) : customerCri);

        if (json.has("search") && !json.get("search").toString().equalsIgnoreCase("")) {
            String temp = json.getString("search");
            // A blank search string adds no filter; otherwise a name criterion is built from the
            // text.
            Criteria cr = new Criteria(extName, temp, 12, false);
            if (extListQuery.getCriteria() != null) {
                extListQuery.setCriteria(extListQuery.getCriteria().and(cr));
            } else {
                extListQuery.setCriteria(cr);
            }
        }
        groupByList = new ArrayList();
        groupByList.add(extName);
        groupByList.add(idColumn);
        groupByList.add(new Column("ExtensionDetails", "VERSION"));
        GroupByClause gpClsExt = new GroupByClause(groupByList);
        extListQuery.setGroupByClause(gpClsExt);

        DerivedTable ExtensionTable = new DerivedTable("ExtensionTable", extListQuery);

        SelectQuery finalSq = new SelectQueryImpl(ExtensionTable);
        finalSq.addJoin(new Join(ExtensionTable, subQueryTable, new String[]{"ID", "VERSION"}, new String[]{"ID", "MAX"}, 2));
        finalSq.addJoin(new Join(ExtensionTable, Table.getTable("ExtensionDetails"), new String[]{"ID", "VERSION"}, new String[]{"ID", "VERSION"}, 2));
        finalSq.addJoin(new Join("ExtensionDetails", "ExtensionGroups", new String[]{"EXTENSION_GROUP_ID"}, new String[]{"EXTENSION_GROUP_ID"}, 2));

        // The distinct ID count drives paging. It is swapped for the real columns below
        // before rows are fetched.
        finalSq.addSelectColumn(new Column("subQueryTable", "ID").distinct().count());

        Connection conn = null;
        DataSet ds = null;
        JSONArray extensionsArray = new JSONArray();
        JSONObject pagingJSON = new JSONObject();
        try {
            String idValue = json.optString("id", null);
            if (idValue != null) {
                // An id filter replaces the final query's criteria. The customer filter is ANDed
                // on only after counting.
                finalSq.setCriteria(new Criteria(new Column("subQueryTable", "ID"), idValue, 0));
            }
            // Counts distinct extension IDs with the final joins and criteria. A zero count skips
            // the row query and returns an empty managed_extensions array.
            int count = DBUtil.getRecordCount(finalSq);

            if (count != 0) {
                pagingJSON = pagingUtil.getPagingJSON(count);
                if (pagingJSON != null) {
                    response.put("paging", pagingJSON);
                }

                // The count column is replaced by the display columns only after counting, so the
                // same joins serve both the count and the page.
                finalSq.removeSelectColumn(new Column("subQueryTable", "ID").distinct().count());
                finalSq.addSelectColumn(new Column("subQueryTable", "ID"));
                finalSq.addSelectColumn(new Column("ExtensionTable", "VERSION"));
                finalSq.addSelectColumn(new Column("ExtensionTable", "NAME"));
                finalSq.addSelectColumn(new Column("ExtensionDetails", "EXTENSION_ID"));
                finalSq.addSelectColumn(new Column("ExtensionGroups", "BROWSER_TYPE"));
                // Range and sort apply the page window. Ordering by EXTENSION_ID keeps pages
                // stable between requests.
                finalSq.setRange(new Range(pagingUtil.getStartIndex(), pagingUtil.getLimit()));
                finalSq.addSortColumn(new SortColumn("ExtensionDetails", "EXTENSION_ID", true));
                RelationalAPI relapi = RelationalAPI.getInstance();
                conn = relapi.getConnection();
                finalSq.setCriteria(finalSq.getCriteria() != null ? (finalSq.getCriteria().and(customerCri)) : customerCri);
                ds = relapi.executeQuery(finalSq, conn);
                while (ds.next()) {
                    JSONObject extensionsJSON = new JSONObject();
                    extensionsJSON.put("extension_name", ds.getValue("NAME"));
                    extensionsJSON.put("id", ds.getValue("ID"));
                    extensionsJSON.put("latest_version", ds.getValue("VERSION"));
                    JSONObject temp = new JSONObject();
                    // Each row's binary id is sent through getProfileIdFromExtensionID with the
                    // same trash flag, to find the distribution profile that holds it.
                    List idList = new ArrayList();
                    idList.add((Long) ds.getValue("EXTENSION_ID"));
                    temp.put("old_version_id_list", idList);
                    temp.put("manifest", new JSONObject());
                    temp.put("trash", isTrash);
                    getProfileIdFromExtensionID(temp);
                    Long id = temp.getJSONObject("manifest").optLong("extension_distribution_id", -1);
                    extensionsJSON.put("extension_id", id);
                    extensionsJSON.put("browser_type", ds.getValue("BROWSER_TYPE"));
                    // Rows without a profile are dropped here, after paging, so a page can hold
                    // fewer entries than its limit.
                    if (!id.equals(-1L)) {
                        extensionsArray.put(extensionsJSON);
                    }
                }
            }
            response.put("managed_extensions", extensionsArray);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (SQLException ex) {
                    logger.log(Level.SEVERE, null, ex);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    logger.log(Level.SEVERE, null, ex);
                }
            }
        }

        return response;
    }

    /**
     * Records the uploaded binary when it is not yet known among the customer's versions of the
     * same app_id and browser_type. It inserts ManagedBinaries, BinaryDetails and
     * BmExtPackageToExtRel rows together. When earlier versions exist it also looks up their
     * distribution profile. Finally it puts file_path, package_id and img_file on the manifest and
     * returns the binary id.
     */
    public Long addBinaryDetails(JSONObject json) throws Exception {
        String appId = json.getString("app_id");
        Long previous_version_id = -1L;
        SelectQuery lastVersionQuery = new SelectQueryImpl(Table.getTable("ExtensionGroups"));
        lastVersionQuery.addJoin(new Join("ExtensionGroups", "ExtensionDetails", new String[]{"EXTENSION_GROUP_ID"}, new String[]{"EXTENSION_GROUP_ID"}, 2));
        lastVersionQuery.addJoin(new Join("ExtensionDetails", "ManagedBinaries", new String[]{"EXTENSION_ID"}, new String[]{"BINARY_ID"}, 2));
        Column extId = new Column("ExtensionDetails", "EXTENSION_ID");
        Column version = new Column("ExtensionDetails", "VERSION");
        lastVersionQuery.addSelectColumn(extId);
        lastVersionQuery.addSelectColumn(version);
        long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        Criteria extGroupCriteria = new Criteria(new Column("ExtensionDetails", "ID"), appId, 0).and(new Criteria(new Column("ExtensionGroups", "BROWSER_TYPE"), json.get("browser_type"), 0));
        Criteria customerCriteria = new Criteria(new Column("ExtensionDetails", "CUSTOMER_ID"), customerId, 0);
        lastVersionQuery.setCriteria(extGroupCriteria.and(customerCriteria));
        // The descending sort has no effect on the result, because the rows go into a HashMap and
        // getLatestVersion decides by version text.
        lastVersionQuery.addSortColumn(new SortColumn(version, false));
        DataObject lastVersionDO = DataAccess.get(lastVersionQuery);
        HashMap oldVersionList = new HashMap();
        List profileIDList = new ArrayList();
        if (lastVersionDO != null && !lastVersionDO.isEmpty()) {
            Iterator itr = lastVersionDO.getRows("ExtensionDetails");
            while (itr.hasNext()) {
                Row oldVersionRow = (Row) itr.next();
                oldVersionList.put((Long) oldVersionRow.get("EXTENSION_ID"), (String) oldVersionRow.get("VERSION"));
                profileIDList.add((Long) oldVersionRow.get("EXTENSION_ID"));
            }
            // old_version_id_list is set only when earlier versions exist;
            // getProfileIdFromExtensionID below needs it.
            json.put("old_version_id_list", profileIDList);
        }
        // Example: versions {11: "1.2", 12: "1.10"} give 12, since "1.10" pads to a larger string
        // than "1.2". No earlier versions give -1.
        previous_version_id = getLatestVersion(oldVersionList);
        Long binaryId = json.getJSONObject("manifest").getLong("extension_id");

        // Inserts only when the manifest's extension_id is neither the latest known id nor any
        // earlier one. Re-uploading an existing version adds no rows.
        if (!binaryId.equals(previous_version_id) && !profileIDList.contains(binaryId)) {
            Row managedBinaryRow = new Row("ManagedBinaries");
            managedBinaryRow.set("BINARY_ID", json.getJSONObject("manifest").get("extension_id"));

            Row binaryDetailsRow = new Row("BinaryDetails");
            binaryDetailsRow.set("BINARY_ID", json.getJSONObject("manifest").get("extension_id"));
            // collection_path and package_id are read with get, so both must be on json whenever a
            // new binary is inserted, or JSONException is thrown.
            binaryDetailsRow.set("CRX_FILE_PATH", json.get("collection_path"));
            binaryDetailsRow.set("ICON", json.opt("img_file"));

            Row binaryPackageRow = new Row("BmExtPackageToExtRel");
            binaryPackageRow.set("BINARY_ID", json.getJSONObject("manifest").get("extension_id"));
            binaryPackageRow.set("PACKAGE_ID", json.get("package_id"));

            DataObject binaryDO = DataAccess.constructDataObject();
            binaryDO.addRow(managedBinaryRow);
            binaryDO.addRow(binaryDetailsRow);
            binaryDO.addRow(binaryPackageRow);
            DataAccess.add(binaryDO);
            binaryId = (Long) managedBinaryRow.get("BINARY_ID");
        }

        // Skipped for a first version, so manifest.extension_distribution_id stays unset and
        // addExtension creates a new profile.
        if (previous_version_id != -1L) {
            getProfileIdFromExtensionID(json);
        }
        // file_path is built from packageId, a different key from package_id, which is copied on
        // the next line.
        json.getJSONObject("manifest").put("file_path", BSPAPIFactoryProvider.getBSPUtilAPI().getExtensionRepoPath() + File.separator + json.getLong("packageId"));
        json.getJSONObject("manifest").put("package_id", json.get("package_id"));
        json.getJSONObject("manifest").put("img_file", json.opt("img_file"));
        return binaryId;
    }

    /**
     * Builds a display object for binary_id within the current customer. It covers name, version,
     * URLs, browser type, install source, localised permissions, the icon location and, when a
     * distribution config exists, the allowed permission names. Unknown ids give an empty object.
     */
    public JSONObject getExtensionDetails(JSONObject json) throws Exception {
        Criteria cr = new Criteria(new Column("ExtensionDetails", "EXTENSION_ID"), json.get("binary_id"), 0);
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ExtensionDetails"));
        sq.addJoin(new Join("ExtensionDetails", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 2));
        sq.addJoin(new Join("ExtensionDetails", "ExtensionGroups", new String[]{"EXTENSION_GROUP_ID"}, new String[]{"EXTENSION_GROUP_ID"}, 1));
        sq.addJoin(new Join("ExtensionGroups", "DetectedExtensionPermission", new String[]{"EXTENSION_GROUP_ID"}, new String[]{"EXTENSION_GROUP_ID"}, 1));
        sq.addJoin(new Join("DetectedExtensionPermission", "ExtensionPermissions", new String[]{"EXTN_PERMISSIONS"}, new String[]{"PERMISSIONS_ID"}, 1));
        sq.addJoin(new Join("ExtensionDetails", "BinaryDetails", new String[]{"EXTENSION_ID"}, new String[]{"BINARY_ID"}, 1));

        sq.addSelectColumn(new Column("ExtensionDetails", "*"));
        sq.addSelectColumn(new Column("ExtensionPermissions", "*"));
        sq.addSelectColumn(new Column("BinaryDetails", "*"));
        sq.addSelectColumn(new Column("ExtensionGroups", "*"));

        Criteria customerCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0);
        sq.setCriteria(sq.getCriteria() != null ? (sq.getCriteria().and(cr.and(customerCriteria))) : cr.and(customerCriteria));

        DataObject extensionDO = DataAccess.get(sq);
        JSONObject extensionDetails = new JSONObject();
        if (extensionDO != null && !extensionDO.isEmpty()) {
            Row extensionDetail = extensionDO.getFirstRow("ExtensionDetails");
            extensionDetails.put("extensionname", extensionDetail.get("NAME"));
            extensionDetails.put("description", extensionDetail.get("DESCRIPTION"));
            extensionDetails.put("homepageurl", extensionDetail.get("HOMEPAGE_URL"));
            extensionDetails.put("id", extensionDetail.get("ID"));
            extensionDetails.put("shortname", extensionDetail.get("SHORT_NAME"));
            extensionDetails.put("version", extensionDetail.get("VERSION"));
            extensionDetails.put("updateurl", extensionDetail.get("UPDATE_URL"));
            extensionDetail = extensionDO.getFirstRow("ExtensionGroups");
            extensionDetails.put("browser_type", extensionDetail.get("BROWSER_TYPE"));
            // Defaults to a store install ("1", "web_store"). Package type 2 switches to "2",
            // "inhouse" and a client-data update URL built from the customer and package ids.
            extensionDetails.put("InstallSource", "1");
            JSONObject packJSON = new JSONObject();
            packJSON.put("app_id", extensionDetails.get("id"));
            getPackageDetailsForAppid(packJSON);
            extensionDetails.put("extn_type", "web_store");
            // getPackageDetailsForAppid always stores data_object, even when empty, so this cast
            // and containsTable check work for extensions that have no package.
            DataObject extDo = (DataObject) packJSON.get("data_object");
            if (extDo.containsTable("MdPackge")) {
                Row packageRow = extDo.getFirstRow("MdPackge");
                if ((int) packageRow.get("PACKAGE_TYPE") == 2) {
                    extensionDetails.put("InstallSource", "2");
                    extensionDetails.put("updateurl", "bsp/client-data/" + CustomerInfoUtil.getInstance().getCustomerId() + "/ManagedExtensions/" + packageRow.get("PACKAGE_ID"));
                    extensionDetails.put("extn_type", "inhouse");
                }
            }
            // Filters the joined permission rows in memory, then the loop repeats the deprecated
            // check before resolving each localised name.
            Iterator perItr = extensionDO.getRows("ExtensionPermissions", new Criteria(new Column("ExtensionPermissions", "PERMISSIONS_ID"), BMPProfileConstant.DEPRECATED_PERMISSION_IDS, 9).and(new Criteria(new Column("ExtensionPermissions", "PERMISSIONS_ID"), 59, 7)));
            JSONArray permissions = new JSONArray();
            while (perItr.hasNext()) {
                Row permissionRow = (Row) perItr.next();
                Long permissionId = (Long) permissionRow.get("PERMISSIONS_ID");
                if (!Arrays.asList(BMPProfileConstant.DEPRECATED_PERMISSION_IDS).contains(permissionId)) {
                    permissions.put(I18N.getMsg("" + DBUtil.getValueFromDB("ExtensionPermissionsExtn", "PERMISSIONS_ID", permissionId, "PERMISSIONS_NAME"), new Object[0]));
                }
            }
            extensionDetails.put("permissions", permissions);

            if (extensionDO.containsTable("BinaryDetails")) {
                Row binaryDetails = extensionDO.getFirstRow("BinaryDetails");

                if (binaryDetails != null) {
                    String crxPath = (String) binaryDetails.get("CRX_FILE_PATH");
                    extensionDetails.put("img_file", binaryDetails.get("ICON"));

                    // In SAS mode the icon is served through a file URL built from the stored
                    // folder and icon name. Otherwise the binary id is returned as
                    // extension_logo_id for a getExtensionLogo call.
                    if (CustomerInfoUtil.isSAS()) {
                        crxPath = crxPath + File.separator + extensionDetails.optString("img_file");
                        HashMap hm = new HashMap();
                        hm.put("path", crxPath);
                        hm.put("IS_SERVER", true);
                        hm.put("IS_AUTHTOKEN", false);
                        crxPath = ApiFactoryProvider.getFileAccessAPI().constructFileURL(hm);
                    } else {
                        extensionDetails.put("extension_logo_id", json.get("binary_id"));
                    }
                    extensionDetails.put("crx_path", crxPath);
                    JSONObject request = new JSONObject();
                    request.put("extension_id", json.get("binary_id"));
                    new ExtensionDistributionHandler().getProfileRelatedIdsFromExtensionID(request);
                    // config_data_item_id is present only if ExtensionDistributionHandler found
                    // one for this extension; without it, allowed_permissions is omitted.
                    if (request.has("config_data_item_id")) {
                        extensionDetails.put("allowed_permissions", JSONUtil.convertJSONArraysJSONKeyValuesToList(this.getAllowedPermssionDetails(request), "name"));
                    }
                }
            }
        }
        return extensionDetails;
    }

    /**
     * Finds a profile whose collection holds any binary in old_version_id_list. It writes that
     * profile's id to manifest.extension_distribution_id and its binary id to
     * json.last_version_id. If nothing matches, json is left untouched, so callers fall back to -1
     * through optLong.
     */
    public void getProfileIdFromExtensionID(JSONObject json) throws JSONException, DataAccessException {
        // The cast holds for callers that put a List, because org.json wraps a Collection into a
        // JSONArray on put.
        List idList = JSONUtil.getInstance().convertLongJSONArrayTOList((JSONArray) json.get("old_version_id_list"));
        SelectQuery lastConfExtQuery = new SelectQueryImpl(Table.getTable("ExtensionDistributionConfigRel"));
        lastConfExtQuery.addJoin(new Join("ExtensionDistributionConfigRel", "ConfigDataItem", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, 2));
        lastConfExtQuery.addJoin(new Join("ConfigDataItem", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
        lastConfExtQuery.addJoin(new Join("ConfigData", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
        lastConfExtQuery.addJoin(new Join("CfgDataToCollection", "ProfileToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
        lastConfExtQuery.addJoin(new Join("ProfileToCollection", "Profile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 2));
        lastConfExtQuery.setCriteria(new Criteria(new Column("ExtensionDistributionConfigRel", "BINARY_ID"), idList.toArray(), 8));
        // The trash filter applies only when the key is present; addBinaryDetails passes no trash
        // key, so trashed and live profiles both match there.
        if (json.has("trash")) {
            boolean isTrash = json.optBoolean("trash", false);
            lastConfExtQuery.setCriteria(lastConfExtQuery.getCriteria().and(new Criteria(new Column("Profile", "IS_MOVED_TO_TRASH"), isTrash, 0)));
        }
        lastConfExtQuery.addSelectColumn(new Column(null, "*"));
        DataObject lastConfProfileDO = DataAccess.get(lastConfExtQuery);
        if (lastConfProfileDO != null && !lastConfProfileDO.isEmpty()) {
            // With several matching rows, the query has no ordering, so which profile and binary
            // come first is not fixed by this code.
            json.getJSONObject("manifest").put("extension_distribution_id", lastConfProfileDO.getFirstValue("ProfileToCollection", "PROFILE_ID"));
            json.put("last_version_id", lastConfProfileDO.getFirstValue("ExtensionDistributionConfigRel", "BINARY_ID"));
        }
    }

    /**
     * Returns whether the current customer has a package row for json.app_id. The query result,
     * empty or not, is always stored under data_object for the caller to reuse.
     */
    public boolean getPackageDetailsForAppid(JSONObject json) throws JSONException, DataAccessException {
        String appId = json.getString("app_id");
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ExtensionDetails"));
        sq.addJoin(new Join("ExtensionDetails", "BmExtPackageToExtRel", new String[]{"EXTENSION_ID"}, new String[]{"BINARY_ID"}, 2));
        sq.addJoin(new Join("BmExtPackageToExtRel", "MdPackge", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 2));

        sq.addSelectColumn(new Column("ExtensionDetails", "*"));
        sq.addSelectColumn(new Column("MdPackge", "*"));

        Criteria extGroupCr = new Criteria(new Column("ExtensionDetails", "ID"), appId, 0).and(new Criteria(new Column("MdPackge", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0));

        sq.setCriteria(extGroupCr);
        DataObject extDo = DataAccess.get(sq);
        json.put("data_object", extDo);
        if (extDo == null || extDo.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Returns the id whose version string pads to the greatest value under transform, or -1 for an
     * empty map. A version that transforms to an empty string is never chosen. Ties keep the first
     * key in HashMap order.
     */
    private Long getLatestVersion(HashMap hashMap) {
        Iterator iterator = hashMap.keySet().iterator();
        Long extensionId;
        String transformedString;
        Long maxVersion = -1L;
        String maxVers = "";
        while (iterator.hasNext()) {
            extensionId = (Long) iterator.next();
            transformedString = transform((String) hashMap.get(extensionId));
            int change = transformedString.compareTo(maxVers);
            if (change > 0) {
                maxVers = transformedString;
                maxVersion = extensionId;
            }
        }
        return maxVersion;
    }

    // Left-pads each dotted segment to ten digits so that versions compare correctly as strings.
    public String transform(String version) {
        // StringTokenizer treats both '\' and '.' as separators. Example: "1.10" gives
        // "0000000001||0000000010" and "1.9" gives "0000000001||0000000009", so the first compares
        // greater.
        StringTokenizer st = new StringTokenizer(version.trim(), "\\.");
        StringBuilder sb = new StringBuilder();
        while (st.hasMoreTokens()) {
            String temp = st.nextToken();
            Integer integer = 0;
            try {
                // A segment that is not a number, such as "beta", counts as 0 and becomes ten
                // zeros.
                integer = Integer.parseInt(temp.trim());
            } catch (Exception e) {
            }
            int integer1 = integer;
            int noOfDigits = 0;
            while (integer > 0) {
                integer = integer / 10;
                noOfDigits++;
            }
            noOfDigits = 10 - noOfDigits;
            while (noOfDigits > 0) {
                sb.append('0');
                noOfDigits--;
            }
            // Zero or negative segments append nothing after the ten zeros, so they pad the same
            // as 0.
            if (integer1 > 0) {
                sb.append(integer1);
            }
            sb.append(st.hasMoreTokens() ? "||" : "");
        }
        return sb.toString();
    }

    /**
     * Keeps one default extension profile (type 64510) for a customer. An existing one whose
     * recent collection links to CollectionToModernCollection is kept and its collection data is
     * regenerated. One without that link is deleted permanently and created again, and a missing
     * one is created and published. Failures are only logged.
     */
    public void addOrUpdateBSPExtensionProfile(Long customerId) {
        try {
            boolean isAdded = true;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Profile"));
            selectQuery.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 2));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerId, 0).and(new Criteria(Column.getColumn("Profile", "PROFILE_TYPE"), 64510, 0)));
            selectQuery.addSelectColumn(Column.getColumn("Profile", "PROFILE_ID"));
            DataObject dataObject = DataAccess.get(selectQuery);
            JSONObject json = new JSONObject();

            // Uses the first AaaUser row, without any filter, as creator and modifier. With no
            // users, userId stays null.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            DataObject dataObject1 = DataAccess.get(sq);
            Long userId = null;
            if (dataObject1 != null && !dataObject1.isEmpty()) {
                userId = (Long) dataObject1.getFirstValue("AaaUser", "USER_ID");
            }

            if (!dataObject.isEmpty()) {
                Long profileId = (Long) dataObject.getFirstValue("Profile", "PROFILE_ID");
                SelectQuery sQuery = new SelectQueryImpl(Table.getTable("Profile"));
                sQuery.addJoin(new Join("Profile", "RecentProfileToColln", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 2));
                sQuery.addJoin(new Join("RecentProfileToColln", "CollectionToModernCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
                sQuery.setCriteria(new Criteria(Column.getColumn("Profile", "PROFILE_ID"), profileId, 0));
                sQuery.addSelectColumn(Column.getColumn("Profile", "PROFILE_ID"));
                DataObject dO = DataAccess.get(sQuery);
                // A profile whose recent collection has no CollectionToModernCollection row is
                // deleted and recreated through the isAdded branch.
                if (dO.isEmpty()) {
                    BMPProfileConfigHandler.deleteProfilePermanently(Arrays.asList(profileId + ""), customerId);
                } else {
                    isAdded = false;
                }
            }
            if (isAdded) {
                json.put("PROFILE_TYPE", 64510);
                json.put("CUSTOMER_ID", customerId);
                // This -1 is overwritten by CREATED_BY = userId below. If no AaaUser row was found, userId is null,
                // and org.json's put with null removes CREATED_BY and LAST_MODIFIED_BY instead.
                json.put("CREATED_BY", -1L);
                json.put("PROFILE_NAME", "BSP Default Extension");
                json.put("PROFILE_DESCRIPTION", "BSP Default Extension");
                json.put("SECURITY_TYPE", -1);
                json.put("PLATFORM_TYPE", 2);
                // json holds no scope key at this point, so SCOPE is always 0.
                json.put("SCOPE", json.optInt("scope", 0));
                json.put("CREATED_BY", userId);
                json.put("LAST_MODIFIED_BY", userId);
                // The steps after this read PROFILE_ID from json, so addProfileCollection must
                // leave it there.
                BMPProfileConfigHandler.addProfileCollection(json);
                String configLabel = BMPConfigUtil.getConfigLabel(64121);
                json.put("CONFIG_ID", 64121);
                json.put("CONFIG_NAME", configLabel);
                json.put("CURRENT_CONFIG", configLabel);
                json.put("APP_CONFIG", false);
                String beanName = ConfigRetriever.getInstance().getBeanName(64121);
                JSONObject tempJSON = new JSONObject();
                tempJSON.put("BEAN_NAME", beanName);
                tempJSON.put("CURRENT_CONFIG", configLabel);
                tempJSON.put("CONFIG_NAME", configLabel);
                tempJSON.put("CONFIG_ID", 64121);
                tempJSON.put("TABLE_NAME", ConfigRetriever.getInstance().tablemapper.get(64121));
                tempJSON.put("CONFIG_TYPE", 3);
                json.put(configLabel, tempJSON);
                BMPProfileConfigHandler.addOrModifyConfiguration(json);
                JSONObject resourceIdentifierJSON = new JSONObject();
                JSONObject msgHeader = new JSONObject();
                // msg_header.resource_identifier.profile_id names the profile that publishProfile
                // acts on.
                resourceIdentifierJSON.put("profile_id", json.getLong("PROFILE_ID"));
                msgHeader.put("resource_identifier", resourceIdentifierJSON);
                json.put("msg_header", msgHeader);
                BMPProfileConfigHandler.publishProfile(json);
            } else {
                // Existing profile: rebuilds the recent collection's files and collection
                // properties instead of creating anything.
                Long profileId = (Long) dataObject.getFirstValue("Profile", "PROFILE_ID");
                json.put("PROFILE_ID", profileId);
                json.put("CUSTOMER_ID", customerId);
                Long collectionID = BSPProfileHandler.getRecentProfileCollectionID(profileId);
                json.put("COLLECTION_ID", collectionID);
                json.put("PLATFORM_TYPE", BMPProfileUtil.getInstance().getPlatformType(profileId));
                json.put("APP_CONFIG", false);
                json.put("LAST_MODIFIED_BY", userId);
                createJSON(json);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while creating default extension profile", e);
        }
    }

    /**
     * Regenerates mac_profile_data.xml for the recent collection from payload data entry "2". It
     * then stores the collection properties, with the label taken from entry "1" and Base64 of
     * entry "2". LAST_MODIFIED_BY must be on json; if userId was null that key is absent, getLong
     * throws, and the caller logs the failure.
     */
    private void createJSON(JSONObject json) throws Exception {
        String mdmProfileDir = BSPMetaDataUtil.getInstance().getCollnDirFullPath(json.getLong("CUSTOMER_ID"), json.getLong("COLLECTION_ID"));
        String macDataFileName = mdmProfileDir + File.separator + "mac_profile_data.xml";
        PayloadHandler payloadHdlr = PayloadHandler.getInstance();
        JSONObject payloadData = payloadHdlr.getProfilePayloadData(json.getLong("PROFILE_ID"), json.getLong("COLLECTION_ID"));
        payloadHdlr.generateMacDataForCollection(payloadData.getString("2"), macDataFileName);
        Properties collnProps = BMPProfileConfigHandler.getCollectionProperties(json.getLong("COLLECTION_ID"));
        collnProps.put("CUSTOMER_ID", json.getLong("CUSTOMER_ID"));
        collnProps.put("LAST_MODIFIED_BY", json.getLong("LAST_MODIFIED_BY"));
        collnProps.put("old_collectionId", json.getLong("COLLECTION_ID"));
        collnProps.put("Label", new JSONObject(payloadData.getString("1")).getString("PayloadDisplayName"));
        // getBytes without a charset uses the platform default encoding before Base64.
        collnProps.put("encoded_data", Base64.getEncoder().encodeToString(payloadData.getString("2").getBytes()));
        BMPConfigHandler.getInstance().persistCollectioninMDM(collnProps);
    }

    /**
     * Returns the ExtensionGroups id for the manifest's Id, browser_type and customer_id, creating
     * the group when none exists. binary_type 7 is passed to addNewBinaries, whose binary_id
     * becomes the group id. Both extension_group_id and binary_id on the json are set to the group
     * id in either branch.
     */
    public Object addOrUpdateExtension(JSONObject extensionDetails) throws ClassNotFoundException, InstantiationException, JSONException, IllegalAccessException, DataAccessException {
        Row extensionDetail;
        DataObject extension = getExtensionAppId(extensionDetails.opt("Id"), extensionDetails);
        if (extension.isEmpty()) {
            extensionDetail = new Row("ExtensionGroups");
            extensionDetail.set("ID", extensionDetails.opt("Id"));
            extensionDetail.set("BROWSER_TYPE", extensionDetails.opt("browser_type"));
            extensionDetail.set("EXTENSION_TYPE", extensionDetails.optString("Type", "--"));
            extensionDetail.set("CUSTOMER_ID", extensionDetails.opt("customer_id"));
            // addNewBinaries must put binary_id on the json, because get on the next lines throws
            // JSONException without it.
            extensionDetails.put("binary_type", 7);
            new BSPBinaryUtil().addNewBinaries(extensionDetails);
            extensionDetail.set("EXTENSION_GROUP_ID", extensionDetails.get("binary_id"));
            extensionDetail.set("CUSTOMER_ID", extensionDetails.get("customer_id"));
            extension.addRow(extensionDetail);
            DataAccess.update(extension);
        } else {
            extensionDetail = extension.getFirstRow("ExtensionGroups");
        }
        extensionDetails.put("extension_group_id", extensionDetail.get("EXTENSION_GROUP_ID"));
        extensionDetails.put("binary_id", extensionDetail.get("EXTENSION_GROUP_ID"));
        return extensionDetail.get("EXTENSION_GROUP_ID");
    }

    /**
     * Stores or refreshes one ExtensionDetails row for Id, Version and group, and returns its
     * EXTENSION_ID. Name, description and short name are HTML-encoded when they hold tag-like
     * text. A new row gets its own binary id through addNewBinaries with type 8. An existing row
     * only has its homepage and update URLs replaced, and only when the keys are present.
     */
    public Object addOrUpdateExtensionDetails(JSONObject extensionDetailsJSON) throws JSONException, DataAccessException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        String extensionName = extensionDetailsJSON.getString("ExtensionName");
        String extensionDescrip = extensionDetailsJSON.getString("Description");

        // The (?s) flag lets the match span line breaks, so multi-line text containing '<' and a
        // later '>' is encoded too.
        if (extensionName.contains("<") && extensionName.contains(">")) {
            int c = extensionName.indexOf("<");
            String str = extensionName.substring(c);
            if (Pattern.matches("(?s)(.*)<(.*)>(.*)", str)) {
                extensionName = IAMEncoder.encodeHTML(extensionName);
                extensionDetailsJSON.put("ExtensionName", extensionName);
            }
        }

        if (extensionDescrip.contains("<") && extensionDescrip.contains(">")) {
            int c = extensionDescrip.indexOf("<");
            String str = extensionDescrip.substring(c);
            if (Pattern.matches("(?s)(.*)<(.*)>(.*)", str)) {
                extensionDescrip = IAMEncoder.encodeHTML(extensionDescrip);
                extensionDetailsJSON.put("Description", extensionDescrip);
            }
        }

        // A missing ShortName copies the already encoded name. An empty one becomes "--". A
        // tag-like one is encoded.
        if (!extensionDetailsJSON.has("ShortName")) {
            extensionDetailsJSON.put("ShortName", extensionName);
        } else if (extensionDetailsJSON.getString("ShortName").isEmpty()) {
            extensionDetailsJSON.put("ShortName", "--");
        } else if (extensionDetailsJSON.getString("ShortName").contains("<") && extensionDetailsJSON.getString("ShortName").contains(">")) {
            int c = extensionDetailsJSON.getString("ShortName").indexOf("<");
            String str = extensionDetailsJSON.getString("ShortName").substring(c);
            if (Pattern.matches("(?s)(.*)<(.*)>(.*)", str)) {
                extensionDetailsJSON.put("ShortName", IAMEncoder.encodeHTML(extensionDetailsJSON.getString("ShortName")));
            }
        }

        // Version is required: getString throws JSONException when it is absent. An empty version
        // is stored as "--", and that value is also the lookup key used by getExtensionId.
        if (extensionDetailsJSON.getString("Version").isEmpty()) {
            extensionDetailsJSON.put("Version", "--");
        }

        DataObject dO = getExtensionId(extensionDetailsJSON);
        Row installedExtensions;
        // binary_id still holds the group id from addOrUpdateExtension until addNewBinaries runs,
        // so EXTENSION_ID reads binary_id only after that call.
        if (dO == null || dO.isEmpty()) {
            extensionDetailsJSON.put("binary_type", 8);
            new BSPBinaryUtil().addNewBinaries(extensionDetailsJSON);
            installedExtensions = new Row("ExtensionDetails");
            installedExtensions.set("NAME", extensionDetailsJSON.opt("ExtensionName"));
            installedExtensions.set("EXTENSION_GROUP_ID", extensionDetailsJSON.opt("extension_group_id"));
            installedExtensions.set("VERSION", extensionDetailsJSON.optString("Version", "--"));
            installedExtensions.set("DESCRIPTION", extensionDetailsJSON.opt("Description"));
            installedExtensions.set("SHORT_NAME", extensionDetailsJSON.opt("ShortName"));
            installedExtensions.set("UPDATE_URL", extensionDetailsJSON.opt("UpdateUrl"));
            installedExtensions.set("HOMEPAGE_URL", extensionDetailsJSON.opt("HomepageUrl"));
            installedExtensions.set("ID", extensionDetailsJSON.opt("Id"));
            installedExtensions.set("CUSTOMER_ID", extensionDetailsJSON.opt("customer_id"));
            installedExtensions.set("DETECTED_TIME", System.currentTimeMillis());
            installedExtensions.set("EXTENSION_ID", extensionDetailsJSON.get("binary_id"));
            dO.addRow(installedExtensions);
            DataAccess.add(dO);
        } else {
            installedExtensions = dO.getFirstRow("ExtensionDetails");
            if (extensionDetailsJSON.has("HomepageUrl")) {
                installedExtensions.set("HOMEPAGE_URL", extensionDetailsJSON.get("HomepageUrl"));
            }
            if (extensionDetailsJSON.has("UpdateUrl")) {
                installedExtensions.set("UPDATE_URL", extensionDetailsJSON.get("UpdateUrl"));
            }
            dO.updateRow(installedExtensions);
            DataAccess.update(dO);
        }
        // addExtension and addBinaryDetails read this manifest extension_id as the binary id for
        // the upload.
        extensionDetailsJSON.put("extension_id", installedExtensions.get("EXTENSION_ID"));
        return installedExtensions.get("EXTENSION_ID");
    }

    /**
     * Adds a DetectedExtensionPermission row for each manifest permission that maps to a usable
     * catalogue entry and is not yet linked to the group. Existing links are never removed.
     */
    public void updateExtensionPermission(JSONObject extensionDetailJSON) throws JSONException {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ExtensionPermissions"));
            sq.addSelectColumn(new Column("ExtensionPermissions", "*"));
            DataObject dataObject = DataAccess.get(sq);
            SelectQuery detectedPermissionQuery = new SelectQueryImpl(Table.getTable("DetectedExtensionPermission"));
            detectedPermissionQuery.setCriteria(new Criteria(new Column("DetectedExtensionPermission", "EXTENSION_GROUP_ID"), extensionDetailJSON.get("extension_group_id"), 0));
            detectedPermissionQuery.addSelectColumn(new Column(null, "*"));
            DataObject detectedPermissionDO = DataAccess.get(detectedPermissionQuery);
            DataObject dO = DataAccess.constructDataObject();
            JSONArray permissions = extensionDetailJSON.getJSONArray("Permissions");
            for (int i = 0; i < permissions.length(); i++) {
                Row permission = new Row("DetectedExtensionPermission");
                // Matches against the full catalogue already loaded in memory, with the same
                // deprecated and 59 filters used by getPermissionId. Names not in the catalogue
                // are ignored.
                Criteria cr = new Criteria(new Column("ExtensionPermissions", "PERMISSIONS"), permissions.get(i), 0).and(new Criteria(new Column("ExtensionPermissions", "PERMISSIONS_ID"), BMPProfileConstant.DEPRECATED_PERMISSION_IDS, 9))
                        .and(new Criteria(new Column("ExtensionPermissions", "PERMISSIONS_ID"), 59, 7));
                Row per = dataObject.getRow("ExtensionPermissions", cr);
                if (per != null) {
                    Object permissionID = per.get("PERMISSIONS_ID");
                    Criteria permissionAlreadyConfigured = new Criteria(new Column("DetectedExtensionPermission", "EXTN_PERMISSIONS"), permissionID, 0);
                    // Duplicates are checked only against rows that were stored before this call.
                    Row alreadyConfRow = detectedPermissionDO.getRow("DetectedExtensionPermission", permissionAlreadyConfigured);
                    if (alreadyConfRow == null) {
                        permission.set("EXTN_PERMISSIONS", permissionID);
                        permission.set("EXTENSION_GROUP_ID", extensionDetailJSON.get("extension_group_id"));
                        dO.addRow(permission);
                    }
                }
            }
            DataAccess.add(dO);
        } catch (Exception ex) {
            // Any failure, including a missing Permissions array, is logged, and addExtension
            // carries on.
            logger.log(Level.WARNING, "Exception while adding the extension permissions", ex);
        }
    }

    /**
     * Returns the ExtensionGroups rows matching appId together with browser_type and customer_id
     * taken from the json. Either key missing makes get throw JSONException.
     */
    public DataObject getExtensionAppId(Object appId, JSONObject extensionDetailsJSON) throws JSONException, DataAccessException {
        SelectQuery sq1 = new SelectQueryImpl(new Table("ExtensionGroups"));
        Criteria cr1 = new Criteria(Column.getColumn("ExtensionGroups", "ID"), appId, 0);
        Criteria browserType = new Criteria(Column.getColumn("ExtensionGroups", "BROWSER_TYPE"), extensionDetailsJSON.get("browser_type"), 0);
        Criteria customerCriteria = new Criteria(Column.getColumn("ExtensionGroups", "CUSTOMER_ID"), extensionDetailsJSON.get("customer_id"), 0);
        sq1.setCriteria(cr1.and(browserType).and(customerCriteria));
        sq1.addSelectColumn(Column.getColumn("ExtensionGroups", "*"));
        DataObject dataObject1 = BSPUtil.getPersistence().get(sq1);
        return dataObject1;
    }

    /**
     * Returns the ExtensionDetails rows matching Id, Version and extension_group_id, regardless of
     * customer. Version must be a string key.
     */
    public DataObject getExtensionId(JSONObject bd) throws JSONException, DataAccessException {
        SelectQuery sq1 = new SelectQueryImpl(new Table("ExtensionDetails"));
        Criteria cr1 = new Criteria(Column.getColumn("ExtensionDetails", "ID"), bd.get("Id"), 0)
                .and(new Criteria(Column.getColumn("ExtensionDetails", "VERSION"), bd.getString("Version"), 0))
                .and(new Criteria(Column.getColumn("ExtensionDetails", "EXTENSION_GROUP_ID"), bd.get("extension_group_id"), 0));
        sq1.setCriteria(cr1);
        sq1.addSelectColumn(Column.getColumn("ExtensionDetails", "*"));
        DataObject dataobject1 = BSPUtil.getPersistence().get(sq1);
        return dataobject1;
    }

    /**
     * Maps browser type to a processor: 1 and 9 share the Chromium one, 2 gives Firefox and 5
     * gives Edge. Any other value returns null.
     */
    private ExtensionProcessor getExtensionHandler(int browserType) {
        Object o = null;
        switch (browserType) {
            case 1:
            case 9:
                o = new ChromiumExtensionProcessor();
                break;
            case 2:
                o = new FirefoxExtensionProcessor();
                break;
            case 5:
                o = new EdgeExtensionProcessor();
                break;
            default:
                break;
        }
        return ((ExtensionProcessor) o);
    }

    /**
     * Serves the icon of a binary owned by the current customer, with a content type detected by
     * Tika from the file content. Every failure, including an unknown id or a missing file, ends
     * as a 404 APIException. A missing extension_id key throws JSONException before the try block.
     */
    public Response getExtensionLogo(JSONObject requestJSON) {
        Long extension_id = requestJSON.getLong("extension_id");
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BinaryDetails"));
            selectQuery.addJoin(new Join("BinaryDetails", "ExtensionDetails", new String[]{"BINARY_ID"}, new String[]{"EXTENSION_ID"}, 2));
            selectQuery.addSelectColumn(new Column("BinaryDetails", "*"));
            selectQuery.setCriteria(new Criteria(new Column("BinaryDetails", "BINARY_ID"), extension_id, 0)
                    .and(new Criteria(new Column("ExtensionDetails", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0)));
            DataObject dO = DataAccess.get(selectQuery);
            if (dO.isEmpty()) {
                logger.log(Level.SEVERE, "dataObject is empty");
                throw new APIException(Response.Status.NOT_FOUND, null, "File not found");
            }
            Row row = dO.getFirstRow("BinaryDetails");
            // The icon path is the stored folder plus the stored icon name, the same pair that
            // getExtensionDetails uses for its SAS URL.
            String filePath = row.getString("CRX_FILE_PATH") + File.separator + row.getString("ICON");
            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(filePath)) {
                logger.log(Level.SEVERE, "Extension Icon does not exists");
                throw new APIException(Response.Status.NOT_FOUND, null, "File not found");
            }
            byte[] data = ApiFactoryProvider.getFileAccessAPI().readImageContentAsArray(filePath);
            return Response.ok(data, new Tika().detect(ApiFactoryProvider.getFileAccessAPI().readFile(filePath))).build();
        } catch (Exception ex) {
            // The catch also takes the 404s thrown above and rethrows an equivalent one; the cause
            // is not passed to the logger.
            logger.log(Level.SEVERE, "Exception in fetching extension icon");
            throw new APIException(Response.Status.NOT_FOUND, null, "File not found");
        }
    }

    /**
     * Re-sends install commands to one device for packages whose install failed. It finds the
     * device's recent profile collections that are not marked for delete and that distribute
     * binaries of the failed packages, then assigns their InstallExtension commands to that
     * resource. Failures are only logged.
     */
    public void associateExtensions(JSONObject jsonObject) {
        try {
            JSONArray failureIds = jsonObject.getJSONArray("FailurePackageIds");
            Long resourceId = jsonObject.getLong("RESOURCE_ID");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("BmExtPackageToExtRel"));
            sq.addJoin(new Join("BmExtPackageToExtRel", "ExtensionDistributionConfigRel", new String[]{"BINARY_ID"}, new String[]{"BINARY_ID"}, 2));
            sq.addJoin(new Join("ExtensionDistributionConfigRel", "ConfigDataItem", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, 2));
            sq.addJoin(new Join("ConfigDataItem", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            sq.addJoin(new Join("CfgDataToCollection", "RecentProfileForResource", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            sq.addJoin(new Join("RecentProfileForResource", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 2));
            // The customer comes from the resource itself, not from the current session, so this
            // works without a customer context.
            Criteria cri = new Criteria(Column.getColumn("BmExtPackageToExtRel", "PACKAGE_ID"), failureIds.toList().toArray(), 8)
                    .and(new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceId), 0))
                    .and(new Criteria(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"), resourceId, 0))
                    .and(new Criteria(Column.getColumn("RecentProfileForResource", "MARKED_FOR_DELETE"), false, 0));
            sq.setCriteria(cri);
            sq.addSelectColumn(Column.getColumn("RecentProfileForResource", "PROFILE_ID"));
            sq.addSelectColumn(Column.getColumn("RecentProfileForResource", "COLLECTION_ID"));
            sq.addSelectColumn(Column.getColumn("RecentProfileForResource", "RESOURCE_ID"));
            DataObject dO = DataAccess.get(sq);
            if (!dO.isEmpty()) {
                Iterator itr = dO.getRows("RecentProfileForResource");
                List collectionList = DBUtil.getColumnValuesAsList(itr, "COLLECTION_ID");
                // Only collections found above get commands; no match leaves the device's command
                // list unchanged.
                List commandList = BMPCommandRepository.getInstance().getCollectionIdsCommandList(collectionList, "InstallExtension");
                BMPCommandRepository.getInstance().assignCommandToDevices(commandList, Arrays.asList(resourceId));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while reassociating failed extensions", e);

        }
    }
}
