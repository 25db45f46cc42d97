// Stands in for the host's secured request: the request with the URL rule that matched its path.
package com.adventnet.iam.security;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    private final ActionRule rule;

    public SecurityRequestWrapper(HttpServletRequest request) {
        super(request);
        String path = request.getRequestURI().substring(request.getContextPath().length());
        this.rule = ActionRule.forPath(path);
    }

    /** The secured request this request is or wraps; a new one when there is none. */
    public static SecurityRequestWrapper getInstance(HttpServletRequest request) {
        ServletRequest r = request;
        while (r instanceof ServletRequestWrapper) {
            if (r instanceof SecurityRequestWrapper) {
                return (SecurityRequestWrapper) r;
            }
            r = ((ServletRequestWrapper) r).getRequest();
        }
        return new SecurityRequestWrapper(request);
    }

    public ActionRule getURLActionRule() {
        return rule;
    }
}
