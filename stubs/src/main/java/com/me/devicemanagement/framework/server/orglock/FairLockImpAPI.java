// Stands in for the host's fair-lock work type: what runs while the lock is held, given the current customer.
package com.me.devicemanagement.framework.server.orglock;

public interface FairLockImpAPI {

    Object execute(Long customerId) throws Exception;
}
