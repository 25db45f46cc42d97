/*
 * Builds the Apple-format bookmark payload. The constructor creates an inner IOSPayload, and
 * addManagedBookmarkContent fills that object's payload dictionary from a DataObject through
 * BookmarkHandler. getPayloadArray returns the inner payload as a one-element array, so content
 * written here is read from that object and not from this instance.
 */
package com.me.bmp.server.payload.bookmarkmanager;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.bmp.server.bookmarkmanager.BookmarkHandler;
import com.me.bmp.server.payload.IOSPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class MacBookmarkPayload extends IOSPayload {

	IOSPayload payload = null;

	/**
	 * The argument order differs from the IOSPayload constructor: payloadType is passed second
	 * when it is forwarded.
	 */
	public MacBookmarkPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName, String payloadType) {
		this.payload = new IOSPayload(payloadVersion, payloadType, payloadOrganization, payloadIdentifier, payloadDisplayName);
	}

	public void addManagedBookmarkContent(DataObject dataObject) throws JSONException, DataAccessException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("data_object", dataObject);
		BookmarkHandler bkhandler = new BookmarkHandler();
		// The Mac converter's result is stored as an array through toArray(), not as a string.
		this.payload.getPayloadDict().put("ManagedBookmarks", bkhandler.convertToChromeConfigurationMac(bkhandler.getBookmarkSettings(jsonObject)).toArray());	
		boolean val = false;
		// The flag is cast to int and turned into a real boolean. 1 gives true and any other value
		// gives false, unlike the string kept by BookmarkPayload.
		if((int)dataObject.getRow("BookmarkGlobalSettings").get("BOOKMARK_BAR_ENABLED")==1){
			 val=true;
		}
		this.payload.getPayloadDict().put("BookmarkBarEnabled",val );
	}

	public IOSPayload[] getPayloadArray() {
		return new IOSPayload[] { payload };
	}
}
