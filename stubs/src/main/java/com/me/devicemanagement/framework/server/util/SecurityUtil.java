// Stands in for the host's request helpers: the path of a request within the web application, as the container
// decoded and normalized it (no path parameters, no "." or ".." segments).
package com.me.devicemanagement.framework.server.util;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

    public static String getNormalizedRequestURI(HttpServletRequest request) {
        String pathInfo = request.getPathInfo();
        return request.getServletPath() + (pathInfo == null ? "" : pathInfo);
    }
}
