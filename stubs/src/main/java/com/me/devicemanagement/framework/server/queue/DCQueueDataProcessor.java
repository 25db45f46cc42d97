// Stands in for the host's queue processor type: handles each item of its queue.
package com.me.devicemanagement.framework.server.queue;

public abstract class DCQueueDataProcessor {

    public abstract void processData(DCQueueData data);
}
