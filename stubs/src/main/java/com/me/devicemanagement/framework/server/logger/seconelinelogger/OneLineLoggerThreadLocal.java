// Stands in for the host's per-request details (remote address, path) that audit lines carry.
package com.me.devicemanagement.framework.server.logger.seconelinelogger;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class OneLineLoggerThreadLocal {

    private static final ThreadLocal<String> DETAILS = new ThreadLocal<>();

    public static void setOnelineLoggerDetails(ServletRequest request) {
        String path = request instanceof HttpServletRequest ? ((HttpServletRequest) request).getRequestURI() : "";
        DETAILS.set(request.getRemoteAddr() + " " + path);
    }

    public static String getDetails() {
        return DETAILS.get() == null ? "-" : DETAILS.get();
    }

    public static void clearOnelineLoggerThreadLocalDetails() {
        DETAILS.remove();
    }
}
