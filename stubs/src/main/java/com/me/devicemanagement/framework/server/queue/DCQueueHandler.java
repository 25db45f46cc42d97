// Stands in for the host's queues: an item added to a queue is handed, in order, to the processor class the
// add-on registered for that queue (key queue.<name> in bsp-registrations.properties), on the queue's own thread.
package com.me.devicemanagement.framework.server.queue;

import com.me.devicemanagement.onpremise.start.HostRegistrations;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCQueueHandler {

    private static final Logger LOGGER = Logger.getLogger("QueueLogger");
    private static final DCQueueHandler INSTANCE = new DCQueueHandler();
    private final Map<String, ExecutorService> queues = new ConcurrentHashMap<>();
    private final AtomicInteger pending = new AtomicInteger();

    public static DCQueueHandler getInstance() {
        return INSTANCE;
    }

    public void addToQueue(String queueName, DCQueueData data) {
        String processorClass = HostRegistrations.value("queue." + queueName);
        if (processorClass == null) {
            LOGGER.log(Level.WARNING, "No processor registered for queue {0}", queueName);
            return;
        }
        pending.incrementAndGet();
        queues.computeIfAbsent(queueName, k -> Executors.newSingleThreadExecutor()).submit(() -> {
            try {
                ((DCQueueDataProcessor) Class.forName(processorClass).getDeclaredConstructor().newInstance()).processData(data);
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "Queue " + queueName + " processor failed", e);
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    /** Waits until every queued item is processed (the host's tests and tries use it). */
    public boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (pending.get() > 0 && System.currentTimeMillis() < end) {
            TimeUnit.MILLISECONDS.sleep(20);
        }
        return pending.get() == 0;
    }
}
