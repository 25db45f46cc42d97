// Stands in for the host's general helpers: the persistence service, server parameters (table SyMParameter), text checks.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

public class SyMUtil {

    protected static final Logger LOGGER = Logger.getLogger("SyMLogger");
    private static SyMUtil instance;

    public static SyMUtil getInstance() {
        if (instance == null) {
            instance = new SyMUtil();
        }
        return instance;
    }

    public static Persistence getPersistence() {
        return Persistence.getInstance();
    }

    public static long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }

    public static boolean isStringEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isStringValid(String value) {
        return value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim());
    }

    /** The server parameter's value; null when it is not set or cannot be read. */
    public static String getSyMParameter(String name) {
        try {
            Row row = DataAccess.get("SyMParameter", new Criteria(Column.getColumn("SyMParameter", "PARAM_NAME"), name, 0)).getRow("SyMParameter");
            return row == null ? null : (String) row.get("PARAM_VALUE");
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.WARNING, "Cannot read the server parameter " + name, e);
            return null;
        }
    }

    public static void updateSyMParameter(String name, String value) throws SyMException {
        try {
            addOrUpdateRow("SyMParameter", Collections.singletonMap("PARAM_NAME", name), "PARAM_VALUE", value);
        } catch (Exception e) {
            throw new SyMException(1002, e.getMessage(), e);
        }
    }

    /** Sets the column of the table's row with the key values, adding the row when there is none. */
    public static void addOrUpdateRow(String table, Map<String, Object> key, String column, Object value) throws Exception {
        Criteria criteria = null;
        for (Map.Entry<String, Object> k : key.entrySet()) {
            Criteria c = new Criteria(Column.getColumn(table, k.getKey()), k.getValue(), 0);
            criteria = criteria == null ? c : criteria.and(c);
        }
        DataObject dobj = DataAccess.get(table, criteria);
        Row row = dobj.getRow(table);
        if (row == null) {
            row = new Row(table);
            for (Map.Entry<String, Object> k : key.entrySet()) {
                row.set(k.getKey(), k.getValue());
            }
            dobj.addRow(row);
        }
        row.set(column, value);
        dobj.updateRow(row);
        DataAccess.update(dobj);
    }

    public String decodeURIComponentEquivalent(String value) throws UnsupportedEncodingException {
        return value == null ? null : URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
    }
}
