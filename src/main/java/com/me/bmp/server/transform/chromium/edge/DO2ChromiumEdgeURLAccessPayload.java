package com.me.bmp.server.transform.chromium.edge;

import com.adventnet.persistence.DataObject;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.transform.DO2TablePayload;

/**
 * Builds the Edge URL access payload, the sites blocked and the sites allowed, from the
 * ChromeURLAccessPolicy rows it shares with Chrome.
 */
public class DO2ChromiumEdgeURLAccessPayload extends DO2TablePayload {

    /**
     * Columns of ChromeURLAccessPolicy and the keys their values are sent under. Each holds the
     * id of a site group, sent as its decimal string for the agent to expand. A null column is left
     * out.
     */
    private static final String[][] POLICIES = {
            {"URL_BLOCKLIST", "EdgeURLBlocklist"},
            {"URL_ALLOWLIST", "EdgeURLAllowlist"}
    };

    public CommonPayload createPayload(DataObject dataobject) {
        return createPayload(dataobject, "ChromeURLAccessPolicy", POLICIES, "1.0", "Edge URL Access Payload");
    }
}
