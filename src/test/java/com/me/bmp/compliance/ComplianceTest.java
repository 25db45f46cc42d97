package com.me.bmp.compliance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.bmp.TestServer;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.start.HostServer;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Compliance profiles and rules, results of agent inventory scans, and the summary task.
 */
class ComplianceTest {

    private static final String API = "/api/v1/bmp/";

    @BeforeAll
    static void start() throws Exception {
        TestServer.get();
    }

    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        return TestServer.admin(method, API + path, body);
    }

    private static JSONObject get(String path) throws Exception {
        HttpResponse<String> r = call("GET", path, null);
        assertEquals(200, r.statusCode(), r.body());
        return new JSONObject(r.body());
    }

    private static long createProfile(String name, String ruleIds) throws Exception {
        JSONObject body = new JSONObject().put("profile_name", name).put("profile_description", "test");
        if (ruleIds != null) {
            body.put("rule_ids", new JSONArray(ruleIds));
        }
        HttpResponse<String> r = call("POST", "compliance/profiles", body.toString());
        assertEquals(200, r.statusCode(), r.body());
        return new JSONObject(r.body()).getLong("profile_id");
    }

    private static Map<String, JSONObject> listProfiles(String query) throws Exception {
        Map<String, JSONObject> byName = new HashMap<>();
        JSONArray list = get("compliance/profiles?" + query).getJSONArray("compliance");
        for (int i = 0; i < list.length(); i++) {
            byName.put(list.getJSONObject(i).getString("profilename"), list.getJSONObject(i));
        }
        return byName;
    }

    private static long defaultProfile() throws Exception {
        return listProfiles("type=64501").get("BSP Default Compliance").getLong("profileid");
    }

    /** An agent's AssetScan message for the computer: Chrome's settings, Internet Explorer's zones and options. */
    private static void scan(long computer, String chromeSettings, String inetcpl) throws Exception {
        JSONObject data = new JSONObject().put("UserName", "tester");
        data.put("BrowserInventory", new JSONObject().put("ChromeSettings", new JSONArray(chromeSettings)));
        if (inetcpl != null) {
            data.put("Inetcpl", new JSONObject(inetcpl));
        }
        JSONObject message = new JSONObject().put("RESOURCE_ID", computer).put("Message", new JSONObject().put("MessageType", "AssetScan")).put("MessageData", data);
        assertEquals(200, TestServer.send("POST", "/agent/bsp/message", message.toString(), null, null).statusCode());
    }

    private static final String CHROME_SAFE = "[{\"BrowserType\":1,\"SafeBrowsingEnabled\":true,\"DefaultPopupsSetting\":2,\"PasswordManagerEnabled\":false}]";
    private static final String CHROME_UNSAFE = "[{\"BrowserType\":1,\"SafeBrowsingEnabled\":false,\"DefaultPopupsSetting\":1,\"PasswordManagerEnabled\":true}]";

    /** The stored status of a rule on a computer, null when there is none. */
    private static Integer status(long computer, long rule) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT STATUS FROM RuleStatusForResource WHERE MANAGED_RESOURCE_ID = ? AND RULE_ID = ?")) {
            ps.setLong(1, computer);
            ps.setLong(2, rule);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : null;
            }
        }
    }

    private static Map<Long, Integer> ruleStatus(JSONObject complianceDetails) {
        Map<Long, Integer> statuses = new HashMap<>();
        JSONArray rules = complianceDetails.getJSONArray("rule_status");
        for (int i = 0; i < rules.length(); i++) {
            statuses.put(rules.getJSONObject(i).getLong("rule_id"), rules.getJSONObject(i).getInt("compliant_status"));
        }
        return statuses;
    }

    @Test
    void profilesAreCreatedFromChosenRulesListedReadModifiedAndDeleted() throws Exception {
        String tag = "cmp" + System.nanoTime();
        long chosen = createProfile(tag + " chosen", "[4,5,12]");
        long all = createProfile(tag + " all", null);
        Map<String, JSONObject> found = listProfiles("search=" + tag);
        assertEquals(2, found.size());
        assertEquals(3, found.get(tag + " chosen").getInt("rule_count"));
        // Without chosen rules a profile gets every rule in use; the create view offers the same rules.
        int allRules = get("compliance/rules?isCreate=true").getJSONArray("compliance").length();
        assertEquals(allRules, found.get(tag + " all").getInt("rule_count"));
        assertEquals(1, listProfiles("search=" + tag + "%20ch").size());
        assertTrue(listProfiles("type=64500&published=true").containsKey(tag + " chosen"));
        assertFalse(listProfiles("type=64502").containsKey(tag + " chosen"));

        JSONObject read = get("compliance/" + chosen + "/profiles");
        assertEquals("[4,5,12]", read.getJSONObject("compliance_details").getJSONArray("rule_ids").toString());
        HttpResponse<String> modified = call("PUT", "compliance/" + chosen + "/profiles", "{\"profile_name\":\"" + tag + " renamed\",\"rule_ids\":[6,41]}");
        assertEquals(tag + " renamed", new JSONObject(modified.body()).getString("profile_name"));
        assertEquals("[6,41]", new JSONObject(modified.body()).getJSONObject("compliance_details").getJSONArray("rule_ids").toString());
        JSONArray rules = get("compliance/" + chosen + "/rules").getJSONArray("compliance");
        assertEquals(2, rules.length());
        assertEquals("Data Leakage Prevention", rules.getJSONObject(0).getString("categories"));

        assertEquals(204, call("DELETE", "compliance/" + all + "/profiles", "{}").statusCode());
        found = listProfiles("search=" + tag);
        assertEquals(1, found.size());
        assertEquals(2, found.get(tag + " renamed").getInt("rule_count"));
        assertEquals(404, call("GET", "compliance/abc/rules", null).statusCode());
    }

    @Test
    void shippedProfilesExistAndCannotBeModifiedOrDeleted() throws Exception {
        assertEquals(2, listProfiles("type=64502").size());
        long shipped = defaultProfile();
        // The rules view without a profile shows the default profile's rules.
        assertEquals(get("compliance/" + shipped + "/rules").toString(), get("compliance/rules").toString());
        HttpResponse<String> put = call("PUT", "compliance/" + shipped + "/profiles", "{\"profile_name\":\"mine\"}");
        assertEquals("IAM0003", new JSONObject(put.body()).getString("error_code"));
        HttpResponse<String> delete = call("DELETE", "compliance/" + shipped + "/profiles", "{}");
        assertEquals("IAM0003", new JSONObject(delete.body()).getString("error_code"));
        assertTrue(listProfiles("type=64501").containsKey("BSP Default Compliance"));
    }

    @Test
    void scanResultsAreReadPerDeviceBrowserAndProfile() throws Exception {
        String tag = "cmr" + System.nanoTime();
        long profile = createProfile(tag, "[4,5,6,41]");
        long good = TestServer.addComputer(tag + "-good", 1);
        long bad = TestServer.addComputer(tag + "-bad", 1);
        scan(good, CHROME_SAFE, "{\"Security\":[{\"ZoneId\":3,\"1201\":3}]}");
        scan(bad, CHROME_UNSAFE, "{\"Security\":[{\"ZoneId\":3,\"1201\":0}]}");

        JSONObject goodChrome = new JSONArray(call("GET", "devices/" + good + "/browsers/1/compliance/" + profile, null).body())
                .getJSONObject(0).getJSONArray("compliance_details").getJSONObject(0);
        assertEquals(Map.of(4L, 1, 5L, 1, 6L, 1), ruleStatus(goodChrome));
        JSONObject badChrome = get("devices/" + bad + "/browsers/1/compliance").getJSONArray("devices").getJSONObject(0);
        assertEquals(0, ruleStatus(badChrome.getJSONArray("compliance_details").getJSONObject(0)).get(4L));
        // For every browser, a rule's status is its worst check: Firefox was not reported, so safe browsing is yet to check.
        JSONObject goodAll = get("devices/" + good + "/compliance/" + profile).getJSONArray("devices").getJSONObject(0)
                .getJSONArray("compliance_details").getJSONObject(0);
        assertEquals(Map.of(4L, -1, 5L, -1, 6L, -1, 41L, 1), ruleStatus(goodAll));
        assertTrue(goodAll.getDouble("security_percentage") > 0);
        JSONArray categories = goodAll.getJSONArray("category_details");
        assertEquals(3, categories.length());
        JSONObject threats = categories.getJSONObject(1);
        assertEquals("Threat Prevention", threats.getString("rule_name"));
        assertEquals("[41]", threats.getJSONArray("compliant_rules").toString());
        assertEquals(2, threats.getJSONArray("yet_to_scan").length());

        String defaultCompliance = get("compliance/" + defaultProfile() + "/profiles").getJSONObject("compliance_details").getString("compliance_id");
        assertEquals(defaultCompliance, get("devices/" + bad + "/compliance").getJSONArray("devices").getJSONObject(0)
                .getJSONArray("compliance_details").getJSONObject(0).getString("compliance_id"));
        assertEquals(404, call("GET", "devices/987654321/compliance", null).statusCode());
    }

    @Test
    void checksFollowTheRuleMetadataAndParentsCombineTheirChecks() throws Exception {
        long mac = TestServer.addComputer("cmm" + System.nanoTime(), 2);
        scan(mac, "[{\"BrowserType\":1,\"SafeBrowsingEnabled\":true,\"DefaultPopupsSetting\":1}]", null);
        assertEquals(1, status(mac, 20));
        assertEquals(-1, status(mac, 21));
        // A parent rule is the AND of its checks: one not yet checked keeps it compliant, one failing fails it.
        assertEquals(1, status(mac, 4));
        assertEquals(0, status(mac, 5));
        // Without Internet Options the IE checks fail at once.
        assertEquals(0, status(mac, 61));
        assertEquals(-1, status(mac, 27));

        long pc = TestServer.addComputer("cmw" + System.nanoTime(), 1);
        // Only the Internet zone (3) is checked; another zone's values do not count.
        scan(pc, "[]", "{\"Security\":[{\"ZoneId\":1,\"1201\":0},{\"ZoneId\":3,\"1201\":3}],\"Advanced\":{\"SmartScreenEnabled\":true}}");
        assertEquals(1, status(pc, 61));
        assertEquals(1, status(pc, 38));
        scan(pc, "[]", "{\"Security\":[{\"ZoneId\":3,\"1201\":1}],\"Advanced\":{\"SmartScreenEnabled\":false}}");
        assertEquals(0, status(pc, 61));
        assertEquals(0, status(pc, 38));
    }

    @Test
    void summariesCountDevicesPerBandCategoryAndRule() throws Exception {
        String tag = "cms" + System.nanoTime();
        long profile = createProfile(tag, "[4]");
        scan(TestServer.addComputer(tag, 1), CHROME_UNSAFE, null);

        JSONObject bands = get("compliance");
        assertEquals(bands.toString(), get("compliance/" + defaultProfile()).toString());
        int devices = bands.getInt("veryhighvul") + bands.getInt("highvul") + bands.getInt("lowrisk") + bands.getInt("secure");
        assertTrue(devices > 0);
        assertEquals(devices, bands.getInt("compliant") + bands.getInt("noncompliant"));

        JSONObject summary = get("compliance/" + profile + "/rules/summary");
        assertEquals(1, summary.getJSONArray("rule_status").length());
        assertTrue(summary.getJSONArray("rule_status").getJSONObject(0).getInt("non_compliant_devices") > 0);
        assertEquals("[4]", summary.getJSONArray("category_details").getJSONObject(0).getJSONArray("rules").toString());
        // For a browser, the summary covers every rule that browser is checked for.
        assertTrue(get("compliance/" + profile + "/rules/summary?browser_id=1").getJSONArray("rule_status").length() > 1);
        assertEquals("{}", get("compliance/987654321/rules/summary").toString());
    }

    private static int threatNonCompliant(long profile) throws Exception {
        JSONObject category = get("compliance/" + profile + "/category").optJSONObject("threat prevention");
        return category == null ? 0 : category.getInt("noncompliant");
    }

    @Test
    void summaryTaskRunByTheSchedulerDropsCachedCategorySummaries() throws Exception {
        String tag = "cmt" + System.nanoTime();
        long profile = createProfile(tag, "[4]");
        int before = threatNonCompliant(profile);
        scan(TestServer.addComputer(tag, 1), CHROME_UNSAFE, null);
        assertEquals(before, threatNonCompliant(profile));

        long deadline = System.currentTimeMillis() + 40000;
        while (ApiFactoryProvider.getSchedulerAPI().getScheduledValues("bspComplianceSummary").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        HostServer.runSql("UPDATE Task_Input SET NEXT_EXEC_TIME = " + (System.currentTimeMillis() - 1000)
                + " WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'bspComplianceSummary')");
        int after = before;
        while (after == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            after = threatNonCompliant(profile);
        }
        assertEquals(before + 1, after);
    }
}
