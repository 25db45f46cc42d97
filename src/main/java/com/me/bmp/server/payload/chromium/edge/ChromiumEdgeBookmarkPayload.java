/*
 * Builds the Windows Edge bookmark policy payload from a persistence DataObject. The constructor
 * fixes the payload type. addManagedBookmarkContent then has BookmarkHandler read the DataObject
 * and convert it to a Chrome-style bookmark configuration, and stores that together with the
 * bookmark-bar flag.
 */
package com.me.bmp.server.payload.chromium.edge;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.bmp.server.bookmarkmanager.BookmarkHandler;
import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromiumEdgeBookmarkPayload extends CommonPayload {


    public ChromiumEdgeBookmarkPayload(final String payloadVersion, final String payloadIdentifier, final String payloadDisplayName) throws JSONException {
        super(payloadVersion, "CHROMIUM_EDGE_BOOKMARK_MANAGEMENT_PAYLOAD", payloadIdentifier, payloadDisplayName);
    }

    public void addManagedBookmarkContent(final DataObject dataObject) throws JSONException, DataAccessException {
        final JSONObject jsonObject = new JSONObject();
        // BookmarkHandler receives the DataObject wrapped in a JSONObject under the key
        // data_object.
        jsonObject.put("data_object", dataObject);
        final BookmarkHandler bkhandler = new BookmarkHandler();
        final JSONObject responsePayload = new JSONObject();
        // The converted configuration is stored as its string form, not as a nested JSON value.
        responsePayload.put("EdgeManagedBookmarks", bkhandler.convertToChromeConfiguration(bkhandler.getBookmarkSettings(jsonObject)).toString());
        // Needs a BookmarkGlobalSettings row; the flag is also stored as text, e.g. 1 becomes "1".
        responsePayload.put("EdgeBookmarkBarEnabled", dataObject.getRow("BookmarkGlobalSettings").get("BOOKMARK_BAR_ENABLED").toString());
        // Nests the content under the key named by PayloadType, which the superclass must already
        // have set; org.json getString throws JSONException if it is absent.
        getPayloadJSON().put(getPayloadJSON().getString("PayloadType"), responsePayload);
    }


}
