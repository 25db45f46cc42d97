// Stands in for the host's notification-server answer: the delivery status per resource.
package com.adventnet.sym.server.nsclient;

import java.util.HashMap;
import java.util.Map;

public class NSResponse {

    private final Map<Long, Integer> statuses = new HashMap<>();

    public void setResponseStatus(Long resourceID, int status) {
        statuses.put(resourceID, status);
    }

    /** 0 when the request for the resource was taken; 1 otherwise, and for a resource not in this answer. */
    public int getResponseStatus(Long resourceID) {
        Integer status = statuses.get(resourceID);
        return status == null ? 1 : status;
    }
}
