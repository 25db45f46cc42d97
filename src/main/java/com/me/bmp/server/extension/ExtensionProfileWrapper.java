package com.me.bmp.server.extension;

import com.me.bmp.util.JSONUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Turns the API form of an extension's distribution profile into the server form and back: the
 * API names the profile after the extension.
 */
public class ExtensionProfileWrapper {

    /**
     * Works on the request (keys in upper case) in place and returns it.
     */
    public static JSONObject toJSONFromInstallExtensionRequest(JSONObject request) {
        if (request.has("EXTENSION_NAME")) {
            JSONUtil.renameKey(request, "EXTENSION_NAME", "PROFILE_NAME");
        }
        if (request.has("EXTENSION_DESCRIPTION")) {
            JSONUtil.renameKey(request, "EXTENSION_DESCRIPTION", "PROFILE_DESCRIPTION");
        }
        return request;
    }

    /**
     * The profile's id and name become extension_id and extension_name, its description
     * extension_description; other upper case keys become lower case. Works in place and returns
     * the response.
     */
    public static JSONObject toJSONFromInstallExtensionResponse(JSONObject response) {
        for (String key : new ArrayList<String>(response.keySet())) {
            String newKey = key.equals("PROFILE_ID") ? "extension_id" : key.equals("PROFILE_NAME") ? "extension_name"
                    : key.equals("PROFILE_DESCRIPTION") ? "extension_description" : key.toLowerCase();
            if (!newKey.equals(key)) {
                JSONUtil.renameKey(response, key, newKey);
            }
        }
        return response;
    }
}
