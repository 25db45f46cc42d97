package com.me.bmp.server.transform.chrome;

import com.adventnet.persistence.DataObject;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.transform.DO2TablePayload;

/**
 * Builds the Chrome URL access payload, the sites blocked and the sites allowed, from
 * ChromeURLAccessPolicy rows.
 */
public class DO2ChromeURLAccessPayload extends DO2TablePayload {

    /**
     * Columns of ChromeURLAccessPolicy and the keys their values are sent under. Each holds the
     * id of a site group, sent as its decimal string for the agent to expand. A null column is left
     * out.
     */
    private static final String[][] POLICIES = {
            {"URL_BLOCKLIST", "URLBlocklist"},
            {"URL_ALLOWLIST", "URLAllowlist"}
    };

    public CommonPayload createPayload(DataObject dataobject) {
        return createPayload(dataobject, "ChromeURLAccessPolicy", POLICIES, "1.0", "URL Access Payload");
    }
}
