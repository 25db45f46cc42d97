// Stands in for the host's helpers.
package com.me.devicemanagement.framework.server.util;

public class Utils {

    public static String longdateToString(long time, String format) {
        return DateTimeUtil.longdateToString(time, format);
    }
}
