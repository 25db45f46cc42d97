package com.me.bmp.server.javarulesmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts between the jrm API's names and the profile names the server uses. Both
 * conversions change the given object in place and return it.
 */
public class JavaRulesManagerWrapper {

    private static final Map<String, String> REQUEST_KEYS = new HashMap<String, String>();
    private static final Map<String, String> RESPONSE_KEYS = new HashMap<String, String>();

    static {
        REQUEST_KEYS.put("JR_NAME", "PROFILE_NAME");
        REQUEST_KEYS.put("PROFILE_NAME", "PROFILE_NAME");
        REQUEST_KEYS.put("JR_DESCRIPTION", "PROFILE_DESCRIPTION");
        REQUEST_KEYS.put("PROFILE_DESCRIPTION", "PROFILE_DESCRIPTION");
        REQUEST_KEYS.put("JRM_PAYLOADS", "PAYLOADS");
        REQUEST_KEYS.put("PAYLOADS", "PAYLOADS");
        RESPONSE_KEYS.put("PROFILE_ID", "jr_id");
        RESPONSE_KEYS.put("PROFILE_NAME", "jr_name");
        RESPONSE_KEYS.put("PROFILE_DESCRIPTION", "jr_description");
        RESPONSE_KEYS.put("payloads", "jrm_payloads");
        RESPONSE_KEYS.put("payload_id", "jrm_payload_id");
    }

    /**
     * Rule set names of the request (in any case) become profile names: jr_name, jr_description
     * and jrm_payloads.
     */
    public static JSONObject toJSONFromJRMRequest(JSONObject request) {
        for (String key : new ArrayList<String>(request.keySet())) {
            String serverKey = REQUEST_KEYS.get(key.toUpperCase());
            if (serverKey != null && !serverKey.equals(key)) {
                request.put(serverKey, request.remove(key));
            }
        }
        return request;
    }

    /**
     * Profile names of the response become rule set names, in the profile and in each of its
     * payloads.
     */
    public static JSONObject toJSONFromJRMResponse(JSONObject response) {
        renameKeys(response);
        JSONArray payloads = response.optJSONArray("jrm_payloads");
        for (int i = 0; payloads != null && i < payloads.length(); i++) {
            renameKeys(payloads.getJSONObject(i));
        }
        return response;
    }

    private static void renameKeys(JSONObject json) {
        for (String key : new ArrayList<String>(json.keySet())) {
            if (RESPONSE_KEYS.containsKey(key)) {
                json.put(RESPONSE_KEYS.get(key), json.remove(key));
            }
        }
    }
}
