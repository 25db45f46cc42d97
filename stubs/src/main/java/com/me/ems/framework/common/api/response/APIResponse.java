// Stands in for the host's API response helpers.
package com.me.ems.framework.common.api.response;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class APIResponse {

    /** An error answer with the status and body of the given response; a response without a body gets the status text as its message. */
    public static Response errorResponse(Response response) {
        Object entity = response.hasEntity() ? response.getEntity() : null;
        if (entity == null) {
            entity = new JSONObject().put("error_description", response.getStatusInfo().getReasonPhrase()).toString();
        }
        return Response.status(response.getStatus()).entity(entity).type(MediaType.APPLICATION_JSON_TYPE).build();
    }
}
