package com.me.bmp.server.api.util;

import com.me.bmp.server.api.paging.PagingUtil;

import java.util.Iterator;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns REST input into the form the facades read: request bodies with upper-case keys, query
 * parameters as a JSON object, and the paging of a list request.
 */
public class BSPAPIUtil {

    private static BSPAPIUtil bspAPIUtil = null;
    public static final int DEFAULT_PAGE_LIMIT = 25;

    public static BSPAPIUtil getInstance() {
        if (bspAPIUtil == null) {
            bspAPIUtil = new BSPAPIUtil();
        }
        return bspAPIUtil;
    }

    public static BSPAPIUtil getNewInstance() {
        return new BSPAPIUtil();
    }

    /**
     * Every key of the object, and of the objects nested in it or in its arrays, is upper-cased;
     * values are kept.
     */
    public JSONObject wrapUserJSONToServerJSON(JSONObject userJSON) {
        JSONObject serverJSON = new JSONObject();
        Iterator keys = userJSON.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            serverJSON.put(key.toUpperCase(), wrapValue(userJSON.get(key)));
        }
        return serverJSON;
    }

    private Object wrapValue(Object value) {
        if (value instanceof JSONObject) {
            return wrapUserJSONToServerJSON((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JSONArray wrapped = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                wrapped.put(wrapValue(array.get(i)));
            }
            return wrapped;
        }
        return value;
    }

    /**
     * Each query parameter with its first value, as a string.
     */
    public JSONObject getQueryParams(MultivaluedMap<String, String> queryParameters) {
        JSONObject params = new JSONObject();
        for (String key : queryParameters.keySet()) {
            List<String> values = queryParameters.get(key);
            if (values != null && !values.isEmpty()) {
                params.put(key, values.get(0));
            }
        }
        return params;
    }

    /**
     * The page asked for by the "page" and "limit" parameters (first page and 25 rows when
     * absent). A value that is not a positive number is refused.
     */
    public PagingUtil getPagingParams(JSONObject params) {
        int page = Integer.parseInt(params.optString("page", "1"));
        int limit = Integer.parseInt(params.optString("limit", String.valueOf(DEFAULT_PAGE_LIMIT)));
        return new PagingUtil(page, limit);
    }
}
