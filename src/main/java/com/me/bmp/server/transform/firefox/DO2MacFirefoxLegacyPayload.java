/*
 * Turns the FirefoxLegacyPolicy rows of a device data object into a legacy Firefox payload that
 * carries the minimum SSL version. Each row builds a new payload, so only the last row's payload
 * is returned. With no rows, or an exception before the first payload is built, the result is
 * null.
 */
package com.me.bmp.server.transform.firefox;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.firefox.MacFirefoxLegacyPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2MacFirefoxLegacyPayload {
    public IOSPayload[] createPayload(DataObject deviceDO) {
        MacFirefoxLegacyPayload payload = null;
        try{
            Iterator itr = deviceDO.getRows("FirefoxLegacyPolicy");
            while(itr.hasNext()){
                Row payloadRow = (Row)itr.next() ;

                String C_SSL_MIN_VERSION = (String)payloadRow.get("SSL_MIN_VERSION");

                payload = new MacFirefoxLegacyPayload(1, "MDM", "Firefox Legacy Payload","Firefox Legacy");
                // A null value, or "--" compared ignoring case, leaves the minimum SSL version
                // unset on the payload.
                if(C_SSL_MIN_VERSION != null && !C_SSL_MIN_VERSION.equalsIgnoreCase("--")){
                    payload.setSSLVersionMin(C_SSL_MIN_VERSION);
                }
            }

        }catch(Exception e){
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING,"Exception in publishing DO2MacFirefoxLegacyPayload",e);
        }
        return payload == null ? null : payload.getPayloadArray();
    }
}
