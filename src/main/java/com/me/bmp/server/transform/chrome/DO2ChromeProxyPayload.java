/*
 * Copies each ChromeProxySettings row of a configuration DataObject onto a ChromeProxyPayload
 * named after the ConfigData LABEL. Only the proxy fields that hold a value are set, and after
 * them the content and UUID are built. The payload from the last row is returned.
 */
package com.me.bmp.server.transform.chrome;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.chrome.ChromeProxyPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2ChromeProxyPayload {

    public CommonPayload createPayload(DataObject dataobject) {
        ChromeProxyPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("ChromeProxySettings");
            Row configRow = dataobject.getRow("ConfigData");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                Long configdataItem = (Long) rule.get("CONFIG_DATA_ITEM_ID");
                // PROXY_BYPASS_LIST is read as a Long and passed to the setter as is.
                Long proxyBypassList = (Long) rule.get("PROXY_BYPASS_LIST");
                String proxyMode = (String) rule.get("PROXY_MODE");
                String proxyPacUrl = (String) rule.get("PROXY_PAC_URL");
                String proxyServer = (String) rule.get("PROXY_SERVER");
                payload = new ChromeProxyPayload("1.0", (String) configRow.get("LABEL"), "com.me.bmp.server.payload.chrome.ChromeProxyPayload", "Proxy Payload");
                if (proxyBypassList != null) {
                    payload.setProxyBypassList(proxyBypassList);
                }
                if (proxyMode != null) {
                    payload.setProxyMode(proxyMode);
                }
                if (proxyPacUrl != null) {
                    payload.setProxyPacUrl(proxyPacUrl);
                }
                if (proxyServer != null) {
                    payload.setProxyServer(proxyServer);
                }
                // Content is built only after all the optional setters have run, and then the UUID
                // comes from CONFIG_DATA_ITEM_ID.
                payload.setPayloadContent();
                payload.setPayloadUUID(configdataItem);
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2ChromeProxyPayload", e);
            // Clearing the payload after logging means a failure never returns a partly built
            // payload or one from an earlier row.
            payload = null;
        }
        return payload;
    }
}
