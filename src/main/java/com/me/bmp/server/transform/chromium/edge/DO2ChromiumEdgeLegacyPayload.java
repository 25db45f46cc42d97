package com.me.bmp.server.transform.chromium.edge;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.config.BSPLegacySettingsParamsUtil;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.chromium.edge.ChromiumEdgeLegacyPayload;
import com.me.bmp.server.transform.chrome.DO2HomePageURLPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Builds the Edge legacy payload from the ChromeLegacyPolicy rows it shares with Chrome, in the
 * same way as the Chrome legacy payload.
 */
public class DO2ChromiumEdgeLegacyPayload {

    /**
     * Returns null when there is no ChromeLegacyPolicy row or an exception is thrown; otherwise the
     * last row's payload.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        ChromiumEdgeLegacyPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("ChromeLegacyPolicy");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                Long configdataItem = (Long) rule.get("CONFIG_DATA_ITEM_ID");
                String sslVersion = (String) rule.get("SSL_MIN_VERSION");
                JSONArray legacyCas = BSPLegacySettingsParamsUtil.getPolicyValuesAsJSONArray(dataobject, 1);
                payload = new ChromiumEdgeLegacyPayload("1.0", "com.me.bmp.server.payload.chromium.edge.ChromiumEdgeLegacyPayload", "Edge Legacy Payload");
                // A linked site group is sent by its id in place of the single site URLs.
                Object sites = DO2HomePageURLPayload.getStartupURLs(dataobject, configdataItem);
                payload.setURLSpecificSameSiteCookieBehavior(sites == null ? new JSONArray() : sites);
                if (sslVersion != null) {
                    payload.setSSLVersionMin(sslVersion);
                }
                payload.setCertificateTransparencyEnforcementDisabledForLegacyCas(legacyCas);
                payload.setPayloadContent();
                payload.setPayloadUUID(configdataItem);
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2ChromiumEdgeLegacyPayload", e);
        }
        return payload;
    }
}
