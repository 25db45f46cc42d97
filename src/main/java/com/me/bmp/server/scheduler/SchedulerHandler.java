/*
 * Connects JSON requests to the framework scheduler API. addScheduler reads the schedule settings
 * from the request, filling gaps with defaults such as the current login name and customer id, and
 * creates the schedule. modifyScheduler sets a schedule's enabled state and, when enabling,
 * reschedules the scan through SchedulerFacade. getSchedulerDetails reads the stored schedule
 * values and turns them into display fields: zero-padded times, day and month lists, descriptive
 * text and the next run time. getLastScheduleStatus checks that the request names a scheduler and
 * returns an empty object.
 */
package com.me.bmp.server.scheduler;

import com.adventnet.persistence.DataAccessException;
import com.me.bmp.server.scheduler.task.SchedulerFacade;
import com.me.bmp.util.defaultvalues.BMPDefaults;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerInfo;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SchedulerHandler {

    public void addScheduler(JSONObject json) {

        JSONObject schedulerJson = json.optJSONObject("scheduler_json");
        String operationType=json.optString("operation_type","64000");
        String taskName=json.optString("task_name");
        String scheduleName = json.optString("scheduler_name", "scanScheduler");
        String workEngineId = json.optString("work_engine_id");
        String workFlowName = json.optString("work_flow_name");
        String className = json.optString("class_name");
        String description = json.optString("description");
        String email = json.optString("email", null);
        String loginName = null;
        // If the auth API fails, the exception is dropped and loginName stays null.
        try {
            loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        } catch (Exception ex) {
            ex.getCause();
        }
        // A login_name in the request takes precedence over the authenticated login name; the
        // fetched name is used only when the key is absent.
        loginName = json.optString("login_name", loginName);
        // customer_id falls back to the current customer from CustomerInfoUtil.
        Long customerId = json.optLong("customer_id", CustomerInfoUtil.getInstance().getCustomerId());


        ApiFactoryProvider.getSchedulerAPI().createScheduleFromJson(schedulerJson,operationType, taskName, scheduleName, workEngineId, workFlowName, className, description, email, loginName, customerId, null, Boolean.TRUE);
    }

    public void modifyScheduler(JSONObject json) {

        String scheduler_name = json.optString("scheduler_name");
        // The flag is inverted, so a request without schedulerDisabled enables the schedule.
        boolean enableSchedule = !(json.optBoolean("schedulerDisabled", false));
        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(enableSchedule, scheduler_name);
        // Disabling only changes the state. Enabling also passes the whole request to scheduleScan
        // so the scan is scheduled again.
        if (enableSchedule) {
            new SchedulerFacade().scheduleScan(json);
        }
    }

    public JSONObject getSchedulerDetails(JSONObject json) {

        String scheduler_name = json.optString("scheduler_name", "scanSceduler");
        JSONObject schedulerObj = new JSONObject();
        HashMap schedule;
        String scheduleTypeExtraText = "";
        String startTimeText = "";
        String startTimeExtraText = "";
        int hours, minutes, schedLen;
        try {
            // This SchedulerInfo instance is used only for its text helpers: week-day, month,
            // week-number and day strings.
            SchedulerInfo scheduler = new SchedulerInfo();
            schedulerObj.put("schedulerDisabled", ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled(scheduler_name));
            // The time is taken once here; later it is moved back one minute and compared with the
            // next run time.
            Long datetime = new Long(System.currentTimeMillis());
            if (scheduler_name != null) {
                schedule = ApiFactoryProvider.getSchedulerAPI().getScheduledValues(scheduler_name);
                schedLen = schedule.size();
                // An empty value map means no stored schedule, and schedulerDisabled is forced to
                // true.
                if (schedLen > 0) {
                    String schType = (String) schedule.get("schedType");
                    hours = (Integer) schedule.get("exeHours");
                    minutes = (Integer) schedule.get("exeMinutes");
                    String updateTime = null;
                    String hourStr = null;
                    // Hours and minutes are zero-padded into HH:mm; for example, 9 and 5 give
                    // "09:05", and 14 and 30 give "14:30".
                    if (hours < 10) {
                        hourStr = "0" + hours;
                    } else {
                        hourStr = hours + "";
                    }
                    if (minutes < 10) {
                        updateTime = hourStr + ":0" + minutes;
                    } else {
                        updateTime = hourStr + ":" + minutes;
                    }
                    String dateOfExec = "";
                    // Once and Daily schedules both build a MM/dd/yyyy start date in front of the
                    // time.
                    if (schType.equalsIgnoreCase("Once") || schType.equalsIgnoreCase("Daily")) {
                        int day = (Integer) schedule.get("startDate");
                        int month = (Integer) schedule.get("startMonth");
                        int year = (Integer) schedule.get("startYear");

                        // startMonth is zero-based
                        if (month < 9) {
                            // Month values below 9 become months 1 to 9 and get a leading zero: 8
                            // gives "09/", while 9 gives "10/".
                            dateOfExec = dateOfExec.concat("0" + ((month + 1)) + "/");
                        } else {
                            dateOfExec = dateOfExec.concat("" + ((month + 1)) + "/");
                        }

                        if (day < 10) {
                            dateOfExec = dateOfExec.concat("0" + day + "/");
                        } else {
                            dateOfExec = dateOfExec.concat("" + day + "/");
                        }
                        dateOfExec = dateOfExec.concat("" + year);
                        if (schType.equalsIgnoreCase("Once")) {
                            scheduleTypeExtraText = "Once";
                            // The stored value looks like "09/03/<year>, 14:05", which the pattern
                            // below recognises.
                            schedulerObj.put("onceTime", dateOfExec + ", " + updateTime);
                        } else {
                            schedulerObj.put("dailyTime", dateOfExec + ", " + updateTime);
                            String intervalType = (String) schedule.get("dailyIntervalType");
                            schedulerObj.put("dailyIntervalType", intervalType);
                            // Every branch copies intervalType, so the extra text for Daily is
                            // always the raw interval type.
                            if (intervalType.equals("weekDays")) {
                                scheduleTypeExtraText = intervalType;
                            } else if (intervalType.equals("alternativeDays")) {
                                scheduleTypeExtraText = intervalType;
                            } else {
                                scheduleTypeExtraText = intervalType;
                            }
                        }
                    } else if (schType.equalsIgnoreCase("Weekly")) {
                        schedulerObj.put("weeklyTime", updateTime);
                        int[] days = new int[7];
                        // The day numbers are joined with commas and the last comma is cut off, so
                        // {1,3,5} gives "1,3,5". The array is expected to be non-empty, since
                        // charAt reads the last character.
                        days = (int[]) schedule.get("daysOfWeek");
                        String weekDays = "";
                        for (int j = 0; j < days.length; j++) {
                            weekDays = weekDays + days[j] + ",";
                            weekDays = weekDays.trim();
                        }
                        if (weekDays.charAt(weekDays.length() - 1) == ',') {
                            weekDays = weekDays.substring(0, weekDays.length() - 1);
                        }
                        schedulerObj.put("daysOfWeek", weekDays);
                        // The comma list is turned into readable week-day text through
                        // SchedulerInfo.
                        scheduleTypeExtraText = scheduler.getWeekDaysString(weekDays);

                    } else {
                        // Any schedule type other than Once, Daily or Weekly is treated as monthly
                        // here.
                        schedulerObj.put("monthlyTime", updateTime);
                        int[] months;
                        months = (int[]) schedule.get("months");
                        String monthList = "";
                        for (int j = 0; j < months.length; j++) {
                            monthList = monthList + months[j] + ",";
                            monthList = monthList.trim();
                        }
                        if (monthList.charAt(monthList.length() - 1) == ',') {
                            monthList = monthList.substring(0, monthList.length() - 1);
                        }
                        schedulerObj.put("monthsList", monthList);
                        scheduleTypeExtraText = scheduler.getMonthString(monthList);

                        String monthlyPerform = (String) schedule.get("monthlyPerform");
                        schedulerObj.put("monthlyPerform", monthlyPerform);
                        // For the WeekDay option, "during" is extended into text of the form
                        // "during <week numbers> <day> of selected Months".
                        startTimeExtraText = "during";
                        if (monthlyPerform.equals("WeekDay")) {
                            String monthlyWeekDay = ((Integer) schedule.get("monthlyWeekDay")) + "";
                            int[] monthlyWeek = (int[]) schedule.get("monthlyWeekNum");
                            String monthlyWeekNum = "";
                            for (int k = 0; k < monthlyWeek.length; k++) {
                                monthlyWeekNum = monthlyWeekNum + monthlyWeek[k] + ",";
                                monthlyWeekNum = monthlyWeekNum.trim();
                            }
                            if (monthlyWeekNum.charAt(monthlyWeekNum.length() - 1) == ',') {
                                monthlyWeekNum = monthlyWeekNum.substring(0, monthlyWeekNum.length() - 1);
                            }
                            schedulerObj.put("monthlyWeekDay", monthlyWeekDay);
                            schedulerObj.put("monthlyWeekNum", monthlyWeekNum);
                            startTimeExtraText += " " + scheduler.getWeekNumString(monthlyWeekNum) + " " + scheduler.getDaysString(monthlyWeekDay) + " of selected Months";

                        } else {
                            // For the date-of-month option, "during" is replaced with "extra
                            // months", and monthlyDay holds the chosen date.
                            String monthlyDate = ((Integer) schedule.get("dates")) + "";
                            schedulerObj.put("monthlyDay", monthlyDate);
                            startTimeExtraText = "extra months";
                        }
                    }
                    schedulerObj.put("scheduleType", schType);
                    schedulerObj.put("scheduleTypeExtraText", scheduleTypeExtraText);
                    schedulerObj.put("startTimeExtraText", startTimeExtraText);
                    // An empty schedule type leaves out startTimeText and nextRunTime. Otherwise
                    // startTimeText is taken from the time key written above for that type.
                    if (!schType.equals("")) {
                        if (schType.equals("Once")) {
                            startTimeText = schedulerObj.getString("onceTime");
                        } else if (schType.equals("Daily")) {
                            startTimeText = schedulerObj.getString("dailyTime");
                        } else if (schType.equals("Weekly")) {
                            startTimeText = schedulerObj.getString("weeklyTime");
                        } else {
                            startTimeText = schedulerObj.getString("monthlyTime");
                        }
                        Long nextRunTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule(scheduler_name);
                        // With a one-minute margin, a next run 30 seconds in the past still shows
                        // as a formatted time; one more than a minute old shows "Disabled".
                        datetime = datetime - 60000L;
                        // A null or -1 next execution time shows as "--".
                        if (nextRunTime != null && nextRunTime != -1L) {
                            if (nextRunTime < datetime) {
                                schedulerObj.put("nextRunTime", "Disabled");
                            } else {
                                schedulerObj.put("nextRunTime", Utils.longdateToString(nextRunTime, BMPDefaults.defaultTimeFormat));
                            }
                        } else {
                            schedulerObj.put("nextRunTime", "--");
                        }
                        // Only the "date, time" strings of Once and Daily match; the bare HH:mm of
                        // Weekly and Monthly fails and is kept as it is.
                        Pattern pr = Pattern.compile("[01]?[0-9]/[0123]?[0-9]/[0-9]+,\\s([01]?[0-9]|2[0-3]):[0-5][0-9]");
                        Matcher mc = pr.matcher(startTimeText);
                        if (mc.matches()) {
                            // The matched text is parsed as M/d/yyyy, HH:mm into epoch
                            // milliseconds, which SimpleDateFormat formats as a Number in the
                            // default time format.
                            startTimeText = new SimpleDateFormat(BMPDefaults.defaultTimeFormat).format(DateTimeUtil.dateInLong(startTimeText, "M/d/yyyy, HH:mm"));
                        }
                        schedulerObj.put("startTimeText", startTimeText);
                    }
                } else {
                    schedulerObj.put("schedulerDisabled", true);
                }
            } else {
                schedulerObj.put("schedulerDisabled", true);
            }

            schedulerObj.put("currentDateTime", Utils.longdateToString(System.currentTimeMillis(), BMPDefaults.defaultTimeFormat));
        } catch (JSONException ex) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, null, ex);
        }

        return schedulerObj;
    }

    /**
     * scheduler_name is required, since getString throws JSONException when it is absent;
     * otherwise a new empty JSONObject is returned.
     */
    public JSONObject getLastScheduleStatus(JSONObject json) throws JSONException, DataAccessException {
        JSONObject response = new JSONObject();

        String schedName = json.getString("scheduler_name");


        return response;
    }
}
