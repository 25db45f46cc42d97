package com.me.bmp.server.transform.firefox;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Builds the Firefox URL access payload, the website filter and its exceptions, from
 * FirefoxURLAccessPolicy rows.
 */
public class DO2FirefoxURLAccessTransformer {

    /**
     * Columns of FirefoxURLAccessPolicy and the keys their values are sent under. Each holds the
     * id of a site group, sent as its decimal string for the agent to expand. A null column is left
     * out.
     */
    private static final String[][] POLICIES = {
            {"URL_BLOCKLIST", "FFWebsiteFilterBlock"},
            {"URL_ALLOWLIST", "FFWebsiteFilterExceptions"}
    };

    /**
     * Returns null when there is no FirefoxURLAccessPolicy row or an exception is thrown; otherwise the
     * payload of the last row.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        CommonPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("FirefoxURLAccessPolicy");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                payload = new CommonPayload("1.0", "FIREFOX_URL_ACCESS_POLICY", "com.me.bmp.server.transform.firefox.DO2FirefoxURLAccessTransformer", "Firefox URL Access Payload") { };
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
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2FirefoxURLAccessTransformer", e);
        }
        return payload;
    }
}
