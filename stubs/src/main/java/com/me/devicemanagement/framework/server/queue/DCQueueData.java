// Stands in for the host's queue item: its type and its data.
package com.me.devicemanagement.framework.server.queue;

public class DCQueueData {

    public int queueDataType;
    public Object queueData;
    public long postTime = System.currentTimeMillis();
}
