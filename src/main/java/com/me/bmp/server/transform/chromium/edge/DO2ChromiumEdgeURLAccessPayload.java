package com.me.bmp.server.transform.chromium.edge;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Builds the Edge URL access payload, the sites blocked and the sites allowed, from the
 * ChromeURLAccessPolicy rows it shares with Chrome.
 */
public class DO2ChromiumEdgeURLAccessPayload {

    /**
     * Columns of ChromeURLAccessPolicy and the keys their values are sent under. Each holds the
     * id of a site group, sent as its decimal string for the agent to expand. A null column is left
     * out.
     */
    private static final String[][] POLICIES = {
            {"URL_BLOCKLIST", "EdgeURLBlocklist"},
            {"URL_ALLOWLIST", "EdgeURLAllowlist"}
    };

    /**
     * Returns null when there is no ChromeURLAccessPolicy row or an exception is thrown; otherwise the
     * payload of the last row.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        CommonPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("ChromeURLAccessPolicy");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                payload = new CommonPayload("1.0", "CHROMIUM_EDGE_URL_ACCESS_POLICY", "com.me.bmp.server.transform.chromium.edge.DO2ChromiumEdgeURLAccessPayload", "Edge URL Access Payload") { };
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
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2ChromiumEdgeURLAccessPayload", e);
        }
        return payload;
    }
}
