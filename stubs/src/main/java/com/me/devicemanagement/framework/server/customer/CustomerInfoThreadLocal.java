// Stands in for the host's per-request customer context, set by the customer filter.
package com.me.devicemanagement.framework.server.customer;

public class CustomerInfoThreadLocal {

    private static final ThreadLocal<String> CUSTOMER_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> SUMMARY_PAGE = new ThreadLocal<>();
    private static final ThreadLocal<String> SKIP_CUSTOMER_FILTER = new ThreadLocal<>();
    private static final ThreadLocal<String> CLIENT_CALL = new ThreadLocal<>();

    public static void setCustomerId(String customerId) {
        CUSTOMER_ID.set(customerId);
    }

    public static String getCustomerId() {
        return CUSTOMER_ID.get();
    }

    public static void setSummaryPage(String value) {
        SUMMARY_PAGE.set(value);
    }

    public static String getSummaryPage() {
        return SUMMARY_PAGE.get();
    }

    public static void setSkipCustomerFilter(String value) {
        SKIP_CUSTOMER_FILTER.set(value);
    }

    public static String getSkipCustomerFilter() {
        return SKIP_CUSTOMER_FILTER.get();
    }

    public static void setIsClientCall(String value) {
        CLIENT_CALL.set(value);
    }

    public static String getIsClientCall() {
        return CLIENT_CALL.get();
    }

    public static void clear() {
        CUSTOMER_ID.remove();
        SUMMARY_PAGE.remove();
        SKIP_CUSTOMER_FILTER.remove();
        CLIENT_CALL.remove();
    }
}
