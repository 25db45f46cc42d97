package com.me.bmp.server.transform.managedbrowser;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.transform.DO2TablePayload;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the managed browser payload from ManagedBrowserSettings rows: the browsers users may run
 * (ALLOWED_BROWSERS, comma-separated browser ids), whether the other browsers are blocked, and the
 * message shown when one is. Its PayloadType, the configuration's label, is what the publish
 * chooses the block commands by.
 */
public class DO2ManagedBrowserPayload extends DO2TablePayload {

    private static final String[][] POLICIES = {
            {"BLOCK_UNMANAGED_BROWSERS", "block_unmanaged_browsers"},
            {"CUSTOM_MESSAGE", "custom_message"}
    };

    public CommonPayload createPayload(DataObject dataobject) {
        return createPayload(dataobject, "ManagedBrowserSettings", POLICIES, "3.0", "Managed Browser payload");
    }

    /** The allowed browsers as an array of browser ids, empty when none is set. */
    @Override
    protected void addContent(DataObject dataobject, Row row, JSONObject content) {
        String allowedBrowsers = (String) row.get("ALLOWED_BROWSERS");
        JSONArray browsers = new JSONArray();
        if (allowedBrowsers != null) {
            for (String browser : allowedBrowsers.split(",")) {
                if (!browser.trim().isEmpty()) {
                    browsers.put(Integer.parseInt(browser.trim()));
                }
            }
        }
        content.put("allowed_browsers", browsers);
    }
}
