package com.me.bmp.devices;

import static com.me.bmp.devices.DeviceTests.api;
import static com.me.bmp.devices.DeviceTests.awaitCount;
import static com.me.bmp.devices.DeviceTests.count;
import static com.me.bmp.devices.DeviceTests.get;
import static com.me.bmp.devices.DeviceTests.inventory;
import static com.me.bmp.devices.DeviceTests.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.bmp.TestServer;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.onpremise.start.HostServer;
import com.me.ems.onpremise.common.authentication.DefaultAuthenticationHandler;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DevicesTest {

    @Test
    void theInventoryIsListedSearchedPagedAndShownPerComputer() throws Exception {
        String prefix = "inv" + System.nanoTime();
        long a = TestServer.addComputer(prefix + "-a", 1);
        long b = TestServer.addComputer(prefix + "-b", 1);
        TestServer.addComputer(prefix + "-c", 2);
        assertEquals(200, message(a, "AssetScan", inventory("ext" + a, 2)));

        JSONObject page = get("devices?search=" + prefix + "&limit=2&page=2");
        assertEquals(3, page.getJSONObject("paging").getInt("total"));
        assertEquals(prefix + "-c", page.getJSONArray("devices").getJSONObject(0).getString("device_name"));
        JSONObject summary = get("devices/" + a + "/summary");
        assertEquals(List.of(1536, 3, 1), List.of(summary.getInt("scan_status"), summary.getInt("browser_count"), summary.getInt("extension_count")));
        // A later scan without extensions leaves the computer none to count.
        JSONObject rescan = inventory("ext" + a, 2);
        rescan.getJSONObject("BrowserInventory").put("Extensions", new JSONArray());
        assertEquals(200, message(a, "AssetScan", rescan));
        assertEquals(0, get("devices/" + a + "/summary").getInt("extension_count"));
        JSONArray browsers = get("devices/" + a + "/browsers").getJSONArray("browsers");
        assertEquals("Firefox", browsers.getJSONObject(1).getString("browser_name"));
        assertTrue(browsers.getJSONObject(1).getBoolean("is_default") && !browsers.getJSONObject(0).getBoolean("is_default"));
        assertEquals("disabled", get("devices/" + a + "/browsers/1/settings").getJSONObject("invchromecontentrestrict").getString("cookies"));

        // Zone settings come back under the settings' names, one value per zone (1 to 3) or the one asked for.
        JSONObject zones = get("devices/" + a + "/iezonesettings");
        JSONArray scripting = zones.getJSONObject("iescriptingzone").getJSONArray("active scripting");
        assertEquals(3, scripting.length());
        assertEquals("prompt", scripting.getString(0));
        assertTrue(scripting.isNull(1));
        assertEquals("enabled", scripting.getString(2));
        assertEquals("disabled", get("devices/" + a + "/iezonesettings?zone=3").getJSONObject("ieactivexzone").getString("download signed activex controls"));

        assertEquals(400, api("GET", "devices?page=0", null).statusCode());
        assertEquals(404, api("GET", "devices/987654321/summary", null).statusCode());
        assertEquals(404, api("GET", "devices/987654321/browsers/1/settings", null).statusCode());
        assertEquals(new JSONObject().toString(), api("GET", "devices/" + b + "/browsers/1/settings", null).body());
    }

    @Test
    void summariesCountComputersByLastContactAndByScan() throws Exception {
        JSONObject scans = get("devices/summary/scans").getJSONObject("devices");
        JSONObject contacts = get("devices/summary/contacts").getJSONObject("devices");
        long scanned = TestServer.addComputer("Summary" + System.nanoTime(), 1);
        TestServer.addComputer("Summary" + System.nanoTime(), 1);
        message(scanned, "AssetScan", inventory("sum" + scanned, 1));
        HostServer.runSql("UPDATE ManagedResourceBsp SET LAST_ACCESS_TIME = " + (System.currentTimeMillis() - 3 * 86400000L)
                + " WHERE MANAGED_RESOURCE_ID = " + scanned + ";\n");

        JSONObject scansAfter = get("devices/summary/scans").getJSONObject("devices");
        JSONObject contactsAfter = get("devices/summary/contacts").getJSONObject("devices");
        for (String[] change : new String[][] { { "total_count", "2" }, { "scan_success_count", "1" }, { "not_scanned_count", "1" }, { "scan_failed_count", "0" } }) {
            assertEquals(scans.getInt(change[0]) + Integer.parseInt(change[1]), scansAfter.getInt(change[0]), change[0]);
        }
        for (String[] change : new String[][] { { "contacted_in_a_week", "1" }, { "never_contacted", "1" }, { "contacted_in_a_day", "0" } }) {
            assertEquals(contacts.getInt(change[0]) + Integer.parseInt(change[1]), contactsAfter.getInt(change[0]), change[0]);
        }
        assertEquals(404, api("GET", "devices/summary/other", null).statusCode());
    }

    @Test
    void scanAndNotifyRefuseBadListsAndSendNothingOutsideTheUserScope() throws Exception {
        long mine = TestServer.addComputer("Mine" + System.nanoTime(), 1);
        long other = TestServer.addComputer("Other" + System.nanoTime(), 1);
        assertEquals(400, api("POST", "devices/scan", "{\"device_ids\":[]}").statusCode());
        assertEquals(400, api("POST", "devices/scan", "{\"device_ids\":[\"x\"]}").statusCode());
        assertEquals(404, api("POST", "devices/scan", "{\"device_ids\":[987654321]}").statusCode());

        String user = "c12-scoped-" + mine;
        HostServer.runSql("INSERT INTO AaaUser (FIRST_NAME) VALUES ('" + user + "');\n"
                + "INSERT INTO AaaLogin (USER_ID, NAME, SCOPE) SELECT USER_ID, '" + user + "', 1 FROM AaaUser WHERE FIRST_NAME = '" + user + "';\n"
                + "INSERT INTO AaaLoginPassword (LOGIN_ID, PASSWORD) SELECT LOGIN_ID, '" + DefaultAuthenticationHandler.hash("pw") + "' FROM AaaLogin WHERE NAME = '" + user + "';\n"
                + "INSERT INTO LoginUserCustomerMapping (DC_USER_ID, CUSTOMER_ID) SELECT USER_ID, " + CustomerInfoUtil.getInstance().getCustomerId() + " FROM AaaLogin WHERE NAME = '" + user + "';\n"
                + "INSERT INTO AaaLoginRole (LOGIN_ID, ROLE_NAME) SELECT LOGIN_ID, 'BSPComponent_Role' FROM AaaLogin WHERE NAME = '" + user + "';\n"
                + "INSERT INTO AaaLoginRole (LOGIN_ID, ROLE_NAME) SELECT LOGIN_ID, 'BSPSOM_Write' FROM AaaLogin WHERE NAME = '" + user + "';\n"
                + "INSERT INTO UserResourceMapping (LOGIN_ID, RESOURCE_ID) SELECT LOGIN_ID, " + mine + " FROM AaaLogin WHERE NAME = '" + user + "';\n");
        // Numbers in the body are ids like those of the user's scope.
        assertEquals(204, TestServer.send("POST", "/api/v1/bmp/devices/notify", "{\"resource_ids\":[" + mine + "," + other + "]}", user, "pw").statusCode());
        assertEquals(204, TestServer.send("POST", "/api/v1/bmp/devices/notify", "{\"resource_ids\":[" + mine + "]}", user, "pw").statusCode());
        assertEquals(1, awaitCount(1, "SELECT COUNT(*) FROM NotificationRequest WHERE RESOURCE_ID = ?", mine));
        assertEquals(0, count("SELECT COUNT(*) FROM NotificationRequest WHERE RESOURCE_ID = ?", other));
    }

    @Test
    void theScanScheduleIsCreatedChangedDisabledAndRead() throws Exception {
        String tomorrow = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        assertEquals(204, api("POST", "devices/scan/schedule", "{\"scheduleType\":\"Daily\",\"dailyTime\":\"" + tomorrow + ", 04:30\",\"dailyIntervalType\":\"weekDays\"}").statusCode());
        JSONObject daily = get("devices/scan/schedule");
        assertEquals(tomorrow + ", 04:30", daily.getString("dailytime"));
        assertEquals("weekDays", daily.getString("scheduletypeextratext"));
        assertFalse(daily.getBoolean("schedulerdisabled"));
        assertTrue(daily.getJSONObject("last_schedule_details").has("total_count"));
        assertEquals("com.me.bmp.server.scheduler.task.inv.scan.InvScanScheduler", DeviceTests.column("SELECT t.CLASS_NAME FROM Scheduled_Task t"
                + " JOIN Schedule s ON s.SCHEDULE_ID = t.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'scanSceduler'").get(0));

        JSONObject weekly = new JSONObject(api("PUT", "devices/scan/schedule", "{\"scheduleType\":\"Weekly\",\"weeklyTime\":\"09:30\",\"daysOfWeek\":\"2,4\"}").body());
        assertEquals("Monday, Wednesday", weekly.getString("scheduletypeextratext"));
        assertEquals("09:30", weekly.getString("starttimetext"));
        assertEquals(400, api("PUT", "devices/scan/schedule", "{\"scheduleType\":\"Weekly\",\"weeklyTime\":\"09:30\",\"daysOfWeek\":\"9\"}").statusCode());
        assertEquals(400, api("POST", "devices/scan/schedule", "{\"scheduleType\":\"Hourly\"}").statusCode());
        JSONObject disabled = new JSONObject(api("PUT", "devices/scan/schedule", "{\"schedulerDisabled\":true}").body());
        assertTrue(disabled.getBoolean("schedulerdisabled"));
        assertEquals("Weekly", disabled.getString("scheduletype"));
    }
}
