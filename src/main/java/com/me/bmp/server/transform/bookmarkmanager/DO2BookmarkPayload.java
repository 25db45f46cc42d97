/*
 * Builds a BookmarkPayload from the first BookmarkConfigurations row only, named after the
 * ConfigData LABEL and identified by that row's CONFIG_DATA_ITEM_ID.
 */
package com.me.bmp.server.transform.bookmarkmanager;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.bookmarkmanager.BookmarkPayload;

import java.util.Iterator;

public class DO2BookmarkPayload {
    public CommonPayload createPayload(DataObject dataobject) {
        BookmarkPayload payload = null;
        try {
            //Bookmark Configurations
            Iterator iterator = dataobject.getRows("BookmarkConfigurations");
            Row configRow = dataobject.getRow("ConfigData");
            // Further rows are ignored, and with no rows the method returns null.
            if (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                Long configdataItem = (Long) rule.get("CONFIG_DATA_ITEM_ID");
                payload = new BookmarkPayload("1.0", (String) configRow.get("LABEL"), "com.me.bmp.server.payload.bookmarkmanager.BookmarkPayload", "Bookmark Management Payload");
                payload.addManagedBookmarkContent(dataobject);
                payload.setPayloadUUID(configdataItem);
            }
        } catch (Exception e) { }
        // Any exception is dropped without logging, and whatever payload was assigned before it is
        // returned.
        return payload;
    }
}
