// Stands in for the host's sign-in, which is not rebuilt: HTTP Basic credentials of a login in the host's user
// tables (AaaLogin with its password in AaaLoginPassword, SHA-256 hex), or the login kept in the session by an
// earlier sign-in. It makes the login the request's current user; authorization checks the URL rule's roles.
package com.me.ems.onpremise.common.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.factory.UnifiedAuthenticationService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DefaultAuthenticationHandler implements UnifiedAuthenticationService {

    public static final String SESSION_LOGIN = "host.loginId";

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
            request.getSession(true).setAttribute(SESSION_LOGIN, loginId);
        } else {
            HttpSession session = request.getSession(false);
            loginId = session == null ? null : (Long) session.getAttribute(SESSION_LOGIN);
        }
        ApiFactoryProvider.getAuthUtilAccessAPI().setCredentials(loginId);
        return loginId != null;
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
