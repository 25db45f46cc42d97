// Stands in for the host's sign-in, which is not rebuilt: HTTP Basic credentials of a login in the host's user
// tables (AaaLogin with its password in AaaLoginPassword, SHA-256 hex), or the login kept in the session by an
// earlier sign-in. It makes the login the request's current user; authorization checks the URL rule's roles.
// Like Tomcat's single sign-on, a sign-in also issues the JSESSIONIDSSO cookie, kept in the session under the same
// name; the login of that cookie stays known while its session lives.
package com.me.ems.onpremise.common.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.factory.UnifiedAuthenticationService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.catalina.authenticator.Constants;
import org.apache.catalina.util.StandardSessionIdGenerator;

public class DefaultAuthenticationHandler implements UnifiedAuthenticationService {

    public static final String SESSION_LOGIN = "host.loginId";
    private static final String SESSION_SSO = "host.sso";
    private static final Map<String, Long> SSO_LOGINS = new ConcurrentHashMap<>();
    private static final StandardSessionIdGenerator SSO_IDS = new StandardSessionIdGenerator();

    public void init() {
    }

    public static String hash(String password) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The login id of the name and password, or null when they do not match a login. */
    public static Long verify(String name, String password) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
        sq.addJoin(new Join("AaaLogin", "AaaLoginPassword", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        sq.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), name, 0, false)
                .and(new Criteria(Column.getColumn("AaaLoginPassword", "PASSWORD"), hash(password), 0)));
        DataObject dobj = DataAccess.get(sq);
        return (Long) dobj.getFirstValue("AaaLogin", "LOGIN_ID");
    }

    public boolean authentication(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long loginId = null;
        String header = request.getHeader("Authorization");
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            if (colon < 0) {
                return false;
            }
            loginId = verify(decoded.substring(0, colon), decoded.substring(colon + 1));
            if (loginId == null) {
                return false;
            }
            signIn(request, response, loginId);
        } else {
            HttpSession session = request.getSession(false);
            loginId = session == null ? null : (Long) session.getAttribute(SESSION_LOGIN);
        }
        ApiFactoryProvider.getAuthUtilAccessAPI().setCredentials(loginId);
        return loginId != null;
    }

    /** Keeps the login in the session and ties the session's single-sign-on id (a new one is sent as a cookie) to it. */
    private static void signIn(HttpServletRequest request, HttpServletResponse response, Long loginId) {
        HttpSession session = request.getSession(true);
        session.setAttribute(SESSION_LOGIN, loginId);
        String ssoId = (String) session.getAttribute(Constants.SINGLE_SIGN_ON_COOKIE);
        if (ssoId == null) {
            ssoId = SSO_IDS.generateSessionId();
            session.setAttribute(Constants.SINGLE_SIGN_ON_COOKIE, ssoId);
            session.setAttribute(SESSION_SSO, new SsoEntry(ssoId));
            Cookie cookie = new Cookie(Constants.SINGLE_SIGN_ON_COOKIE, ssoId);
            cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
            cookie.setHttpOnly(true);
            response.addCookie(cookie);
        }
        SSO_LOGINS.put(ssoId, loginId);
    }

    /** The login signed in earlier: the one of the request's session, else the one of its single-sign-on cookie. */
    public static Long getSignedInLogin(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        Long loginId = session == null ? null : (Long) session.getAttribute(SESSION_LOGIN);
        if (loginId == null) {
            String ssoId = SecurityUtil.getCookie(request, Constants.SINGLE_SIGN_ON_COOKIE);
            loginId = ssoId == null ? null : SSO_LOGINS.get(ssoId);
        }
        return loginId;
    }

    /** Forgets the single-sign-on id when its session ends. */
    private static class SsoEntry implements HttpSessionBindingListener {
        private final String ssoId;

        SsoEntry(String ssoId) {
            this.ssoId = ssoId;
        }

        public void valueUnbound(HttpSessionBindingEvent event) {
            SSO_LOGINS.remove(ssoId);
        }
    }

    /** The current user holds one of the URL rule's roles, or the rule names none. */
    public boolean authorization(HttpServletRequest request, HttpServletResponse response) {
        String[] roles = SecurityRequestWrapper.getInstance(request).getURLActionRule().getRoles();
        if (roles == null) {
            return true;
        }
        List<String> held = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
        for (String role : roles) {
            if (held.contains(role.trim())) {
                return true;
            }
        }
        return false;
    }
}
