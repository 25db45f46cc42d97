// Stands in for the host's date helpers.
package com.me.devicemanagement.framework.server.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtil {

    public static String longdateToString(long time, String format) {
        return new SimpleDateFormat(format).format(new Date(time));
    }

    public static long dateInLong(String date, String format) throws ParseException {
        return new SimpleDateFormat(format).parse(date).getTime();
    }
}
