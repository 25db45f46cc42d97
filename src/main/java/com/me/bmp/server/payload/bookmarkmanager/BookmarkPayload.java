/*
 * Builds a bookmark payload in the common JSON format. The DataObject's bookmark rows go through
 * BookmarkHandler, which turns them into a Chrome-style configuration. That configuration and the
 * bookmark bar flag are then stored under the payload's own type key.
 */
package com.me.bmp.server.payload.bookmarkmanager;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.bmp.server.bookmarkmanager.BookmarkHandler;
import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkPayload extends CommonPayload {

	public BookmarkPayload(String payloadVersion, String payloadType, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, payloadType, payloadIdentifier, payloadDisplayName);

	}

	/**
	 * The DataObject is wrapped under "data_object" because getBookmarkSettings takes a
	 * JSONObject. The DataObject must also hold a BookmarkGlobalSettings row with a
	 * BOOKMARK_BAR_ENABLED column. Both values are stored as text through toString(), not as
	 * nested JSON or booleans.
	 */
	public void addManagedBookmarkContent(DataObject dataObject) throws JSONException, DataAccessException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("data_object", dataObject);
		BookmarkHandler bkhandler = new BookmarkHandler();
		JSONObject responsePayload = new JSONObject();
		responsePayload.put("ManagedBookmarks", bkhandler.convertToChromeConfiguration(bkhandler.getBookmarkSettings(jsonObject)).toString());
		responsePayload.put("BookmarkBarEnabled",dataObject.getRow("BookmarkGlobalSettings").get("BOOKMARK_BAR_ENABLED").toString());
		// The key is read back from the payload's own PayloadType field. If the constructor did
		// not set that field, org.json's getString throws a JSONException.
		this.getPayloadJSON().put(this.getPayloadJSON().getString("PayloadType"), responsePayload);
	}

}
