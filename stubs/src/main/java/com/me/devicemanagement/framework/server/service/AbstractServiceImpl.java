// Stands in for the host's service base: the host calls these at its own start and stop.
package com.me.devicemanagement.framework.server.service;

import com.adventnet.persistence.DataObject;

public abstract class AbstractServiceImpl {

    public abstract void synchronousCreate(DataObject serviceDO);

    public abstract void synchronousStart() throws Exception;

    public abstract void asynchronousStart() throws Exception;

    public abstract void synchronousStop();

    public abstract void synchronousDestroy();
}
