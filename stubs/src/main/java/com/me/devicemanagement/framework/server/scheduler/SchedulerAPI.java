// Stands in for the host's scheduler: runs the named task classes on its executor threads.
package com.me.devicemanagement.framework.server.scheduler;

import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerAPI {

    private static final Logger LOGGER = Logger.getLogger("SchedulerLogger");
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final AtomicInteger running = new AtomicInteger();

    public void executeAsynchronously(String className, HashMap taskInfo, Properties taskProps) {
        executeAsynchronously(className, taskInfo, taskProps, null);
    }

    public void executeAsynchronously(String className, HashMap taskInfo, Properties taskProps, String poolName) {
        running.incrementAndGet();
        executor.submit(() -> {
            try {
                runTask(className, taskProps);
            } finally {
                running.decrementAndGet();
            }
        });
    }

    /** Runs a task class now, on the calling thread. */
    public void runTask(String className, Properties taskProps) {
        try {
            SchedulerExecutionInterface task = (SchedulerExecutionInterface) Class.forName(className).getDeclaredConstructor().newInstance();
            LOGGER.log(Level.INFO, "Running task {0}", className);
            task.executeTask(taskProps == null ? new Properties() : taskProps);
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Task " + className + " failed", e);
        }
    }

    /** Waits until no task submitted to the executor is running (the host's tests and tries use it). */
    public boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (running.get() > 0 && System.currentTimeMillis() < end) {
            TimeUnit.MILLISECONDS.sleep(20);
        }
        return running.get() == 0;
    }
}
