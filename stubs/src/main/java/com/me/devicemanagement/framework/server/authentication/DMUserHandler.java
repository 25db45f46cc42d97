// Stands in for the host's user helpers over its user tables: AaaUser, AaaLogin (name, domain, scope) and AaaLoginRole.
package com.me.devicemanagement.framework.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DMUserHandler {

    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    private static Row login(Long loginId) {
        try {
            return loginId == null ? null : DBUtil.getRowFromDB("AaaLogin", "LOGIN_ID", loginId);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read login " + loginId, e);
            return null;
        }
    }

    public static Long getLoginId() {
        return ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
    }

    public static Long getUserID(Long loginId) {
        Row row = login(loginId);
        return row == null ? null : (Long) row.get("USER_ID");
    }

    public static Long getDCUserID(Long loginId) {
        return getUserID(loginId);
    }

    public static Long getUserIdForLoginId(Long loginId) {
        return getUserID(loginId);
    }

    public static Long getLoginIdForUserId(Long userId) {
        try {
            return userId == null ? null : (Long) DBUtil.getValueFromDB("AaaLogin", "USER_ID", userId, "LOGIN_ID");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the login of user " + userId, e);
            return null;
        }
    }

    /** The login name of a login. */
    public static String getDCUser(Long loginId) {
        Row row = login(loginId);
        return row == null ? null : (String) row.get("NAME");
    }

    public static String getDCUserDomain(Long loginId) {
        Row row = login(loginId);
        return row == null ? null : (String) row.get("DOMAINNAME");
    }

    /** The login name of a user. */
    public static String getUserName(Long userId) {
        return getDCUser(getLoginIdForUserId(userId));
    }

    /** The user the server itself acts as: the first user of the host. */
    public static Long getDCSystemUserId() {
        try {
            return (Long) DBUtil.getFirstValueFromDBWithOutCriteria("AaaUser", "USER_ID");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the system user", e);
            return null;
        }
    }

    public static List<String> getRoles(Long loginId) {
        List<String> roles = new ArrayList<>();
        try {
            for (Object role : DBUtil.getColumnValuesAsList(DataAccess.get("AaaLoginRole", new Criteria(Column.getColumn("AaaLoginRole", "LOGIN_ID"), loginId, 0)).getRows("AaaLoginRole"), "ROLE_NAME")) {
                roles.add((String) role);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the roles of login " + loginId, e);
        }
        return roles;
    }

    public static boolean isUserInRole(Long loginId, String role) {
        return getRoles(loginId).contains(role);
    }
}
