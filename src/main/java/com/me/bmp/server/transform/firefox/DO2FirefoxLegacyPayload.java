package com.me.bmp.server.transform.firefox;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Builds the Firefox legacy payload, the minimum SSL version, from FirefoxLegacyPolicy rows.
 */
public class DO2FirefoxLegacyPayload {

    /**
     * Columns of FirefoxLegacyPolicy and the keys their values are sent under. The version is sent as
     * stored, "--" when it is not configured. A null column is left out.
     */
    private static final String[][] POLICIES = {
            {"SSL_MIN_VERSION", "FFSSLVersionMin"}
    };

    /**
     * Returns null when there is no FirefoxLegacyPolicy row or an exception is thrown; otherwise the
     * payload of the last row.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        CommonPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("FirefoxLegacyPolicy");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                payload = new CommonPayload("1.0", "FIREFOX_LEGACY_POLICY", "com.me.bmp.server.transform.firefox.DO2FirefoxLegacyPayload", "Firefox Legacy Payload") { };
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
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2FirefoxLegacyPayload", e);
        }
        return payload;
    }
}
