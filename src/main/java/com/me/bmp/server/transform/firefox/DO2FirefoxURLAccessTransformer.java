package com.me.bmp.server.transform.firefox;

import com.adventnet.persistence.DataObject;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.transform.DO2TablePayload;

/**
 * Builds the Firefox URL access payload, the website filter and its exceptions, from
 * FirefoxURLAccessPolicy rows.
 */
public class DO2FirefoxURLAccessTransformer extends DO2TablePayload {

    /**
     * Columns of FirefoxURLAccessPolicy and the keys their values are sent under. Each holds the
     * id of a site group, sent as its decimal string for the agent to expand. A null column is left
     * out.
     */
    private static final String[][] POLICIES = {
            {"URL_BLOCKLIST", "FFWebsiteFilterBlock"},
            {"URL_ALLOWLIST", "FFWebsiteFilterExceptions"}
    };

    public CommonPayload createPayload(DataObject dataobject) {
        return createPayload(dataobject, "FirefoxURLAccessPolicy", POLICIES, "1.0", "Firefox URL Access Payload");
    }
}
