package com.me.bmp.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts between a profile resource's API names (for the prefixes "jr" and "jrm": jr_id, jr_name,
 * jr_description, jrm_payloads, jrm_payload_id) and the profile names the server uses. Both
 * conversions change the given object in place and return it.
 */
public class ProfileKeyMapper {

    private final Map<String, String> requestKeys = new HashMap<String, String>();
    private final Map<String, String> responseKeys = new HashMap<String, String>();
    private final String payloadsKey;

    public ProfileKeyMapper(String profilePrefix, String payloadPrefix) {
        payloadsKey = payloadPrefix + "_payloads";
        requestKeys.put(profilePrefix.toUpperCase() + "_NAME", "PROFILE_NAME");
        requestKeys.put("PROFILE_NAME", "PROFILE_NAME");
        requestKeys.put(profilePrefix.toUpperCase() + "_DESCRIPTION", "PROFILE_DESCRIPTION");
        requestKeys.put("PROFILE_DESCRIPTION", "PROFILE_DESCRIPTION");
        requestKeys.put(payloadsKey.toUpperCase(), "PAYLOADS");
        requestKeys.put("PAYLOADS", "PAYLOADS");
        responseKeys.put("PROFILE_ID", profilePrefix + "_id");
        responseKeys.put("PROFILE_NAME", profilePrefix + "_name");
        responseKeys.put("PROFILE_DESCRIPTION", profilePrefix + "_description");
        responseKeys.put("payloads", payloadsKey);
        responseKeys.put("payload_id", payloadPrefix + "_payload_id");
    }

    /**
     * The resource's names of the request (in any case) become profile names.
     */
    public JSONObject toServerJSON(JSONObject request) {
        for (String key : new ArrayList<String>(request.keySet())) {
            String serverKey = requestKeys.get(key.toUpperCase());
            if (serverKey != null && !serverKey.equals(key)) {
                request.put(serverKey, request.remove(key));
            }
        }
        return request;
    }

    /**
     * Profile names of the response become the resource's names, in the profile and in each of
     * its payloads.
     */
    public JSONObject toUserJSON(JSONObject response) {
        renameKeys(response);
        JSONArray payloads = response.optJSONArray(payloadsKey);
        for (int i = 0; payloads != null && i < payloads.length(); i++) {
            renameKeys(payloads.getJSONObject(i));
        }
        return response;
    }

    private void renameKeys(JSONObject json) {
        for (String key : new ArrayList<String>(json.keySet())) {
            if (responseKeys.containsKey(key)) {
                json.put(responseKeys.get(key), json.remove(key));
            }
        }
    }
}
