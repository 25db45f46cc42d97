package com.me.bmp.server.transform.internetexplorer;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Builds the Internet Explorer security payload from IESecuritySettings rows.
 */
public class DO2IESecurityPayload {

    /**
     * Columns of IESecuritySettings and the keys their values are sent under. Each value is sent in
     * its text form, with -1 for a setting that is not configured. A null column is left out.
     */
    private static final String[][] POLICIES = {
            {"ENABLE_SMART_SCREEN", "IESmartScreenEnabled"},
            {"PREVENT_BYPASS_SMART_SCREEN", "IEPreventSmartScreenBypass"},
            {"ENHANCED_PROTECTED_MODE", "IEEnhancedProtectedMode"},
            {"DO_NOT_TRACK", "IEDoNotTrack"},
            {"PREVENT_IGNORE_CERTIFICATE_ERRORS", "IEPreventIgnoreCertErrors"},
            {"CHECK_SERVER_CERTIFICATE_REVOCATION", "IECheckServerCertRevocation"},
            {"CHECK_DOWNLOADED_PROGRAM_SIGNATURES", "IECheckDownloadSignatures"},
            {"BLOCK_POPUPS", "IEPopupBlocker"},
            {"DISABLE_INPRIVATE_BROWSING", "IEDisableInPrivateBrowsing"},
            {"DELETE_BROWSING_HISTORY_ON_EXIT", "IEClearBrowsingHistoryOnExit"}
    };

    /**
     * Returns null when there is no IESecuritySettings row or an exception is thrown; otherwise the
     * payload of the last row.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        CommonPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("IESecuritySettings");
            Row configRow = dataobject.getRow("ConfigData");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                payload = new CommonPayload("1.0", (String) configRow.get("LABEL"), "com.me.bmp.server.transform.internetexplorer.DO2IESecurityPayload", "IE Security Payload") { };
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
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2IESecurityPayload", e);
        }
        return payload;
    }
}
