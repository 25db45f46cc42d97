package com.me.bmp.server.transform.chromium.edge;

import com.adventnet.persistence.DataObject;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.chromium.edge.ChromiumEdgeBookmarkPayload;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the Edge managed favorites payload from the bookmark configuration of the DataObject.
 */
public class DO2ChromiumEdgeBookmarkPayload {

    /**
     * Returns null when there is no BookmarkConfigurations row or an exception is thrown. The
     * bookmarks are read from the whole DataObject.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        ChromiumEdgeBookmarkPayload payload = null;
        try {
            if (dataobject.getRows("BookmarkConfigurations").hasNext()) {
                Long configdataItem = (Long) dataobject.getFirstValue("BookmarkConfigurations", "CONFIG_DATA_ITEM_ID");
                payload = new ChromiumEdgeBookmarkPayload("1.0", "com.me.bmp.server.payload.chromium.edge.ChromiumEdgeBookmarkPayload", "Edge Bookmark Management Payload");
                payload.addManagedBookmarkContent(dataobject);
                payload.setPayloadUUID(configdataItem);
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2ChromiumEdgeBookmarkPayload", e);
        }
        return payload;
    }
}
