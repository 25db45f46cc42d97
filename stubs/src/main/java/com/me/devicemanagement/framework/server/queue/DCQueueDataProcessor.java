// Stands in for the host's queue processor type: handles each item of its queue.
package com.me.devicemanagement.framework.server.queue;

import java.util.logging.Logger;

public abstract class DCQueueDataProcessor {

    protected Logger logger = Logger.getLogger("DCQueueLogger");

    public abstract void processData(DCQueueData data);
}
