package com.me.bmp.server.browserrouter;

import com.me.bmp.util.ProfileKeyMapper;

import org.json.JSONObject;

/**
 * Converts between the browser_router API's names (browser_router_id, browser_router_name,
 * browser_router_description, router_payloads, router_payload_id) and the profile names the server
 * uses.
 */
public class BrowserRouterWrapper {

    private static final ProfileKeyMapper MAPPER = new ProfileKeyMapper("browser_router", "router");

    public static JSONObject toJSONFromRouterRequest(JSONObject request) {
        return MAPPER.toServerJSON(request);
    }

    public static JSONObject toJSONFromRouterResponse(JSONObject response) {
        return MAPPER.toUserJSON(response);
    }
}
