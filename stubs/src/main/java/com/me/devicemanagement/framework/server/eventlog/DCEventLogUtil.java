// Stands in for the host's event log (table EventLog).
package com.me.devicemanagement.framework.server.eventlog;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCEventLogUtil {

    private static final Logger LOGGER = Logger.getLogger("EventLogLogger");
    private static final DCEventLogUtil INSTANCE = new DCEventLogUtil();

    public static DCEventLogUtil getInstance() {
        return INSTANCE;
    }

    public void addEvent(int eventId, String userName, HashMap resources, String remarks, String remarksArgs, boolean updateTime) {
        addEvent(eventId, userName, resources, remarks, remarksArgs, updateTime, CustomerInfoUtil.getInstance().getCustomerId());
    }

    public void addEvent(int eventId, String userName, HashMap resources, String remarks, String remarksArgs, boolean updateTime, Long customerId) {
        try {
            DataObject dobj = DataAccess.constructDataObject();
            Row row = new Row("EventLog");
            row.set("EVENT_ID", eventId);
            row.set("USER_NAME", userName);
            row.set("RESOURCE_ID", resources == null ? null : resources.get("resourceID"));
            row.set("REMARKS", remarks);
            row.set("REMARKS_ARGS", remarksArgs);
            row.set("CUSTOMER_ID", customerId);
            row.set("EVENT_TIME", System.currentTimeMillis());
            dobj.addRow(row);
            DataAccess.add(dobj);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot add event " + eventId, e);
        }
    }
}
