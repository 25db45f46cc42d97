// Stands in for the host's general helpers (older package name), with per-user parameters kept in table UserParameter.
package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SyMUtil extends com.me.devicemanagement.framework.server.util.SyMUtil {

    private static Criteria userCriteria(Long userId, String name) {
        return new Criteria(Column.getColumn("UserParameter", "USER_ID"), userId, 0).and(new Criteria(Column.getColumn("UserParameter", "PARAM_NAME"), name, 0));
    }

    public static String getUserParameter(Long userId, String name) throws SyMException {
        try {
            Row row = DataAccess.get("UserParameter", userCriteria(userId, name)).getRow("UserParameter");
            return row == null ? null : (String) row.get("PARAM_VALUE");
        } catch (Exception e) {
            throw new SyMException(1001, e.getMessage(), e);
        }
    }

    public static void updateUserParameter(Long userId, String name, String value) throws SyMException {
        try {
            Map<String, Object> key = new LinkedHashMap<>();
            key.put("USER_ID", userId);
            key.put("PARAM_NAME", name);
            addOrUpdateRow("UserParameter", key, "PARAM_VALUE", value);
        } catch (Exception e) {
            throw new SyMException(1002, e.getMessage(), e);
        }
    }

    /** Sets the parameter for every user of the host. */
    public static void updateUserParamForAllUsers(String name, String value) throws SyMException {
        try {
            Iterator users = DataAccess.get("AaaUser", (Criteria) null).getRows("AaaUser");
            while (users.hasNext()) {
                updateUserParameter((Long) ((Row) users.next()).get("USER_ID"), name, value);
            }
        } catch (SyMException e) {
            throw e;
        } catch (Exception e) {
            throw new SyMException(1002, e.getMessage(), e);
        }
    }
}
