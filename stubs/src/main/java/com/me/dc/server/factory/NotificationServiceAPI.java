// Stands in for the host's notification service: agents are not woken; each request is recorded in NotificationRequest and logged.
package com.me.dc.server.factory;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.nsclient.NSResponse;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationServiceAPI {

    private static final Logger LOGGER = Logger.getLogger("NotificationServerLogger");

    /**
     * Records the wake-up request for the resource. Status 0 means the request was taken for a known
     * computer; 1 means the resource is not a computer of the host or the request could not be recorded.
     */
    public NSResponse sendRequest(Long resourceID, String request, int requestCommand, String agentType) {
        NSResponse response = new NSResponse();
        int status = 1;
        try {
            if (DBUtil.getValueFromDB("Computer", "RESOURCE_ID", resourceID, "RESOURCE_ID") != null) {
                status = 0;
            }
            Row row = new Row("NotificationRequest");
            row.set("RESOURCE_ID", resourceID);
            row.set("REQUEST_COMMAND", requestCommand);
            row.set("AGENT_TYPE", agentType);
            row.set("REQUEST_DATA", request);
            row.set("REQUEST_TIME", System.currentTimeMillis());
            row.set("RESPONSE_STATUS", status);
            DataObject dobj = DataAccess.constructDataObject();
            dobj.addRow(row);
            DataAccess.add(dobj);
            LOGGER.log(Level.INFO, "Notification {0} for {1} agent of resource {2}: status {3}, request {4}", new Object[]{requestCommand, agentType, resourceID, status, request});
        } catch (Exception e) {
            status = 1;
            LOGGER.log(Level.WARNING, "Cannot record the notification for resource " + resourceID, e);
        }
        response.setResponseStatus(resourceID, status);
        return response;
    }
}
