package com.me.bmp.server.transform.internetexplorer;

import com.adventnet.persistence.DataObject;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.transform.DO2TablePayload;

/**
 * Builds the Internet Explorer lockdown payload, the parts of the browser the user may not change,
 * from IELockDownSettings rows.
 */
public class DO2IELockDownPayload extends DO2TablePayload {

    /**
     * Columns of IELockDownSettings and the keys their values are sent under. Each value is sent in
     * its text form, with -1 for a setting that is not configured. A null column is left out.
     */
    private static final String[][] POLICIES = {
            {"DISABLE_CHANGING_HOME_PAGE", "IEDisableChangingHomePage"},
            {"DISABLE_CHANGING_PROXY_SETTINGS", "IEDisableChangingProxySettings"},
            {"DISABLE_CHANGING_ZONE_SETTINGS", "IEDisableChangingZoneSettings"},
            {"DISABLE_INTERNET_OPTIONS", "IEDisableInternetOptions"},
            {"DISABLE_CONTEXT_MENU", "IEDisableContextMenu"},
            {"DISABLE_DEVELOPER_TOOLS", "IEDisableDeveloperTools"},
            {"DISABLE_FILE_OPEN_MENU", "IEDisableFileOpenMenu"},
            {"DISABLE_FULL_SCREEN", "IEDisableFullScreen"}
    };

    public CommonPayload createPayload(DataObject dataobject) {
        return createPayload(dataobject, "IELockDownSettings", POLICIES, "1.0", "IE Lockdown Payload");
    }
}
