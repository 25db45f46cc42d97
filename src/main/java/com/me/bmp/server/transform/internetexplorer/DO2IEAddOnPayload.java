package com.me.bmp.server.transform.internetexplorer;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Builds the Internet Explorer add-on payload from IEAddOnSettings rows.
 */
public class DO2IEAddOnPayload {

    /**
     * Columns of IEAddOnSettings and the keys their values are sent under. Each value is sent in its
     * text form, with -1 for a setting that is not configured. A null column is left out.
     */
    private static final String[][] POLICIES = {
            {"ENABLE_THIRD_PARTY_EXTENSIONS", "IEEnableThirdPartyExtensions"},
            {"ALLOW_ONLY_LISTED_ADDONS", "IEDenyAllAddonsExceptListed"},
            {"BLOCK_OUTDATED_ACTIVEX", "IEBlockOutdatedActiveX"},
            {"ACTIVEX_FILTERING", "IEActiveXFiltering"},
            {"DISABLE_ADDON_MANAGEMENT", "IEDisableAddonManagement"}
    };

    /**
     * Returns null when there is no IEAddOnSettings row or an exception is thrown; otherwise the
     * payload of the last row.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        CommonPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("IEAddOnSettings");
            Row configRow = dataobject.getRow("ConfigData");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                payload = new CommonPayload("1.0", (String) configRow.get("LABEL"), "com.me.bmp.server.transform.internetexplorer.DO2IEAddOnPayload", "IE Add-on Payload") { };
                JSONObject content = new JSONObject();
                for (String[] policy : POLICIES) {
                    if (rule.get(policy[0]) != null) {
                        content.put(policy[1], String.valueOf(rule.get(policy[0])));
                    }
                }
                payload.setPayloadContent(content);
                payload.setPayloadUUID((Long) rule.get("CONFIG_DATA_ITEM_ID"));
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2IEAddOnPayload", e);
        }
        return payload;
    }
}
