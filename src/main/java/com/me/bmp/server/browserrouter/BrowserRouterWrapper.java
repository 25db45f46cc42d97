package com.me.bmp.server.browserrouter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts between the browser_router API's names and the profile names the server uses. Both
 * conversions change the given object in place and return it.
 */
public class BrowserRouterWrapper {

    private static final Map<String, String> REQUEST_KEYS = new HashMap<String, String>();
    private static final Map<String, String> RESPONSE_KEYS = new HashMap<String, String>();

    static {
        REQUEST_KEYS.put("BROWSER_ROUTER_NAME", "PROFILE_NAME");
        REQUEST_KEYS.put("PROFILE_NAME", "PROFILE_NAME");
        REQUEST_KEYS.put("BROWSER_ROUTER_DESCRIPTION", "PROFILE_DESCRIPTION");
        REQUEST_KEYS.put("PROFILE_DESCRIPTION", "PROFILE_DESCRIPTION");
        REQUEST_KEYS.put("ROUTER_PAYLOADS", "PAYLOADS");
        REQUEST_KEYS.put("PAYLOADS", "PAYLOADS");
        RESPONSE_KEYS.put("PROFILE_ID", "browser_router_id");
        RESPONSE_KEYS.put("PROFILE_NAME", "browser_router_name");
        RESPONSE_KEYS.put("PROFILE_DESCRIPTION", "browser_router_description");
        RESPONSE_KEYS.put("payloads", "router_payloads");
        RESPONSE_KEYS.put("payload_id", "router_payload_id");
    }

    /**
     * Router names of the request (in any case) become profile names: browser_router_name,
     * browser_router_description and router_payloads.
     */
    public static JSONObject toJSONFromRouterRequest(JSONObject request) {
        for (String key : new ArrayList<String>(request.keySet())) {
            String serverKey = REQUEST_KEYS.get(key.toUpperCase());
            if (serverKey != null && !serverKey.equals(key)) {
                request.put(serverKey, request.remove(key));
            }
        }
        return request;
    }

    /**
     * Profile names of the response become router names, in the profile and in each of its
     * payloads.
     */
    public static JSONObject toJSONFromRouterResponse(JSONObject response) {
        renameKeys(response);
        JSONArray payloads = response.optJSONArray("router_payloads");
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
