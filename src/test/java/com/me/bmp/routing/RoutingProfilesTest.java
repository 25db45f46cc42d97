package com.me.bmp.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.bmp.TestServer;

import java.io.File;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Browser router and Java rules profiles through their REST resources, and web sandboxing profiles through the profile API. */
class RoutingProfilesTest {

    private static final String API = "/api/v1/bmp/";
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    @BeforeAll
    static void start() throws Exception {
        TestServer.get();
        // a key store left in the server home by an earlier run was made with that run's password
        Files.deleteIfExists(new File(System.getProperty("server.home"), "conf/BrowserManager/certifcate_Keystore.jks").toPath());
    }

    @Test
    void routerProfilePublishesItsSiteListAndCommandsOnce() throws Exception {
        long intranet = domain("intranet"), app = domain("apps"), member = domain("member");
        long group = group("legacy", member, intranet);
        JSONObject profile = call(200, "POST", "browser_router", "{\"browser_router_name\":\"Router " + RUN + "\",\"router_payloads\":{\"BROWSER_ROUTER_PAYLOAD\":"
                + "{\"open_in\":\"chromiumEdge\",\"browser_mode\":\"IEModeInEdge\",\"intranet_zone\":true,"
                + "\"urls\":[{\"webdomain_ids\":[" + intranet + "," + app + "],\"doc_type\":\"IE8\"}],\"groups\":[{\"ids\":[" + group + "],\"doc_type\":\"7\"}]}}}");
        JSONObject router = profile.getJSONArray("router_payloads").getJSONObject(0).getJSONArray("router_details").getJSONObject(0);
        assertEquals(2, router.getJSONArray("urls").length());
        assertEquals("legacy" + RUN, router.getJSONArray("groups").getJSONObject(0).getString("webdomain_group"));
        long id = profile.getLong("browser_router_id");
        assertEquals(1, call(200, "GET", "browser_router?search=Router%20" + RUN, null).getJSONArray("browser_router").length());
        call(204, "POST", "browser_router/" + id + "/publish", null);

        File dir = collectionDir(profile);
        String siteList = Files.readString(new File(dir, "SyncRouter.xml").toPath());
        // a domain of a routed group is routed once, through the group
        assertEquals(3, siteList.split("<site ").length - 1);
        assertTrue(siteList.contains("<site url=\"apps" + RUN + ".example.com\"><compat-mode>IE8</compat-mode><open-in>IE11</open-in>"));
        JSONObject install = new JSONObject(Files.readString(new File(dir, "collections.json").toPath())).getJSONObject("Command").getJSONObject("RequestData");
        assertTrue(install.getBoolean("SendEdgeIntranetToIEMode"));
        assertEquals(String.valueOf(group), install.getString("site_group_ids"));
        assertEquals(List.of("InstallBrowserRouter", "RemoveBrowserRouter"), commands(profile.getLong("collection_id")));
        assertEquals("409", call(409, "POST", "browser_router/" + id + "/publish", null).getString("error_code"));
    }

    @Test
    void routerPayloadIsChangedClonedAndDeleted() throws Exception {
        long first = domain("erp"), second = domain("crm");
        long group = group("grp", second);
        long id = call(200, "POST", "browser_router", "{\"browser_router_name\":\"Router B " + RUN + "\"}").getLong("browser_router_id");
        // a domain named twice in one router is refused
        assertEquals("BSP_BR0001", call(400, "POST", "browser_router/" + id + "/router_payloads",
                "{\"router_payloads\":{\"payload_type\":64011,\"open_in\":\"firefox\",\"urls\":[{\"webdomain_ids\":[" + first + "]},{\"webdomain_ids\":[" + first + "]}]}}").getString("error_code"));
        long payload = call(200, "POST", "browser_router/" + id + "/router_payloads", "{\"router_payloads\":{\"payload_type\":64011,\"open_in\":\"iexplorer\","
                + "\"urls\":[{\"webdomain_ids\":[" + first + "],\"doc_type\":\"IE8\"}]}}").getJSONArray("router_payloads").getJSONObject(0).getLong("router_payload_id");
        JSONObject changed = call(200, "PUT", "browser_router/" + id + "/router_payloads/" + payload, "{\"router_payloads\":{\"open_in\":\"firefox\","
                + "\"urls\":[{\"webdomain_ids\":[" + second + "]}],\"groups\":[{\"ids\":[" + group + "]}],\"intranet_zone\":false}}");
        JSONObject router = changed.getJSONArray("payloads").getJSONObject(0).getJSONArray("router_details").getJSONObject(0);
        assertEquals("firefox", router.getString("open_in"));
        assertEquals(second, router.getJSONArray("urls").getJSONObject(0).getLong("id"));
        assertEquals(1, router.getJSONArray("urls").length());
        assertFalse(router.getBoolean("intranet_zone"));

        call(204, "POST", "browser_router/" + id + "/publish", null);
        JSONObject clone = call(200, "POST", "browser_router/" + id + "/clone", null);
        JSONObject cloned = clone.getJSONArray("payloads").getJSONObject(0);
        assertNotEquals(payload, cloned.getLong("payload_id"));
        assertEquals(router.getJSONArray("groups").toString(), cloned.getJSONArray("router_details").getJSONObject(0).getJSONArray("groups").toString());
        call(204, "DELETE", "browser_router/" + id + "/router_payloads/" + cloned.getLong("payload_id"), null);
        assertEquals(0, call(200, "GET", "browser_router/" + id, null).getJSONArray("payloads").length());
        assertEquals("No Settings Saved To be Published", call(417, "POST", "browser_router/" + id + "/publish", null).getString("error_description"));
    }

    @Test
    void javaRulesPublishWritesTheRuleSetIntoASignedJar() throws Exception {
        long run = domain("applet"), blocked = domain("blocked"), member = domain("jmember");
        long group = group("java", member);
        JSONObject profile = call(200, "POST", "jrm", "{\"jr_name\":\"Rules " + RUN + "\",\"jrm_payloads\":{\"JRM_PAYLOAD\":{\"block_message\":\"Ask IT\","
                + "\"urls\":[{\"webdomain_ids\":[" + run + "],\"java_version\":\"1.8.0_202\",\"action\":1},{\"webdomain_ids\":[" + blocked + "],\"action\":0}],"
                + "\"groups\":[{\"ids\":[" + group + "],\"action\":2}]}}}");
        assertEquals("Ask IT", profile.getJSONArray("jrm_payloads").getJSONObject(0).getString("block_message"));
        call(204, "POST", "jrm/" + profile.getLong("jr_id") + "/publish", null);

        File dir = collectionDir(profile);
        String ruleSet = Files.readString(new File(dir, "ruleset.xml").toPath());
        assertTrue(ruleSet.contains("<rule><id location=\"jmember" + RUN + ".example.com\"/><action permission=\"default\"/></rule>"));
        assertTrue(ruleSet.contains("<id location=\"applet" + RUN + ".example.com\"/><action permission=\"run\" version=\"1.8.0_202\"/>"));
        assertTrue(ruleSet.contains("<id location=\"blocked" + RUN + ".example.com\"/><action permission=\"block\"><message>Ask IT</message>"));
        try (JarFile jar = new JarFile(new File(dir, "DeploymentRuleSet.jar"), true)) {
            JarEntry entry = jar.getJarEntry("ruleset.xml");
            try (InputStream in = jar.getInputStream(entry)) {
                assertEquals(ruleSet, new String(in.readAllBytes()));
            }
            assertNotNull(entry.getCodeSigners());
        }
        JSONObject install = new JSONObject(Files.readString(new File(dir, "collections.json").toPath())).getJSONObject("Command").getJSONObject("RequestData");
        assertTrue(install.getString("jar-file").endsWith("/collections/" + profile.getLong("collection_id") + "/DeploymentRuleSet.jar"));
        assertTrue(new File(dir, "../../../" + new File(install.getString("cer-file")).getName()).isFile());
        assertEquals(List.of("InstallJRM", "RemoveJRM"), commands(profile.getLong("collection_id")));
    }

    @Test
    void javaRulesPayloadIsCheckedChangedClonedAndDeleted() throws Exception {
        long first = domain("j1"), second = domain("j2");
        long id = call(200, "POST", "jrm", "{\"jr_name\":\"Rules B " + RUN + "\"}").getLong("jr_id");
        assertEquals("409", call(409, "POST", "jrm/" + id + "/jrm_payloads", "{\"jrm_payloads\":{\"payload_type\":64012,"
                + "\"urls\":[{\"webdomain_ids\":[" + first + "],\"action\":1},{\"webdomain_ids\":[" + first + "],\"action\":0}]}}").getString("error_code"));
        long payload = call(200, "POST", "jrm/" + id + "/jrm_payloads", "{\"jrm_payloads\":{\"payload_type\":64012,\"block_message\":\"No\","
                + "\"urls\":[{\"webdomain_ids\":[" + first + "],\"action\":1}]}}").getJSONArray("jrm_payloads").getJSONObject(0).getLong("jrm_payload_id");
        JSONObject changed = call(200, "PUT", "jrm/" + id + "/jrm_payloads/" + payload, "{\"jrm_payloads\":{\"block_message\":\"Still no\","
                + "\"urls\":[{\"webdomain_ids\":[" + second + "],\"action\":0}]}}").getJSONArray("payloads").getJSONObject(0);
        assertEquals("Still no", changed.getString("block_message"));
        JSONArray urls = changed.getJSONArray("jrm_details").getJSONObject(0).getJSONArray("urls");
        assertEquals(1, urls.length());
        assertEquals(second, urls.getJSONObject(0).getLong("id"));

        call(204, "POST", "jrm/" + id + "/publish", null);
        JSONObject cloned = call(200, "POST", "jrm/" + id + "/clone", null).getJSONArray("payloads").getJSONObject(0);
        assertEquals("Still no", cloned.getString("block_message"));
        assertEquals(urls.toString(), cloned.getJSONArray("jrm_details").getJSONObject(0).getJSONArray("urls").toString());
        call(204, "DELETE", "jrm/" + id + "/jrm_payloads/" + cloned.getLong("payload_id"), null);
        assertEquals("412", call(412, "POST", "jrm/" + id + "/publish", null).getString("error_code"));
    }

    @Test
    void webSandboxingSitesAreStoredReadBackAndPublished() throws Exception {
        long first = domain("sb1"), second = domain("sb2"), member = domain("sbm");
        long group = group("sandbox", member);
        JSONObject profile = call(200, "POST", "profiles", "{\"profile_name\":\"Sandbox " + RUN + "\",\"profile_type\":64210}");
        long id = profile.getLong("profile_id");
        // an unknown site is refused
        call(400, "POST", "profiles/" + id + "/payloads", "{\"payloads\":{\"payload_type\":64210,\"site_id\":[" + first + ",-5]}}");
        JSONObject payload = call(200, "POST", "profiles/" + id + "/payloads", "{\"payloads\":{\"payload_type\":64210,\"site_id\":[" + first + "," + group + "]}}")
                .getJSONArray("payloads").getJSONObject(0);
        assertEquals("[{\"name\":\"sandbox" + RUN + "\",\"id\":\"" + group + "\",\"type\":\"group\"},{\"name\":\"sb1" + RUN + ".example.com\",\"id\":\"" + first + "\",\"type\":\"webdomain\"}]",
                payload.getJSONArray("sites").toString());
        JSONArray sites = call(200, "PUT", "profiles/" + id + "/payloads/" + payload.getLong("payload_id"), "{\"payloads\":{\"site_id\":[" + second + "," + group + "]}}")
                .getJSONArray("payloads").getJSONObject(0).getJSONArray("sites");
        assertEquals(2, sites.length());
        assertEquals(second, sites.getJSONObject(1).getLong("id"));

        call(204, "POST", "profiles/" + id + "/publish", null);
        File dir = collectionDir(profile);
        String page = Files.readString(new File(dir, "web_sandboxing.html").toPath());
        assertTrue(page.contains("<li>sb2" + RUN + ".example.com</li>") && page.contains("<li>sbm" + RUN + ".example.com</li>") && !page.contains("sb1" + RUN));
        JSONObject install = new JSONObject(Files.readString(new File(dir, "collections.json").toPath())).getJSONObject("Command").getJSONObject("RequestData");
        assertEquals(String.valueOf(group), install.getString("site_group_ids"));
        assertEquals(List.of("InstallWebSandBoxing", "RemoveWebSandBoxing"), commands(profile.getLong("collection_id")));
        JSONObject cloned = call(200, "POST", "profiles/" + id + "/clone", null).getJSONArray("payloads").getJSONObject(0);
        assertEquals(sites.toString(), cloned.getJSONArray("sites").toString());
    }

    private static JSONObject call(int status, String method, String path, String body) throws Exception {
        HttpResponse<String> r = TestServer.admin(method, API + path, body);
        assertEquals(status, r.statusCode(), r.body());
        return r.body().isEmpty() ? new JSONObject() : new JSONObject(r.body());
    }

    private static long domain(String name) throws Exception {
        return call(200, "POST", "webdomains", "{\"webdomain\":\"" + name + RUN + ".example.com\"}").getLong("webdomain_id");
    }

    private static long group(String name, long... members) throws Exception {
        long id = call(200, "POST", "webdomain-groups", "{\"webdomain_group_name\":\"" + name + RUN + "\"}").getLong("webdomain_group_id");
        call(204, "POST", "webdomain-groups/" + id + "/webdomains", "{\"webdomain_ids\":" + new JSONArray(members) + "}");
        return id;
    }

    private static File collectionDir(JSONObject profile) {
        return new File(System.getProperty("server.home"), "webapps/DesktopCentral/bsp/client-data/" + profile.getLong("customer_id") + "/collections/" + profile.getLong("collection_id"));
    }

    /** The types of the commands registered for the collection, sorted. */
    private static List<String> commands(long collectionID) throws Exception {
        List<String> types = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             ResultSet rs = conn.createStatement().executeQuery("SELECT c.COMMAND_TYPE FROM MdCollectionCommand cc JOIN MdCommands c ON c.COMMAND_ID = cc.COMMAND_ID WHERE cc.COLLECTION_ID = " + collectionID)) {
            while (rs.next()) {
                types.add(rs.getString(1));
            }
        }
        Collections.sort(types);
        return types;
    }
}
