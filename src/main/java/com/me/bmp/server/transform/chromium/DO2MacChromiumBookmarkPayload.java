/*
 * Turns a stored bookmark configuration into a Chromium bookmark payload for Mac devices.
 * createPayload checks only that a BookmarkConfigurations row exists, then builds one payload and
 * adds managed bookmark content from the whole DataObject. With no such row, or if reading the
 * rows fails before the payload exists, the result is null.
 */
package com.me.bmp.server.transform.chromium;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.chromium.MacChromiumBookmarkPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2MacChromiumBookmarkPayload
{
    public IOSPayload[] createPayload(final DataObject dataObject)
    {
        MacChromiumBookmarkPayload chromeBookmarkPayload = null;
        try
        {
            Iterator iter = dataObject.getRows("BookmarkConfigurations");
            if (iter.hasNext())
            {
                final Row bookmarkConfig = (Row) iter.next();
                
                chromeBookmarkPayload = new MacChromiumBookmarkPayload(1, "BSP", "Chromium Bookmark Management Payload", "Chromium Bookmark");
                // The whole DataObject is passed, not the fetched row, so every related row it
                // holds is visible to this step.
                chromeBookmarkPayload.addManagedBookmarkContent(dataObject);

            }
        }
        catch (final Exception e)
        {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2MacBookmarkPayload", e);
        }
        // getPayloadArray is called only on a built payload, so callers must handle a null array.
        return chromeBookmarkPayload != null ? chromeBookmarkPayload.getPayloadArray() : null;
    }
}
