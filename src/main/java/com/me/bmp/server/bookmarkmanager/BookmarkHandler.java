package com.me.bmp.server.bookmarkmanager;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the managed bookmarks of a bookmark configuration and turns them into the ManagedBookmarks
 * policy value: a list whose first entry may name the top-level folder, followed by bookmarks
 * ({name, url}) and folders ({name, children}).
 */
public class BookmarkHandler {

    /**
     * Reads the bookmarks of the DataObject held under "data_object". BookmarkConfigurations gives
     * the name of the top-level folder, and each BookmarkDetails row a bookmark (with a SITE_ID,
     * whose URL it opens) or a folder (without one), placed under PARENT_BOOKMARK_ID in
     * BOOKMARK_ORDER. Returns {"toplevel_name": ..., "bookmarks": [...]}; a bookmark whose site has
     * no URL (a site group) is left out.
     */
    public JSONObject getBookmarkSettings(JSONObject json) throws JSONException, DataAccessException {
        DataObject dataObject = (DataObject) json.get("data_object");
        JSONObject settings = new JSONObject();
        Row configRow = dataObject.getFirstRow("BookmarkConfigurations");
        if (configRow != null) {
            settings.put("toplevel_name", configRow.get("TOP_LEVEL_NAME"));
        }
        List<Row> rows = new ArrayList<Row>();
        List siteList = new ArrayList();
        for (Iterator iterator = dataObject.getRows("BookmarkDetails"); iterator.hasNext();) {
            Row row = (Row) iterator.next();
            rows.add(row);
            if (row.get("SITE_ID") != null) {
                siteList.add(row.get("SITE_ID"));
            }
        }
        rows.sort(Comparator.comparing((Row row) -> (Integer) row.get("BOOKMARK_ORDER"), Comparator.nullsLast(Comparator.naturalOrder())));
        HashMap<Long, JSONObject> urls = siteList.isEmpty() ? new HashMap<Long, JSONObject>() : new WebDomainsUtil().getWebDomains(siteList);
        settings.put("bookmarks", getChildren(rows, null, urls));
        return settings;
    }

    private JSONArray getChildren(List<Row> rows, Object parentId, HashMap<Long, JSONObject> urls) throws JSONException {
        JSONArray children = new JSONArray();
        for (Row row : rows) {
            if (!Objects.equals(row.get("PARENT_BOOKMARK_ID"), parentId)) {
                continue;
            }
            JSONObject bookmark = new JSONObject();
            bookmark.put("name", row.get("BOOKMARK_NAME"));
            Long siteId = (Long) row.get("SITE_ID");
            if (siteId == null) {
                bookmark.put("children", getChildren(rows, row.get("BOOKMARK_ID"), urls));
            } else if (urls.containsKey(siteId) && urls.get(siteId).has("url")) {
                // A domain's URL is the pattern "*.name"; its bookmark opens the name itself.
                String url = urls.get(siteId).getString("url");
                bookmark.put("url", url.startsWith("*.") ? urls.get(siteId).getString("webdomain_name") : url);
            } else {
                continue;
            }
            children.put(bookmark);
        }
        return children;
    }

    /**
     * The ManagedBookmarks value for Chrome and Edge on Windows: the top-level name entry, when a
     * name is set, followed by the bookmarks.
     */
    public JSONArray convertToChromeConfiguration(JSONObject settings) throws JSONException {
        JSONArray managedBookmarks = new JSONArray();
        if (!settings.optString("toplevel_name").isEmpty()) {
            managedBookmarks.put(new JSONObject().put("toplevel_name", settings.getString("toplevel_name")));
        }
        JSONArray bookmarks = settings.getJSONArray("bookmarks");
        for (int i = 0; i < bookmarks.length(); i++) {
            managedBookmarks.put(bookmarks.get(i));
        }
        return managedBookmarks;
    }

    /**
     * The same value as property-list dictionaries, for the Mac configuration profiles.
     */
    public List<NSDictionary> convertToChromeConfigurationMac(JSONObject settings) throws JSONException {
        List<NSDictionary> managedBookmarks = new ArrayList<NSDictionary>();
        JSONArray bookmarks = convertToChromeConfiguration(settings);
        for (int i = 0; i < bookmarks.length(); i++) {
            managedBookmarks.add(toDictionary(bookmarks.getJSONObject(i)));
        }
        return managedBookmarks;
    }

    private NSDictionary toDictionary(JSONObject bookmark) throws JSONException {
        NSDictionary dictionary = new NSDictionary();
        for (String key : bookmark.keySet()) {
            if (key.equals("children")) {
                JSONArray children = bookmark.getJSONArray(key);
                NSObject[] items = new NSObject[children.length()];
                for (int i = 0; i < children.length(); i++) {
                    items[i] = toDictionary(children.getJSONObject(i));
                }
                dictionary.put(key, new NSArray(items));
            } else {
                dictionary.put(key, bookmark.getString(key));
            }
        }
        return dictionary;
    }
}
