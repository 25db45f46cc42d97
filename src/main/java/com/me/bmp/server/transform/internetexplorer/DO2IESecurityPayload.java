package com.me.bmp.server.transform.internetexplorer;

import com.adventnet.persistence.DataObject;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.transform.DO2TablePayload;

/**
 * Builds the Internet Explorer security payload from IESecuritySettings rows.
 */
public class DO2IESecurityPayload extends DO2TablePayload {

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

    public CommonPayload createPayload(DataObject dataobject) {
        return createPayload(dataobject, "IESecuritySettings", POLICIES, "1.0", "IE Security Payload");
    }
}
