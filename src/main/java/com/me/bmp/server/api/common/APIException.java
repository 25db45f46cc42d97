package com.me.bmp.server.api.common;

import com.me.ems.framework.common.api.utils.APIErrorUtil;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * An API error of the add-on: either a registered error code, whose status and message come from
 * the error registry, or an explicit status with a message. An unregistered code has status 0.
 */
public class APIException extends RuntimeException {

    private final Response.StatusType httpStatus;
    private final String errorCode;
    private final String errorMessage;

    public APIException(String errorCode) {
        this(errorCode, null);
    }

    public APIException(String errorCode, String[] args) {
        super(APIErrorUtil.getMessage(errorCode, args));
        this.errorCode = errorCode;
        this.errorMessage = APIErrorUtil.getMessage(errorCode, args);
        this.httpStatus = status(APIErrorUtil.getHttpStatus(errorCode));
    }

    public APIException(Response.Status httpStatus, String errorCode, String errorMessage) {
        super(errorMessage);
        this.httpStatus = httpStatus;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    private static Response.StatusType status(int code) {
        Response.Status known = Response.Status.fromStatusCode(code);
        if (known != null) {
            return known;
        }
        return new Response.StatusType() {
            public int getStatusCode() {
                return code;
            }

            public Response.Status.Family getFamily() {
                return Response.Status.Family.familyOf(code);
            }

            public String getReasonPhrase() {
                return "";
            }
        };
    }

    public Response.StatusType getHttpStatus() {
        return httpStatus;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("error_code", errorCode == null ? String.valueOf(httpStatus.getStatusCode()) : errorCode);
        json.put("error_description", errorMessage);
        return json;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
