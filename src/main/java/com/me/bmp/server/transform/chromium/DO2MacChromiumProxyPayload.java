/*
 * Converts ChromeProxySettings rows into a Mac Chromium proxy payload. For each row it builds a
 * new payload and sets the connection limit, bypass list, mode, PAC URL, server and WPAD quick
 * check when each is present and not -1 or "--". It calls setProxySetting between the string
 * fields and the WPAD flag. The last row's payload is returned, and any exception yields null.
 */
package com.me.bmp.server.transform.chromium;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.chromium.MacChromiumProxyPayload;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2MacChromiumProxyPayload
{
    public IOSPayload[] createPayload(final DataObject dataObject)
    {
        MacChromiumProxyPayload chromeProxyPayload = null;
        try
        {
            Iterator iter = dataObject.getRows("ChromeProxySettings");
            // Each pass replaces the payload, so earlier rows are dropped.
            while (iter.hasNext())
            {
            	final Row proxyConfigRow = (Row) iter.next();
                Integer maxconnection = (Integer) proxyConfigRow.get("MAX_CONNECTIONS_PER_PROXY");
                Long proxyBypassList = (Long) proxyConfigRow.get("PROXY_BYPASS_LIST");
                String proxyMode = (String) proxyConfigRow.get("PROXY_MODE");
                String proxyPacUrl = (String) proxyConfigRow.get("PROXY_PAC_URL");
                String proxyServer = (String) proxyConfigRow.get("PROXY_SERVER");
                Integer wpadcheck = (Integer) proxyConfigRow.get("WPAD_QUICK_CHECK_ENABLED");

                
                chromeProxyPayload = new MacChromiumProxyPayload(1, "BSP", "chromium proxy Policy", "Chromium Proxy");
                if (maxconnection != null && maxconnection != -1)
                {
                    chromeProxyPayload.setMaxConnectionsPerProxy(maxconnection);
                }
                // PROXY_BYPASS_LIST holds a Long id, not the hosts themselves, and
                // WebDomainsUtil.getSiteList expands that id into the site list.
                if(proxyBypassList != null && proxyBypassList != -1)
                {
                	chromeProxyPayload.setProxyBypassList(new WebDomainsUtil().getSiteList(proxyBypassList));
                }
                if(proxyMode != null && !proxyMode.equalsIgnoreCase("--"))
                {
                	chromeProxyPayload.setProxyMode(proxyMode);
                }
                if(proxyPacUrl != null && !proxyPacUrl.equalsIgnoreCase("--"))
                {
                    chromeProxyPayload.setProxyPacUrl(proxyPacUrl);
                }
                if(proxyServer != null && !proxyServer.equalsIgnoreCase("--"))
                {
                    chromeProxyPayload.setProxyServer(proxyServer);
                }
                // This runs on every row whatever the string checks decided, after mode, PAC URL
                // and server have each had their chance to be set.
                chromeProxyPayload.setProxySetting();
                if(wpadcheck != null && wpadcheck != -1)
                {
                    chromeProxyPayload.setWPADQuickCheckEnabled(wpadcheck);
                }
            
            }

        }
        catch (final Exception e)
        {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2MacChromeProxyPayload", e);
            // Resetting to null stops a payload half built from a failing row from being returned.
            chromeProxyPayload = null;
        }
        return chromeProxyPayload == null ? null : chromeProxyPayload.getPayloadArray();
    }
}
