package com.me.bmp.server.transform.managedbrowser;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the managed browser payload from ManagedBrowserSettings rows: the browsers users may run
 * (ALLOWED_BROWSERS, comma-separated browser ids), whether the other browsers are blocked, and the
 * message shown when one is.
 */
public class DO2ManagedBrowserPayload {

    /**
     * Returns null when there is no ManagedBrowserSettings row or an exception is thrown; otherwise
     * the last row's payload. Its PayloadType is the configuration's label, by which the publish
     * chooses the block commands.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        CommonPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("ManagedBrowserSettings");
            Row configRow = dataobject.getRow("ConfigData");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                String allowedBrowsers = (String) rule.get("ALLOWED_BROWSERS");
                Integer blockUnmanaged = (Integer) rule.get("BLOCK_UNMANAGED_BROWSERS");
                payload = new CommonPayload("3.0", (String) configRow.get("LABEL"), "com.me.bmp.managedbrowser", "Managed Browser payload") { };
                JSONObject content = new JSONObject();
                JSONArray browsers = new JSONArray();
                if (allowedBrowsers != null) {
                    for (String browser : allowedBrowsers.split(",")) {
                        if (!browser.trim().isEmpty()) {
                            browsers.put(Integer.parseInt(browser.trim()));
                        }
                    }
                }
                content.put("allowed_browsers", browsers);
                if (blockUnmanaged != null) {
                    content.put("block_unmanaged_browsers", String.valueOf(blockUnmanaged));
                }
                content.put("custom_message", rule.get("CUSTOM_MESSAGE"));
                payload.setPayloadContent(content);
                payload.setPayloadUUID((Long) rule.get("CONFIG_DATA_ITEM_ID"));
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2ManagedBrowserPayload", e);
        }
        return payload;
    }
}
