package com.me.bmp.server.transform.defaultbrowser;

import com.adventnet.persistence.DataObject;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.transform.DO2TablePayload;

/**
 * Builds the default browser payload from DefaultBrowser rows: the browser id (1 Chrome,
 * 2 Firefox, 3 Internet Explorer, 4 Edge, 5 Edge Chromium) to make the default, and whether
 * users may change it.
 */
public class DefaultBrowserPayloadTransformer extends DO2TablePayload {

    /**
     * Columns of DefaultBrowser and the keys their values are sent under. Each value is sent
     * in its text form, with -1 for a setting that is not configured. A null column is left out.
     */
    private static final String[][] POLICIES = {
            {"DEFAULT_BROWSER", "DefaultBrowser"},
            {"LOCK_DEFAULT_BROWSER", "LockDefaultBrowser"}
    };

    public CommonPayload createPayload(DataObject dataobject) {
        return createPayload(dataobject, "DefaultBrowser", POLICIES, "1.0", "Default Browser Payload");
    }
}
