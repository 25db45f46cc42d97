package com.me.bmp.server.payload.chromium;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.bmp.server.bookmarkmanager.BookmarkHandler;
import com.me.bmp.server.payload.ChromiumIOSPayload;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Managed bookmarks for the Chromium-based browsers, written into a wrapped ChromiumIOSPayload
 * that getPayloadArray exposes.
 */
public class MacChromiumBookmarkPayload extends IOSPayload {

	ChromiumIOSPayload payload = null;

	public MacChromiumBookmarkPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName) {
		payload = new ChromiumIOSPayload(payloadVersion, payloadOrganization, payloadIdentifier, payloadDisplayName);
	}

	/**
	 * The DataObject must hold a BookmarkGlobalSettings row. Only BOOKMARK_BAR_ENABLED 1 gives
	 * true, and a null column throws on unboxing.
	 */
	public void addManagedBookmarkContent(DataObject dataObject) throws JSONException, DataAccessException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("data_object", dataObject);
		BookmarkHandler bkhandler = new BookmarkHandler();
		payload.setProperty("ManagedBookmarks", bkhandler.convertToChromeConfigurationMac(bkhandler.getBookmarkSettings(jsonObject)).toArray());
		int val = (Integer) dataObject.getRow("BookmarkGlobalSettings").get("BOOKMARK_BAR_ENABLED");
		payload.setProperty("BookmarkBarEnabled", val == 1);
	}

	public IOSPayload[] getPayloadArray() {
		return payload.getPayloadArray();
	}
}
