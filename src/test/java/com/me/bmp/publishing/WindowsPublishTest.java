package com.me.bmp.publishing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.bmp.TestServer;
import com.me.bmp.server.util.BSPMetaDataUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Windows profiles published through the REST API: the profile files and the payloads of each kind. */
class WindowsPublishTest {

    private static final String P = "/api/v1/bmp/profiles";
    private static final String U = String.valueOf(System.nanoTime());

    private static JSONObject call(int status, String method, String path, String body) throws Exception {
        HttpResponse<String> r = TestServer.admin(method, path, body);
        assertEquals(status, r.statusCode(), r.body());
        return r.body().isEmpty() ? new JSONObject() : new JSONObject(r.body());
    }

    private static long domain(String name) throws Exception {
        return call(200, "POST", "/api/v1/bmp/webdomains", "{\"webdomain\":\"" + name + "-" + U + ".example.com\"}").getLong("webdomain_id");
    }

    /** A web domain group holding the given domains. */
    private static long group(String name, long... domains) throws Exception {
        long id = call(200, "POST", "/api/v1/bmp/webdomain-groups", "{\"webdomain_group_name\":\"" + name + U + "\"}").getLong("webdomain_group_id");
        call(204, "POST", "/api/v1/bmp/webdomain-groups/" + id + "/webdomains", new JSONObject().put("webdomain_ids", domains).toString());
        return id;
    }

    /** A new Windows profile holding the payloads; answers its profile id. */
    private static long profile(String name, String... payloads) throws Exception {
        long id = call(200, "POST", P, "{\"profile_name\":\"" + name + U + "\",\"profile_type\":64002,\"platform_type\":1}").getLong("profile_id");
        for (String payload : payloads) {
            call(200, "POST", P + "/" + id + "/payloads", "{\"payloads\":" + payload + "}");
        }
        return id;
    }

    private static long collection(long profile) throws Exception {
        return call(200, "GET", P + "/" + profile, null).getLong("collection_id");
    }

    /** The command of the profile's file (collections.json or remove_collections.json). */
    private static JSONObject file(long collection, String name) throws Exception {
        String dir = BSPMetaDataUtil.getInstance().getCollnDirFullPath(CustomerInfoUtil.getInstance().getCustomerId(), collection);
        return new JSONObject(new String(Files.readAllBytes(Paths.get(dir, name))));
    }

    /** Publishes the profile; answers its payloads by type, each with its content and its header. */
    private static JSONObject publish(long profile) throws Exception {
        call(204, "POST", P + "/" + profile + "/publish", null);
        JSONObject payloads = new JSONObject();
        JSONArray content = file(collection(profile), "collections.json").getJSONObject("Command").getJSONObject("RequestData").optJSONArray("PayloadContent", new JSONArray());
        for (int i = 0; i < content.length(); i++) {
            payloads.put(content.getJSONObject(i).getString("PayloadType"), content.getJSONObject(i));
        }
        return payloads;
    }

    private static JSONObject content(JSONObject payloads, String type) {
        return payloads.getJSONObject(type).getJSONObject(type);
    }

    private static List<String> types(JSONArray payloads) {
        List<String> types = new ArrayList<>();
        for (int i = 0; i < payloads.length(); i++) {
            types.add(payloads.getJSONObject(i).getString("PayloadType"));
        }
        return types;
    }

    private static long insert(String sql, Object... args) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql, new String[] { "CONFIG_DATA_ID" })) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : -1;
            }
        }
    }

    @Test
    void publishWritesTheStoredPayloadsAndLeavesOutAKindWithoutRowsOrWhoseBuilderFails() throws Exception {
        long a = domain("pub-a");
        long b = domain("pub-b");
        long profile = profile("Publish",
                "{\"payload_type\":64000,\"home_page_location\":\"https://a.example.com\",\"site_id\":[" + a + "," + b + "]}",
                "{\"payload_type\":64052,\"enable_smart_screen\":1}",
                // the bypass list names a single domain where a group is expected: the builder fails
                "{\"payload_type\":64302,\"proxy_mode\":\"manual\",\"proxy_bypass_list\":" + a + "}",
                "{\"payload_type\":64121}");
        long collection = collection(profile);
        long bare = insert("INSERT INTO ConfigData (CONFIG_ID, LABEL, CONFIG_TYPE) VALUES (64053, 'IE_LOCKDOWN_PAYLOAD', 3)");
        insert("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", bare, collection);
        publish(profile);

        JSONObject install = file(collection, "collections.json");
        assertEquals("InstallProfile;Collection=" + collection, install.getString("CommandUUID"));
        assertEquals(1, install.getJSONObject("Command").getInt("Platform"));
        JSONObject data = install.getJSONObject("Command").getJSONObject("RequestData");
        assertEquals("Publish" + U, data.getString("PayloadDisplayName"));
        assertEquals("Payload:" + collection, data.getString("PayloadUUID"));
        JSONArray payloads = data.getJSONArray("PayloadContent");
        assertEquals(List.of("CHROME_HOMEPAGE_POLICY", "IE_SECURITY_PAYLOAD"), types(payloads));
        JSONObject home = payloads.getJSONObject(0);
        assertEquals(data.getString("PayloadIdentifier") + ".Chrome_Homepage_Policy", home.getString("PayloadIdentifier"));
        assertEquals(2, home.getJSONObject("CHROME_HOMEPAGE_POLICY").getJSONArray("RestoreOnStartupURLs").length());
        assertEquals("1", payloads.getJSONObject(1).getJSONObject("IE_SECURITY_PAYLOAD").getString("IESmartScreenEnabled"));

        // the remove command carries the same payloads with every value "-1"
        JSONObject remove = file(collection, "remove_collections.json");
        assertEquals("RemoveProfile;Collection=" + collection, remove.getString("CommandUUID"));
        JSONObject removed = remove.getJSONObject("Command").getJSONObject("RequestData").getJSONArray("PayloadContent").getJSONObject(0).getJSONObject("CHROME_HOMEPAGE_POLICY");
        assertEquals("-1", removed.getString("RestoreOnStartupURLs"));
        assertEquals("-1", removed.getString("HomepageLocation"));
    }

    @Test
    void chromeAndChromiumPayloadsCarryTheirPolicies() throws Exception {
        long a = domain("chrome-a");
        long sites = group("Chrome", a);
        long profile = profile("Chrome",
                "{\"payload_type\":64001,\"developer_tools_disabled\":1,\"incognito_mode_availability\":1,\"applicable_browsers\":[1]}",
                "{\"payload_type\":64005,\"url_blocklist\":" + sites + "}",
                "{\"payload_type\":64006,\"proxy_mode\":\"fixed_servers\",\"proxy_server\":\"proxy:8080\"}",
                "{\"payload_type\":64007,\"browser_signin\":1,\"consumer_account\":1,\"site_id\":[" + a + "]}",
                "{\"payload_type\":64008,\"ssl_min_version\":\"tls1.2\",\"cert_transparency_enforce_disable_legacy\":[\"sha256/A\"]}",
                "{\"payload_type\":64405,\"proxy_mode\":\"system\"}");
        JSONObject payloads = publish(profile);
        assertEquals("2", content(payloads, "CHROME_SECURITY_POLICY").getString("DeveloperToolsAvailability"));
        assertEquals(String.valueOf(sites), content(payloads, "CHROME_URL_ACCESS_POLICY").getString("URLBlocklist"));
        assertEquals("proxy:8080", content(payloads, "CHROME_PROXY_PAYLOAD").getString("ProxyServer"));
        assertEquals("chrome-a-" + U + ".example.com,consumer_accounts", content(payloads, "CHROME_USER_SIGN_IN_POLICY").getString("AllowedDomainsForApps"));
        assertEquals("sha256/A", content(payloads, "CHROME_LEGACY_POLICY").getJSONArray("CertificateTransparencyEnforcementDisabledForLegacyCas").getString(0));
        assertTrue(payloads.getJSONObject("CHROMIUM_PROXY_PAYLOAD").getString("PayloadIdentifier").endsWith(".chromium_proxy_policy"));
        assertEquals("system", content(payloads, "CHROMIUM_PROXY_PAYLOAD").getString("ProxyMode"));
        JSONObject data = file(collection(profile), "collections.json").getJSONObject("Command").getJSONObject("RequestData");
        assertEquals("[\"Chrome\"]", data.getJSONArray("PayloadBrowsers").toString());
    }

    @Test
    void edgePayloadsCarryTheirPolicies() throws Exception {
        long a = domain("edge-a");
        long sites = group("Edge", a);
        JSONObject payloads = publish(profile("Edge",
                "{\"payload_type\":64075,\"allow_flash\":0,\"allow_popups\":0,\"default_javascript_setting\":2}",
                "{\"payload_type\":64076,\"sync_disabled\":1}",
                "{\"payload_type\":64906,\"home_page_location\":\"https://edge.example.com\",\"site_id\":[" + a + "]}",
                "{\"payload_type\":64908,\"url_blocklist\":" + sites + "}",
                "{\"payload_type\":64909,\"ssl_min_version\":\"tls1.2\",\"site_id\":[" + sites + "]}"));
        assertEquals("No", content(payloads, "EDGE_CONTENT_PAYLOAD").getString("AllowPopups"));
        assertEquals("2", content(payloads, "EDGE_CONTENT_PAYLOAD").getString("EdgeDefaultPopupsSetting"));
        assertEquals("2", content(payloads, "EDGE_CONTENT_PAYLOAD").getString("AllowFlash"));
        assertEquals("2", content(payloads, "EDGE_CONTENT_PAYLOAD").getString("EdgeDefaultJavaScriptSetting"));
        assertEquals("1", content(payloads, "EDGE_SECURITY_PAYLOAD").getString("EdgeSyncDisabled"));
        assertEquals("edge-a-" + U + ".example.com", content(payloads, "CHROMIUM_EDGE_HOMEPAGE_POLICY").getJSONArray("EdgeRestoreOnStartupURLs").getString(0));
        assertEquals(String.valueOf(sites), content(payloads, "CHROMIUM_EDGE_URL_ACCESS_POLICY").getString("EdgeURLBlocklist"));
        // a linked site group is sent by its id
        assertEquals(String.valueOf(sites), content(payloads, "CHROMIUM_EDGE_LEGACY_POLICY").getString("EdgeLegacySameSiteCookieBehaviorEnabledForDomainList"));
    }

    @Test
    void firefoxPayloadsCarryTheirPolicies() throws Exception {
        long a = domain("ff-a");
        long b = domain("ff-b");
        long sites = group("Firefox", a, b);
        JSONObject payloads = publish(profile("Firefox",
                "{\"payload_type\":64300,\"url_blocklist\":" + sites + "}",
                "{\"payload_type\":64301,\"home_page_location\":\"https://ff.example.com\"}",
                "{\"payload_type\":64302,\"proxy_mode\":\"manual\",\"proxy_server\":\"proxy:3128\",\"proxy_bypass_list\":" + sites + "}",
                "{\"payload_type\":64303,\"ff_block_about_config\":1}",
                "{\"payload_type\":64306,\"ssl_min_version\":\"tls1.3\"}",
                "{\"payload_type\":64307,\"ff_disable_firefox_accounts\":1,\"site_id\":[" + b + "]}"));
        assertEquals(String.valueOf(sites), content(payloads, "FIREFOX_URL_ACCESS_POLICY").getString("FFWebsiteFilterBlock"));
        assertEquals("https://ff.example.com", content(payloads, "FIREFOX_HOMEPAGE_POLICY").getString("FFHomePage"));
        assertEquals(2, content(payloads, "FIREFOX_PROXY_PAYLOAD").getString("FFProxyBypassList").split(",").length);
        assertEquals("1", content(payloads, "FIREFOX_CONTROLPANEL_PAYLOAD").getString("FFBlockAboutConfig"));
        assertEquals("tls1.3", content(payloads, "FIREFOX_LEGACY_POLICY").getString("FFSSLVersionMin"));
        assertEquals("ff-b-" + U + ".example.com", content(payloads, "FIREFOX_SIGN_IN_POLICY").getString("FFAllowedDomainsForApps"));
    }

    @Test
    void internetExplorerPayloadsCarryTheirPolicies() throws Exception {
        long sites = group("IE", domain("ie-a"));
        JSONObject payloads = publish(profile("IE",
                "{\"payload_type\":64051,\"trusted_sites\":" + sites + ",\"internet_security_level\":3}",
                "{\"payload_type\":64053,\"disable_changing_home_page\":1}",
                "{\"payload_type\":64055,\"activex_filtering\":0}",
                "{\"payload_type\":64700,\"autocomplete_forms\":0}"));
        assertEquals(String.valueOf(sites), content(payloads, "IE_ZONES_PAYLOAD").getString("IETrustedZoneSites"));
        assertEquals("3", content(payloads, "IE_ZONES_PAYLOAD").getString("IEInternetZoneSecurityLevel"));
        assertEquals("1", content(payloads, "IE_LOCKDOWN_PAYLOAD").getString("IEDisableChangingHomePage"));
        assertTrue(payloads.getJSONObject("IE_ADDON_PAYLOAD").getString("PayloadIdentifier").endsWith(".ie_addon_payloadS"));
        assertTrue(new JSONObject("{\"IEActiveXFiltering\":\"0\"}").similar(content(payloads, "IE_ADDON_PAYLOAD")));
        assertEquals("0", content(payloads, "IE_AUTOCOMPLETE_PAYLOAD").getString("IEAutoCompleteForms"));
    }

    @Test
    void payloadsForEveryBrowserCarryTheirPoliciesAndTheManagedBrowsersChooseTheCommands() throws Exception {
        long a = domain("guard-a");
        long profile = profile("Every browser",
                "{\"payload_type\":64200,\"download_restriction\":2}",
                "{\"payload_type\":64201,\"printing_enabled\":0}",
                "{\"payload_type\":64900,\"default_browser\":5,\"lock_default_browser\":1}",
                "{\"payload_type\":64151,\"allow_application_guard\":1,\"site_id\":[" + a + "]}",
                "{\"payload_type\":64960,\"allowed_browsers\":\"1, 5\",\"block_unmanaged_browsers\":1,\"custom_message\":\"Use Edge\"}");
        JSONObject payloads = publish(profile);
        assertEquals("2", content(payloads, "THREAT_PREVENTION_PAYLOAD").getString("DownloadRestrictions"));
        assertEquals("0", content(payloads, "DATA_LEAKAGE_PAYLOAD").getString("PrintingEnabled"));
        assertTrue(new JSONObject("{\"LockDefaultBrowser\":\"1\",\"DefaultBrowser\":\"5\"}").similar(content(payloads, "DEFAULT_BROWSER_PAYLOAD")));
        JSONObject guard = content(payloads, "APPLICATION_GAURD_PAYLOAD");
        assertEquals("1", guard.getString("AllowWindowsDefenderApplicationGuard"));
        assertEquals("guard-a-" + U + ".example.com", guard.getJSONArray("EnterpriseSites").getString(0));
        JSONObject managed = content(payloads, "MANAGED_BROWSER_PAYLOAD");
        assertEquals("[1,5]", managed.getJSONArray("allowed_browsers").toString());
        assertEquals("Use Edge", managed.getString("custom_message"));
        assertEquals("InstallBlockExe;Collection=" + collection(profile), file(collection(profile), "collections.json").getString("CommandUUID"));
        assertEquals("RemoveBlockExe", file(collection(profile), "remove_collections.json").getJSONObject("Command").getString("RequestType"));
    }

    @Test
    void filterPayloadsChooseTheirCommandsTheLastOneWinning() throws Exception {
        long sites = group("Filter", domain("filter-a"));
        String urlFilter = "{\"payload_type\":64950,\"custom_message\":\"Blocked\",\"rules_json\":{\"rule_execution_order\":\"(RULE_1)\",\"rule_1\":{\"rule_type\":2,\"enable\":1,\"rule_value\":\"" + sites + "\"}}}";
        long web = profile("Web filter", urlFilter);
        JSONObject filter = content(publish(web), "URL_FILTER_PAYLOAD");
        assertEquals("Blocked", filter.getString("custom_message"));
        assertEquals("(RULE_1)", filter.getJSONObject("rules_json").getString("rule_execution_order"));
        assertEquals("InstallWebFilter;Collection=" + collection(web), file(collection(web), "collections.json").getString("CommandUUID"));
        assertEquals("RemoveWebFilter;Collection=" + collection(web), file(collection(web), "remove_collections.json").getString("CommandUUID"));

        long both = profile("Both filters", urlFilter, "{\"payload_type\":64800,\"whitelisted\":1,\"rules_json\":{\"rule_execution_order\":\"(RULE_1)\",\"rule_1\":{\"rule_type\":4,\"enable\":1,\"greater\":1,\"rule_value\":\"1024\"}}}");
        assertEquals("1", content(publish(both), "CONTENT_RESTRICTION_PAYLOAD").getString("whitelist"));
        assertEquals("InstallDownloadsFilter;Collection=" + collection(both), file(collection(both), "collections.json").getString("CommandUUID"));
    }

    @Test
    void bookmarksAreSavedReadPublishedCopiedAndReplaced() throws Exception {
        long a = domain("bm-a");
        long b = domain("bm-b");
        String bookmarks = "[{\"name\":\"A\",\"site_id\":" + a + "},{\"name\":\"Work\",\"children\":[{\"name\":\"B\",\"site_id\":" + b + "}]}]";
        long profile = profile("Bookmarks", "{\"payload_type\":64600,\"top_level_name\":\"Corp\",\"bookmark_bar_enabled\":1,\"bookmarks\":" + bookmarks + "}",
                "{\"payload_type\":64904,\"bookmarks\":[{\"name\":\"B\",\"site_id\":" + b + "}]}");
        assertEquals("Site not found", call(404, "POST", P + "/" + profile + "/payloads", "{\"payloads\":{\"payload_type\":64408,\"bookmarks\":[{\"name\":\"X\",\"site_id\":987654321}]}}").getString("error_description"));
        JSONObject payloads = publish(profile);
        JSONArray managed = new JSONArray(content(payloads, "BOOKMARK_MANAGEMENT_PAYLOAD").getString("ManagedBookmarks"));
        assertEquals("Corp", managed.getJSONObject(0).getString("toplevel_name"));
        assertEquals("bm-a-" + U + ".example.com", managed.getJSONObject(1).getString("url"));
        assertEquals("bm-b-" + U + ".example.com", managed.getJSONObject(2).getJSONArray("children").getJSONObject(0).getString("url"));
        assertEquals("1", content(payloads, "BOOKMARK_MANAGEMENT_PAYLOAD").getString("BookmarkBarEnabled"));
        assertEquals(1, new JSONArray(content(payloads, "CHROMIUM_EDGE_BOOKMARK_MANAGEMENT_PAYLOAD").getString("EdgeManagedBookmarks")).length());
        assertEquals("-1", content(payloads, "CHROMIUM_EDGE_BOOKMARK_MANAGEMENT_PAYLOAD").getString("EdgeBookmarkBarEnabled"));

        // a new version starts with the same bookmarks, which a change then replaces
        JSONObject copy = call(200, "POST", P + "/" + profile + "/clone", null).getJSONArray("payloads").getJSONObject(0);
        assertEquals("BOOKMARK_MANAGEMENT_PAYLOAD", copy.getString("config_name"));
        assertEquals("B", copy.getJSONArray("bookmarks").getJSONObject(1).getJSONArray("children").getJSONObject(0).getString("name"));
        JSONObject changed = call(200, "PUT", P + "/" + profile + "/payloads/" + copy.getLong("payload_id"), "{\"payloads\":{\"bookmark_bar_enabled\":0,\"bookmarks\":[{\"name\":\"Only\",\"site_id\":" + b + "}]}}")
                .getJSONArray("payloads").getJSONObject(0);
        assertEquals("0", changed.getString("bookmark_bar_enabled"));
        assertTrue(new JSONArray("[{\"site_id\":\"" + b + "\",\"name\":\"Only\"}]").similar(changed.getJSONArray("bookmarks")));
    }

    @Test
    void aDisassociatedComputerGetsTheRemovePayload() throws Exception {
        long computer = TestServer.addComputer("remove-" + U, 1);
        long profile = profile("Remove", "{\"payload_type\":64960,\"allowed_browsers\":\"5\",\"block_unmanaged_browsers\":1}",
                "{\"payload_type\":64900,\"default_browser\":5}");
        publish(profile);
        long collection = collection(profile);
        call(204, "POST", P + "/devices", "{\"profile_ids\":[" + profile + "],\"device_ids\":[" + computer + "]}");
        assertEquals("InstallBlockExe;Collection=" + collection, agent(computer, null).getString("CommandUUID"));
        agent(computer, "InstallBlockExe;Collection=" + collection);
        call(204, "DELETE", P + "/devices", "{\"profile_ids\":[" + profile + "],\"device_ids\":[" + computer + "]}");
        JSONObject remove = agent(computer, null);
        assertEquals("RemoveBlockExe;Collection=" + collection, remove.getString("CommandUUID"));
        JSONArray payloads = remove.getJSONObject("Command").getJSONObject("RequestData").getJSONArray("PayloadContent");
        assertTrue(new JSONObject("{\"allowed_browsers\":\"-1\",\"block_unmanaged_browsers\":\"-1\"}").similar(payloads.getJSONObject(0).getJSONObject("MANAGED_BROWSER_PAYLOAD")));
        assertEquals("-1", payloads.getJSONObject(1).getJSONObject("DEFAULT_BROWSER_PAYLOAD").getString("DefaultBrowser"));
    }

    /**
     * The command the computer's agent gets after acknowledging the one named; without one it asks
     * again for up to 5 s (commands are handed to computers on the server's own threads).
     */
    private static JSONObject agent(long computer, String acknowledged) throws Exception {
        JSONObject request = new JSONObject().put("RESOURCE_ID", computer);
        if (acknowledged != null) {
            request.put("CommandUUID", acknowledged).put("Status", "Acknowledged");
        }
        JSONObject next = new JSONObject(TestServer.send("POST", "/agent/bsp/command", request.toString(), null, null).body());
        return next.has("CommandUUID") || acknowledged != null ? next : waitForCommand(computer);
    }

    private static JSONObject waitForCommand(long computer) throws Exception {
        JSONObject next = new JSONObject();
        for (int i = 0; i < 50 && !next.has("CommandUUID"); i++) {
            Thread.sleep(100);
            next = new JSONObject(TestServer.send("POST", "/agent/bsp/command", "{\"RESOURCE_ID\":" + computer + "}", null, null).body());
        }
        return next;
    }
}
