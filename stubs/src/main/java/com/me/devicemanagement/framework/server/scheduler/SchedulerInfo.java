// Stands in for the host's schedule texts: the names of the days, months and weeks of a schedule.
package com.me.devicemanagement.framework.server.scheduler;

import java.text.DateFormatSymbols;

public class SchedulerInfo {

    private static final String[] WEEKS = { "First", "Second", "Third", "Fourth", "Last" };

    /** "1,2" (1 for Sunday) gives "Sunday, Monday". */
    public String getWeekDaysString(String days) {
        return names(days, new DateFormatSymbols().getWeekdays(), 0);
    }

    /** "0,11" (0 for January) gives "January, December". */
    public String getMonthString(String months) {
        return names(months, new DateFormatSymbols().getMonths(), 0);
    }

    /** "1,5" gives "First, Last". */
    public String getWeekNumString(String weeks) {
        return names(weeks, WEEKS, -1);
    }

    public String getDaysString(String day) {
        return getWeekDaysString(day);
    }

    private static String names(String list, String[] names, int shift) {
        StringBuilder sb = new StringBuilder();
        for (String s : list.split(",")) {
            sb.append(sb.length() == 0 ? "" : ", ").append(names[Integer.parseInt(s.trim()) + shift]);
        }
        return sb.toString();
    }
}
