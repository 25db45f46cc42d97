package com.me.bmp.profiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.bmp.TestServer;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.group.GroupFacade;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Browser policy profiles through the REST API, the host's custom group events and GroupFacade. */
class ProfilesTest {

    private static final String P = "/api/v1/bmp/profiles";
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";

    private static String unique(String name) {
        return name + "-" + System.nanoTime();
    }

    private static JSONObject call(int status, String method, String path, String body) throws Exception {
        HttpResponse<String> r = TestServer.admin(method, path, body);
        assertEquals(status, r.statusCode(), r.body());
        return r.body().isEmpty() ? new JSONObject() : new JSONObject(r.body());
    }

    private static long createProfile(String name, int platform) throws Exception {
        return call(200, "POST", P, new JSONObject().put("profile_name", name).put("profile_type", 64002).put("platform_type", platform).toString()).getLong("profile_id");
    }

    private static long addPayload(long profile, String payload) throws Exception {
        return call(200, "POST", P + "/" + profile + "/payloads", "{\"payloads\":" + payload + "}").getJSONArray("payloads").getJSONObject(0).getLong("payload_id");
    }

    private static long webDomain(String name) throws Exception {
        return call(200, "POST", "/api/v1/bmp/webdomains", new JSONObject().put("webdomain", name).toString()).getLong("webdomain_id");
    }

    /** A published profile with one home page payload. */
    private static long publishedProfile(String name) throws Exception {
        long profile = createProfile(unique(name), 1);
        addPayload(profile, "{\"payload_type\":64000,\"home_page_location\":\"https://intra.example.com\"}");
        call(204, "POST", P + "/" + profile + "/publish", null);
        return profile;
    }

    private static long query(String sql, Object... args) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    private static long commandsAssigned(long resource, long collection, String type) throws Exception {
        return query("SELECT COUNT(*) FROM MdCommandsToDevice d JOIN MdCollectionCommand c ON c.COMMAND_ID = d.COMMAND_ID JOIN MdCommands m ON m.COMMAND_ID = d.COMMAND_ID"
                + " WHERE d.RESOURCE_ID = ? AND c.COLLECTION_ID = ? AND m.COMMAND_TYPE = ?", resource, collection, type);
    }

    private static long targeted(long resource, long profile) throws Exception {
        return query("SELECT COUNT(*) FROM RecentProfileForResource r JOIN CollnToResources c ON c.COLLECTION_ID = r.COLLECTION_ID AND c.RESOURCE_ID = r.RESOURCE_ID"
                + " WHERE r.RESOURCE_ID = ? AND r.PROFILE_ID = ? AND r.MARKED_FOR_DELETE = FALSE", resource, profile);
    }

    /** A custom group of the host (category 1 static, 2 user group) with its members; answers its id. */
    private static long addGroup(String name, int category, long... members) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DB_ADDED_TIME, DB_UPDATED_TIME) VALUES (?, 101, ?, ?, 0)", new String[] { "RESOURCE_ID" })) {
            ps.setString(1, name);
            ps.setLong(2, CustomerInfoUtil.getInstance().getCustomerId());
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                long id = keys.getLong(1);
                StringBuilder sql = new StringBuilder("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (" + id + ", 1, " + category + ");\n"
                        + "INSERT INTO CustomGroupExtn (RESOURCE_ID, CREATED_BY) SELECT " + id + ", USER_ID FROM AaaUser WHERE FIRST_NAME = 'admin';\n");
                for (long member : members) {
                    sql.append("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (").append(id).append(", ").append(member).append(");\n");
                }
                com.me.devicemanagement.onpremise.start.HostServer.runSql(sql.toString());
                return id;
            }
        }
    }

    @Test
    void profilesAreCreatedListedReadAndModifiedAndAMissingOneIsNotFound() throws Exception {
        String prefix = unique("List");
        long windows = createProfile(prefix + "-win", 1);
        long mac = createProfile(prefix + "-mac", 2);
        JSONObject list = call(200, "GET", P + "?search=" + prefix + "&limit=1", null);
        assertEquals("2", list.getJSONObject("paging").getString("total"));
        assertEquals(String.valueOf(windows), list.getJSONArray("profiles").getJSONObject(0).getString("profileid"));
        assertEquals(1, call(200, "GET", P + "?search=" + prefix + "&platform_type=2", null).getJSONArray("profiles").length());
        call(204, "PUT", P + "/" + mac, "{\"profile_name\":\"" + prefix + "-renamed\",\"profile_description\":\"for Macs\"}");
        JSONObject read = call(200, "GET", P + "/" + mac, null);
        assertEquals(prefix + "-renamed", read.getString("profile_name"));
        assertEquals("for Macs", read.getString("profile_description"));
        assertEquals("2", read.getString("platform_type"));
        assertEquals("--", read.getString("latest_published_version"));
        JSONObject missing = call(404, "GET", P + "/987654321", null);
        assertEquals("IAM0003", missing.getString("error_code"));
        assertEquals("The requested resource is not found", missing.getString("error_description"));
        call(404, "PUT", P + "/987654321", "{\"profile_name\":\"" + prefix + "-missing\"}");
        assertEquals("Profile name is required", call(400, "POST", P, "{\"profile_type\":64002}").getString("error_description"));
    }

    @Test
    void payloadsOfEachFormBeanAreAddedChangedAndRemoved() throws Exception {
        long site1 = webDomain(unique("a") + ".example.com");
        long site2 = webDomain(unique("b") + ".example.com");
        long profile = createProfile(unique("Payloads"), 1);
        String path = P + "/" + profile + "/payloads/";
        long home = addPayload(profile, "{\"payload_type\":64000,\"home_page_location\":\"https://intra.example.com\",\"site_id\":[" + site1 + "," + site2 + "]}");
        long signIn = addPayload(profile, "{\"payload_type\":64007,\"browser_signin\":1,\"site_id\":[" + site1 + "]}");
        long legacy = addPayload(profile, "{\"payload_type\":64008,\"ssl_min_version\":\"tls1.2\",\"cert_transparency_enforce_disable_legacy\":[\"sha256/A\",\"sha256/B\"]}");
        addPayload(profile, "{\"payload_type\":64001,\"incognito_mode_availability\":1}");
        addPayload(profile, "{\"payload_type\":64800,\"whitelisted\":1,\"rules_json\":{\"rule_execution_order\":\"(RULE_1)\",\"rule_1\":{\"rule_type\":4,\"enable\":1,\"greater\":1,\"rule_value\":\"1024\"}},\"exclude_rules_json\":{\"sites\":[" + site2 + "]}}");
        addPayload(profile, "{\"payload_type\":64151,\"allow_application_guard\":1,\"site_id\":[" + site1 + "]}");
        long file = uploadPng();
        long filter = addPayload(profile, "{\"payload_type\":64950,\"custom_logo_path\":" + file + ",\"rules_json\":{\"rule_execution_order\":\"(RULE_1 & RULE_2)\","
                + "\"rule_1\":{\"rule_type\":2,\"enable\":1,\"range\":1,\"rule_value\":[" + site1 + "," + site2 + "]},\"rule_2\":{\"rule_type\":1,\"enable\":1,\"range\":1,\"rule_value\":[\"09:00\",\"17:00\"]}}}");

        JSONObject changed = call(200, "PUT", path + home, "{\"payloads\":{\"home_page_location\":\"https://portal.example.com\",\"site_id\":[" + site2 + "]}}").getJSONArray("payloads").getJSONObject(0);
        assertEquals("https://portal.example.com", changed.getString("home_page_location"));
        assertEquals(1, changed.getJSONArray("sites").length());
        assertEquals(String.valueOf(site2), changed.getJSONArray("sites").getJSONObject(0).getString("id"));
        JSONObject list = call(200, "PUT", path + legacy, "{\"payloads\":{\"cert_transparency_enforce_disable_legacy\":[\"sha256/C\"]}}").getJSONArray("payloads").getJSONObject(0);
        assertEquals(new JSONArray("[\"sha256/C\"]").toString(), list.getJSONArray("cert_transparency_enforce_disable_legacy").toString());
        assertEquals("tls1.2", list.getString("ssl_min_version"));
        call(204, "DELETE", path + signIn, null);

        List<String> kinds = new ArrayList<>();
        JSONArray payloads = call(200, "GET", P + "/" + profile, null).getJSONArray("payloads");
        for (int i = 0; i < payloads.length(); i++) {
            kinds.add(payloads.getJSONObject(i).getString("config_name"));
            if (payloads.getJSONObject(i).getLong("payload_id") == filter) {
                JSONObject rules = payloads.getJSONObject(i).getJSONObject("rules_json");
                assertEquals("(rule_1 & rule_2)", rules.getString("rule_execution_order"));
                assertEquals(2, rules.getJSONObject("rule_1").getJSONObject("rule_value").getJSONArray("sites").length());
            }
        }
        assertEquals(List.of("CHROME_HOMEPAGE_POLICY", "CHROME_LEGACY_POLICY", "CHROME_SECURITY_POLICY", "CONTENT_RESTRICTION_PAYLOAD", "APPLICATION_GAURD_PAYLOAD", "URL_FILTER_PAYLOAD"), kinds);
        HttpResponse<byte[]> logo = HttpClient.newHttpClient().send(admin(P + "/" + file + "/custom_logo").build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, logo.statusCode());
        assertEquals((byte) 0x89, logo.body()[0]);
        call(404, "GET", P + "/987654321/custom_logo", null);

        assertEquals("The profile already has a APPLICATION_GAURD_PAYLOAD payload",
                call(409, "POST", P + "/" + profile + "/payloads", "{\"payloads\":{\"payload_type\":64151,\"site_id\":[]}}").getString("error_description"));
        assertEquals("Payload not found", call(404, "DELETE", path + 987654321, null).getString("error_description"));
        // a payload is changed and removed only through its own profile
        long other = createProfile(unique("Other"), 1);
        long otherHome = addPayload(other, "{\"payload_type\":64000,\"home_page_location\":\"https://other.example.com\"}");
        call(404, "PUT", P + "/" + other + "/payloads/" + home, "{\"payloads\":{\"home_page_location\":\"https://other.example.com\"}}");
        call(404, "DELETE", P + "/" + other + "/payloads/" + home, null);
        assertEquals(otherHome, call(200, "GET", P + "/" + other, null).getJSONArray("payloads").getJSONObject(0).getLong("payload_id"));
        // a published profile's payloads are not changed
        call(204, "POST", P + "/" + profile + "/publish", null);
        assertEquals("The policy cannot be modified", call(409, "PUT", path + home, "{\"payloads\":{\"home_page_location\":\"https://other.example.com\"}}").getString("error_description"));
    }

    private static HttpRequest.Builder admin(String path) throws Exception {
        return HttpRequest.newBuilder(URI.create(TestServer.url(path))).header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
    }

    private static long uploadPng() throws Exception {
        HttpResponse<String> r = HttpClient.newHttpClient().send(admin("/emsapi/files?file_name=logo.png&module=BrowserManager")
                .POST(HttpRequest.BodyPublishers.ofByteArray(Base64.getDecoder().decode(PNG))).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), r.body());
        return new JSONObject(r.body()).getLong("file_id");
    }

    @Test
    void profilesAreClonedTrashedRestoredUpgradedAndDeleted() throws Exception {
        String draftName = unique("Draft");
        long draft = createProfile(draftName, 1);
        assertEquals("Cannot clone unpublished profile.", call(409, "POST", P + "/" + draft + "/clone", null).getString("error_description"));
        long profile = publishedProfile("Clone");
        JSONObject clone = call(200, "POST", P + "/" + profile + "/clone", null);
        assertEquals("2", clone.getString("latest_version"));
        assertEquals("1", clone.getString("latest_published_version"));
        assertEquals("CHROME_HOMEPAGE_POLICY", clone.getJSONArray("payloads").getJSONObject(0).getString("config_name"));
        JSONObject summary = call(200, "GET", P + "/" + profile + "/summary", null);
        assertFalse(summary.getBoolean("is_published"));
        assertEquals("2", summary.getString("latest_version"));
        call(204, "POST", P + "/" + profile + "/upgrade", null);

        call(204, "POST", P + "/" + draft + "/trash", null);
        call(404, "POST", P + "/987654321/trash", null);
        assertEquals(String.valueOf(draft), call(200, "GET", P + "?trash=true&search=" + draftName, null).getJSONArray("profiles").getJSONObject(0).getString("profileid"));
        assertEquals(0, call(200, "GET", P + "?search=" + draftName, null).getJSONArray("profiles").length());
        call(404, "POST", P + "/" + draft + "/payloads", "{\"payloads\":{\"payload_type\":64000}}");
        call(204, "DELETE", P + "/" + draft + "/trash", null);
        call(404, "DELETE", P + "/" + draft + "/trash", null);
        call(204, "DELETE", P + "/" + draft, null);
        call(404, "GET", P + "/" + draft, null);
        call(404, "GET", P + "/" + draft + "/summary", null);
    }

    @Test
    void publishRecordsTheCollectionWithItsInstallAndRemoveCommands() throws Exception {
        long profile = publishedProfile("Publish");
        long collection = query("SELECT COLLECTION_ID FROM RecentPubProfileToColln WHERE PROFILE_ID = ?", profile);
        assertEquals(110, query("SELECT PROFILE_COLLECTION_STATUS FROM CollectionStatus WHERE COLLECTION_ID = ?", collection));
        assertEquals(1, query("SELECT COUNT(*) FROM MdCollectionCommand c JOIN MdCommands m ON m.COMMAND_ID = c.COMMAND_ID WHERE c.COLLECTION_ID = ? AND m.COMMAND_TYPE = 'InstallProfile' AND m.COMMAND_UUID = ?",
                collection, "InstallProfile;Collection=" + collection));
        assertEquals(1, query("SELECT COUNT(*) FROM MdCollectionCommand c JOIN MdCommands m ON m.COMMAND_ID = c.COMMAND_ID WHERE c.COLLECTION_ID = ? AND m.COMMAND_TYPE = 'RemoveProfile' AND m.COMMAND_UUID = ?",
                collection, "RemoveProfile;Collection=" + collection));
        assertTrue(call(200, "GET", P + "/" + profile + "/summary", null).getBoolean("is_published"));
        assertEquals("Profile already published.", call(409, "POST", P + "/" + profile + "/publish", null).getString("error_description"));
    }

    @Test
    void devicesGetTheInstallCommandOnAssociationAndTheRemoveCommandOnDisassociation() throws Exception {
        long a = TestServer.addComputer(unique("pc"), 1);
        long b = TestServer.addComputer(unique("pc"), 1);
        long profile = publishedProfile("Devices");
        long collection = query("SELECT COLLECTION_ID FROM RecentPubProfileToColln WHERE PROFILE_ID = ?", profile);
        call(204, "POST", P + "/devices", "{\"profile_ids\":[" + profile + "],\"device_ids\":[" + a + "," + b + "]}");
        waitFor(() -> commandsAssigned(a, collection, "InstallProfile") == 1 && commandsAssigned(b, collection, "InstallProfile") == 1);
        assertEquals(1, targeted(a, profile));
        assertEquals("2", call(200, "GET", P + "/" + profile + "/summary", null).getString("associated_devices"));

        long draft = createProfile(unique("Draft"), 1);
        assertEquals("Profile is not published.", call(409, "POST", P + "/devices", "{\"profile_ids\":[" + draft + "],\"device_ids\":[" + a + "]}").getString("error_description"));

        // a applied the profile (as its agent reports); b never did, so it loses the profile without a command
        com.me.devicemanagement.onpremise.start.HostServer.runSql("UPDATE CollnToResources SET STATUS = 6 WHERE RESOURCE_ID = " + a + ";\n");
        call(204, "DELETE", P + "/devices", "{\"profile_ids\":[" + profile + "],\"device_ids\":[" + a + "]}");
        waitFor(() -> commandsAssigned(a, collection, "RemoveProfile") == 1);
        assertEquals(0, commandsAssigned(a, collection, "InstallProfile"));
        call(204, "DELETE", P + "/devices", "{\"profile_ids\":[" + profile + "],\"device_ids\":[" + b + "]}");
        waitFor(() -> query("SELECT COUNT(*) FROM RecentProfileForResource WHERE RESOURCE_ID = ?", b) == 0);
        assertEquals(0, commandsAssigned(b, collection, "InstallProfile") + commandsAssigned(b, collection, "RemoveProfile"));
    }

    @Test
    void aGroupsMembersAndItsNewMembersGetTheGroupsProfiles() throws Exception {
        long member = TestServer.addComputer(unique("pc"), 1);
        long joiner = TestServer.addComputer(unique("pc"), 1);
        long mac = TestServer.addComputer(unique("mac"), 2);
        long group = addGroup(unique("Sales"), 1, member);
        long profile = publishedProfile("Groups");
        call(204, "POST", P + "/groups", "{\"profile_ids\":[" + profile + "],\"group_ids\":[" + group + "]}");
        waitFor(() -> targeted(member, profile) == 1);
        assertEquals("Group ID not found", call(404, "POST", P + "/groups", "{\"profile_ids\":[" + profile + "],\"group_ids\":[987654321]}").getString("error_description"));

        call(204, "POST", "/host/customgroups/" + group + "/members", "{\"add\":[" + joiner + "," + mac + "]}");
        waitFor(() -> targeted(joiner, profile) == 1);
        assertEquals(0, targeted(mac, profile));
        call(204, "POST", "/host/customgroups/" + group + "/members", "{\"remove\":[" + joiner + "]}");
        waitFor(() -> targeted(joiner, profile) == 0);
        assertEquals(1, targeted(member, profile));
    }

    @Test
    void groupSummaryAnswersFromTheSchema() throws Exception {
        long group = addGroup(unique("Support"), 1, TestServer.addComputer(unique("pc"), 1), TestServer.addComputer(unique("pc"), 1));
        String name = unique("Users");
        long users = addGroup(name, 2);
        JSONObject summary = new GroupFacade().getGroupSummary(new JSONObject().put("group_id", group)).getJSONObject("group_summary");
        assertEquals(2, ((Number) summary.get("device_count")).intValue());
        assertEquals("admin", summary.getString("created_by"));
        JSONObject userGroup = new GroupFacade().getGroupSummary(new JSONObject().put("group_id", users)).getJSONObject("group_summary");
        assertEquals("NA", userGroup.getString("device_count"));
        assertEquals(name, userGroup.getString("group_name"));
        APIException missing = assertThrows(APIException.class, () -> new GroupFacade().getGroupSummary(new JSONObject().put("group_id", 987654321L)));
        assertEquals(404, missing.getHttpStatus().getStatusCode());
    }
}
