// Stands in for the host's scheduler: runs the named task classes on its executor threads, and keeps schedules
// (tables Schedule, Calendar, Scheduled_Task, Task_Input) that a periodic check fires on time. The host's own
// periodic tasks are named by the add-on as schedule.<name>=<class>,Daily,<HH:mm> in its registrations.
package com.me.devicemanagement.framework.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.onpremise.start.HostRegistrations;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SchedulerAPI {

    private static final Logger LOGGER = Logger.getLogger("SchedulerLogger");
    /** Task_Input.ADMIN_STATUS of an enabled and of a disabled schedule. */
    private static final int ENABLED = 3;
    private static final int DISABLED = 4;
    /** A run later than this after its time is missed; schedules that skip missed runs then wait for the next. */
    private static final long MISSED_AFTER = 5 * 60 * 1000L;
    private static final long CHECK_SECONDS = 10;
    private static final String SELECT = "SELECT s.SCHEDULE_ID, s.SCHEDULE_NAME, s.CUSTOMER_ID, c.*, t.CLASS_NAME, i.ADMIN_STATUS, i.SKIP_MISSED,"
            + " i.TASK_PROPS, i.NEXT_EXEC_TIME, i.LAST_EXEC_TIME FROM Schedule s JOIN Calendar c ON c.SCHEDULE_ID = s.SCHEDULE_ID"
            + " JOIN Scheduled_Task t ON t.SCHEDULE_ID = s.SCHEDULE_ID JOIN Task_Input i ON i.SCHEDULE_ID = s.SCHEDULE_ID";
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final AtomicInteger running = new AtomicInteger();

    public SchedulerAPI() {
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "host-scheduler");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleWithFixedDelay(this::fireDueSchedules, CHECK_SECONDS, CHECK_SECONDS, TimeUnit.SECONDS);
    }

    public void executeAsynchronously(String className, HashMap taskInfo, Properties taskProps) {
        executeAsynchronously(className, taskInfo, taskProps, null);
    }

    public void executeAsynchronously(String className, HashMap taskInfo, Properties taskProps, String poolName) {
        running.incrementAndGet();
        executor.submit(() -> {
            try {
                runTask(className, taskProps);
            } finally {
                running.decrementAndGet();
            }
        });
    }

    /** Runs a task class now, on the calling thread. */
    public void runTask(String className, Properties taskProps) {
        try {
            SchedulerExecutionInterface task = (SchedulerExecutionInterface) Class.forName(className).getDeclaredConstructor().newInstance();
            LOGGER.log(Level.INFO, "Running task {0}", className);
            task.executeTask(taskProps == null ? new Properties() : taskProps);
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Task " + className + " failed", e);
        }
    }

    /** Waits until no task submitted to the executor is running (the host's tests and tries use it). */
    public boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (running.get() > 0 && System.currentTimeMillis() < end) {
            TimeUnit.MILLISECONDS.sleep(20);
        }
        return running.get() == 0;
    }

    /**
     * Creates the schedule, or replaces the one of that name, from the schedule form: scheduleType Once (onceTime
     * "MM/dd/yyyy, HH:mm"), Daily (dailyTime as onceTime, dailyIntervalType everyDay, weekDays or alternativeDays),
     * Weekly (weeklyTime "HH:mm", daysOfWeek "1,2" with 1 for Sunday) or Monthly (monthlyTime, monthsList "0,11" with 0
     * for January, monthlyPerform Day with monthlyDay, or WeekDay with monthlyWeekDay and monthlyWeekNum "1,5" where 5
     * is the last), in the time zone taskTimeZone. The task class gets taskProps and scheduleName when it fires.
     */
    public void createScheduleFromJson(JSONObject schedulerJson, String operationType, String taskName, String scheduleName, String workEngineId,
            String workFlowName, String className, String description, String email, String loginName, Long customerId, Properties taskProps,
            Boolean skipMissedSchedule) {
        String type = schedulerJson.optString("scheduleType");
        Object[] cal;
        DateTimeFormatter dateTime = DateTimeFormatter.ofPattern("M/d/yyyy, H:mm");
        DateTimeFormatter time = DateTimeFormatter.ofPattern("H:mm");
        if ("Once".equalsIgnoreCase(type) || "Daily".equalsIgnoreCase(type)) {
            boolean once = "Once".equalsIgnoreCase(type);
            LocalDateTime start = LocalDateTime.parse(schedulerJson.getString(once ? "onceTime" : "dailyTime").trim(), dateTime);
            String interval = once ? null : schedulerJson.optString("dailyIntervalType", "everyDay");
            if (interval != null && !interval.matches("everyDay|weekDays|alternativeDays")) {
                throw new IllegalArgumentException("Unknown daily interval " + interval);
            }
            cal = new Object[] { once ? "Once" : "Daily", start.getHour(), start.getMinute(), start.getDayOfMonth(), start.getMonthValue() - 1,
                    start.getYear(), interval, null, null, null, null, null, null };
        } else if ("Weekly".equalsIgnoreCase(type)) {
            LocalTime at = LocalTime.parse(schedulerJson.getString("weeklyTime").trim(), time);
            cal = new Object[] { "Weekly", at.getHour(), at.getMinute(), null, null, null, null, numbers(schedulerJson.getString("daysOfWeek"), 1, 7),
                    null, null, null, null, null };
        } else if ("Monthly".equalsIgnoreCase(type)) {
            LocalTime at = LocalTime.parse(schedulerJson.getString("monthlyTime").trim(), time);
            boolean weekDay = "WeekDay".equalsIgnoreCase(schedulerJson.optString("monthlyPerform"));
            cal = new Object[] { "Monthly", at.getHour(), at.getMinute(), null, null, null, null, null, numbers(schedulerJson.getString("monthsList"), 0, 11),
                    weekDay ? "WeekDay" : "Day", weekDay ? Integer.valueOf(numbers(schedulerJson.getString("monthlyWeekDay"), 1, 7)) : null,
                    weekDay ? numbers(schedulerJson.getString("monthlyWeekNum"), 1, 5) : null,
                    weekDay ? null : Integer.valueOf(numbers(schedulerJson.getString("monthlyDay"), 1, 31)) };
        } else {
            throw new IllegalArgumentException("Unknown schedule type " + type);
        }
        String zone = ZoneId.of(schedulerJson.optString("taskTimeZone", ZoneId.systemDefault().getId())).getId();
        String props = null;
        if (taskProps != null) {
            StringWriter w = new StringWriter();
            try {
                taskProps.store(w, null);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            props = w.toString();
        }
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            update(conn, "DELETE FROM Schedule WHERE SCHEDULE_NAME = ?", scheduleName);
            long id;
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO Schedule (SCHEDULE_NAME, DESCRIPTION, CUSTOMER_ID, OWNER_NAME, EMAIL) VALUES (?, ?, ?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                bind(ps, scheduleName, description, customerId, loginName, email);
                ps.executeUpdate();
                ResultSet keys = ps.getGeneratedKeys();
                keys.next();
                id = keys.getLong(1);
            }
            List<Object> values = new ArrayList<>();
            values.add(id);
            for (Object v : cal) {
                values.add(v);
            }
            values.add(zone);
            update(conn, "INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, EXE_HOURS, EXE_MINUTES, START_DATE, START_MONTH, START_YEAR, DAILY_INTERVAL_TYPE,"
                    + " DAYS_OF_WEEK, MONTHS, MONTHLY_PERFORM, MONTHLY_WEEK_DAY, MONTHLY_WEEK_NUM, MONTHLY_DATE, TIME_ZONE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    values.toArray());
            update(conn, "INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_NAME, CLASS_NAME, WORK_FLOW_NAME, WORK_ENGINE_ID, OPERATION_TYPE) VALUES (?, ?, ?, ?, ?, ?)",
                    id, taskName, className, workFlowName, workEngineId, operationType);
            update(conn, "INSERT INTO Task_Input (SCHEDULE_ID, ADMIN_STATUS, SKIP_MISSED, TASK_PROPS) VALUES (?, ?, ?, ?)", id, ENABLED,
                    skipMissedSchedule == null || skipMissedSchedule, props);
            HashMap stored = getScheduledValues(scheduleName);
            update(conn, "UPDATE Task_Input SET NEXT_EXEC_TIME = ? WHERE SCHEDULE_ID = ?", nextTime(stored, System.currentTimeMillis() - MISSED_AFTER), id);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException("Cannot store the schedule " + scheduleName, e);
        }
        LOGGER.log(Level.INFO, "Schedule {0} created for task {1}", new Object[] { scheduleName, className });
    }

    /** Enables or disables the schedule; an enabled schedule gets its next run time from now. */
    public void setSchedulerState(boolean enable, String scheduleName) {
        HashMap values = getScheduledValues(scheduleName);
        if (values.isEmpty()) {
            return;
        }
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            update(conn, "UPDATE Task_Input SET ADMIN_STATUS = ?" + (enable ? ", NEXT_EXEC_TIME = ?" : "") + " WHERE SCHEDULE_ID = ?",
                    enable ? new Object[] { ENABLED, nextTime(values, System.currentTimeMillis()), values.get("scheduleID") } : new Object[] { DISABLED, values.get("scheduleID") });
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when the schedule is disabled or does not exist. */
    public boolean isSchedulerDisabled(String scheduleName) {
        HashMap values = getScheduledValues(scheduleName);
        return values.isEmpty() || !Integer.valueOf(ENABLED).equals(values.get("adminStatus"));
    }

    /**
     * The schedule's values: schedType, exeHours, exeMinutes, startDate, startMonth (0 for January) and startYear,
     * dailyIntervalType, daysOfWeek, months, monthlyPerform, monthlyWeekDay, monthlyWeekNum, dates; empty when the
     * schedule does not exist.
     */
    public HashMap getScheduledValues(String scheduleName) {
        List<HashMap> list = load(" WHERE s.SCHEDULE_NAME = ?", scheduleName);
        return list.isEmpty() ? new HashMap() : list.get(0);
    }

    /** The next run time of the schedule in milliseconds; -1 when it has none. */
    public Long getNextExecutionTimeForSchedule(String scheduleName) {
        HashMap values = getScheduledValues(scheduleName);
        return values.isEmpty() ? -1L : (Long) values.get("nextExecTime");
    }

    public Long getCustomerID(String scheduleName) {
        return (Long) getScheduledValues(scheduleName).get("customerID");
    }

    private List<HashMap> load(String where, Object... params) {
        List<HashMap> list = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(SELECT + where)) {
            bind(ps, params);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                HashMap v = new HashMap();
                v.put("scheduleID", rs.getLong("SCHEDULE_ID"));
                v.put("scheduleName", rs.getString("SCHEDULE_NAME"));
                v.put("customerID", rs.getObject("CUSTOMER_ID"));
                v.put("className", rs.getString("CLASS_NAME"));
                v.put("adminStatus", rs.getObject("ADMIN_STATUS"));
                v.put("skipMissed", rs.getBoolean("SKIP_MISSED"));
                v.put("taskProps", rs.getString("TASK_PROPS"));
                v.put("nextExecTime", rs.getLong("NEXT_EXEC_TIME"));
                v.put("lastExecTime", rs.getObject("LAST_EXEC_TIME"));
                v.put("timeZone", rs.getString("TIME_ZONE"));
                v.put("schedType", rs.getString("REPEAT_FREQUENCY"));
                v.put("exeHours", rs.getObject("EXE_HOURS"));
                v.put("exeMinutes", rs.getObject("EXE_MINUTES"));
                String freq = rs.getString("REPEAT_FREQUENCY");
                if (freq.equals("Once") || freq.equals("Daily")) {
                    v.put("startDate", rs.getObject("START_DATE"));
                    v.put("startMonth", rs.getObject("START_MONTH"));
                    v.put("startYear", rs.getObject("START_YEAR"));
                }
                if (freq.equals("Daily")) {
                    v.put("dailyIntervalType", rs.getString("DAILY_INTERVAL_TYPE"));
                } else if (freq.equals("Weekly")) {
                    v.put("daysOfWeek", ints(rs.getString("DAYS_OF_WEEK")));
                } else if (freq.equals("Monthly")) {
                    v.put("months", ints(rs.getString("MONTHS")));
                    v.put("monthlyPerform", rs.getString("MONTHLY_PERFORM"));
                    if ("WeekDay".equals(rs.getString("MONTHLY_PERFORM"))) {
                        v.put("monthlyWeekDay", rs.getObject("MONTHLY_WEEK_DAY"));
                        v.put("monthlyWeekNum", ints(rs.getString("MONTHLY_WEEK_NUM")));
                    } else {
                        v.put("dates", rs.getObject("MONTHLY_DATE"));
                    }
                }
                list.add(v);
            }
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /** The first run time of the schedule later than the given time, in milliseconds; -1 when there is none. */
    static long nextTime(HashMap v, long after) {
        ZoneId zone = ZoneId.of((String) v.get("timeZone"));
        ZonedDateTime from = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(after), zone);
        String type = (String) v.get("schedType");
        LocalDate start = from.toLocalDate();
        LocalDate first = null;
        if (type.equals("Once") || type.equals("Daily")) {
            first = LocalDate.of((Integer) v.get("startYear"), (Integer) v.get("startMonth") + 1, (Integer) v.get("startDate"));
            start = first.isAfter(start) ? first : start;
        }
        for (LocalDate day = start; !day.isAfter(from.toLocalDate().plusYears(2)); day = day.plusDays(1)) {
            if (runsOn(v, day, first)) {
                ZonedDateTime at = day.atTime((Integer) v.get("exeHours"), (Integer) v.get("exeMinutes")).atZone(zone);
                if (at.isAfter(from)) {
                    return at.toInstant().toEpochMilli();
                }
            }
            if (type.equals("Once")) {
                break;
            }
        }
        return -1L;
    }

    private static boolean runsOn(HashMap v, LocalDate day, LocalDate first) {
        int dayOfWeek = day.getDayOfWeek().getValue() % 7 + 1;
        switch ((String) v.get("schedType")) {
            case "Once":
                return day.equals(first);
            case "Daily":
                String interval = (String) v.get("dailyIntervalType");
                if ("weekDays".equals(interval)) {
                    return day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY;
                }
                return !"alternativeDays".equals(interval) || ChronoUnit.DAYS.between(first, day) % 2 == 0;
            case "Weekly":
                return contains((int[]) v.get("daysOfWeek"), dayOfWeek);
            default:
                if (!contains((int[]) v.get("months"), day.getMonthValue() - 1)) {
                    return false;
                }
                if (!"WeekDay".equals(v.get("monthlyPerform"))) {
                    return day.getDayOfMonth() == (Integer) v.get("dates");
                }
                int week = (day.getDayOfMonth() - 1) / 7 + 1;
                boolean last = day.plusDays(7).getMonthValue() != day.getMonthValue();
                return dayOfWeek == (Integer) v.get("monthlyWeekDay")
                        && (contains((int[]) v.get("monthlyWeekNum"), week) || (last && contains((int[]) v.get("monthlyWeekNum"), 5)));
        }
    }

    /** Adds the host's registered schedules that are not stored yet, then runs every enabled schedule whose time has come. */
    private void fireDueSchedules() {
        try {
            for (String name : HostRegistrations.keys("schedule.")) {
                if (getScheduledValues(name).isEmpty()) {
                    String[] parts = HostRegistrations.value("schedule." + name).split(",");
                    JSONObject form = new JSONObject().put("scheduleType", parts[1].trim());
                    form.put(parts[1].trim().toLowerCase() + "Time", LocalDate.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy")) + ", " + parts[2].trim());
                    createScheduleFromJson(form, null, name, name, null, null, parts[0].trim(), name, null, null, null, null, Boolean.TRUE);
                }
            }
            long now = System.currentTimeMillis();
            for (HashMap v : load(" WHERE i.ADMIN_STATUS = ? AND i.NEXT_EXEC_TIME BETWEEN 0 AND ?", ENABLED, now)) {
                long next = (Long) v.get("nextExecTime");
                Long last = (Long) v.get("lastExecTime");
                if (last != null && last >= next) {
                    continue;
                }
                boolean missed = now - next > MISSED_AFTER && (Boolean) v.get("skipMissed");
                long following = "Once".equals(v.get("schedType")) ? next : nextTime(v, now);
                try (Connection conn = RelationalAPI.getInstance().getConnection()) {
                    update(conn, "UPDATE Task_Input SET NEXT_EXEC_TIME = ?, LAST_EXEC_TIME = ? WHERE SCHEDULE_ID = ?", following, missed ? last : (Long) now,
                            v.get("scheduleID"));
                    if (missed && "Once".equals(v.get("schedType"))) {
                        update(conn, "UPDATE Task_Input SET LAST_EXEC_TIME = ? WHERE SCHEDULE_ID = ?", next, v.get("scheduleID"));
                    }
                }
                if (missed) {
                    LOGGER.log(Level.INFO, "Schedule {0} missed its run", v.get("scheduleName"));
                    continue;
                }
                Properties props = new Properties();
                if (v.get("taskProps") != null) {
                    props.load(new StringReader((String) v.get("taskProps")));
                }
                props.put("scheduleName", v.get("scheduleName"));
                LOGGER.log(Level.INFO, "Schedule {0} fires", v.get("scheduleName"));
                executeAsynchronously((String) v.get("className"), null, props);
            }
        } catch (Throwable e) {
            LOGGER.log(Level.FINE, "Schedules not checked", e);
        }
    }

    private static String numbers(String list, int min, int max) {
        StringBuilder sb = new StringBuilder();
        for (String s : list.split(",")) {
            int n = Integer.parseInt(s.trim());
            if (n < min || n > max) {
                throw new IllegalArgumentException("Value " + n + " is out of range " + min + "-" + max);
            }
            sb.append(sb.length() == 0 ? "" : ",").append(n);
        }
        return sb.toString();
    }

    private static int[] ints(String list) {
        String[] parts = list.split(",");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }

    private static boolean contains(int[] values, int n) {
        for (int v : values) {
            if (v == n) {
                return true;
            }
        }
        return false;
    }

    private static void update(Connection conn, String sql, Object... params) throws java.sql.SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            ps.executeUpdate();
        }
    }

    private static void bind(PreparedStatement ps, Object... params) throws java.sql.SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }
}
