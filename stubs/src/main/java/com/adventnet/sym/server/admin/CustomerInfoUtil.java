// Stands in for the host's customer helpers (older package name).
package com.adventnet.sym.server.admin;

public class CustomerInfoUtil extends com.me.devicemanagement.framework.server.customer.CustomerInfoUtil {

    private static CustomerInfoUtil instance;

    public static CustomerInfoUtil getInstance() {
        if (instance == null) {
            instance = new CustomerInfoUtil();
        }
        return instance;
    }
}
