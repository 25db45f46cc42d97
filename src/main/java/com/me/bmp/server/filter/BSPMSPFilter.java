/*
 * Servlet filter that, in MSP mode, works out which customer a request targets and records it in
 * CustomerInfoThreadLocal before passing the request on. The customer id comes from the X-Customer
 * header or, for export-file and logo URLs without that header, from a parameter of the same name.
 * An id that is missing, "null", empty or "All" is rejected unless the method and URI match the
 * exclude_get or exclude_post patterns; such matched requests are marked as summary pages. A given
 * id must be in the current user's customer list. Rejections are written as the APIException's
 * JSON with its status, and other failures give status 500.
 */
package com.me.bmp.server.filter;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.me.bmp.server.api.common.APIException;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.webclient.customer.MSPWebClientUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BSPMSPFilter implements Filter {
    private static final String CUSTOMER_ID_HEADER = "X-Customer";
    /**
     * Static and set by init, so the last init call's values apply to every instance; they stay
     * null until then.
     */
    private static String excludeGetURI = null;
    private static String excludePostURI = null;

    Logger logger = Logger.getLogger(BSPMSPFilter.class.getName());

    public void init(FilterConfig filterConfig) throws ServletException {
        excludeGetURI = filterConfig.getInitParameter("exclude_get");
        excludePostURI = filterConfig.getInitParameter("exclude_post");

    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        try {
            CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
            // When not in MSP mode, the request goes straight to the chain without any
            // thread-local changes.
            if (customerInfoUtil.isMSP()) {
                HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
                SecurityRequestWrapper securerequest = (SecurityRequestWrapper) httpServletRequest;
                String customerIDStr = httpServletRequest.getHeader(CUSTOMER_ID_HEADER);
                
                String otherThanAPIRequest = "(.*.(ec|pdf|xlsx|csv|xls))";
                String imageRequest = "(.*/api/v1/bmp/(extensions|profiles)/[0-9]+/(extension_logo|custom_logo))";
                // The parameter fallback applies only when the header is absent. Example: a URI
                // ending in "/api/v1/bmp/extensions/12/extension_logo" matches imageRequest, so
                // ?X-Customer=... is read.
                if(customerIDStr == null && (Pattern.matches(otherThanAPIRequest,SecurityUtil.getNormalizedRequestURI(httpServletRequest)) || Pattern.matches(imageRequest,SecurityUtil.getNormalizedRequestURI(httpServletRequest)))){
                	customerIDStr = httpServletRequest.getParameter(CUSTOMER_ID_HEADER);
        }

                // The "null" and "All" comparisons ignore case, so "ALL" is treated as having no
                // customer.
                boolean isCustomerIdStrNull = customerIDStr == null || customerIDStr.equalsIgnoreCase("null") || customerIDStr.isEmpty() || customerIDStr.equalsIgnoreCase("All") ? true : false;
                // Exclusion patterns are consulted only when no usable customer id was given.
                if (isCustomerIdStrNull && !isURIExcluded((HttpServletRequest) servletRequest)) {
                    logger.log(Level.SEVERE, "Customer ID null for URL + {0}", SecurityUtil.getNormalizedRequestURI(httpServletRequest));
                    throw new APIException("BSP_COM0013");
                    
            } else if (!isCustomerIdStrNull) {
                    Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                    List<Map<Long, String>> customerInfo = CustomerInfoUtil.getInstance().getCustomersForLoginUser(userId);
                    // The user id comes from the current authenticated context, so this filter
                    // depends on authentication having already run.
                    boolean isAccessible = MSPWebClientUtil.isCustomerIDAvailableInCustomerList(customerIDStr, customerInfo);
                    if (!isAccessible) {
                        String logMessage = "*** Customer ID not accessible by user *** user_id: " + userId + " *** Customer ID: " + httpServletRequest.getHeader(CUSTOMER_ID_HEADER) + " " + "Request URI : " + SecurityUtil.getNormalizedRequestURI(httpServletRequest);
                        logger.log(Level.INFO, logMessage);
                        throw (new APIException("BSP_COM0013"));
                    }
                    // An accessible id is scoped to one customer with the customer filter kept on.
                    CustomerInfoThreadLocal.setSummaryPage(Boolean.FALSE.toString());
                    CustomerInfoThreadLocal.setCustomerId(customerIDStr);
                    CustomerInfoThreadLocal.setSkipCustomerFilter(Boolean.FALSE.toString());
                    CustomerInfoThreadLocal.setIsClientCall(Boolean.TRUE.toString());
        } else {
            // Reached only for an excluded URI without a customer id; it sets no customer id and
            // turns the customer filter off.
            if (isURIExcluded((HttpServletRequest) servletRequest)) {
                            CustomerInfoThreadLocal.setSummaryPage(Boolean.TRUE.toString());
                            CustomerInfoThreadLocal.setSkipCustomerFilter(Boolean.TRUE.toString());
                            CustomerInfoThreadLocal.setIsClientCall(Boolean.TRUE.toString());
        }
        }
        }
            // Runs inside the try, so an APIException thrown further down the chain is also
            // written as JSON here.
            filterChain.doFilter(servletRequest, servletResponse);
        } catch (APIException ex) {
            HttpServletResponse response = (HttpServletResponse) servletResponse;
            response.setStatus(ex.getHttpStatus().getStatusCode());
            response.setHeader("Content-Type", "application/json;" + "charset=UTF-8");
            response.setCharacterEncoding("UTF-8");
            // The body is the exception's string form, written as UTF-8 JSON with the exception's
            // status code.
            PrintWriter pout = response.getWriter();
            pout.print(ex.toString());
            pout.close();
        } catch (Exception ex) {
            // Other exceptions are logged and answered with a server error status, and the chain is not invoked.
            logger.log(Level.SEVERE, " *** Exception occurred in MSP Filter *** ", ex);
            ((HttpServletResponse) servletResponse).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    public void destroy() {

    }

    /**
     * Only GET and POST are checked, each against its own pattern; any other method is never
     * excluded.
     */
    private boolean isURIExcluded(HttpServletRequest servletRequest) {
        String requestMethod = servletRequest.getMethod();
        String lookupURI = SecurityUtil.getNormalizedRequestURI(servletRequest);
        if (lookupURI != null && requestMethod.equalsIgnoreCase("GET") && com.adventnet.iam.security.SecurityUtil.isMatches(excludeGetURI, lookupURI)) {
            return true;
        }
        if (lookupURI != null && requestMethod.equalsIgnoreCase("POST") && com.adventnet.iam.security.SecurityUtil.isMatches(excludePostURI, lookupURI)) {
            return true;
        }
        return false;
    }
}
