package com.me.bmp.server.transform.firefox;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.firefox.FirefoxProxyPayload;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the Firefox proxy payload from FirefoxProxySettings rows. The bypass list column holds a
 * site group id, sent as the comma-joined names of the group's sites; -1 sends no bypass list.
 */
public class DO2FirefoxProxyPayload {

    /**
     * Returns null when there is no FirefoxProxySettings row or an exception is thrown; otherwise
     * the last row's payload.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        FirefoxProxyPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("FirefoxProxySettings");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                Long configdataItem = (Long) rule.get("CONFIG_DATA_ITEM_ID");
                String proxyMode = (String) rule.get("PROXY_MODE");
                String proxyPacUrl = (String) rule.get("PROXY_PAC_URL");
                String proxyServer = (String) rule.get("PROXY_SERVER");
                Long proxyBypassList = (Long) rule.get("PROXY_BYPASS_LIST");
                payload = new FirefoxProxyPayload("1.0", "com.me.bmp.server.payload.firefox.FirefoxProxyPayload", "Firefox Proxy Payload");
                if (proxyMode != null) {
                    payload.setProxyMode(proxyMode);
                }
                if (proxyPacUrl != null) {
                    payload.setProxyPacUrl(proxyPacUrl);
                }
                if (proxyServer != null) {
                    payload.setProxyServer(proxyServer);
                }
                if (proxyBypassList != null && proxyBypassList != -1) {
                    payload.setProxyBypassList(String.join(",", new WebDomainsUtil().getSiteList(proxyBypassList)));
                }
                payload.setPayloadContent();
                payload.setPayloadUUID(configdataItem);
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2FirefoxProxyPayload", e);
            payload = null;
        }
        return payload;
    }
}
