package com.me.bmp.server.transform.internetexplorer;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Builds the Internet Explorer lockdown payload, the parts of the browser the user may not change,
 * from IELockDownSettings rows.
 */
public class DO2IELockDownPayload {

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

    /**
     * Returns null when there is no IELockDownSettings row or an exception is thrown; otherwise the
     * payload of the last row.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        CommonPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("IELockDownSettings");
            Row configRow = dataobject.getRow("ConfigData");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                payload = new CommonPayload("1.0", (String) configRow.get("LABEL"), "com.me.bmp.server.transform.internetexplorer.DO2IELockDownPayload", "IE Lockdown Payload") { };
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
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2IELockDownPayload", e);
        }
        return payload;
    }
}
