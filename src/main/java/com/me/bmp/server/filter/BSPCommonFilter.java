/*
 * Servlet filter that binds one-line logging details from each request to the current thread for
 * the rest of the chain and clears them when the chain returns or throws.
 */
package com.me.bmp.server.filter;

import com.me.devicemanagement.framework.server.logger.seconelinelogger.OneLineLoggerThreadLocal;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class BSPCommonFilter implements Filter {

    @Override
    public void init(final FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        try {
            // Set before the chain runs so that downstream code logs with this request's details.
            OneLineLoggerThreadLocal.setOnelineLoggerDetails(servletRequest);
            filterChain.doFilter(servletRequest, servletResponse);
        } catch (Exception e) {
        	Logger.getLogger(BSPCommonFilter.class.getName()).log(Level.WARNING, "Exception in BSPCommonfilter", e);
            // Logs, then rethrows checked exceptions with their declared type and unchecked ones
            // as they are; anything else is wrapped in ServletException.
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            if (e instanceof ServletException) {
                throw (ServletException) e;
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new ServletException(e);
        } finally {
            // Cleared in finally so a reused thread does not carry the previous request's details.
            OneLineLoggerThreadLocal.clearOnelineLoggerThreadLocalDetails();
        }
    }

    @Override
    public void destroy() {

    }

}
