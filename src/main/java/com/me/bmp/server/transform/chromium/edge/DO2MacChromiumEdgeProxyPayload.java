/*
 * Maps the ChromeProxySettings rows of a configuration data object onto an Edge proxy payload for
 * Mac. Each row creates a fresh payload and copies over the connection limit, bypass list, mode,
 * PAC URL, server and WPAD check when they are not marked unset. It then calls setProxySetting.
 * The last row's payload array is returned, or null when there are no rows.
 */
package com.me.bmp.server.transform.chromium.edge;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.chromium.edge.MacChromiumEdgeProxyPayload;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;

import java.util.Iterator;

import org.json.JSONException;

public class DO2MacChromiumEdgeProxyPayload {
    public IOSPayload[] createPayload(DataObject dataObject) throws JSONException,DataAccessException {
        MacChromiumEdgeProxyPayload payload = null;
        Iterator iterator=dataObject.getRows("ChromeProxySettings");
        while(iterator.hasNext()){
            Row row =(Row)iterator.next();
            Integer  maxconnection =(Integer)row.get("MAX_CONNECTIONS_PER_PROXY");
            // The bypass list is stored as a single Long that WebDomainsUtil.getSiteList expands
            // into the actual entries; null or -1 leaves it unset.
            Long proxyBypassList =(Long)row.get("PROXY_BYPASS_LIST");
            String proxyMode =(String)row.get("PROXY_MODE");
            String proxyPacUrl =(String)row.get("PROXY_PAC_URL");
            String proxyServer =(String)row.get("PROXY_SERVER");
            Integer wpadcheck =(Integer)row.get("WPAD_QUICK_CHECK_ENABLED");
            payload=new MacChromiumEdgeProxyPayload(1,"MDM", "Chromium Edge proxy Policy", "Edge Proxy");
            if(maxconnection !=null && maxconnection != -1) payload.setMaxConnectionsPerProxy(maxconnection);
            if(proxyBypassList != null && proxyBypassList != -1l) payload.setProxyBypassList((new WebDomainsUtil()).getSiteList(proxyBypassList));
            if(proxyMode !=null && !proxyMode.equalsIgnoreCase("--")) payload.setProxyMode(proxyMode);
            if(proxyPacUrl !=null && !proxyPacUrl.equalsIgnoreCase("--")) payload.setProxyPacUrl(proxyPacUrl);
            if(proxyServer !=null && !proxyServer.equalsIgnoreCase("--")) payload.setProxyServer(proxyServer);
            if(wpadcheck !=null && wpadcheck != -1) payload.setWPADQuickCheckEnabled(wpadcheck);
            // Runs on every row whether or not any optional setter above was called.
            payload.setProxySetting();
        }
        return payload == null ? null : payload.getPayloadArray();
    }    
}
