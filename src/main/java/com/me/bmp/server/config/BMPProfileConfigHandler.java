package com.me.bmp.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.profiles.BSPProfileHandler;
import com.me.bmp.server.websandboxing.WebSandBoxingHandler;
import com.me.bmp.webclient.formbean.BMPDefaultFormBean;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Profiles and their configurations: creating a profile with its first collection, adding,
 * changing and removing a payload (configuration) through its form bean, new collection versions
 * copied from a published one, publishing, the browsers a collection applies to, and deleting
 * profiles.
 */
public class BMPProfileConfigHandler {

    private static Logger logger = Logger.getLogger("BMPProfileConfigLogger");

    /**
     * Adds the profile described by the JSON (PROFILE_NAME, PROFILE_DESCRIPTION, PROFILE_TYPE,
     * PLATFORM_TYPE, CUSTOMER_ID, CREATED_BY, LAST_MODIFIED_BY, SECURITY_TYPE, SCOPE) with its first
     * collection, and writes PROFILE_ID and COLLECTION_ID back into the JSON.
     */
    public static void addProfileCollection(JSONObject json) throws Exception {
        String profileName = json.optString("PROFILE_NAME", "").trim();
        if (profileName.isEmpty()) {
            throw new APIException(Response.Status.BAD_REQUEST, null, "Profile name is required");
        }
        JSONObject profileMap = new JSONObject();
        String[] keys = {"PROFILE_DESCRIPTION", "PROFILE_TYPE", "CUSTOMER_ID", "CREATED_BY", "LAST_MODIFIED_BY", "SECURITY_TYPE", "SCOPE"};
        for (String key : keys) {
            if (json.has(key)) {
                profileMap.put(key, json.get(key));
            }
        }
        profileMap.put("PROFILE_NAME", profileName);
        profileMap.put("PLATFORM_TYPE", json.optInt("PLATFORM_TYPE", 1));
        Long profileID = BSPProfileHandler.addOrUpdateProfile(profileMap);
        profileMap.put("PROFILE_ID", profileID);
        profileMap.put("PROFILE_VERSION", 1);
        Long collectionID = BSPProfileHandler.addOrUpdateProfileCollectionDO(profileMap);
        json.put("PROFILE_ID", profileID);
        json.put("COLLECTION_ID", collectionID);
    }

    /**
     * Saves one payload of a collection. The JSON holds COLLECTION_ID and CURRENT_CONFIG (the
     * payload's label), and under the label the payload form with CONFIG_ID, BEAN_NAME and the
     * settings. A form with CONFIG_DATA_ITEM_ID changes that saved payload; otherwise the payload is
     * added, once per kind and collection. The saved CONFIG_DATA_ITEM_ID is written back into the
     * JSON.
     */
    public static void addOrModifyConfiguration(JSONObject configJSON) throws Exception {
        String label = configJSON.getString("CURRENT_CONFIG");
        Long collectionID = configJSON.getLong("COLLECTION_ID");
        JSONObject payloadForm = configJSON.getJSONObject(label);
        int configID = payloadForm.optInt("CONFIG_ID", configJSON.optInt("CONFIG_ID", -1));
        if (!ConfigRetriever.tablemapper.containsKey(configID)) {
            throw new APIException(Response.Status.BAD_REQUEST, null, "Unknown payload " + label);
        }
        BMPDefaultFormBean bean = (BMPDefaultFormBean) Class.forName(ConfigRetriever.getBeanName(configID)).getDeclaredConstructor().newInstance();
        long configDataItemID = payloadForm.optLong("CONFIG_DATA_ITEM_ID");
        DataObject configDO;
        if (configDataItemID > 0) {
            configDO = BMPConfigUtil.getConfigDataItemsDO(configID, configDataItemID);
            if (!configDO.containsTable("ConfigDataItem")) {
                throw new APIException(Response.Status.NOT_FOUND, null, "Payload not found");
            }
        } else {
            // An add-on management profile takes a payload per browser (AddOnManagementHandler adds
            // each as a new item); other kinds one payload each.
            if (configID != 64025 && getConfigDataID(collectionID, configID) != null) {
                throw new APIException(Response.Status.CONFLICT, null, "The profile already has a " + label + " payload");
            }
            configDO = DataAccess.constructDataObject();
            Row configDataRow = new Row("ConfigData");
            configDataRow.set("CONFIG_ID", configID);
            configDataRow.set("LABEL", label);
            configDataRow.set("CONFIG_TYPE", payloadForm.optInt("CONFIG_TYPE", 3));
            configDO.addRow(configDataRow);
            Row collectionRow = new Row("CfgDataToCollection");
            collectionRow.set("CONFIG_DATA_ID", configDataRow.get("CONFIG_DATA_ID"));
            collectionRow.set("COLLECTION_ID", collectionID);
            configDO.addRow(collectionRow);
        }
        bean.dynaFormToDO(configJSON, new JSONObject[]{payloadForm}, configDO);
        DataAccess.update(configDO);
        Row itemRow = configDO.getRow("ConfigDataItem");
        if (itemRow != null) {
            configJSON.put("CONFIG_DATA_ITEM_ID", itemRow.get("CONFIG_DATA_ITEM_ID"));
        }
        touchCollection(collectionID);
        logger.log(Level.INFO, "Payload {0} of collection {1} saved", new Object[]{label, collectionID});
    }

    /** The configuration of the given kind in the collection, or null. */
    private static Long getConfigDataID(Long collectionID, int configID) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
        query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"));
        query.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configID, QueryConstants.EQUAL)));
        return (Long) DataAccess.get(query).getFirstValue("ConfigData", "CONFIG_DATA_ID");
    }

    private static void touchCollection(Long collectionID) throws DataAccessException {
        UpdateQuery update = new UpdateQueryImpl("Collection");
        update.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
        update.setUpdateColumn("MODIFIED_TIME", System.currentTimeMillis());
        DataAccess.update(update);
    }

    /**
     * The item's configuration: CONFIG_DATA_ITEM_ID, CONFIG_DATA_ID, CONFIG_ID, LABEL and the
     * COLLECTION_ID it belongs to. Empty when there is no such item.
     */
    public static JSONObject getConfigDetailsForConfigDataItem(Long configDataItemID) throws SyMException {
        JSONObject configDetails = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigDataItem"));
            query.addJoin(new Join("ConfigDataItem", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ConfigData", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("ConfigDataItem", "*"));
            query.addSelectColumn(Column.getColumn("ConfigData", "*"));
            query.addSelectColumn(Column.getColumn("CfgDataToCollection", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ITEM_ID"), configDataItemID, QueryConstants.EQUAL));
            DataObject dataObject = DataAccess.get(query);
            Row configData = dataObject.getRow("ConfigData");
            if (configData != null) {
                configDetails.put("CONFIG_DATA_ITEM_ID", configDataItemID);
                configDetails.put("CONFIG_DATA_ID", configData.get("CONFIG_DATA_ID"));
                configDetails.put("CONFIG_ID", configData.get("CONFIG_ID"));
                configDetails.put("LABEL", configData.get("LABEL"));
                configDetails.put("COLLECTION_ID", dataObject.getFirstValue("CfgDataToCollection", "COLLECTION_ID"));
            }
        } catch (DataAccessException ex) {
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        return configDetails;
    }

    /** Removes the collection's configuration with the label, with its items and their settings. */
    public static void deleteConfiguration(Long collectionID, String configLabel) throws SyMException {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
            query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"));
            query.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ConfigData", "LABEL"), configLabel, QueryConstants.EQUAL)));
            List configDataIDs = DBUtil.getColumnValuesAsList(DataAccess.get(query).getRows("ConfigData"), "CONFIG_DATA_ID");
            if (!configDataIDs.isEmpty()) {
                DataAccess.delete("ConfigData", new Criteria(Column.getColumn("ConfigData", "CONFIG_DATA_ID"), configDataIDs.toArray(), QueryConstants.IN));
                touchCollection(collectionID);
            }
            logger.log(Level.INFO, "Payload {0} removed from collection {1}", new Object[]{configLabel, collectionID});
        } catch (DataAccessException ex) {
            throw new SyMException(1002, ex.getMessage(), ex);
        }
    }

    /**
     * Changes the profile's name and description (and its most recent collection's name) and, when
     * given, the browsers its payloads apply to. The JSON holds PROFILE_ID and LAST_MODIFIED_BY.
     */
    public static void modifyProfileCollection(JSONObject json) throws Exception {
        Long profileID = json.getLong("PROFILE_ID");
        JSONObject profileMap = new JSONObject();
        profileMap.put("PROFILE_ID", profileID);
        profileMap.put("LAST_MODIFIED_BY", json.opt("LAST_MODIFIED_BY"));
        if (json.has("PROFILE_NAME")) {
            String profileName = json.getString("PROFILE_NAME").trim();
            if (profileName.isEmpty()) {
                throw new APIException(Response.Status.BAD_REQUEST, null, "Profile name is required");
            }
            profileMap.put("PROFILE_NAME", profileName);
        }
        if (json.has("PROFILE_DESCRIPTION")) {
            profileMap.put("PROFILE_DESCRIPTION", json.getString("PROFILE_DESCRIPTION"));
        }
        BSPProfileHandler.addOrUpdateProfile(profileMap);
        Long collectionID = BSPProfileHandler.getRecentProfileCollectionID(profileID);
        if (profileMap.has("PROFILE_NAME")) {
            UpdateQuery update = new UpdateQueryImpl("Collection");
            update.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
            update.setUpdateColumn("COLLECTION_NAME", profileMap.getString("PROFILE_NAME"));
            update.setUpdateColumn("MODIFIED_TIME", System.currentTimeMillis());
            DataAccess.update(update);
        }
        json.put("COLLECTION_ID", collectionID);
        addOrUpdatePayloadBrowser(json);
        logger.log(Level.INFO, "Profile {0} modified", profileID);
    }

    /**
     * Publishes the collection: the JSON holds COLLECTION_ID, PROFILE_ID, CUSTOMER_ID and
     * LAST_MODIFIED_BY. The collection becomes the profile's published one, its payload files and
     * install and remove commands are generated (and its Mac profile for Mac profiles).
     */
    public static void publishProfile(JSONObject json) throws Exception {
        // A web sandboxing profile publishes its page of sandboxed domains and its own commands
        Integer profileType = (Integer) DBUtil.getValueFromDB("Profile", "PROFILE_ID", json.getLong("PROFILE_ID"), "PROFILE_TYPE");
        if (profileType != null && "WebSandBoxing".equals(BMPProfileUtil.getInstance().getPolicyType(profileType))) {
            new WebSandBoxingHandler().publish(json);
            return;
        }
        Long collectionID = json.getLong("COLLECTION_ID");
        Properties collectionProps = getCollectionProperties(collectionID);
        collectionProps.put("PROFILE_ID", json.getLong("PROFILE_ID"));
        collectionProps.put("CUSTOMER_ID", json.getLong("CUSTOMER_ID"));
        Object userID = json.opt("LAST_MODIFIED_BY");
        if (userID == null) {
            userID = DMUserHandler.getUserID(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
        }
        if (userID != null) {
            collectionProps.put("LAST_MODIFIED_BY", ((Number) userID).longValue());
        }
        collectionProps.put("APP_CONFIG", json.optBoolean("APP_CONFIG", false));
        BMPConfigHandler.getInstance().persistCollection(collectionProps);
        logger.log(Level.INFO, "Profile {0} published with collection {1}", new Object[]{json.get("PROFILE_ID"), collectionID});
    }

    /**
     * What a new version of the collection's profile starts from: PROFILE_ID, PROFILE_NAME,
     * PROFILE_DESCRIPTION, COLLECTION_NAME, CUSTOMER_ID, the next PROFILE_VERSION and the current
     * user as LAST_MODIFIED_BY. The collection must belong to the customer.
     */
    public static JSONObject getProfileDetailsForCloning(Long collectionID, Long customerID) throws Exception {
        Long profileID = BSPProfileHandler.getProfileIDFromCollectionID(collectionID);
        HashMap profile = BSPProfileHandler.getProfileBeanMap(profileID, customerID);
        if (profile.isEmpty()) {
            throw new APIException(Response.Status.NOT_FOUND, null, "Profile not found");
        }
        JSONObject profileDetails = new JSONObject();
        profileDetails.put("PROFILE_ID", profileID);
        profileDetails.put("PROFILE_NAME", profile.get("PROFILE_NAME"));
        profileDetails.put("PROFILE_DESCRIPTION", profile.get("PROFILE_DESCRIPTION"));
        profileDetails.put("COLLECTION_NAME", DBUtil.getValueFromDB("Collection", "COLLECTION_ID", collectionID, "COLLECTION_NAME"));
        profileDetails.put("CUSTOMER_ID", customerID);
        Integer latestVersion = (Integer) DBUtil.getMaxOfValue("ProfileToCollection", "PROFILE_VERSION", new Criteria(Column.getColumn("ProfileToCollection", "PROFILE_ID"), profileID, QueryConstants.EQUAL));
        profileDetails.put("PROFILE_VERSION", latestVersion == null ? 1 : latestVersion + 1);
        profileDetails.put("LAST_MODIFIED_BY", DMUserHandler.getUserID(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
        return profileDetails;
    }

    /** Copies every configuration of one collection, and the browsers it applies to, into another. */
    public static void cloneConfigurations(Long sourceCollectionID, Long clonedCollectionID) throws Exception {
        for (DataObject configDO : BMPConfigUtil.getConfigurations(sourceCollectionID)) {
            Row configData = configDO.getRow("ConfigData");
            Integer configID = (Integer) configData.get("CONFIG_ID");
            DataObject clonedDO = DataAccess.constructDataObject();
            Row clonedConfigData = new Row("ConfigData");
            clonedConfigData.set("CONFIG_ID", configID);
            clonedConfigData.set("LABEL", configData.get("LABEL"));
            clonedConfigData.set("CONFIG_TYPE", configData.get("CONFIG_TYPE"));
            clonedDO.addRow(clonedConfigData);
            Row collectionRow = new Row("CfgDataToCollection");
            collectionRow.set("CONFIG_DATA_ID", clonedConfigData.get("CONFIG_DATA_ID"));
            collectionRow.set("COLLECTION_ID", clonedCollectionID);
            clonedDO.addRow(collectionRow);
            BMPDefaultFormBean bean = (BMPDefaultFormBean) Class.forName(ConfigRetriever.getBeanName(configID)).getDeclaredConstructor().newInstance();
            bean.cloneConfigDO(configID, configDO, clonedDO);
            DataAccess.add(clonedDO);
        }
        DataObject browsersDO = DataAccess.get("CollectionToBrowsers", new Criteria(Column.getColumn("CollectionToBrowsers", "COLLECTION_ID"), sourceCollectionID, QueryConstants.EQUAL));
        DataObject clonedBrowsersDO = DataAccess.constructDataObject();
        Iterator browsers = browsersDO.getRows("CollectionToBrowsers");
        while (browsers.hasNext()) {
            Row browser = new Row("CollectionToBrowsers");
            browser.set("COLLECTION_ID", clonedCollectionID);
            browser.set("BROWSER_ID", ((Row) browsers.next()).get("BROWSER_ID"));
            clonedBrowsersDO.addRow(browser);
        }
        DataAccess.add(clonedBrowsersDO);
        logger.log(Level.INFO, "Configurations of collection {0} copied to collection {1}", new Object[]{sourceCollectionID, clonedCollectionID});
    }

    /**
     * The collection's properties as the configuration handlers take them: collectionId, PROFILE_ID
     * and collectionDO, which holds the Collection row, its customer and its modern collection rows.
     */
    public static Properties getCollectionProperties(Long collectionID) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
        query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Collection", "CollectionToModernCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("Collection", "*"));
        query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "*"));
        query.addSelectColumn(Column.getColumn("CollectionToModernCollection", "*"));
        query.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
        DataObject collectionDO = DataAccess.get(query);
        Properties collectionProps = new Properties();
        collectionProps.put("collectionId", collectionID);
        collectionProps.put("collectionDO", collectionDO);
        Long profileID = BSPProfileHandler.getProfileIDFromCollectionID(collectionID);
        if (profileID != null) {
            collectionProps.put("PROFILE_ID", profileID);
        }
        return collectionProps;
    }

    /** The names of the browsers the collection's payloads apply to; empty when not restricted. */
    public static List getCollectionBrowsersList(Long collectionID) {
        List browsers = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionToBrowsers"));
            query.addJoin(new Join("CollectionToBrowsers", "Browsers", new String[]{"BROWSER_ID"}, new String[]{"BROWSER_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("CollectionToBrowsers", "BROWSER_ID"));
            query.addSelectColumn(Column.getColumn("Browsers", "BROWSER_NAME"));
            query.setCriteria(new Criteria(Column.getColumn("CollectionToBrowsers", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
            query.addSortColumn(new SortColumn(Column.getColumn("CollectionToBrowsers", "BROWSER_ID"), true));
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(query);
            while (ds.next()) {
                Object name = ds.getValue("BROWSER_NAME");
                browsers.add(name != null ? name : String.valueOf(ds.getValue("BROWSER_ID")));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getCollectionBrowsersList", ex);
        }
        return browsers;
    }

    /**
     * Replaces the browsers the collection (COLLECTION_ID) applies to with the browser ids under
     * APPLICABLE_BROWSERS, read from the JSON or from its PAYLOADS. Without that key nothing changes.
     */
    public static void addOrUpdatePayloadBrowser(JSONObject json) throws Exception {
        JSONArray browserIDs = json.optJSONArray("APPLICABLE_BROWSERS");
        if (browserIDs == null && json.optJSONObject("PAYLOADS") != null) {
            browserIDs = json.getJSONObject("PAYLOADS").optJSONArray("APPLICABLE_BROWSERS");
        }
        if (browserIDs == null) {
            return;
        }
        Long collectionID = json.getLong("COLLECTION_ID");
        DataObject browsersDO = DataAccess.get("CollectionToBrowsers", new Criteria(Column.getColumn("CollectionToBrowsers", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
        browsersDO.deleteRows("CollectionToBrowsers", null);
        List added = new ArrayList();
        for (int i = 0; i < browserIDs.length(); i++) {
            Long browserID = browserIDs.getLong(i);
            if (!added.contains(browserID)) {
                Row browser = new Row("CollectionToBrowsers");
                browser.set("COLLECTION_ID", collectionID);
                browser.set("BROWSER_ID", browserID);
                browsersDO.addRow(browser);
                added.add(browserID);
            }
        }
        DataAccess.update(browsersDO);
    }

    /**
     * Deletes the customer's profiles (ids as text), with their collections and configurations.
     * Profiles of other customers are left alone.
     */
    public static void deleteProfilePermanently(List profileIDs, Long customerID) throws Exception {
        List<Long> ids = new ArrayList<Long>();
        for (Object profileID : profileIDs) {
            ids.add(Long.valueOf(String.valueOf(profileID).trim()));
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("ProfileToCustomerRel"));
        query.addJoin(new Join("ProfileToCustomerRel", "ProfileToCollection", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ProfileToCollection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("ProfileToCustomerRel", "*"));
        query.addSelectColumn(Column.getColumn("ProfileToCollection", "*"));
        query.addSelectColumn(Column.getColumn("CfgDataToCollection", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ProfileToCustomerRel", "PROFILE_ID"), ids.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
        DataObject dataObject = DataAccess.get(query);
        List customerProfiles = DBUtil.getColumnValuesAsList(dataObject.getRows("ProfileToCustomerRel"), "PROFILE_ID");
        if (customerProfiles.isEmpty()) {
            return;
        }
        List collections = DBUtil.getColumnValuesAsList(dataObject.getRows("ProfileToCollection"), "COLLECTION_ID");
        List configurations = DBUtil.getColumnValuesAsList(dataObject.getRows("CfgDataToCollection"), "CONFIG_DATA_ID");
        if (!configurations.isEmpty()) {
            DataAccess.delete("ConfigData", new Criteria(Column.getColumn("ConfigData", "CONFIG_DATA_ID"), configurations.toArray(), QueryConstants.IN));
        }
        if (!collections.isEmpty()) {
            DataAccess.delete("Collection", new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collections.toArray(), QueryConstants.IN));
        }
        DataAccess.delete("Profile", new Criteria(Column.getColumn("Profile", "PROFILE_ID"), customerProfiles.toArray(), QueryConstants.IN));
        logger.log(Level.INFO, "Profiles {0} deleted with collections {1}", new Object[]{customerProfiles, collections});
    }
}
