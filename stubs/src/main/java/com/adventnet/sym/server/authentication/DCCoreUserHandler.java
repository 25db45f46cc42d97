// Stands in for the host's user helpers (older package): roles and the computer scope of a login.
package com.adventnet.sym.server.authentication;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;

public class DCCoreUserHandler {

    public static boolean isUserInRole(Long loginId, String role) {
        return DMUserHandler.isUserInRole(loginId, role);
    }

    /** The login's scope: all computers (0), custom groups (DCUserConstants.CG_MAPPED_USER) or remote offices (RO_MAPPED_USER). */
    public static long getLoginScope(Long loginId) throws Exception {
        Object scope = DBUtil.getValueFromDB("AaaLogin", "LOGIN_ID", loginId, "SCOPE");
        return scope == null ? 0L : ((Number) scope).longValue();
    }
}
