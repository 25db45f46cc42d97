package com.me.bmp.server.binaries;

import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;

import org.json.JSONObject;

/**
 * Reads what a binary id stands for.
 */
public class BinaryHandler {

    /**
     * Fills the JSON holding binary_id with binary_type and, for a known add-on, its identifier
     * under "id" (the store id of an extension, the CLS id of a plug-in) and its name where one is
     * stored. Returns the same object.
     */
    public JSONObject getBinaryDetails(JSONObject json) throws Exception {
        Long binaryId = json.getLong("binary_id");
        Integer binaryType = (Integer) DBUtil.getValueFromDB("Binaries", "BINARY_ID", binaryId, "BINARY_TYPE");
        json.put("binary_type", binaryType);
        if (binaryType == null) {
            return json;
        }
        Row row;
        switch (binaryType) {
            case 7:
                row = DBUtil.getRowFromDB("ExtensionGroups", "EXTENSION_GROUP_ID", binaryId);
                if (row != null) {
                    json.put("id", row.get("ID"));
                    json.put("browser_type", row.get("BROWSER_TYPE"));
                }
                break;
            case 8:
                row = DBUtil.getRowFromDB("ExtensionDetails", "EXTENSION_ID", binaryId);
                if (row != null) {
                    json.put("id", row.get("ID"));
                    json.put("name", row.get("NAME"));
                    json.put("version", row.get("VERSION"));
                }
                break;
            case 10:
                row = DBUtil.getRowFromDB("PluginDetails", "PLUGIN_ID", binaryId);
                if (row != null) {
                    putPluginDetails(json, (Long) row.get("PLUGIN_VERSION_GROUP_ID"));
                }
                break;
            case 101:
                putPluginDetails(json, binaryId);
                break;
            case 100:
                putPluginGroupDetails(json, binaryId);
                break;
            default:
                break;
        }
        return json;
    }

    private void putPluginDetails(JSONObject json, Long pluginVersionGroupId) throws Exception {
        Row row = DBUtil.getRowFromDB("PluginVersionGroups", "PLUGIN_VERSION_GROUP_ID", pluginVersionGroupId);
        if (row != null) {
            json.put("name", row.get("PLUGIN_NAME"));
            putPluginGroupDetails(json, (Long) row.get("PLUGIN_GROUP_ID"));
        }
    }

    private void putPluginGroupDetails(JSONObject json, Long pluginGroupId) throws Exception {
        Row row = DBUtil.getRowFromDB("PluginGroups", "PLUGIN_GROUP_ID", pluginGroupId);
        if (row != null) {
            json.put("id", row.get("CLS_ID"));
            json.put("type", row.get("PLUGIN_TYPE"));
        }
    }
}
