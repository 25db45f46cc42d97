package com.me.bmp.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Reads a collection's configurations. Each configuration (one payload kind of a collection) comes
 * back as one DataObject holding its ConfigData row, its items, the payload table rows of the items
 * and the rows the payload kind links to them (sites, list values, rules, guarded domains).
 */
public class BMPConfigUtil {

    /** Payload kinds whose items are linked to sites through ConfigSiteRel. */
    private static final List<Integer> SITE_CONFIGS = Arrays.asList(64000, 64400, 64450, 64906, 64007, 64406, 64456, 64903, 64307,
            64008, 64407, 64457, 64909, 64005, 64908, 64300, 64800);
    /** Payload kinds with list values in BSPLegacySettingsParams. */
    private static final List<Integer> LEGACY_CONFIGS = Arrays.asList(64008, 64407, 64457, 64909);
    /** Payload kinds with list values in BSPSecurityRestrictionParams. */
    private static final List<Integer> SECURITY_CONFIGS = Arrays.asList(64001, 64401, 64451, 64076, 64303);
    /** Payload kinds whose items carry rules (BSPRuleConfigRelation holds the item id as CONFIG_DATA_ID). */
    private static final List<Integer> RULE_CONFIGS = Arrays.asList(64950, 64800);

    public static String getConfigLabel(int configId) {
        return ConfigRetriever.getLabel(configId);
    }

    /** One DataObject per configuration of the collection, in the order they were added. */
    public static List<DataObject> getConfigurations(Long collectionID) throws SyMException {
        List<DataObject> configurations = new ArrayList<DataObject>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
            query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"));
            query.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_ID"));
            query.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
            query.addSortColumn(new SortColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"), true));
            Iterator rows = DataAccess.get(query).getRows("ConfigData");
            while (rows.hasNext()) {
                Row configData = (Row) rows.next();
                Criteria criteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_DATA_ID"), configData.get("CONFIG_DATA_ID"), QueryConstants.EQUAL);
                configurations.add(getConfigDO((Integer) configData.get("CONFIG_ID"), criteria));
            }
        } catch (DataAccessException ex) {
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        return configurations;
    }

    /** The configuration of one item: its ConfigData row, the item and the rows linked to it. */
    public static DataObject getConfigDataItemsDO(int configId, Long configDataItemID) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ITEM_ID"), configDataItemID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configId, QueryConstants.EQUAL));
        return getConfigDO(configId, criteria);
    }

    private static DataObject getConfigDO(int configId, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigData"));
        query.addJoin(new Join("ConfigData", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ConfigData", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.LEFT_JOIN));
        List<String> tables = new ArrayList<String>(Arrays.asList("ConfigData", "CfgDataToCollection", "ConfigDataItem"));
        String payloadTable = ConfigRetriever.tablemapper.get(configId);
        if (payloadTable != null) {
            leftJoin(query, tables, "ConfigDataItem", payloadTable, "CONFIG_DATA_ITEM_ID", "CONFIG_DATA_ITEM_ID");
        }
        if (SITE_CONFIGS.contains(configId)) {
            leftJoin(query, tables, "ConfigDataItem", "ConfigSiteRel", "CONFIG_DATA_ITEM_ID", "CONFIG_DATA_ITEM_ID");
            leftJoin(query, tables, "ConfigSiteRel", "Sites", "SITE_ID", "SITE_ID");
            leftJoin(query, tables, "Sites", "WebDomainGroup", "SITE_ID", "GROUP_ID");
        }
        if ("BookmarkConfigurations".equals(payloadTable)) {
            leftJoin(query, tables, "ConfigDataItem", "BookmarkGlobalSettings", "CONFIG_DATA_ITEM_ID", "CONFIG_DATA_ITEM_ID");
            leftJoin(query, tables, "BookmarkConfigurations", "BookmarkDetails", "CONFIG_DATA_ITEM_ID", "CONFIG_DATA_ITEM_ID");
        }
        if (LEGACY_CONFIGS.contains(configId)) {
            leftJoin(query, tables, "ConfigDataItem", "BSPLegacySettingsParams", "CONFIG_DATA_ITEM_ID", "CONFIG_DATA_ITEM_ID");
        }
        if (SECURITY_CONFIGS.contains(configId)) {
            leftJoin(query, tables, "ConfigDataItem", "BSPSecurityRestrictionParams", "CONFIG_DATA_ITEM_ID", "CONFIG_DATA_ITEM_ID");
        }
        if (RULE_CONFIGS.contains(configId)) {
            leftJoin(query, tables, "ConfigDataItem", "BSPRuleConfigRelation", "CONFIG_DATA_ITEM_ID", "CONFIG_DATA_ID");
            leftJoin(query, tables, "BSPRuleConfigRelation", "BSPRuleFilters", "RULE_FILTER_ID", "RULE_FILTER_ID");
            leftJoin(query, tables, "BSPRuleFilters", "BSPRuleTimeData", "RULE_FILTER_ID", "RULE_FILTER_ID");
            leftJoin(query, tables, "BSPRuleFilters", "BSPUrlRuleData", "RULE_FILTER_ID", "RULE_FILTER_ID");
            if (configId == 64800) {
                leftJoin(query, tables, "BSPRuleFilters", "BSPRuleFileSizeData", "RULE_FILTER_ID", "RULE_FILTER_ID");
                leftJoin(query, tables, "BSPRuleFilters", "BSPFileTypeRuleData", "RULE_FILTER_ID", "RULE_FILTER_ID");
            }
        }
        if (configId == 64151) {
            leftJoin(query, tables, "DefenderConfigDataItemRelation", "DefenderApplicationGaurd", "DEFENDER_APP_GAURD_ID", "DEFENDER_APP_GAURD_ID");
            leftJoin(query, tables, "DefenderApplicationGaurd", "DefenderAppGaurdDomains", "DEFENDER_APP_GAURD_ID", "DEFENDER_APP_GAURD_ID");
            leftJoin(query, tables, "DefenderAppGaurdDomains", "Sites", "SITE_ID", "SITE_ID");
            leftJoin(query, tables, "Sites", "WebDomainGroup", "SITE_ID", "GROUP_ID");
        }
        if (configId == 64011) {
            leftJoin(query, tables, "ConfigDataItem", "Router", "CONFIG_DATA_ITEM_ID", "ROUTER_ID");
            leftJoin(query, tables, "Router", "RouterUrlDomainDetails", "ROUTER_ID", "ROUTER_ID");
            leftJoin(query, tables, "Router", "RouterGroupDomainDetails", "ROUTER_ID", "ROUTER_ID");
            leftJoin(query, tables, "Router", "RouterGlobalSettings", "ROUTER_ID", "ROUTER_ID");
            leftJoin(query, tables, "RouterGroupDomainDetails", "WebDomainGroup", "WEBDOMAIN_GROUP_ID", "GROUP_ID");
            leftJoin(query, tables, "WebDomainGroup", "WebDomainGroupMapping", "GROUP_ID", "GROUP_ID");
        }
        if (configId == 64012) {
            leftJoin(query, tables, "ConfigData", "JRMCollection", "CONFIG_DATA_ID", "JRM_COLLECTION_ID");
            leftJoin(query, tables, "ConfigDataItem", "JRMConfigDataItems", "CONFIG_DATA_ITEM_ID", "JRM_CONFIG_DATA_ITEM_ID");
            leftJoin(query, tables, "JRMConfigDataItems", "JRMForUrlDomains", "JRM_CONFIG_DATA_ITEM_ID", "JRM_COLLECTION_ID");
            leftJoin(query, tables, "JRMConfigDataItems", "JRMForGroupDomains", "JRM_CONFIG_DATA_ITEM_ID", "JRM_COLLECTION_ID");
            leftJoin(query, tables, "JRMForGroupDomains", "WebDomainGroup", "WEBDOMAIN_GROUP_ID", "GROUP_ID");
            leftJoin(query, tables, "WebDomainGroup", "WebDomainGroupMapping", "GROUP_ID", "GROUP_ID");
        }
        if (configId == 64210) {
            leftJoin(query, tables, "WebSandBoxingConfigRel", "WebSandBoxingSiteRelation", "WEB_SANDBOXING_ID", "WEB_SANDBOXING_ID");
            leftJoin(query, tables, "WebSandBoxingSiteRelation", "Sites", "SITE_ID", "SITE_ID");
            leftJoin(query, tables, "Sites", "WebDomainGroup", "SITE_ID", "GROUP_ID");
        }
        if (configId == 64020) {
            leftJoin(query, tables, "ConfigDataItem", "AllowedExtensionPermissions", "CONFIG_DATA_ITEM_ID", "CONFIG_DATA_ITEM_ID");
        }
        if (configId == 64025) {
            leftJoin(query, tables, "AddOnConfigDataItemRel", "AddOnManagement", "ADD_ON_MANAGEMENT_ID", "ADD_ON_MANAGEMENT_ID");
            for (String table : new String[]{"AddOnManagementBinaries", "AddOnManagementPinnedBinaries", "ConfiguredAddOnPermissions",
                    "AddOnManagementChromePolicies", "AddOnManagementFirefoxPolicies", "AddOnManagementIEPolicies"}) {
                leftJoin(query, tables, "AddOnManagement", table, "ADD_ON_MANAGEMENT_ID", "ADD_ON_MANAGEMENT_ID");
            }
            leftJoin(query, tables, "ConfigDataItem", "NativeMessagingConfigRel", "CONFIG_DATA_ITEM_ID", "CONFIG_DATA_ITEM_ID");
            leftJoin(query, tables, "ConfigDataItem", "NativeMessagingIdRel", "CONFIG_DATA_ITEM_ID", "CONFIG_DATA_ITEM_ID");
        }
        for (String table : tables) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(criteria);
        return DataAccess.get(query);
    }

    private static void leftJoin(SelectQuery query, List<String> tables, String from, String to, String fromColumn, String toColumn) {
        if (!tables.contains(to)) {
            query.addJoin(new Join(from, to, new String[]{fromColumn}, new String[]{toColumn}, Join.LEFT_JOIN));
            tables.add(to);
        }
    }

    /**
     * Writes the security log line of one payload of a policy action: the log data with the
     * payload type and, when given, the payload's own settings.
     */
    public static void sLogPayloadSpecific(String payloadType, JSONObject payload, JSONObject logData, String operation) {
        logData.put("Payload Type", payloadType);
        if (payload != null && payload.has(payloadType)) {
            logData.put("Payload Settings", payload.get(payloadType));
        }
        SecurityOneLineLogger.log("Browser_Security", operation, String.valueOf(logData), Level.INFO);
    }
}
