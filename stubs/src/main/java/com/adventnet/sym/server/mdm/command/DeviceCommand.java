// Stands in for the host's device command: what an agent is told to do, and the file it fetches for it.
package com.adventnet.sym.server.mdm.command;

public class DeviceCommand {

    public Long commandID;
    public String commandUUID;
    public String commandType;
    public String commandFilePath;
    public String commandStr;
    public Integer commandDataType;
    public Boolean dynamicVariable;
    public int priority;
}
