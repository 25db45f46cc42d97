// Stands in for the host's fair locks: one first-come-first-served lock per key, held while the work runs.
package com.me.devicemanagement.framework.server.orglock;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class FairLockInvocationHandler {

    private static final Map<Object, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    public static Object execute(Object lockKey, FairLockImpAPI work) throws Exception {
        ReentrantLock lock = LOCKS.computeIfAbsent(lockKey, k -> new ReentrantLock(true));
        lock.lock();
        try {
            return work.execute(CustomerInfoUtil.getInstance().getCustomerId());
        } finally {
            lock.unlock();
        }
    }
}
