/*
 * Servlet filter that removes the session timeout when a request carries a valid API key belonging
 * to the self client and bound to the caller's session id cookie. The key is taken from the
 * Authorization header, then the auth_token parameter, then an Authorization cookie. Failures
 * during the check are logged, and the request continues down the chain either way.
 */
package com.me.bmp.server.filter;

import com.me.bmp.server.authentication.APIAuthKeyHandler;
import com.me.bmp.server.session.SessionAPIHandler;
import com.me.bmp.server.util.BSPUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class BSPSessionOutFilter implements Filter {
    private static Logger logger = Logger.getLogger(BSPSessionOutFilter.class.getName());

    public void init(FilterConfig filterConfig) throws ServletException {

    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
    	// Read outside the try, so an exception here propagates and the chain is not invoked.
    	String ssoid = BSPUtil.getInstance().getSSOId(((HttpServletRequest) servletRequest).getCookies());
        try {
            String apiKey = ((HttpServletRequest) servletRequest).getHeader("Authorization");
            if (apiKey == null) {
                apiKey = ((HttpServletRequest) servletRequest).getParameter("auth_token");
            }
            if (apiKey == null) {
                apiKey = getAuthKeyFromCookie(((HttpServletRequest) servletRequest).getCookies());
            }
            if (apiKey != null) {
                JSONObject request = new JSONObject();
                request.put("API_KEY", apiKey);
                JSONObject userDetails = new APIAuthKeyHandler().getUserDetails(request);
                // Unlike validateRequest in the authentication provider, the self-client check
                // here receives only the key, without a user id.
                if (userDetails.getString("status").equals("success")) {
                    request = new JSONObject();
                    request.put("api_key", apiKey);
                    if (SessionAPIHandler.getInstance().isAPIKeyForSelfClient(request)) {
                        request = new JSONObject();
                        request.put("api_key", apiKey);
                        request.put("session_id", ssoid);
                        // A negative maximum inactive interval means the session never times out
                        // under the servlet API, so a null session id skips this step.
                        if (ssoid != null &&SessionAPIHandler.getInstance().validateAPISessionKey(request)) {
                        	((HttpServletRequest) servletRequest).getSession().setMaxInactiveInterval(-1);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while validating api key", ex);
        }
        // Called after the try, so a failed or erroring key check never blocks the request.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    public void destroy() {

    }

    // Returns the value of the first cookie named Authorization, or null if there is none
    private String getAuthKeyFromCookie(Cookie[] cookies) {
        Cookie cookie = null;
        String authKey = null;
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                if ("Authorization".equals(cookies[i].getName())) {
                    cookie = cookies[i];
                    break;
                }
            }
        }
        if (cookie != null) {
            authKey = cookie.getValue();
        }
        return authKey;
    }
}
