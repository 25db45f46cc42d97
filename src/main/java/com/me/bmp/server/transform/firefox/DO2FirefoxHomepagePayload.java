package com.me.bmp.server.transform.firefox;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.firefox.FirefoxHomepagePayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the Firefox homepage payload from FirefoxHomePageRestrictions rows.
 */
public class DO2FirefoxHomepagePayload {

    /**
     * Returns null when there is no FirefoxHomePageRestrictions row or an exception is thrown;
     * otherwise the last row's payload. A location is locked only when it is not empty.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        FirefoxHomepagePayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("FirefoxHomePageRestrictions");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                Long configdataItem = (Long) rule.get("CONFIG_DATA_ITEM_ID");
                String homepageLocation = (String) rule.get("HOME_PAGE_LOCATION");
                Integer showHomeButton = (Integer) rule.get("SHOW_HOME_BUTTON");
                payload = new FirefoxHomepagePayload("1.0", "com.me.bmp.server.payload.firefox.FirefoxHomepagePayload", "Firefox Homepage Payload");
                if (homepageLocation != null) {
                    payload.setHomepageLocation(homepageLocation);
                }
                if (showHomeButton != null) {
                    payload.setHomeButton(showHomeButton);
                }
                payload.setPayloadContent();
                payload.setPayloadUUID(configdataItem);
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2FirefoxHomepagePayload", e);
        }
        return payload;
    }
}
