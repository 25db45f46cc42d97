package com.me.bmp.server.transform.defaultbrowser;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Builds the default browser payload from DefaultBrowser rows: the browser id (1 Chrome,
 * 2 Firefox, 3 Internet Explorer, 4 Edge, 5 Edge Chromium) to make the default, and whether
 * users may change it.
 */
public class DefaultBrowserPayloadTransformer {

    /**
     * Columns of DefaultBrowser and the keys their values are sent under. Each value is sent
     * in its text form, with -1 for a setting that is not configured. A null column is left out.
     */
    private static final String[][] POLICIES = {
            {"DEFAULT_BROWSER", "DefaultBrowser"},
            {"LOCK_DEFAULT_BROWSER", "LockDefaultBrowser"}
    };

    /**
     * Returns null when there is no DefaultBrowser row or an exception is thrown; otherwise the
     * payload of the last row.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        CommonPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("DefaultBrowser");
            Row configRow = dataobject.getRow("ConfigData");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                payload = new CommonPayload("1.0", (String) configRow.get("LABEL"), "com.me.bmp.server.transform.defaultbrowser.DefaultBrowserPayloadTransformer", "Default Browser Payload") { };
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
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DefaultBrowserPayloadTransformer", e);
        }
        return payload;
    }
}
