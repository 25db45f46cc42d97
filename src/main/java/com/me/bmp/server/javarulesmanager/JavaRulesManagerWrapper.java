package com.me.bmp.server.javarulesmanager;

import com.me.bmp.util.ProfileKeyMapper;

import org.json.JSONObject;

/**
 * Converts between the jrm API's names (jr_id, jr_name, jr_description, jrm_payloads,
 * jrm_payload_id) and the profile names the server uses.
 */
public class JavaRulesManagerWrapper {

    private static final ProfileKeyMapper MAPPER = new ProfileKeyMapper("jr", "jrm");

    public static JSONObject toJSONFromJRMRequest(JSONObject request) {
        return MAPPER.toServerJSON(request);
    }

    public static JSONObject toJSONFromJRMResponse(JSONObject response) {
        return MAPPER.toUserJSON(response);
    }
}
