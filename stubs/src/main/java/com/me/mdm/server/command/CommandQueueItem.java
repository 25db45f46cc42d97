// Stands in for the host's queued command of a device: the command and its priority.
package com.me.mdm.server.command;

public class CommandQueueItem {

    public Long commandID;
    public int priority;
}
