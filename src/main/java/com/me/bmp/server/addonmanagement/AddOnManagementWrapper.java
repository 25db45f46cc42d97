package com.me.bmp.server.addonmanagement;

import com.me.bmp.util.JSONUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the API form of add-on management requests and responses into the server form and back.
 * A payload may be sent as it was read: its read-back keys are taken as the keys the handler
 * stores.
 */
public class AddOnManagementWrapper {

    /**
     * Works on the request in place (callers may ignore the result) and returns it. The request's
     * keys are already upper case.
     */
    public static JSONObject toJSONFromAddonRequest(JSONObject request) {
        if (request.has("MANAGE_ADDON_NAME")) {
            JSONUtil.renameKey(request, "MANAGE_ADDON_NAME", "PROFILE_NAME");
        }
        if (request.has("MANAGE_ADDON_DESCRIPTION")) {
            JSONUtil.renameKey(request, "MANAGE_ADDON_DESCRIPTION", "PROFILE_DESCRIPTION");
        }
        // A new add-on management profile is of type 64025.
        if (request.has("PROFILE_NAME") && !request.has("PROFILE_TYPE")) {
            request.put("PROFILE_TYPE", 64025);
        }
        if (request.has("PAYLOADS")) {
            toServerPayload(request.getJSONObject("PAYLOADS"));
        }
        return request;
    }

    private static void toServerPayload(JSONObject payload) {
        JSONObject policies = payload.optJSONObject("POLICIES");
        if (policies != null && policies.has("ENABLE_EXTENSION")) {
            JSONUtil.renameKey(policies, "ENABLE_EXTENSION", "ENABLE_EXTENSIONS");
        }
        if (payload.has("BINARIES_DETAILS")) {
            JSONUtil.renameKey(payload, "BINARIES_DETAILS", "ADD_ONS");
        }
        if (payload.has("PINNED_BINARIES_DETAILS")) {
            payload.put("PINNED_ADDONS", ids(payload.getJSONArray("PINNED_BINARIES_DETAILS"), "BINARY_ID"));
            payload.remove("PINNED_BINARIES_DETAILS");
        }
        if (payload.optJSONArray("PERMISSIONS") != null) {
            payload.put("PERMISSIONS", ids(payload.getJSONArray("PERMISSIONS"), "ID"));
        }
        JSONObject nativeHosts = payload.optJSONObject("NATIVE_HOSTS");
        if (nativeHosts != null && nativeHosts.has("NATIVE_DETAILS")) {
            nativeHosts.put("NATIVE_HOST_IDS", ids(nativeHosts.getJSONArray("NATIVE_DETAILS"), "ID"));
            nativeHosts.remove("NATIVE_DETAILS");
        }
        // A payload may come keyed by its label.
        for (String key : new ArrayList<String>(payload.keySet())) {
            if (payload.get(key) instanceof JSONObject && !key.equals("POLICIES") && !key.equals("NATIVE_HOSTS")) {
                toServerPayload(payload.getJSONObject(key));
            }
        }
    }

    /**
     * Entries that are objects are replaced by their id.
     */
    private static JSONArray ids(JSONArray entries, String idKey) {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            Object entry = entries.get(i);
            ids.put(entry instanceof JSONObject ? ((JSONObject) entry).get(idKey) : entry);
        }
        return ids;
    }

    /**
     * Names the profile's keys as the add-on management API does (manage_addon_id, ...); other
     * upper case keys become lower case. Works in place and returns the response.
     */
    public static JSONObject toJSONFromAddonResponse(JSONObject response) {
        for (String key : new ArrayList<String>(response.keySet())) {
            String newKey = key.equals("PROFILE_ID") ? "manage_addon_id" : key.equals("PROFILE_NAME") ? "manage_addon_name"
                    : key.equals("PROFILE_DESCRIPTION") ? "manage_addon_description" : key.toLowerCase();
            if (!newKey.equals(key)) {
                JSONUtil.renameKey(response, key, newKey);
            }
        }
        return response;
    }
}
