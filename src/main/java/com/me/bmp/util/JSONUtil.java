package com.me.bmp.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conversions between JSON and collections used across the add-on.
 */
public class JSONUtil {

    private static JSONUtil jsonUtil = null;

    public static JSONUtil getInstance() {
        if (jsonUtil == null) {
            jsonUtil = new JSONUtil();
        }
        return jsonUtil;
    }

    /**
     * A request body as JSON; an absent body gives an empty object.
     */
    public static JSONObject mapToJSON(Map map) {
        return map == null ? new JSONObject() : new JSONObject(map);
    }

    public List convertJSONArrayTOList(JSONArray array) {
        return convertJSONArrayToList(array);
    }

    /**
     * The elements of the array; whole numbers come as Long, as ids are kept.
     */
    public static List convertJSONArrayToList(JSONArray array) {
        List list = new ArrayList();
        for (int i = 0; array != null && i < array.length(); i++) {
            Object value = array.get(i);
            list.add(value instanceof Integer ? Long.valueOf((Integer) value) : value);
        }
        return list;
    }

    /**
     * The elements of the array as Long values; numbers and numeric strings are accepted.
     */
    public static List<Long> convertLongJSONArrayTOList(JSONArray array) {
        List<Long> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(Long.valueOf(array.get(i).toString()));
        }
        return list;
    }

    /**
     * The value under the key in each object of the array.
     */
    public static List convertJSONArraysJSONKeyValuesToList(JSONArray array, String key) {
        List list = new ArrayList();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null && json.has(key)) {
                list.add(json.get(key));
            }
        }
        return list;
    }

    public JSONArray convertListToJSONArray(Collection list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (Object o : list) {
                array.put(o);
            }
        }
        return array;
    }

    /**
     * The elements joined with commas, for example [1,2] gives "1,2".
     */
    public static String convertObjectArrayToString(JSONArray array) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; array != null && i < array.length(); i++) {
            sb.append(i == 0 ? "" : ",").append(array.get(i));
        }
        return sb.toString();
    }

    /**
     * The value of the first key equal to the given one when case is ignored, or null.
     */
    public static Object getFirstValueIgnoreCase(JSONObject json, String key) {
        Iterator keys = json.keys();
        while (keys.hasNext()) {
            String k = (String) keys.next();
            if (k.equalsIgnoreCase(key)) {
                return json.get(k);
            }
        }
        return null;
    }

    public static void putAll(JSONObject target, JSONObject source) {
        Iterator keys = source.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            target.put(key, source.get(key));
        }
    }

    /**
     * Each array value holding a single element is replaced by that element.
     */
    public static void removeAndUpdateJSONArrayToValueInJSON(JSONObject json) {
        for (String key : new ArrayList<>(json.keySet())) {
            JSONArray array = json.optJSONArray(key);
            if (array != null && array.length() == 1) {
                json.put(key, array.get(0));
            }
        }
    }

    /**
     * Removes the key from each object of the array.
     */
    public static void removeKeyFromJSONArray(JSONArray array, String key) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                json.remove(key);
            }
        }
    }

    /**
     * Moves the value of a key present in the object to the new key.
     */
    public static void renameKey(JSONObject json, String oldKey, String newKey) {
        if (json.has(oldKey)) {
            json.put(newKey, json.remove(oldKey));
        }
    }
}
