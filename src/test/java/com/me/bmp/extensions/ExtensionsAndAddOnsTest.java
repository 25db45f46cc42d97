package com.me.bmp.extensions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.bmp.TestServer;
import com.me.bmp.server.extension.ExtensionFacade;
import com.me.bmp.server.plugins.PluginFacade;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.onpremise.start.HostServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Extensions from a store (a local HTTP server standing for it) or uploaded, their distribution,
 * add-ons, add-on management profiles and native messaging hosts, through the REST resources.
 */
class ExtensionsAndAddOnsTest {

    private static final String API = "/api/v1/bmp/";
    private static final String RUN = Long.toString(System.nanoTime(), 36);
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    private static final Map<String, byte[]> STORE = new ConcurrentHashMap<>();
    private static HttpServer store;

    @BeforeAll
    static void start() throws Exception {
        TestServer.get();
        store = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        store.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery();
            byte[] body = STORE.entrySet().stream().filter(e -> uri.contains(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))).map(Map.Entry::getValue).findFirst().orElse(null);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        store.start();
        String base = "http://localhost:" + store.getAddress().getPort();
        System.setProperty("bsp.extension.store.chrome.url", base + "/crx?response=redirect&x=id%3D{id}%26uc");
        System.setProperty("bsp.extension.store.firefox.url", base + "/firefox/{id}/latest.xpi");
    }

    @AfterAll
    static void stop() {
        store.stop(0);
    }

    @Test
    void storeExtensionIsAddedReadPublishedAndDistributedToDevicesAndGroups() throws Exception {
        String id = storeCrx("notes", "Notes " + RUN, "1.0");
        JSONObject added = call(200, "POST", "extensions", "{\"browser_type\":1,\"platform_type\":1,\"type\":\"web_store\",\"app_id\":\"" + id + "\"}");
        assertEquals("Notes " + RUN, added.getString("extension_name"));
        JSONObject payload = added.getJSONArray("payloads").getJSONObject(0);
        JSONObject details = payload.getJSONObject("extension_details");
        // the host permission is not a managed permission; nothing chosen allows every one asked for
        Set<String> asked = Set.of("Read data you copy and paste", "Read your browsing history through your tabs");
        assertEquals(asked, Set.copyOf(details.getJSONArray("permissions").toList()));
        assertEquals(asked, Set.copyOf(details.getJSONArray("allowed_permissions").toList()));
        assertEquals(System.getProperty("bsp.extension.store.chrome.url").split("\\?")[0], details.getString("updateurl"));
        long binary = payload.getLong("binary_id"), profile = added.getLong("extension_id");
        assertEquals("web_store", call(200, "GET", "extensions/" + binary + "/details", null).getString("extn_type"));
        HttpResponse<byte[]> logo = HttpClient.newHttpClient().send(request("extensions/" + binary + "/extension_logo").GET().build(), HttpResponse.BodyHandlers.ofByteArray());
        assertArrayEquals(PNG, logo.body());
        JSONArray permissions = call(200, "GET", "extensions/permissions?ids=%5B" + binary + "%5D", null).getJSONArray("extensions");
        assertEquals(2, permissions.getJSONObject(0).getJSONArray("permissions").length());
        assertEquals("BSP_EXT0001", call(400, "POST", "extensions", "{\"browser_type\":1,\"platform_type\":1,\"type\":\"web_store\",\"app_id\":\"" + "p".repeat(32) + "\"}").getString("error_code"));
        call(204, "PUT", "extensions/" + profile, "{\"extension_name\":\"Notes renamed " + RUN + "\"}");
        assertEquals("Notes renamed " + RUN, call(200, "GET", "extensions/" + profile, null).getString("extension_name"));

        call(204, "POST", "extensions/" + profile + "/publish", null);
        assertEquals("409", call(409, "POST", "extensions/" + profile + "/publish", null).getString("error_code"));
        JSONArray listed = call(200, "GET", "extensions?search=Notes%20" + RUN, null).getJSONArray("managed_extensions");
        assertEquals(1, listed.length());
        assertEquals(profile, listed.getJSONObject(0).getLong("extension_id"));
        JSONObject command = new JSONObject(Files.readString(new File(System.getProperty("server.home"), "webapps/DesktopCentral/bsp/client-data/" + added.getLong("customer_id")
                + "/collections/" + added.getLong("collection_id") + "/collections.json").toPath())).getJSONObject("Command").getJSONObject("RequestData");
        assertEquals(id, command.getString("ExtensionID"));
        assertEquals("Chrome", command.getString("TargetBrowser"));

        long a = TestServer.addComputer("ext-a" + RUN, 1), b = TestServer.addComputer("ext-b" + RUN, 1), member = TestServer.addComputer("ext-m" + RUN, 1);
        call(204, "POST", "extensions/devices", "{\"profile_ids\":[" + profile + "],\"device_ids\":[" + a + "," + b + "]}");
        String install = "InstallExtension;Collection=" + added.getLong("collection_id");
        waitFor("SELECT COUNT(*) FROM MdCommandsToDevice d JOIN MdCommands c ON c.COMMAND_ID = d.COMMAND_ID WHERE d.RESOURCE_ID IN (?, ?) AND c.COMMAND_UUID = ?", 2, a, b, install);
        long group = group("ext-g" + RUN, member);
        call(204, "POST", "extensions/groups", "{\"profile_ids\":[" + profile + "],\"group_ids\":[" + group + "]}");
        waitFor("SELECT COUNT(*) FROM RecentProfileForResource WHERE RESOURCE_ID = ? AND PROFILE_ID = ?", 1, member, profile);
    }

    @Test
    void uploadedPackageIsInHouseAndANewerStoreVersionGoesIntoANewCollection() throws Exception {
        String gecko = "tool" + RUN + "@example.org";
        byte[] xpi = zip(Map.of("manifest.json", ("{\"name\":\"__MSG_appName__\",\"version\":\"3.0\",\"permissions\":[\"tabs\"],\"optional_permissions\":[\"cookies\"],"
                + "\"browser_specific_settings\":{\"gecko\":{\"id\":\"" + gecko + "\"}}}").getBytes(), "_locales/en/messages.json", ("{\"appName\":{\"message\":\"Tool " + RUN + "\"}}").getBytes()));
        JSONObject uploaded = call(200, "POST", "extensions", "{\"browser_type\":2,\"platform_type\":1,\"type\":\"inhouse\",\"allowed_permissions\":[\"tabs\"],\"file_id\":" + upload("tool.xpi", xpi) + "}");
        assertEquals("Tool " + RUN, uploaded.getString("extension_name"));
        JSONObject details = uploaded.getJSONArray("payloads").getJSONObject(0).getJSONObject("extension_details");
        assertEquals(gecko, details.getString("id"));
        assertEquals("inhouse", details.getString("extn_type"));
        assertTrue(details.getString("updateurl").startsWith("bsp/client-data/"));
        assertEquals(2, details.getJSONArray("permissions").length());
        assertEquals(List.of("Read your browsing history through your tabs"), details.getJSONArray("allowed_permissions").toList());
        assertEquals("BSP_EXT0001", call(400, "POST", "extensions", "{\"browser_type\":1,\"platform_type\":1,\"type\":\"inhouse\",\"file_id\":" + upload("x.crx", "not a package".getBytes()) + "}").getString("error_code"));

        String id = storeCrx("versions", "Versions " + RUN, "1.9");
        JSONObject first = call(200, "POST", "extensions", "{\"browser_type\":1,\"platform_type\":1,\"type\":\"web_store\",\"allowed_permissions\":[\"tabs\"],\"app_id\":\"" + id + "\"}");
        call(204, "POST", "extensions/" + first.getLong("extension_id") + "/publish", null);
        storeCrx("versions", "Versions " + RUN, "1.10");
        JSONObject newer = call(200, "POST", "extensions", "{\"browser_type\":1,\"platform_type\":1,\"type\":\"web_store\",\"app_id\":\"" + id + "\"}");
        assertTrue(newer.getBoolean("update"));
        assertEquals(first.getLong("extension_id"), newer.getLong("extension_id"));
        assertNotEquals(first.getLong("collection_id"), newer.getLong("collection_id"));
        JSONObject newerDetails = newer.getJSONArray("payloads").getJSONObject(0).getJSONObject("extension_details");
        assertEquals("1.10", newerDetails.getString("version"));
        // the new collection keeps the permissions the extension was allowed
        assertEquals(List.of("Read your browsing history through your tabs"), newerDetails.getJSONArray("allowed_permissions").toList());
    }

    @Test
    void addOnsAreAddedImportedListedAndSummarised() throws Exception {
        String ext = letters("add"), plugin = clsId(1);
        long extBinary = call(200, "POST", "addons", "{\"id\":\"" + ext + "\",\"browser_type\":1}").getLong("binary_id");
        call(200, "POST", "addons", "{\"id\":\"" + plugin + "\"}");
        JSONArray imported = call(200, "POST", "addons/import", "{\"browser_type\":1,\"file_id\":" + upload("ext.csv", ("Identifier\n" + ext + "\n" + letters("imp") + "\n\n").getBytes()) + "}").getJSONArray("addons");
        assertEquals(2, imported.length());
        assertTrue(imported.toString().contains("\"binary_id\":\"" + extBinary + "\""), imported.toString());
        JSONArray plugins = call(200, "POST", "addons/import", "{\"browser_type\":3,\"file_id\":" + upload("plugins.csv", ("Identifier\n" + plugin + "\n" + clsId(2) + "\n").getBytes()) + "}").getJSONArray("addons");
        assertEquals(2, plugins.length());
        assertEquals("BSP_COM0024", call(400, "POST", "addons/import", "{\"browser_type\":1,\"file_id\":" + upload("bad.csv", "Identifier\nnot-an-id\n".getBytes()) + "}").getString("error_code"));
        assertEquals(extBinary, call(200, "GET", "addons?type=extensions&id=" + ext, null).getJSONArray("addons").getJSONObject(0).getLong("binary_id"));

        // two computers report a version of the extension
        for (String name : new String[]{"inv-a", "inv-b"}) {
            agentMessage(TestServer.addComputer(name + RUN, 1), "{\"UserName\":\"u\",\"BrowserInventory\":{\"Browser\":[{\"BrowserType\":1,\"Version\":\"120.0\"}],"
                    + "\"Extensions\":[{\"Id\":\"" + ext + "\",\"Name\":\"Reported " + RUN + "\",\"Version\":\"2.0\",\"BrowserType\":1,\"State\":\"Enabled\"}]}}");
        }
        long version = (Long) DBUtil.getValueFromDB("ExtensionDetails", "ID", ext, "EXTENSION_ID");
        JSONObject summary = call(200, "GET", "addons/" + version, null);
        assertEquals("Reported " + RUN, summary.getString("name"));
        assertEquals(2, summary.getInt("count"));
        assertEquals("Binary Type not supported", call(400, "GET", "addons/" + extBinary, null).getString("error_description"));
    }

    @Test
    void manageAddOnsProfileTakesAPayloadPerBrowserAndPublishesThemAll() throws Exception {
        JSONArray hosts = call(200, "POST", "nativehost", "{\"native_hosts\":[\"com.a" + RUN + "\",\"com.b" + RUN + "\",\"com.a" + RUN + "\"]}").getJSONArray("native_hosts");
        assertEquals(2, hosts.length());
        assertEquals("BSP_COM0001", call(400, "POST", "nativehost", "{\"native_hosts\":[\"Not A Host\"]}").getString("error_code"));
        assertEquals(2, call(200, "GET", "nativehost?search=" + RUN, null).getJSONArray("native_hosts").length());
        long hostA = hosts.getJSONObject(0).getLong("id"), hostB = hosts.getJSONObject(1).getLong("id");
        String first = letters("one"), second = letters("two");
        long g1 = call(200, "POST", "addons", "{\"id\":\"" + first + "\",\"browser_type\":1}").getLong("binary_id");
        long g2 = call(200, "POST", "addons", "{\"id\":\"" + second + "\",\"browser_type\":1}").getLong("binary_id");
        long plugin = call(200, "POST", "addons", "{\"id\":\"" + clsId(3) + "\"}").getLong("binary_id");

        JSONObject profile = call(200, "POST", "manage_addons", "{\"manage_addon_name\":\"AddOns " + RUN + "\",\"payloads\":{\"add_on_management\":{\"browser_type\":1,"
                + "\"restrict_addons\":1,\"restrict_domains\":0,\"add_ons\":[{\"binary_id\":" + g1 + "}],\"permissions\":[7,22],\"restrict_permissions\":1,"
                + "\"policies\":{\"allow_flash\":0,\"disable_user_extensions\":1},\"native_hosts\":{\"native_permission\":1,\"native_host_ids\":[" + hostA + "," + hostB + "]},\"pinned_addons\":[" + g1 + "]}}}");
        long id = profile.getLong("manage_addon_id");
        JSONObject chrome = profile.getJSONArray("payloads").getJSONObject(0);
        // a deprecated permission is never stored
        assertEquals(1, chrome.getJSONArray("permissions").length());
        call(200, "POST", "manage_addons/" + id + "/addon_payloads", "{\"payloads\":{\"payload_type\":64025,\"browser_type\":2,\"restrict_addons\":0,\"restrict_domains\":0,\"policies\":{}}}");
        call(200, "POST", "manage_addons/" + id + "/addon_payloads", "{\"payloads\":{\"payload_type\":64025,\"browser_type\":3,\"restrict_addons\":1,\"restrict_domains\":0,"
                + "\"add_ons\":[{\"binary_id\":" + plugin + "}],\"policies\":{\"enable_extension\":1,\"restrict_activex\":1,\"remove_run_this_time\":0,\"turn_off_blocking_outdated_addon\":0}}}");
        JSONObject changed = call(200, "PUT", "manage_addons/" + id + "/addon_payloads/" + chrome.getLong("payload_id"), "{\"payloads\":{\"browser_type\":1,\"restrict_addons\":0,\"restrict_domains\":0,"
                + "\"add_ons\":[{\"binary_id\":" + g2 + "}],\"permissions\":[11],\"policies\":{},\"native_hosts\":{\"native_permission\":0,\"native_host_ids\":[" + hostB + "]}}}")
                .getJSONArray("payloads").getJSONObject(0);
        assertEquals(second, changed.getJSONArray("binaries_details").getJSONObject(0).getString("id"));
        assertEquals(1, changed.getJSONArray("binaries_details").length());
        assertEquals(0, changed.getJSONArray("pinned_binaries_details").length());
        assertEquals(hostB, changed.getJSONObject("native_hosts").getJSONArray("native_details").getJSONObject(0).getLong("id"));
        call(200, "PUT", "manage_addons/" + id, "{\"manage_addon_name\":\"AddOns renamed " + RUN + "\"}");
        assertEquals(1, call(200, "GET", "manage_addons?search=AddOns%20renamed%20" + RUN, null).getJSONArray("manage_addons").length());

        call(204, "POST", "manage_addons/" + id + "/publish", null);
        JSONArray content = new JSONObject(Files.readString(new File(System.getProperty("server.home"), "webapps/DesktopCentral/bsp/client-data/" + profile.getLong("customer_id")
                + "/collections/" + profile.getLong("collection_id") + "/collections.json").toPath())).getJSONObject("Command").getJSONObject("RequestData").getJSONArray("PayloadContent");
        assertEquals(3, content.length());
        JSONObject chromePayload = content.getJSONObject(0);
        assertEquals(List.of(second), chromePayload.getJSONArray("Whitelist").toList());
        assertEquals(List.of("cookies"), chromePayload.getJSONArray("WhitelistBasedOnPermissions").toList());
        assertEquals(List.of("com.b" + RUN), chromePayload.getJSONArray("NativeMessagingBlocklist").toList());
        assertEquals(List.of(clsId(3)), content.getJSONObject(2).getJSONArray("Blacklist").toList());
        assertEquals("1", content.getJSONObject(2).getJSONObject("Policies").getString("Enable Browser Extensions"));

        JSONObject clone = call(200, "POST", "manage_addons/" + id + "/clone", null);
        assertNotEquals(profile.getLong("collection_id"), clone.getLong("collection_id"));
        JSONObject cloned = clone.getJSONArray("payloads").getJSONObject(0);
        assertNotEquals(changed.getLong("payload_id"), cloned.getLong("payload_id"));
        assertEquals(changed.getJSONObject("native_hosts").toString(), cloned.getJSONObject("native_hosts").toString());
        assertEquals(changed.getJSONArray("permissions").toString(), cloned.getJSONArray("permissions").toString());
    }

    @Test
    void extensionAndPluginFacadesCountWhatComputersReport() throws Exception {
        String ext = letters("fac"), plugin = clsId(4);
        for (String name : new String[]{"fac-a", "fac-b"}) {
            agentMessage(TestServer.addComputer(name + RUN, 1), "{\"UserName\":\"u\",\"BrowserInventory\":{\"Browser\":[{\"BrowserType\":3,\"Version\":\"11.0\"}],"
                    + "\"Extensions\":[{\"Id\":\"" + ext + "\",\"Name\":\"Facade " + RUN + "\",\"Version\":\"1.0\",\"BrowserType\":1,\"Permissions\":[\"clipboardRead\"],\"State\":\"Enabled\"}],"
                    + "\"Plugins\":[{\"ClsId\":\"" + plugin + "\",\"Name\":\"Plugin " + RUN + "\",\"Version\":\"1.0\",\"Signed\":\"Signed\",\"LastAccessTime\":1700000000000,\"BrowserType\":3,\"BrowserVersion\":\"11.0\"}]}}");
        }
        ApiFactoryProvider.getAuthUtilAccessAPI().setCredentials((Long) DBUtil.getValueFromDB("AaaLogin", "NAME", "admin", "LOGIN_ID"));
        try {
            JSONObject recent = new ExtensionFacade().get(new JSONObject().put("type", "recents")).getJSONArray("recent_extensions").getJSONObject(0);
            assertEquals("Facade " + RUN, recent.getString("name"));
            assertEquals(2, ((Number) recent.get("resource_count")).intValue());
            JSONArray leakage = new ExtensionFacade().get(new JSONObject().put("type", "data_leakage")).getJSONArray("data_leakage");
            assertEquals(4, leakage.length());
            assertTrue(leakage.toString().contains("\"permission\":\"clipboardRead\""));
            JSONObject summary = new PluginFacade().getPluginsSummary(new JSONObject());
            assertEquals(summary.getInt("total_plugins"), summary.getInt("signed_plugins") + summary.getInt("unsigned_plugins") + summary.getInt("unknown_plugins"));
            assertTrue(summary.getInt("signed_plugins") >= 1);
            JSONArray used = ((JSONObject) new PluginFacade().getPlugins(new JSONObject().put("type", "recentlyUsedPlugins").put("range", 100))).getJSONArray("recent_plugins");
            assertTrue(used.toString().contains(plugin), used.toString());
        } finally {
            ApiFactoryProvider.getAuthUtilAccessAPI().flushCredentials();
        }
    }

    /** Puts a Chrome Web Store package (CRX3) of the name and version into the store; answers its extension id. */
    private static String storeCrx(String key, String name, String version) throws Exception {
        byte[] publicKey = (key + RUN).getBytes();
        byte[] crxId = new byte[16];
        System.arraycopy(MessageDigest.getInstance("SHA-256").digest(publicKey), 0, crxId, 0, 16);
        StringBuilder id = new StringBuilder();
        for (byte b : crxId) {
            id.append((char) ('a' + ((b >> 4) & 15))).append((char) ('a' + (b & 15)));
        }
        byte[] zip = zip(Map.of("manifest.json", ("{\"name\":\"" + name + "\",\"version\":\"" + version + "\",\"description\":\"d\",\"permissions\":[\"tabs\",\"clipboardRead\",\"https://*/*\"],"
                + "\"icons\":{\"128\":\"icon.png\"}}").getBytes(), "icon.png", PNG));
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.writeBytes(field(2, field(1, publicKey)));
        header.writeBytes(field(10000, field(1, crxId)));
        ByteArrayOutputStream crx = new ByteArrayOutputStream();
        crx.writeBytes("Cr24".getBytes());
        crx.writeBytes(new byte[]{3, 0, 0, 0, (byte) header.size(), (byte) (header.size() >> 8), 0, 0});
        crx.writeBytes(header.toByteArray());
        crx.writeBytes(zip);
        STORE.put(id.toString(), crx.toByteArray());
        return id.toString();
    }

    /** A length-delimited protocol buffer field. */
    private static byte[] field(int number, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (long v : new long[]{((long) number << 3) | 2, data.length}) {
            while (v >= 0x80) {
                out.write((int) (v & 0x7f) | 0x80);
                v >>>= 7;
            }
            out.write((int) v);
        }
        out.writeBytes(data);
        return out.toByteArray();
    }

    private static byte[] zip(Map<String, byte[]> files) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
            }
        }
        return out.toByteArray();
    }

    /** A store id of 32 letters a to p, unique to the run. */
    private static String letters(String seed) throws Exception {
        StringBuilder id = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest((seed + RUN).getBytes())) {
            id.append((char) ('a' + (b & 15)));
        }
        return id.substring(0, 32);
    }

    /** A plug-in CLS id unique to the run. */
    private static String clsId(int n) throws Exception {
        String hex = letters("cls" + n).toUpperCase().replaceAll("[G-P]", "7");
        return "{" + hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20, 32) + "}";
    }

    private static long upload(String name, byte[] content) throws Exception {
        HttpRequest r = request("/emsapi/files?file_name=" + name + "&module=BrowserManager").POST(HttpRequest.BodyPublishers.ofByteArray(content)).build();
        return new JSONObject(HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).body()).getLong("file_id");
    }

    private static HttpRequest.Builder request(String path) throws Exception {
        return HttpRequest.newBuilder(URI.create(TestServer.url(path.startsWith("/") ? path : API + path)))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()));
    }

    private static void agentMessage(long resource, String data) throws Exception {
        JSONObject m = new JSONObject().put("RESOURCE_ID", resource).put("Message", new JSONObject().put("MessageType", "AssetScan")).put("MessageData", new JSONObject(data));
        assertEquals(200, TestServer.send("POST", "/agent/bsp/message", m.toString(), null, null).statusCode());
    }

    private static JSONObject call(int status, String method, String path, String body) throws Exception {
        HttpResponse<String> r = TestServer.admin(method, API + path, body);
        assertEquals(status, r.statusCode(), r.body());
        return r.body().isEmpty() ? new JSONObject() : new JSONObject(r.body());
    }

    /** A custom group of the host with its member. */
    private static long group(String name, long member) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DB_ADDED_TIME) VALUES (?, 101, ?, 0)", new String[]{"RESOURCE_ID"})) {
            ps.setString(1, name);
            ps.setLong(2, CustomerInfoUtil.getInstance().getCustomerId());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                long id = keys.getLong(1);
                HostServer.runSql("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (" + id + ", 1, 1);\n"
                        + "INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (" + id + ", " + member + ");\n");
                return id;
            }
        }
    }

    private static void waitFor(String countSql, long expected, Object... args) throws Exception {
        long count = -1;
        for (int i = 0; i < 100 && count != expected; i++) {
            try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(countSql)) {
                for (int j = 0; j < args.length; j++) {
                    ps.setObject(j + 1, args[j]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    count = rs.getLong(1);
                }
            }
            if (count != expected) {
                Thread.sleep(100);
            }
        }
        assertEquals(expected, count, countSql);
    }
}
