/*
 * Builds a Firefox proxy payload from the FirefoxProxySettings rows of a device data object. Each
 * row makes a fresh payload and copies the mode, PAC URL and server strings unless they are null
 * or "--". It then expands the bypass-list site group into a comma-joined domain string and calls
 * setPayloadContent last. Only the final row's payload reaches the return, and no rows gives null.
 */
package com.me.bmp.server.transform.firefox;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.firefox.MacFirefoxProxyPayload;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2MacFirefoxProxyPayload {
    public IOSPayload[] createPayload(DataObject deviceDO) {
        MacFirefoxProxyPayload payload = null;
        try{
            Iterator itr = deviceDO.getRows("FirefoxProxySettings");
            while(itr.hasNext()){
                Row payloadRow = (Row)itr.next() ;

                String C_PROXY_MODE= (String)payloadRow.get("PROXY_MODE");
                String C_PROXY_PAC_URL= (String)payloadRow.get("PROXY_PAC_URL");
                String C_PROXY_SERVER= (String)payloadRow.get("PROXY_SERVER");
                // Holds a site group id rather than domains; WebDomainsUtil resolves it to names
                // below.
                Long C_PROXY_BYPASS_LIST = (Long) payloadRow.get("PROXY_BYPASS_LIST");

                payload = new MacFirefoxProxyPayload(1, "MDM", "Firefox Proxy Payload","Firefox Proxy");
                if(C_PROXY_MODE != null && !C_PROXY_MODE.equalsIgnoreCase("--")){
                    payload.setProxyMode(C_PROXY_MODE);
                }
                if( C_PROXY_PAC_URL != null && !C_PROXY_PAC_URL.equalsIgnoreCase("--")){
                    payload.setProxyPacUrl(C_PROXY_PAC_URL);
                }
                if(C_PROXY_SERVER != null && !C_PROXY_SERVER.equalsIgnoreCase("--")){
                    payload.setProxyServer(C_PROXY_SERVER);
                }
                // The value -1 is skipped like null. The group's domains are joined with commas,
                // so ["a.com", "b.com"] becomes "a.com,b.com", and an empty group gives an empty
                // string.
                if(C_PROXY_BYPASS_LIST != null && C_PROXY_BYPASS_LIST != -1){
                    String[] siteArr = new WebDomainsUtil().getSiteList(C_PROXY_BYPASS_LIST);
                    payload.setProxyBypassList(String.join(",",siteArr));
                }
                payload.setPayloadContent();
            }

        }catch(Exception e){
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING,"Exception in publishing DO2MacFirefoxProxyPayload",e);
        }
        return payload == null ? null : payload.getPayloadArray();
    }
}
