package com.me.bmp.devices;

import static com.me.bmp.devices.DeviceTests.api;
import static com.me.bmp.devices.DeviceTests.awaitCount;
import static com.me.bmp.devices.DeviceTests.column;
import static com.me.bmp.devices.DeviceTests.count;
import static com.me.bmp.devices.DeviceTests.get;
import static com.me.bmp.devices.DeviceTests.inventory;
import static com.me.bmp.devices.DeviceTests.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.SelectQuery;
import com.me.bmp.TestServer;
import com.me.bmp.server.downloads.DownloadsFacade;
import com.me.bmp.server.metracker.BSPMETrackerSQUtil;
import com.me.bmp.server.metracker.BSPMETrackerUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.onpremise.start.HostServer;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FileTypesTrackingDashboardAndCleanupTest {

    private static final long DAY = 86400000L;

    @Test
    void fileTypesAreListedSearchedAndAddedOncePerCustomer() throws Exception {
        String own = "c12x" + System.nanoTime() % 1000000;
        JSONArray added = new JSONObject(api("POST", "filetypes", "{\"file_types\":[{\"file_type\":\".PSD\",\"description\":\"Photoshop " + own + "\"},"
                + "{\"file_type\":\"" + own + "\"}]}").body()).getJSONArray("file_types");
        assertEquals("psd image/vnd.adobe.photoshop true", added.getJSONObject(1).getString("file_type") + " " + added.getJSONObject(1).getString("mime_type")
                + " " + added.getJSONObject(1).getBoolean("is_custom"));
        assertEquals(2, get("filetypes?search=" + own).getJSONObject("paging").getInt("total"));
        JSONObject page = get("filetypes?limit=5&page=2");
        assertEquals(5, page.getJSONArray("file_types").length());
        assertTrue(page.getJSONObject("paging").getInt("total") >= 21);
        assertEquals(409, api("POST", "filetypes", "{\"file_types\":[{\"file_type\":\"exe\"}]}").statusCode());
        assertEquals(400, api("POST", "filetypes", "{\"file_types\":[{\"file_type\":\"a b\"}]}").statusCode());
        assertEquals(400, api("POST", "filetypes", "{}").statusCode());
    }

    @Test
    void usageEvaluationsAddUpPerModuleAndTheHostReadsThem() throws Exception {
        String key = "Viewed" + System.nanoTime();
        assertEquals(204, api("POST", "metracker/evaluvations", "{\"module\":\"Insights_Module\",\"evaluations\":{\"" + key + "\":2}}").statusCode());
        assertEquals(204, api("POST", "metracker/evaluvations", "{\"module\":\"Insights_Module\",\"evaluations\":{\"" + key + "\":3}}").statusCode());
        JSONObject figures = new JSONObject(TestServer.admin("GET", "/webclient/metrack", null).body());
        assertEquals(5, new JSONObject(figures.getString("Insights_Module")).getInt(key));
        assertTrue(figures.has("General_Module"));
        assertEquals(400, api("POST", "metracker/evaluvations", "{\"module\":\"Unknown\",\"evaluations\":{\"a\":1}}").statusCode());
        assertEquals(400, api("POST", "metracker/evaluvations", "{\"module\":\"Admin_Module\",\"evaluations\":{\"a\":-1}}").statusCode());
    }

    private static JSONObject graph(String name) throws Exception {
        return new JSONObject(TestServer.admin("GET", "/webclient/graphs/" + name, null).body());
    }

    private static long firefoxDefaults() throws Exception {
        for (Object entry : graph("default_browser_distribution").getJSONArray("entries")) {
            if (((JSONObject) entry).getString("name").equals("Firefox")) {
                return ((JSONObject) entry).getLong("value");
            }
        }
        return 0;
    }

    /** [harmful extensions, all extensions] of the dial. */
    private static List<Integer> harmful() throws Exception {
        JSONArray data = graph("potentially_harmful_extensions?type=dial").getJSONArray("data").getJSONObject(0).getJSONArray("data").getJSONArray(0);
        return data.isEmpty() ? List.of(0, 0) : List.of(data.getJSONArray(0).getInt(1), data.getInt(1));
    }

    @Test
    void dashboardChartsCountDefaultBrowsersAndHarmfulExtensions() throws Exception {
        long firefox = firefoxDefaults();
        List<Integer> before = harmful();
        long id = TestServer.addComputer("Dashboard" + System.nanoTime(), 1);
        message(id, "AssetScan", inventory("harm" + id, 2));
        assertEquals(firefox + 1, firefoxDefaults());
        List<Integer> after = harmful();
        assertEquals(before.get(0) + 1, after.get(0));
        assertTrue(after.get(1) > before.get(1) || before.get(1) == 0);
        assertEquals(0, graph("unknown").getJSONArray("entries").length());
    }

    @Test
    void theHostSchedulerCleansDownloadHistoryOlderThanTheDeletionPeriod() throws Exception {
        long id = TestServer.addComputer("History" + System.nanoTime(), 1);
        String host = "clean" + id + ".example.com";
        long now = System.currentTimeMillis();
        JSONObject activity = new JSONObject().put("UserName", "carol").put("History", new JSONArray().put(new JSONObject().put("Url", "https://" + host + "/seen")))
                .put("Downloads", new JSONArray().put(new JSONObject().put("Url", "https://old." + host + "/a.zip").put("FileName", "old.zip").put("StartTime", now - 40 * DAY))
                        .put(new JSONObject().put("Url", "https://" + host + "/b.zip").put("FileName", "new.zip").put("StartTime", now - 5 * DAY))
                        .put(new JSONObject().put("Url", "https://" + host + "/c.zip").put("FileName", "mixed.zip").put("StartTime", now - 40 * DAY).put("EndTime", now - 5 * DAY)));
        assertEquals(200, message(id, "UserActivity", activity));
        HostServer.runSql("UPDATE ResourceToWebDomains SET UPDATED_TIME = " + (now - 40 * DAY) + " WHERE MANAGED_RESOURCE_ID = " + id + ";\n");
        long oldFile = (Long) column("SELECT d.FILE_ID FROM DownloadsInfo d JOIN FileInfo f ON f.FILE_ID = d.FILE_ID WHERE d.MANAGED_RESOURCE_ID = ? AND f.FILE_NAME = 'old.zip'", id).get(0);

        // Its time comes (the period is 30 days): the host's scheduler runs the task on its next check.
        String schedule = "SELECT COUNT(*) FROM Schedule WHERE SCHEDULE_NAME = 'bspDownloadHistoryClean'";
        assertEquals(1, awaitCount(1, schedule));
        HostServer.runSql("UPDATE Task_Input SET NEXT_EXEC_TIME = " + System.currentTimeMillis()
                + " WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'bspDownloadHistoryClean');\n");
        assertEquals(2, awaitCount(2, "SELECT COUNT(*) FROM DownloadsInfo WHERE MANAGED_RESOURCE_ID = ?", id));
        assertEquals(List.of("mixed.zip", "new.zip"), column("SELECT f.FILE_NAME FROM DownloadsInfo d JOIN FileInfo f ON f.FILE_ID = d.FILE_ID"
                + " WHERE d.MANAGED_RESOURCE_ID = ? ORDER BY f.FILE_NAME", id));
        assertEquals(0, count("SELECT COUNT(*) FROM ResourceToWebDomains WHERE MANAGED_RESOURCE_ID = ?", id));
        assertEquals(0, count("SELECT COUNT(*) FROM FileInfo WHERE FILE_ID = ?", oldFile));
        // The old download's site is no longer used by any history and goes with it; the site still downloaded from stays.
        assertEquals(List.of(host), column("SELECT WEB_DOMAIN_NAME FROM WebDomains WHERE WEB_DOMAIN_NAME IN (?, ?)", host, "old." + host));
    }

    @Test
    void trackerFiguresAndDownloadStatesAreAtHand() throws Exception {
        BSPMETrackerUtil tracker = BSPMETrackerUtil.getInstance();
        SelectQuery components = tracker.getManagedResourceCountQuery();
        long installed = Long.parseLong(tracker.getValue(components, BSPMETrackerSQUtil.COMPONENT_INSTALLED));
        long notRegistered = Long.parseLong(tracker.getValue(components, BSPMETrackerSQUtil.COMPONENT_NOT_REGISTERED));
        TestServer.addComputer("Tracked" + System.nanoTime(), 1);
        long bare = TestServer.addComputer("Untracked" + System.nanoTime(), 2);
        HostServer.runSql("DELETE FROM ManagedResourceBsp WHERE MANAGED_RESOURCE_ID = " + bare + ";\n");
        assertEquals(installed + 1, Long.parseLong(tracker.getValue(components, BSPMETrackerSQUtil.COMPONENT_INSTALLED)));
        assertEquals(notRegistered + 1, Long.parseLong(tracker.getValue(components, BSPMETrackerSQUtil.COMPONENT_NOT_REGISTERED)));

        String param = "c12_tracked_" + System.nanoTime();
        assertEquals("false", tracker.getValue(tracker.getValueFromBSPPARAMSTOCUSTREL(param, "on"), "on"));
        BSPUtil.addOrUpadteBSPParamsToCustRel(param, "1", CustomerInfoUtil.getInstance().getCustomerId());
        assertEquals("true", tracker.getValue(tracker.getValueFromBSPPARAMSTOCUSTREL(param, "on"), "on"));

        DownloadsFacade downloads = new DownloadsFacade();
        assertEquals(List.of(1, 2, 4, 8, 16, -1), Stream.of("complete", "in_progress", "interrupted", "erased", "paused", "other")
                .map(downloads::downloadStateToCode).collect(Collectors.toList()));
    }
}
