package com.me.bmp.server.transform.chromium.edge;

import com.adventnet.persistence.DataObject;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.chromium.edge.MacChromiumEdgeBookmarkPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the Edge managed favorites payload from the bookmark configuration.
 */
public class DO2MacChromiumEdgeBookmarkPayload {

    /**
     * Only whether a BookmarkConfigurations row exists matters; the bookmark content is taken from
     * the whole DataObject. Failures are logged at WARNING and not rethrown.
     */
    public IOSPayload[] createPayload(DataObject dataObject) {
        MacChromiumEdgeBookmarkPayload payload = null;
        try {
            Iterator iter = dataObject.getRows("BookmarkConfigurations");
            if (iter.hasNext()) {
                payload = new MacChromiumEdgeBookmarkPayload(1, "MDM", "Chromium Edge Bookmark Management Payload", "Edge Favorites");
                payload.addManagedBookmarkContent(dataObject);
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2MacChromiumEdgeBookmarkPayload", e);
        }
        return payload == null ? null : payload.getPayloadArray();
    }
}
