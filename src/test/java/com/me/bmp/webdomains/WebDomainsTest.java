package com.me.bmp.webdomains;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.bmp.TestServer;
import com.me.bmp.domain.engine.PublicSuffixList;
import com.me.bmp.server.util.BSPMetaDataUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebDomainsTest {

    private static final String U = Long.toString(System.nanoTime(), 36);

    @BeforeAll
    static void start() throws Exception {
        TestServer.get();
    }

    static JSONObject call(String method, String path, String body, int status) throws Exception {
        HttpResponse<String> r = TestServer.admin(method, "/api/v1/bmp/" + path, body);
        assertEquals(status, r.statusCode(), r.body());
        return r.body().isEmpty() ? new JSONObject() : new JSONObject(r.body());
    }

    static String addDomain(String domain) throws Exception {
        return call("POST", "webdomains", new JSONObject().put("webdomain", domain).toString(), 200).getString("webdomain_id");
    }

    @Test
    void addedDomainsAreAnsweredByLevelAndListedWithPagingAndSearch() throws Exception {
        String q = "q" + U;
        JSONObject full = call("POST", "webdomains", "{\"webdomain\":\"https://www." + q + ".org:8443/a/b?x=1\"}", 200);
        assertEquals("https://www." + q + ".org:8443/a/b?x=1", full.getString("url"));
        assertEquals("a/b", full.getString("url_path"));
        assertEquals("*." + q + ".co.uk", call("POST", "webdomains", "{\"webdomain\":\"*." + q + ".co.uk\"}", 200).getString("url"));
        String sub = "{\"webdomain\":\"mail." + q + ".org\",\"type\":4}";
        JSONObject mail = call("POST", "webdomains", sub, 200);
        assertEquals("mail." + q + ".org", mail.getString("url"));
        // The same domain again is the row already stored.
        assertEquals(mail.getString("webdomain_id"), call("POST", "webdomains", sub, 200).getString("webdomain_id"));

        // Domains and subdomains: q.org, www.q.org, q.co.uk, mail.q.org.
        JSONObject page = call("GET", "webdomains?type=14&search_bsp=" + q + "&limit=3&page=1", null, 200);
        assertEquals("4", page.getJSONObject("paging").getString("total"));
        assertEquals(3, page.getJSONArray("webdomains").length());
        assertEquals(1, call("GET", "webdomains?type=14&search_bsp=" + q + "&limit=3&page=2", null, 200).getJSONArray("webdomains").length());
        // A "*." search asks for domains only, shown in their wildcard form.
        JSONArray domains = call("GET", "webdomains?search_bsp=*." + q, null, 200).getJSONArray("webdomains");
        assertEquals(2, domains.length());
        assertEquals("*." + q + ".co.uk", domains.getJSONObject(0).getString("url"));
        assertEquals("GENERIC0005", call("POST", "webdomains", "{\"url\":\"x.example.org\"}", 500).getString("error_code"));
    }

    @Test
    void fullUrlsAreListedUnderTheirHostsCustomer() throws Exception {
        String id = addDomain("http://list-" + U + ".example.net:8080/p");
        JSONArray full = call("GET", "webdomains?type=8&limit=1000", null, 200).getJSONArray("webdomains");
        boolean found = false;
        for (int i = 0; i < full.length(); i++) {
            JSONObject d = full.getJSONObject(i);
            if (d.getString("webdomain_id").equals(id)) {
                found = true;
                assertEquals("http://list-" + U + ".example.net:8080/p", d.getString("url"));
            }
        }
        assertTrue(found, full.toString());
    }

    @Test
    void groupsAreCreatedListedModifiedFilledAndDeleted() throws Exception {
        String a = addDomain("https://a-" + U + ".example.com/x");
        String b = addDomain("*.b-" + U + ".com");
        JSONObject group = call("POST", "webdomain-groups", "{\"webdomain_group_name\":\"Grp-" + U + "\",\"description\":\"d\"}", 200);
        String id = group.getString("webdomain_group_id");
        assertEquals("Grp-" + U, call("GET", "webdomain-groups?search=grp-" + U, null, 200).getJSONArray("webdomain-groups").getJSONObject(0).getString("webdomain_group_name"));
        assertEquals("400", call("POST", "webdomain-groups", "{\"webdomain_group_name\":\"Grp-" + U + "\"}", 400).getString("error_code"));

        call("POST", "webdomain-groups/" + id + "/webdomains", "{\"webdomain_ids\":[" + a + "," + b + "]}", 204);
        JSONObject read = call("PUT", "webdomain-groups/" + id, "{\"webdomain_group_name\":\"Grp2-" + U + "\"}", 200);
        assertEquals("Grp2-" + U, read.getString("webdomain_group_name"));
        assertEquals(2, read.getJSONArray("available_webdomains").length());
        // The group's file for the agents lists its members.
        String file = BSPMetaDataUtil.getInstance().getClientDataDir(CustomerInfoUtil.getInstance().getCustomerId()) + "/sites/" + id + ".json";
        assertEquals(2, new JSONObject(new String(Files.readAllBytes(Paths.get(file)))).getJSONArray("webdomains").length());

        // An unknown site is refused and the members stay as they were.
        assertEquals("Sites not found", call("POST", "webdomain-groups/" + id + "/webdomains", "{\"webdomain_ids\":[" + a + ",987654321]}", 404).getString("error_description"));
        assertEquals(2, call("GET", "webdomain-groups/" + id, null, 200).getJSONArray("available_webdomains").length());

        call("DELETE", "webdomain-groups/" + id, null, 204);
        assertEquals("Group not found", call("GET", "webdomain-groups/" + id, null, 404).getString("error_description"));
        assertEquals("Group not found", call("DELETE", "webdomain-groups/" + id, null, 404).getString("error_description"));
    }

    @Test
    void changingAGroupWakesTheDevicesWhoseProfileRuleUsesIt() throws Exception {
        long device = TestServer.addComputer("wd-" + U, 1);
        String site = addDomain("https://c-" + U + ".example.com/");
        String group = call("POST", "webdomain-groups", "{\"webdomain_group_name\":\"Wake " + U + "\"}", 200).getString("webdomain_group_id");
        String profile = call("POST", "profiles", "{\"profile_name\":\"wd " + U + "\",\"profile_type\":1,\"platform_type\":1}", 200).getString("profile_id");
        call("POST", "profiles/" + profile + "/payloads", "{\"payloads\":{\"payload_type\":64950,\"rules_json\":{\"rule_1\":{\"rule_type\":2,\"rule_value\":\"" + group + "\"},\"rule_execution_order\":\"(RULE_1)\"}}}", 200);
        call("POST", "profiles/" + profile + "/publish", null, 204);
        call("POST", "profiles/devices", "{\"profile_ids\":[" + profile + "],\"device_ids\":[" + device + "]}", 204);
        int before = waitForWakeUps(device, 1);
        call("POST", "webdomain-groups/" + group + "/webdomains", "{\"webdomain_ids\":[" + site + "]}", 204);
        assertTrue(waitForWakeUps(device, before + 1) > before);
    }

    static int waitForWakeUps(long resource, int atLeast) throws Exception {
        int count = 0;
        for (int i = 0; i < 50 && count < atLeast; i++) {
            Thread.sleep(100);
            try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM NotificationRequest WHERE REQUEST_COMMAND = 1002 AND RESOURCE_ID = " + resource)) {
                rs.next();
                count = rs.getInt(1);
            }
        }
        return count;
    }

    @Test
    void publicSuffixRulesWithWildcardsAndExceptions() {
        PublicSuffixList psl = PublicSuffixList.getInstance();
        assertEquals("co.uk", psl.getPublicSuffix("www.bbc.co.uk"));
        assertEquals("bbc.co.uk", psl.getRegistrableDomain("www.bbc.co.uk"));
        // "*.ck" makes every second-level name under ck a suffix, "!www.ck" excepts one.
        assertEquals("b.ck", psl.getPublicSuffix("a.b.ck"));
        assertEquals("a.b.ck", psl.getRegistrableDomain("x.a.b.ck"));
        assertEquals("www.ck", psl.getRegistrableDomain("www.ck"));
        assertNull(psl.getRegistrableDomain("co.uk"));
        assertNull(psl.getPublicSuffix("printer.corp-internal"));
    }
}
