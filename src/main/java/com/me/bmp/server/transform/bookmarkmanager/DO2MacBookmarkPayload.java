/*
 * Builds a MacBookmarkPayload when the configuration DataObject holds at least one
 * BookmarkConfigurations row. The label and config id come from the first ConfigData row, and the
 * bookmark entries from the whole DataObject. The result is the payload's array, or null when no
 * row exists or construction failed, with the failure logged.
 */
package com.me.bmp.server.transform.bookmarkmanager;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.config.ConfigRetriever;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.bookmarkmanager.MacBookmarkPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2MacBookmarkPayload {
    /**
     * It converts the DataObject to Payload.
     *
     * @param dataobject the configuration DataObject
     * @return the payload array of the created IOSPayload
     */
    public IOSPayload[] createPayload(DataObject dataobject) {
        MacBookmarkPayload payload = null;
        try {
            //Bookmark Configurations
            Iterator iterator = dataobject.getRows("BookmarkConfigurations");
            if (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                Row cfgDataRow = dataobject.getFirstRow("ConfigData");
                // A missing CONFIG_ID falls back to 0 and a missing LABEL to an empty string, so
                // neither the unboxing nor the constructor sees null.
                int bsp_id = cfgDataRow.get("CONFIG_ID") == null ? 0 : (Integer) cfgDataRow.get("CONFIG_ID");
                String label = cfgDataRow.get("LABEL") == null ? "" : (String) cfgDataRow.get("LABEL");
                // The label fills both name arguments of the constructor.
                payload = new MacBookmarkPayload(1, "MDM", label, label, ConfigRetriever.getPayloadForIOS(bsp_id));
                payload.addManagedBookmarkContent(dataobject);
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2MacBookmarkPayload", e);
        }
        return payload == null ? null : payload.getPayloadArray();
    }
}
