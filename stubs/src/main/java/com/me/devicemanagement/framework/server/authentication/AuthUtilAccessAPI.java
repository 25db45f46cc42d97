// Stands in for the host's signed-in user of the current request: set by sign-in, read by the code, flushed at the end.
package com.me.devicemanagement.framework.server.authentication;

import java.util.ArrayList;
import java.util.List;

public class AuthUtilAccessAPI {

    private static final ThreadLocal<Long> LOGIN_ID = new ThreadLocal<>();

    /** Makes the login the current user of this thread (the host's sign-in does this for each request). */
    public void setCredentials(Long loginId) {
        if (loginId == null) {
            LOGIN_ID.remove();
        } else {
            LOGIN_ID.set(loginId);
        }
    }

    public Long getLoginID() {
        return LOGIN_ID.get();
    }

    public Long getUserID() {
        Long loginId = getLoginID();
        return loginId == null ? null : DMUserHandler.getUserID(loginId);
    }

    public String getLoginName() {
        Long loginId = getLoginID();
        return loginId == null ? null : DMUserHandler.getDCUser(loginId);
    }

    public List<String> getRoles() {
        Long loginId = getLoginID();
        return loginId == null ? new ArrayList<>() : DMUserHandler.getRoles(loginId);
    }

    public String getUserTimeZoneID() {
        return java.util.TimeZone.getDefault().getID();
    }

    public void flushCredentials() {
        LOGIN_ID.remove();
    }
}
