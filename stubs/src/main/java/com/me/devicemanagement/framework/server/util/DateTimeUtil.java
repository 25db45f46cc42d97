// Stands in for the host's date helpers.
package com.me.devicemanagement.framework.server.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtil {

    public static String longdateToString(long time, String format) {
        return new SimpleDateFormat(format).format(new Date(time));
    }

    /** The time the text gives in the format; a text not in the format is refused with IllegalArgumentException. */
    public static long dateInLong(String date, String format) {
        try {
            return new SimpleDateFormat(format).parse(date).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date in the format " + format + ": " + date, e);
        }
    }
}
