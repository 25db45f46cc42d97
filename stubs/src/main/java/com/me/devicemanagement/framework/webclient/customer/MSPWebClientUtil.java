// Stands in for the host's customer helpers of the web client.
package com.me.devicemanagement.framework.webclient.customer;

import java.util.List;
import java.util.Map;

public class MSPWebClientUtil {

    /** True when one of the customers (each a map of its id to its name) has the id written in the text. */
    public static boolean isCustomerIDAvailableInCustomerList(String customerId, List<Map<Long, String>> customers) {
        for (Map<Long, String> customer : customers) {
            for (Long id : customer.keySet()) {
                if (String.valueOf(id).equals(customerId.trim())) {
                    return true;
                }
            }
        }
        return false;
    }
}
