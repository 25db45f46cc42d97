// Stands in for the host's API error: a registered error code answered with its status and a JSON body.
package com.me.ems.framework.common.api.utils;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class APIException extends WebApplicationException {

    private final String errorCode;

    public APIException(String errorCode) {
        this(errorCode, (String[]) null);
    }

    public APIException(String errorCode, String[] args) {
        super(APIErrorUtil.getMessage(errorCode, args), build(errorCode, args));
        this.errorCode = errorCode;
    }

    private static Response build(String errorCode, String[] args) {
        int status = APIErrorUtil.getHttpStatus(errorCode);
        JSONObject body = new JSONObject().put("error_code", errorCode).put("error_description", APIErrorUtil.getMessage(errorCode, args));
        return Response.status(status == 0 ? 500 : status).entity(body.toString()).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    public String getErrorCode() {
        return errorCode;
    }
}
