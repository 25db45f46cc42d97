/*
 * Writes an event-log entry from a JSON description. It reads each field with a default and passes
 * the values to DCEventLogUtil. The overload that takes a customer ID is chosen only when the JSON
 * has customer_id.
 */
package com.me.bmp.util;

import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;

import java.util.HashMap;

public class BMPEventLogHandler  {

    private static BMPEventLogHandler bmpEventLogHandler = null;

    /**
     * The instance is created on the first call and the same one is returned afterward.
     */
    public static BMPEventLogHandler getInstance() {
        if (bmpEventLogHandler == null) {
            bmpEventLogHandler = new BMPEventLogHandler();
        }
        return bmpEventLogHandler;
    }


    public void BMPEventLogEntry(org.json.JSONObject eventLogDetails)  {
        // -1 marks a missing resource_id; in that case a null resource map is passed on.
        Long resourceID  = eventLogDetails.optLong("resource_id", -1l);
        String userName = eventLogDetails.optString("user_name");
        int eventID = eventLogDetails.optInt("event_id");
        String remarks = eventLogDetails.optString("remarks");
        String remarksArgs = eventLogDetails.optString("remarks_args");
        Long customerId = null;
        // has is checked because optLong would return 0 for a missing key, which would look like a
        // real customer ID.
        if(eventLogDetails.has("customer_id")) {
            customerId = eventLogDetails.optLong("customer_id");
        }
        // Timestamp updating is on unless update_time is given as false.
        boolean updateTime = eventLogDetails.optBoolean("update_time", Boolean.TRUE);

        HashMap eventLogHash = null;
        if (resourceID != -1l) {
            eventLogHash = new HashMap();
            eventLogHash.put("resourceID",resourceID);
        }
        if (customerId != null) {
            DCEventLogUtil.getInstance().addEvent(eventID, userName, eventLogHash, remarks, remarksArgs, updateTime,customerId);
        } else {
            DCEventLogUtil.getInstance().addEvent(eventID, userName, eventLogHash, remarks, remarksArgs, updateTime);
        }
    }

}
