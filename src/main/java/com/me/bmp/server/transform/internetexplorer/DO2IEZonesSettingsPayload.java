package com.me.bmp.server.transform.internetexplorer;

import com.adventnet.persistence.DataObject;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.transform.DO2TablePayload;

/**
 * Builds the Internet Explorer zone payload from IEZonesSettings rows: the site groups assigned to
 * the local intranet, trusted and restricted zones, and the security level of each zone.
 */
public class DO2IEZonesSettingsPayload extends DO2TablePayload {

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

    public CommonPayload createPayload(DataObject dataobject) {
        return createPayload(dataobject, "IEZonesSettings", POLICIES, "1.0", "IE Zone Payload");
    }
}
