package com.me.bmp.server.transform.internetexplorer;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Builds the Internet Explorer zone payload from IEZonesSettings rows: the site groups assigned to
 * the local intranet, trusted and restricted zones, and the security level of each zone.
 */
public class DO2IEZonesSettingsPayload {

    /**
     * Columns of IEZonesSettings and the keys their values are sent under. The site columns hold
     * the id of a site group, sent as its decimal string for the agent to expand; the levels are
     * sent in their text form, -1 when not configured. A null column is left out.
     */
    private static final String[][] POLICIES = {
            {"INTRANET_SITES", "IEIntranetZoneSites"},
            {"TRUSTED_SITES", "IETrustedZoneSites"},
            {"RESTRICTED_SITES", "IERestrictedZoneSites"},
            {"INTRANET_SECURITY_LEVEL", "IEIntranetZoneSecurityLevel"},
            {"TRUSTED_SECURITY_LEVEL", "IETrustedZoneSecurityLevel"},
            {"INTERNET_SECURITY_LEVEL", "IEInternetZoneSecurityLevel"},
            {"RESTRICTED_SECURITY_LEVEL", "IERestrictedZoneSecurityLevel"}
    };

    /**
     * Returns null when there is no IEZonesSettings row or an exception is thrown; otherwise the
     * payload of the last row.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        CommonPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("IEZonesSettings");
            Row configRow = dataobject.getRow("ConfigData");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                payload = new CommonPayload("1.0", (String) configRow.get("LABEL"), "com.me.bmp.server.transform.internetexplorer.DO2IEZonesSettingsPayload", "IE Zone Payload") { };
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
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2IEZonesSettingsPayload", e);
        }
        return payload;
    }
}
