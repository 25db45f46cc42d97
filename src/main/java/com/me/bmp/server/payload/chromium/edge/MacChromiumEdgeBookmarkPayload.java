/*
 * Builds the Mac Edge bookmark payload as a plain IOSPayload tagged com.microsoft.Edge.
 * addManagedBookmarkContent reads bookmarks from a DataObject through BookmarkHandler's Mac
 * conversion and writes them, with a boolean bar flag, into that payload's dictionary.
 * getPayloadArray returns only the wrapped payload.
 */
package com.me.bmp.server.payload.chromium.edge;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.bmp.server.bookmarkmanager.BookmarkHandler;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class MacChromiumEdgeBookmarkPayload extends IOSPayload {

    IOSPayload payload = null;

    public MacChromiumEdgeBookmarkPayload(final int payloadVersion, final String payloadOrganization, final String payloadIdentifier, final String payloadDisplayName) {
        // The keys below are written into this wrapped object's dictionary, never into the outer
        // instance.
        payload = new IOSPayload(payloadVersion, "com.microsoft.Edge", payloadOrganization, payloadIdentifier, payloadDisplayName);
    }

    public void addManagedBookmarkContent(final DataObject dataObject) throws JSONException, DataAccessException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("data_object", dataObject);
        final BookmarkHandler bkhandler = new BookmarkHandler();
        // Stores the Mac conversion's result as an array via toArray, not as a string.
        payload.getPayloadDict().put("ManagedFavorites", bkhandler.convertToChromeConfigurationMac(bkhandler.getBookmarkSettings(jsonObject)).toArray());
        // The cast expects an Integer; null throws NullPointerException on unboxing and any other
        // type throws ClassCastException. A value of 1 gives true, and any other value, e.g. 0 or
        // 2, gives false.
        int val = (Integer) dataObject.getRow("BookmarkGlobalSettings").get("BOOKMARK_BAR_ENABLED");
        boolean bval = false;
        if(val == 1){
            bval = true;
        }
        payload.getPayloadDict().put("FavoritesBarEnabled", bval);
    }

    @Override
    public IOSPayload[] getPayloadArray(){
        // A one-element array holding the wrapped payload.
        return new IOSPayload[]{payload};
    }
}
