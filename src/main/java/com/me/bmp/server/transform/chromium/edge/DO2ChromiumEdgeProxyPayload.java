package com.me.bmp.server.transform.chromium.edge;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.chromium.edge.ChromiumEdgeProxyPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the Edge proxy payload from the ChromeProxySettings rows it shares with Chrome. The
 * bypass list is the id of a site group.
 */
public class DO2ChromiumEdgeProxyPayload {

    /**
     * Returns null when there is no ChromeProxySettings row or an exception is thrown; otherwise the
     * last row's payload.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        ChromiumEdgeProxyPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("ChromeProxySettings");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                Long configdataItem = (Long) rule.get("CONFIG_DATA_ITEM_ID");
                Long proxyBypassList = (Long) rule.get("PROXY_BYPASS_LIST");
                String proxyMode = (String) rule.get("PROXY_MODE");
                String proxyPacUrl = (String) rule.get("PROXY_PAC_URL");
                String proxyServer = (String) rule.get("PROXY_SERVER");
                payload = new ChromiumEdgeProxyPayload("1.0", "com.me.bmp.server.payload.chromium.edge.ChromiumEdgeProxyPayload", "Edge Proxy Payload");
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
                payload.setPayloadContent();
                payload.setPayloadUUID(configdataItem);
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2ChromiumEdgeProxyPayload", e);
        }
        return payload;
    }
}
