/*
 * Authenticates requests for the security framework it extends. init reads the session cookie
 * name, registers two UnifiedAuthenticationService handlers, "default" and "agentUnifiedAuth", and
 * initializes each before the superclass. isAuthenticated reads the URL action rule's
 * "auth-handler" attribute. When that attribute is absent, it first tries validateRequest, an
 * API-key check tied to the caller's session cookie, login and roles, and falls back to the
 * "default" handler if that check fails. The chosen handler must pass authentication and then
 * authorization. An authorization failure raises IAMSecurityException; other exceptions give
 * false.
 */
package com.me.bmp.server.filter;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.Authenticator;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.ZSecAuthenticationProviderImpl;
import com.me.bmp.server.authentication.APIAuthKeyHandler;
import com.me.bmp.server.session.SessionAPIHandler;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.start.util.WebServerUtil;
import com.me.ems.framework.common.factory.UnifiedAuthenticationService;
import com.me.ems.onpremise.common.authentication.AgentUnifiedAuthenticationHandler;
import com.me.ems.onpremise.common.authentication.factory.AuthenticationFactoryProvider;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class BSPAuthenticationProviderImpl extends ZSecAuthenticationProviderImpl {
    private static final Logger LOGGER = Logger.getLogger(BSPAuthenticationProviderImpl.class.getName());

    /**
     * Keyed by the rule's "auth-handler" value. A name not registered here yields null, and the
     * NullPointerException from calling it is caught in isAuthenticated and returned as false.
     */
    public Hashtable<String, UnifiedAuthenticationService> authenticatorClassesMap = new Hashtable<>();

    /**
     * Stays empty if the settings lookup fails, so GET_IAM_COOKIE retries the lookup on each call
     * until it gets a value.
     */
    private String cookieName = "";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            cookieName = WebServerUtil.getWebServerSettings().getProperty("apache.catalina.SESSION_COOKIE_NAME");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in GET_IAM_COOKIE", e);
            cookieName = "";
        }
        // Both handlers are created and initialized once here and shared by every request.
        authenticatorClassesMap.put("default", AuthenticationFactoryProvider.getAPIAuthenticationProvider());
        authenticatorClassesMap.put("agentUnifiedAuth", new AgentUnifiedAuthenticationHandler());

        Enumeration<UnifiedAuthenticationService> enumeration = authenticatorClassesMap.elements();
        while (enumeration.hasMoreElements()) {
            enumeration.nextElement().init();
        }
        // The superclass is initialized only after every handler's init has run.
        super.init(filterConfig);
    }

    /**
     * Reads the session cookie using the configured name and returns "" on any exception.
     */
    public String GET_IAM_COOKIE(HttpServletRequest request) {
        try {
            cookieName = cookieName.isEmpty() ? WebServerUtil.getWebServerSettings().getProperty("apache.catalina.SESSION_COOKIE_NAME") : cookieName;
            return SecurityUtil.getCookie(request, cookieName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in GET_IAM_COOKIE", e);
        }
        return "";
    }

    public boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Boolean isAuthenticated = false;
        Boolean isAuthorized = false;
        try {
            ActionRule rule = SecurityRequestWrapper.getInstance(request).getURLActionRule();

            String authType = rule.getCustomAttribute("auth-handler");

            // API key authentication handle.
            if (authType == null || authType.isEmpty()) {
                // A successful API-key session check skips the handler map entirely and records
                // the password auth type on the request.
                isAuthenticated = validateRequest(request, response);
                if (Boolean.TRUE.equals(isAuthenticated)) {
                    request.setAttribute("ZSEC_AUTH_TYPE", Authenticator.AUTH_TYPE.PASSWORD.getValue());
                    return true;
                }
                // A request with no configured handler that fails the API-key check is still given
                // to the "default" handler.
                authType = "default";
            }

            UnifiedAuthenticationService authObj = authenticatorClassesMap.get(authType);

            isAuthenticated = Boolean.valueOf(authObj.authentication(request, response));
            // An unauthenticated request returns false without an exception; only a failed
            // authorization throws.
            if (!isAuthenticated) {
                return false;
            }
            isAuthorized = Boolean.valueOf(authObj.authorization(request, response));
            if (!isAuthorized) {
                throw new IAMSecurityException("UNAUTHORISED");
            }
        } catch (IAMSecurityException ex) {
            LOGGER.log(Level.SEVERE, "Rejecting the URI due to IAM Exception in isAuthenticated ", (Throwable) ex);
            // IAMSecurityException is rethrown, so the framework rejects the request instead of
            // receiving false.
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception in isAuthenticated ", ex);
            return false;
        }
        return true;
    }
    
    /**
     * Succeeds only when the API key is valid, belongs to the self client, matches the session id
     * from the cookies, its user's login id equals the current login id, and a required role is
     * held. When no roles are configured, any such user passes. Any failure, including an
     * exception, flushes the current credentials.
     */
    public boolean validateRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
    		// The cast and the rule lookup sit outside the try; an exception here reaches
    		// isAuthenticated, which returns false.
    		SecurityRequestWrapper secureRequest = (SecurityRequestWrapper) httpServletRequest;

    		String ssoid = BSPUtil.getInstance().getSSOId(httpServletRequest.getCookies());
    		Long userId = -1L;
    		Long loginId = -1L;
		boolean authorisedUser = false;
		String[] configuredRoles = null;
    		ActionRule actionrule = secureRequest.getURLActionRule();
        	configuredRoles = actionrule.getRoles();
    	    try {
            // The Authorization header takes precedence; the auth_token parameter is read only
            // when the header is missing.
            String apiKey = httpServletRequest.getHeader("Authorization");
            if (apiKey == null) {
                apiKey = httpServletRequest.getParameter("auth_token");
            }
            if (apiKey != null) {
                JSONObject request = new JSONObject();
                request.put("API_KEY", apiKey);
                JSONObject userDetails = new APIAuthKeyHandler().getUserDetails(request);
                if (userDetails.getString("status").equals("success")) {
                    request.put("api_key", apiKey);
                    request.put("user_id", userDetails.getLong("USER_ID"));
                    // The same JSON object, now also holding api_key and user_id, is passed to the
                    // self-client check.
                    if (SessionAPIHandler.getInstance().isAPIKeyForSelfClient(request)) {
                        // A fresh object is built so the session check receives only the key and
                        // the session id from the cookies.
                        request = new JSONObject();
                        request.put("api_key", apiKey);
                        request.put("session_id", ssoid);
                        if (SessionAPIHandler.getInstance().validateAPISessionKey(request)) {
                    			userId =  userDetails.getLong("USER_ID");  
	                    		loginId = DMUserHandler.getLoginIdForUserId(userId);
	                        Long loginIDFromMickey = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
	                        // A null login id for the key's user fails here, so the user is not
	                        // authorised.
	                        if (loginId != null && loginId.equals(loginIDFromMickey)) {
	                            httpServletRequest.setAttribute("isAPILogin",true);
											if(configuredRoles != null) {
												 // Stops at the first configured role found among the
												 // current roles. Example: with configured roles
												 // {"A", " B"} and a user holding only "B", "A" gives
												 // false, and the trimmed "B" gives true.
												 for (String role : configuredRoles) {
													 if(authorisedUser) {
														 break;
													 }
														authorisedUser = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles().contains(role.trim()); 
													}
											}
											else {
												authorisedUser = true;
											}
	                        }
	                    }
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while validating api key", ex);
            authorisedUser =false;
        }
				finally {
					// Runs on every unauthorised outcome, including a missing key and a caught
					// exception.
					if(!authorisedUser) {
						ApiFactoryProvider.getAuthUtilAccessAPI().flushCredentials();
					}
				}
        return authorisedUser;
    }

}
