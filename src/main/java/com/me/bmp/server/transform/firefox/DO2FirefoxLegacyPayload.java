package com.me.bmp.server.transform.firefox;

import com.adventnet.persistence.DataObject;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.transform.DO2TablePayload;

/**
 * Builds the Firefox legacy payload, the minimum SSL version, from FirefoxLegacyPolicy rows.
 */
public class DO2FirefoxLegacyPayload extends DO2TablePayload {

    /**
     * Columns of FirefoxLegacyPolicy and the keys their values are sent under. The version is sent as
     * stored, "--" when it is not configured. A null column is left out.
     */
    private static final String[][] POLICIES = {
            {"SSL_MIN_VERSION", "FFSSLVersionMin"}
    };

    public CommonPayload createPayload(DataObject dataobject) {
        return createPayload(dataobject, "FirefoxLegacyPolicy", POLICIES, "1.0", "Firefox Legacy Payload");
    }
}
