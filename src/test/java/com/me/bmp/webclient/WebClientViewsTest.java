package com.me.bmp.webclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.bmp.TestServer;
import com.me.devicemanagement.onpremise.start.HostServer;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The add-on's table views and console messages as the web client reads them, on data the agents sent. */
class WebClientViewsTest {

    private static final String RUN = Long.toString(System.nanoTime(), 36);
    private static long alpha;
    private static long beta;
    private static int chromeBefore;

    private static JSONObject get(String path) throws Exception {
        HttpResponse<String> r = TestServer.admin("GET", "/webclient/" + path, null);
        assertEquals(200, r.statusCode(), r.body());
        return new JSONObject(r.body());
    }

    /** The rows of a view, each cell's rendered attributes by column. */
    private static List<JSONObject> rows(String viewAndQuery) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        get("views/" + viewAndQuery).getJSONArray("rows").forEach(r -> rows.add((JSONObject) r));
        return rows;
    }

    private static JSONObject row(List<JSONObject> rows, String column, Object value) {
        return rows.stream().filter(r -> String.valueOf(value).equals(String.valueOf(value(r, column)))).findFirst().orElseThrow();
    }

    private static Object value(JSONObject row, String column) {
        return row.getJSONObject(column).opt("VALUE");
    }

    private static Object payload(JSONObject row, String column, String key) {
        return row.getJSONObject(column).getJSONObject("PAYLOAD").opt(key);
    }

    private static String q(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** The messages the console shows, by name. */
    private static Map<String, JSONObject> messages() throws Exception {
        Map<String, JSONObject> shown = new HashMap<>();
        new JSONArray(TestServer.admin("GET", "/webclient/messages", null).body()).forEach(m -> shown.put(((JSONObject) m).getString("name"), (JSONObject) m));
        return shown;
    }

    private static Object sql(String query) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); ResultSet rs = c.createStatement().executeQuery(query)) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    private static void message(long id, String type, String data) throws Exception {
        String m = "{\"RESOURCE_ID\":" + id + ",\"Message\":{\"MessageType\":\"" + type + "\"},\"MessageData\":" + data + "}";
        assertEquals(200, TestServer.send("POST", "/agent/bsp/message", m, null, null).statusCode());
    }

    private static String extension(String id, String type, String permissions, String installType) {
        return "{\"Id\":\"" + id + RUN + "\",\"Name\":\"" + id + RUN + "\",\"Version\":\"1.0\",\"BrowserType\":" + (id.equals("X2") ? 2 : 1)
                + (type == null ? "" : ",\"Type\":\"" + type + "\"") + ",\"Permissions\":[" + permissions + "],\"InstallType\":\"" + installType + "\"}";
    }

    private static String plugin(String name, String signed) {
        return "{\"ClsId\":\"{" + name + RUN + "}\",\"Name\":\"" + name + RUN + "\",\"Version\":\"1.0\",\"Signed\":\"" + signed + "\",\"BrowserType\":3,\"BrowserVersion\":\"11.0\"}";
    }

    /** Two computers of one domain scanned by their agents: browsers, extensions and plug-ins. */
    @BeforeAll
    static void scanTwoComputers() throws Exception {
        chromeBefore = ((Number) value(row(rows("BSPBrowsers"), "Browsers.BROWSER_NAME", "Chrome"), "Browsers.BROWSER_ID")).intValue();
        alpha = TestServer.addComputer("InvA" + RUN, 1);
        beta = TestServer.addComputer("InvB" + RUN, 1);
        HostServer.runSql("UPDATE Resource SET DOMAIN_NETBIOS_NAME = 'D" + RUN + "' WHERE RESOURCE_ID IN (" + alpha + ", " + beta + ");\n");
        message(alpha, "AssetScan", "{\"BrowserInventory\":{\"Browser\":[{\"BrowserType\":1,\"Version\":\"120.0\"},{\"BrowserType\":2,\"Version\":\"121.0\"}],"
                + "\"Extensions\":[" + extension("X1", "extension", "\"nativeMessaging\",\"webRequest\"", "normal") + "," + extension("X2", "theme", "\"webRequest\"", "admin") + "],"
                + "\"Plugins\":[" + plugin("P1", "Signed") + "]}}");
        message(beta, "AssetScan", "{\"BrowserInventory\":{\"Browser\":[{\"BrowserType\":1,\"Version\":\"120.0\"}],"
                + "\"Extensions\":[" + extension("X1", null, "\"nativeMessaging\"", "development") + "," + extension("X3", null, "\"platformKeys\"", "sideload") + "],"
                + "\"Plugins\":[" + plugin("P1", "Signed") + "," + plugin("P2", "Unsigned") + "]}}");
    }

    @Test
    void computersBrowsersAndPluginsViewsCountWhatTheAgentsReported() throws Exception {
        assertEquals(chromeBefore + 2, value(row(rows("BSPBrowsers"), "Browsers.BROWSER_NAME", "Chrome"), "Browsers.BROWSER_ID"));

        List<JSONObject> computers = rows("BSPInvComputers?Domain=D" + RUN);
        assertEquals(2, computers.size());
        JSONObject a = row(computers, "Resource.NAME", "InvA" + RUN);
        assertEquals(2, payload(a, "BSPResourceInvSummary.BROWSER_COUNT", "browser_count"));
        assertEquals(List.of(2, 1, "Non-compliant computers"), List.of(value(a, "BSPResourceInvSummary.EXTENSION_COUNT"), value(a, "BSPResourceInvSummary.PLUGIN_COUNT"), value(a, "status")));
        // Only rule 20 met, weighing 15 of 1000: the score keeps its fraction.
        HostServer.runSql("UPDATE RuleStatusForResource SET STATUS = CASE WHEN RULE_ID = 20 THEN 1 ELSE 0 END WHERE MANAGED_RESOURCE_ID = " + alpha + ";\n");
        assertEquals("1.50%", value(row(rows("BSPInvComputers?Domain=D" + RUN), "Resource.NAME", "InvA" + RUN), "SCORE"));
        // Every rule met: the computer scores 100 and is compliant.
        HostServer.runSql("UPDATE RuleStatusForResource SET STATUS = 1 WHERE MANAGED_RESOURCE_ID = " + alpha + ";\n");
        computers = rows("BSPInvComputers?Domain=D" + RUN + "&computerhealth=compliant");
        assertEquals(1, computers.size());
        assertEquals(List.of("100.00%", "Compliant computers"), List.of(value(computers.get(0), "SCORE"), value(computers.get(0), "status")));
        assertTrue(rows("BSPInvComputers?Domain=D" + RUN + "&computerhealth=compliant&computerscore=highvul").isEmpty());

        HostServer.runSql("INSERT INTO ResourceToBrowserPluginRel (MANAGED_RESOURCE_ID, APPLICATION_ID, INSTALLED_PLUGIN_ID, STATUS) SELECT p.MANAGED_RESOURCE_ID, b.APPLICATION_ID,"
                + " p.INSTALLED_PLUGIN_ID, 3 FROM ResourceToPluginRel p JOIN ResourceToBrowserRel b ON b.MANAGED_RESOURCE_ID = p.MANAGED_RESOURCE_ID WHERE p.MANAGED_RESOURCE_ID = " + beta + ";\n");
        List<JSONObject> plugins = rows("BSPBrowserPlugins?ResourceToPluginRel.MANAGED_RESOURCE_ID=" + beta);
        assertEquals(2, plugins.size());
        JSONObject p1 = row(plugins, "PluginVersionGroups.PLUGIN_NAME", "P1" + RUN);
        assertEquals(List.of(2, "Signed", 3), List.of(payload(p1, "PluginDetails.INSTALLED_COUNT", "plugin_count"), value(p1, "signature"), payload(p1, "ResourceToBrowserPluginRel.STATUS", "pluginstatus")));
        plugins = rows("BSPBrowserPlugins?ResourceToPluginRel.MANAGED_RESOURCE_ID=" + beta + "&plugin_type=unsigned");
        assertEquals(List.of("P2" + RUN, 1), List.of(value(plugins.get(0), "PluginVersionGroups.PLUGIN_NAME"), value(plugins.get(0), "PluginDetails.INSTALLED_COUNT")));
        assertEquals(1, plugins.size());
        assertEquals(2, payload(row(rows("BSPPluginGroups?PluginVersionGroups.PLUGIN_NAME=P1" + RUN), "PluginVersionGroups.PLUGIN_NAME", "P1" + RUN),
                "PluginVersionGroups.PLUGIN_VERSION_GROUP_ID", "plugin_count"));
    }

    @Test
    void extensionViewsFilterByTypePermissionAndStoreAndReportRiskyExtensionsPerComputer() throws Exception {
        List<JSONObject> all = rows("BSPOverallExtensions?ExtensionDetails.NAME=" + RUN);
        assertEquals(3, all.size());
        JSONObject x1 = row(all, "ExtensionDetails.NAME", "X1" + RUN);
        assertEquals(List.of(2, 2, "Extension"), List.of(payload(x1, "ExtensionDetails.EXTENSION_ID", "extension_count"), value(x1, "ExtensionSummary.INSTALLED_COUNT"), value(x1, "ExtensionGroups.EXTENSION_TYPE")));
        assertEquals("Theme", value(row(all, "ExtensionDetails.NAME", "X2" + RUN), "ExtensionGroups.EXTENSION_TYPE"));
        assertEquals("--", value(row(all, "ExtensionDetails.NAME", "X3" + RUN), "ExtensionGroups.EXTENSION_TYPE"));

        String[][] filters = { { "dangerous_permission_type=web_request", "X1" }, { "dangerous_permission_type=dangerous_permission&web_store_type=Non-webstore", "X1" },
                { "web_store_type=Non-webstore", "X1,X3" }, { "permissions=55", "X1,X2" }, { "browser_type=2", "X2" }, { "overall_extensions_type=theme", "X2" } };
        for (String[] filter : filters) {
            List<String> names = new ArrayList<>();
            rows("BSPOverallExtensions?ExtensionDetails.NAME=" + RUN + "&" + filter[0]).forEach(r -> names.add(((String) value(r, "ExtensionDetails.NAME")).replace(RUN, "")));
            assertEquals(List.of(filter[1].split(",")), names, filter[0]);
        }

        // Extensions asking for native messaging, web requests or platform keys, not installed by the admin.
        List<JSONObject> report = rows("BSPComplianceExtensionReport?Resource.NAME=" + RUN);
        assertEquals(List.of("InvB" + RUN, 2), List.of(value(report.get(0), "Resource.NAME"), value(report.get(0), "extensioncount")));
        assertEquals(List.of("InvA" + RUN, 1), List.of(value(report.get(1), "Resource.NAME"), value(report.get(1), "extensioncount")));
    }

    @Test
    void webActivityViewsShowVisitsDownloadsAndUploadsPerComputerAndDomain() throws Exception {
        long c = TestServer.addComputer("Web" + RUN, 1);
        long d = TestServer.addComputer("Web2" + RUN, 1);
        String site = "news" + RUN + ".example.com";
        message(c, "UserActivity", "{\"UserName\":\"alice\",\"History\":[{\"Url\":\"https://" + site + "/a\",\"Visits\":3},{\"Url\":\"https://shop" + RUN + ".example.org/\"}],"
                + "\"Downloads\":[{\"Url\":\"https://" + site + "/f.zip\",\"Referrer\":\"https://" + site + "/a\",\"FileName\":\"f.zip\",\"FileSize\":2048},"
                + "{\"Url\":\"https://up" + RUN + ".example.net/up\",\"FileName\":\"cv.pdf\",\"Type\":2,\"FileSize\":5000000}]}");
        message(d, "UserActivity", "{\"UserName\":\"bob\",\"History\":[{\"Url\":\"https://" + site + "/b\",\"Visits\":2}]}");

        List<JSONObject> files = rows("BSPDownloadHistory?resource_id=" + c);
        JSONObject zip = row(files, "FileInfo.FILE_NAME", "f.zip");
        assertEquals(List.of("2.0 KB", 2048, "Downloads", site), List.of(value(zip, "FileInfo.FILE_SIZE"), payload(zip, "FileInfo.FILE_SIZE", "file_size"),
                value(zip, "DownloadsInfo.WEB_HISTORY_TYPE"), value(zip, "DOWNLOAD_URL_NAME")));
        JSONObject pdf = row(files, "FileInfo.FILE_NAME", "cv.pdf");
        assertEquals(List.of("4.8 MB", "Uploads", "up" + RUN + ".example.net"), List.of(value(pdf, "FileInfo.FILE_SIZE"), value(pdf, "DownloadsInfo.WEB_HISTORY_TYPE"), value(pdf, "DOWNLOAD_URL_NAME")));
        assertFalse(zip.has("Resource.NAME"));
        files = rows("BSPDownloadHistory?Resource.NAME=Web" + RUN + "&type=Uploads");
        assertEquals(List.of("cv.pdf", "Web" + RUN), List.of(value(files.get(0), "FileInfo.FILE_NAME"), value(files.get(0), "Resource.NAME")));
        assertEquals(1, files.size());

        List<JSONObject> history = rows("BSPWebHistory?resource_id=" + c);
        assertEquals(List.of(3, 1), List.of(value(row(history, "domain_name", site), "NO_OF_VISITS"), value(row(history, "domain_name", site), "FILE_ACTIVITY")));
        assertEquals(1, value(row(history, "domain_name", "shop" + RUN + ".example.org"), "NO_OF_VISITS"));
        assertEquals(List.of("Web2" + RUN, 2), List.of(value(rows("BSPDomains?resource_id=" + d).get(0), "Resource.Name"), value(rows("BSPDomains?resource_id=" + d).get(0), "NO_OF_VISITS")));
        assertEquals(5, value(row(rows("BSPNetworks?limit=1000"), "domain_name", site), "NO_OF_VISITS"));
        // Only the first computer downloaded from the site: the second one's rows (visits:files) show no file activity of their own.
        assertNull(value(rows("BSPDomains?resource_id=" + d).get(0), "FILE_ACTIVITY"));
        assertEquals(List.of("2:null", "3:1"), rows("BSPWebHistory?limit=1000").stream().filter(r -> site.equals(value(r, "domain_name")))
                .map(r -> value(r, "NO_OF_VISITS") + ":" + value(r, "FILE_ACTIVITY")).sorted().toList());
        assertEquals(400, TestServer.admin("GET", "/webclient/views/BSPWebHistory?resource_id=abc", null).statusCode());
    }

    @Test
    void policyAndGroupViewsCountTheirComputersGroupsAndStatuses() throws Exception {
        long e = TestServer.addComputer("PolE" + RUN, 1);
        long f = TestServer.addComputer("PolF" + RUN, 1);
        long g1 = 8_000_000_000L + e;
        long g2 = g1 + 1;
        HostServer.runSql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (" + g1 + ", 'Grp1" + RUN + "', 101, 1), (" + g2 + ", 'Grp2" + RUN + "', 101, 1);\n"
                + "INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (" + g1 + ", 1, 1), (" + g2 + ", 1, 2);\n"
                + "INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (" + g1 + ", " + e + "), (" + g1 + ", " + f + "), (" + g2 + ", " + f + ");\n");
        String name = "Pol" + RUN;
        JSONObject p = new JSONObject(TestServer.admin("POST", "/api/v1/bmp/profiles", new JSONObject().put("profile_name", name).put("profile_type", 1).put("platform_type", 1).toString()).body());
        long id = p.getLong("profile_id");
        TestServer.admin("POST", "/api/v1/bmp/profiles/" + id + "/publish", null);
        TestServer.admin("POST", "/api/v1/bmp/profiles/groups", new JSONObject().put("profile_ids", new long[] { id }).put("group_ids", new long[] { g1, g2 }).toString());

        List<JSONObject> groups = rows("BSPGroupsassociatedwithprofile?PROFILE_ID=" + id);
        for (int i = 0; i < 150 && groups.size() < 2; i++) { // the association is made on the server's own threads
            Thread.sleep(100);
            groups = rows("BSPGroupsassociatedwithprofile?PROFILE_ID=" + id);
        }
        JSONObject grp1 = row(groups, "Resource.NAME", "Grp1" + RUN);
        assertEquals(List.of(2, "Policy deployment in progress", g1), List.of(value(grp1, "CustomGroup.RESOURCE_ID"), value(grp1, "GroupToProfileHistory.COLLECTION_STATUS"), value(grp1, "Resource.RESOURCE_ID")));
        assertEquals("NA", value(row(groups, "Resource.NAME", "Grp2" + RUN), "CustomGroup.RESOURCE_ID"));
        assertFalse(rows("BSPGroupsassociatedwithprofile?PROFILE_ID=" + id + "&isExport=true").get(0).has("Resource.RESOURCE_ID"));
        assertTrue(rows("BSPGroupsassociatedwithprofile?PROFILE_ID=" + id + "&individual_profile_group_status=failed").isEmpty());

        JSONObject policy = rows("BSPPolicies?Profile.PROFILE_NAME=" + q(name) + "&trash=true").get(0);
        assertEquals(List.of(2, 2, true), List.of(payload(policy, "associated_devices", "DEVICECOUNT"), payload(policy, "associated_groups", "GROUPCOUNT"), payload(policy, "Profile.PROFILE_NAME", "isTrash")));
        List<JSONObject> cgs = rows("BSPCustomGroups?Resource.NAME=" + RUN);
        JSONObject cg1 = row(cgs, "Resource.NAME", "Grp1" + RUN);
        assertEquals(List.of(2, 1), List.of(payload(cg1, "AssociatedGroup.ASSOCIATEDGROUPCOUNT", "COMPUTERCOUNT"), payload(cg1, "BSPResourceToProfileSummary.PROFILE_COUNT", "POLICYCOUNT")));
        assertEquals("NA", value(row(cgs, "Resource.NAME", "Grp2" + RUN), "AssociatedGroup.ASSOCIATEDGROUPCOUNT"));
    }

    @Test
    void customerSummaryCountsManagedComputersAndTheMessageHandlerFillsOrHidesTheAddOnMessage() throws Exception {
        HostServer.runSql("INSERT INTO MeTenantDetails (TENANT_REF_ID) SELECT 1 WHERE NOT EXISTS (SELECT 1 FROM MeTenantDetails WHERE TENANT_REF_ID = 1);\n"
                + "MERGE INTO MeApplicationAgentTargetMapping (ME_TENANT_ID, APPLICATION_AGENT_ID) SELECT ME_TENANT_ID, APPLICATION_AGENT_ID FROM MeTenantDetails, MeApplicationAgent WHERE TENANT_REF_ID = 1;\n"
                + "MERGE INTO ComputerLimitToCustomerMapping (CUSTOMER_ID, NO_OF_COMPUTERS) VALUES (1, 250);\n");
        JSONObject before = rows("BSPCustomerSummary").get(0);
        TestServer.addComputer("Sum" + RUN, 2);
        JSONObject after = rows("BSPCustomerSummary").get(0);
        assertEquals(List.of(250, ((Integer) value(before, "managed_device_count")) + 1), List.of(value(after, "allocated_device_count"), value(after, "managed_device_count")));

        Object agent = sql("SELECT APPLICATION_AGENT_ID FROM MeApplicationAgent WHERE APPLICATION_NAME = 'BrowserSecurity'");
        HostServer.runSql("INSERT INTO MsgContent (MSG_NAME, MSG_TITLE, MSG_CONTENT) VALUES ('HOST_" + RUN + "', 'Host {0}', 'bmp.common.COMPLIANT_COMPUTERS');\n"
                + "MERGE INTO UESParams (PARAM_NAME, PARAM_VALUE) VALUES ('meagent_prov_status_" + agent + "', '412');\n");
        JSONObject addOn = messages().get("BSP_ADDON_COMPONENT_INSTALLATION_FAILED");
        assertEquals(List.of("BrowserSecurity component installation failed", "The BrowserSecurity component could not be installed on the computers."),
                List.of(addOn.get("title"), addOn.get("content")));
        assertEquals(List.of("Host {0}", "Compliant computers"), List.of(messages().get("HOST_" + RUN).get("title"), messages().get("HOST_" + RUN).get("content")));
        HostServer.runSql("MERGE INTO UESParams (PARAM_NAME, PARAM_VALUE) VALUES ('meagent_prov_status_" + agent + "', '200');\n");
        assertEquals(List.of(false, true), List.of(messages().containsKey("BSP_ADDON_COMPONENT_INSTALLATION_FAILED"), messages().containsKey("HOST_" + RUN)));
        // without the add-on's agent the messages are still shown
        HostServer.runSql("UPDATE MeApplicationAgent SET APPLICATION_NAME = 'Gone' WHERE APPLICATION_AGENT_ID = " + agent + ";\n");
        int shown = TestServer.admin("GET", "/webclient/messages", null).statusCode();
        HostServer.runSql("UPDATE MeApplicationAgent SET APPLICATION_NAME = 'BrowserSecurity' WHERE APPLICATION_AGENT_ID = " + agent + ";\n");
        assertEquals(200, shown);
    }
}
