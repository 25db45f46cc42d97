package com.me.bmp.server.transform.internetexplorer;

import com.adventnet.persistence.DataObject;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.transform.DO2TablePayload;

/**
 * Builds the Internet Explorer add-on payload from IEAddOnSettings rows.
 */
public class DO2IEAddOnPayload extends DO2TablePayload {

    /**
     * Columns of IEAddOnSettings and the keys their values are sent under. Each value is sent in its
     * text form, with -1 for a setting that is not configured. A null column is left out.
     */
    private static final String[][] POLICIES = {
            {"ENABLE_THIRD_PARTY_EXTENSIONS", "IEEnableThirdPartyExtensions"},
            {"ALLOW_ONLY_LISTED_ADDONS", "IEDenyAllAddonsExceptListed"},
            {"BLOCK_OUTDATED_ACTIVEX", "IEBlockOutdatedActiveX"},
            {"ACTIVEX_FILTERING", "IEActiveXFiltering"},
            {"DISABLE_ADDON_MANAGEMENT", "IEDisableAddonManagement"}
    };

    public CommonPayload createPayload(DataObject dataobject) {
        return createPayload(dataobject, "IEAddOnSettings", POLICIES, "1.0", "IE Add-on Payload");
    }
}
