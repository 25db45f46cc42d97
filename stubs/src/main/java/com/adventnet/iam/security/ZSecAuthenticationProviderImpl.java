// Stands in for the host's security filter: wraps the request with its URL rule, makes the login signed in earlier
// (session or single-sign-on cookie) the current user, asks isAuthenticated, and answers 401 when that is false or
// throws; the current user and customer context are flushed after the request.
package com.adventnet.iam.security;

import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.factory.UnifiedAuthenticationService;
import com.me.ems.onpremise.common.authentication.DefaultAuthenticationHandler;
import com.me.ems.onpremise.common.authentication.factory.AuthenticationFactoryProvider;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZSecAuthenticationProviderImpl implements Filter {

    private static final Logger LOGGER = Logger.getLogger("SecurityLogger");

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletResponse response = (HttpServletResponse) res;
        SecurityRequestWrapper request = SecurityRequestWrapper.getInstance((HttpServletRequest) req);
        boolean authenticated;
        ApiFactoryProvider.getAuthUtilAccessAPI().setCredentials(DefaultAuthenticationHandler.getSignedInLogin(request));
        try {
            authenticated = isAuthenticated(request, response);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Request refused: {0}", e.toString());
            authenticated = false;
        }
        if (!authenticated) {
            ApiFactoryProvider.getAuthUtilAccessAPI().flushCredentials();
            if (!response.isCommitted()) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"server\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
            return;
        }
        try {
            chain.doFilter(request, response);
        } finally {
            ApiFactoryProvider.getAuthUtilAccessAPI().flushCredentials();
            CustomerInfoThreadLocal.clear();
        }
    }

    /** The host's default: the default handler authenticates and authorizes the request. */
    public boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        UnifiedAuthenticationService handler = AuthenticationFactoryProvider.getAPIAuthenticationProvider();
        try {
            return handler.authentication(request, response) && handler.authorization(request, response);
        } catch (IOException | ServletException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    public void destroy() {
    }
}
