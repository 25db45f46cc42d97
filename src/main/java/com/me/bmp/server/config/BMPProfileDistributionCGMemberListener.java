package com.me.bmp.server.config;

import com.adventnet.sym.server.admin.CustomGroupListener;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Told by the host when a custom group's members change. The change goes to the add-on's queue as a
 * group member change (type 2), where BMPSOMListenerProcessor applies the group's profiles to the
 * added members and removes them from the removed ones.
 */
public class BMPProfileDistributionCGMemberListener implements CustomGroupListener {

    public static final String BMP_SOM_LISTENER_QUEUE = "bmpSOMListenerQueue";
    private static final int GROUP_MEMBER_MODIFIED = 2;
    private static Logger logger = Logger.getLogger("BMPConfigurationLogger");

    @Override
    public void customGroupMembersChanged(JSONObject groupEvent) {
        logger.log(Level.INFO, "Custom group members changed: {0}", groupEvent);
        DCQueueData queueData = new DCQueueData();
        queueData.queueDataType = GROUP_MEMBER_MODIFIED;
        queueData.queueData = groupEvent.toString();
        DCQueueHandler.getInstance().addToQueue(BMP_SOM_LISTENER_QUEUE, queueData);
    }
}
