// Stands in for the host's task type: a class the scheduler runs with the task's properties.
package com.me.devicemanagement.framework.server.scheduler;

import java.util.Properties;

public interface SchedulerExecutionInterface {

    void executeTask(Properties taskProps);
}
