package com.me.bmp.macpublish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.me.bmp.TestServer;
import com.me.devicemanagement.onpremise.start.HostServer;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Publishing Mac profiles: the collection's Mac data is a property list with one payload per browser domain and kind. */
class MacPublishTest {

    private static final String API = "/api/v1/bmp/";
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    @Test
    void publishingAMacProfileWritesOnePayloadPerStoredKind() throws Exception {
        String a = "home" + RUN + ".example.com", b = "news" + RUN + ".example.com";
        long siteA = domain(a), siteB = domain(b), group = group("urls", siteA);
        JSONObject profile = profile("Mac " + RUN);
        long id = profile.getLong("profile_id"), collection = profile.getLong("collection_id");
        payload(id, "{\"payload_type\":64000,\"home_page_location\":\"https://intra.example.com\",\"restore_on_startup\":4,\"site_id\":[" + siteA + "," + siteB + "]}");
        payload(id, "{\"payload_type\":64003,\"default_cookies_setting\":1}");
        payload(id, "{\"payload_type\":64201,\"printing_enabled\":0,\"allow_password_manager\":0}");
        // URL access has no Mac builder
        payload(id, "{\"payload_type\":64005,\"url_blocklist\":" + group + "}");
        assertEquals("409", call(409, "POST", "profiles/" + id + "/payloads", "{\"payloads\":{\"payload_type\":64000}}").getString("error_code"));
        // the content kind keeps its configuration but no settings row
        HostServer.runSql("DELETE FROM ChromeContentRestriction WHERE CONFIG_DATA_ITEM_ID = " + item(collection, 64003) + ";\n");
        call(204, "POST", "profiles/" + id + "/publish", null);

        NSDictionary plist = plist(profile);
        assertEquals("Configuration", plist.get("PayloadType").toJavaObject());
        assertEquals("Mac " + RUN, plist.get("PayloadDisplayName").toJavaObject());
        Map<String, Map<String, Object>> payloads = payloads(plist);
        assertEquals(Set.of("com.google.Chrome." + collection + ".CHROME_HOMEPAGE_POLICY", "com.google.Chrome." + collection + ".Data Leakage Policy",
                "com.microsoft.Edge." + collection + ".Data Leakage Policy", "org.mozilla.firefox." + collection + ".Data Leakage Policy",
                "com.primeum.Browser." + collection + ".Data Leakage Policy", "org.chromium.Chromium." + collection + ".Data Leakage Policy",
                "com.brave.Browser." + collection + ".Data Leakage Policy", "com.vivaldi.Vivaldi." + collection + ".Data Leakage Policy"), payloads.keySet());
        Map<String, Object> home = payloads.get("com.google.Chrome." + collection + ".CHROME_HOMEPAGE_POLICY");
        assertEquals(Set.of(a, b), new HashSet<>((List<?>) home.remove("RestoreOnStartupURLs")));
        assertEquals(Map.of("HomepageLocation", "https://intra.example.com", "RestoreOnStartup", 4), home);
        assertEquals(Map.of("EnterprisePoliciesEnabled", true, "OfferToSaveLogins", false), payloads.get("org.mozilla.firefox." + collection + ".Data Leakage Policy"));
        assertEquals(Map.of("PrintingEnabled", false, "PasswordManagerEnabled", false), payloads.get("com.vivaldi.Vivaldi." + collection + ".Data Leakage Policy"));
        assertEquals(1, count("SELECT COUNT(*) FROM CollectionToModernCollection WHERE COLLECTION_ID = ?", collection));
        assertEquals("Profile already published.", call(409, "POST", "profiles/" + id + "/publish", null).getString("error_description"));
    }

    @Test
    void eachBrowserFamilyGetsItsPayload() throws Exception {
        String a = "fa" + RUN + ".example.com", b = "fb" + RUN + ".example.com";
        long siteA = domain(a), siteB = domain(b), group = group("family", siteA, siteB), groupB = group("familyb", siteB);
        JSONObject profile = profile("Families " + RUN);
        long id = profile.getLong("profile_id"), collection = profile.getLong("collection_id");
        payload(id, "{\"payload_type\":64007,\"browser_signin\":2,\"signin_pattern\":\".*@corp\",\"site_id\":[" + siteA + "]}");
        payload(id, "{\"payload_type\":64404,\"javascript_blocked_for_urls\":" + group + "}");
        payload(id, "{\"payload_type\":64903,\"browser_signin\":1,\"consumer_account\":1,\"site_id\":[" + siteB + "]}");
        payload(id, "{\"payload_type\":64002,\"insecure_content_allowed_for_urls\":" + group + ",\"safe_browsing_allowlist_domains\":" + groupB + "}");
        payload(id, "{\"payload_type\":64075,\"cookies\":1,\"default_javascript_setting\":2,\"allow_popups\":0}");
        payload(id, "{\"payload_type\":64301,\"home_page_location\":\"https://ff.example.com\",\"show_home_button\":1}");
        payload(id, "{\"payload_type\":64307,\"ff_disable_firefox_accounts\":1,\"download_directory\":\"/Users/Shared/dl\"}");
        call(204, "POST", "profiles/" + id + "/publish", null);

        Map<String, Map<String, Object>> payloads = payloads(plist(profile));
        String c = "." + collection + ".";
        assertEquals(Map.of("BrowserSignin", 2, "RestrictSigninToPattern", ".*@corp", "AllowedDomainsForApps", a), payloads.get("com.google.Chrome" + c + "CHROME_USER_SIGN_IN_POLICY"));
        for (String chromium : List.of("org.chromium.Chromium", "com.brave.Browser", "com.vivaldi.Vivaldi")) {
            Map<String, Object> content = payloads.get(chromium + c + "Chromium URL Content Policy");
            assertEquals(Set.of("JavaScriptBlockedForUrls"), content.keySet());
            assertEquals(Set.of(a, b), new HashSet<>((List<?>) content.get("JavaScriptBlockedForUrls")));
        }
        Map<String, Object> edgeSignIn = payloads.get("com.microsoft.Edge" + c + "Chromium Edge Sign-In Policy");
        assertEquals(1, edgeSignIn.get("BrowserSignin"));
        assertEquals(Set.of(b, "consumer_accounts"), Set.of(((String) edgeSignIn.get("AllowedDomainsForApps")).split(",")));
        // each URL policy lists its own group's sites
        Map<String, Object> urlSecurity = payloads.get("com.google.Chrome" + c + "CHROME_SECURITY_RESTRICTION_FOR_URLS_PAYLOAD");
        assertEquals(Set.of(a, b), new HashSet<>((List<?>) urlSecurity.get("InsecureContentAllowedForUrls")));
        assertEquals(List.of(b), urlSecurity.get("SafeBrowsingAllowlistDomains"));
        assertEquals(Map.of("DefaultCookiesSetting", 4, "DefaultJavaScriptSetting", 2, "DefaultPopupsSetting", 2), payloads.get("com.microsoft.Edge" + c + "EdgeContent Restriction Policy"));
        assertEquals(Map.of("EnterprisePoliciesEnabled", true, "Homepage", Map.of("URL", "https://ff.example.com", "Locked", true), "ShowHomeButton", true),
                payloads.get("org.mozilla.firefox" + c + "Firefox Homepage Policy"));
        assertEquals(Map.of("EnterprisePoliciesEnabled", true, "DisableFirefoxAccounts", true, "DownloadDirectory", "/Users/Shared/dl"),
                payloads.get("org.mozilla.firefox" + c + "firefox sign in Policy"));
    }

    @Test
    void bookmarksDefaultExtensionAndThreatPreventionArePublished() throws Exception {
        String a = "bm" + RUN + ".example.com", b = "docs" + RUN + ".example.com";
        long siteA = domain(a), siteB = domain(b);
        JSONObject profile = profile("Marks " + RUN);
        long id = profile.getLong("profile_id"), collection = profile.getLong("collection_id");
        payload(id, "{\"payload_type\":64600,\"top_level_name\":\"Company\",\"bookmark_bar_enabled\":1,\"bookmarks\":[{\"name\":\"Work\",\"children\":[{\"name\":\"Intranet\",\"site_id\":"
                + siteA + "}]},{\"name\":\"Docs\",\"site_id\":" + siteB + "}]}");
        payload(id, "{\"payload_type\":64904,\"top_level_name\":\"Edge company\",\"bookmark_bar_enabled\":0,\"bookmarks\":[{\"name\":\"Docs\",\"site_id\":" + siteB + "}]}");
        payload(id, "{\"payload_type\":64121}");
        payload(id, "{\"payload_type\":64200,\"phishing\":2,\"download_restriction\":1}");
        call(204, "POST", "profiles/" + id + "/publish", null);

        Map<String, Map<String, Object>> payloads = payloads(plist(profile));
        String c = "." + collection + ".";
        assertEquals(Map.of("BookmarkBarEnabled", true, "ManagedBookmarks", List.of(Map.of("toplevel_name", "Company"),
                Map.of("name", "Work", "children", List.of(Map.of("name", "Intranet", "url", a))), Map.of("name", "Docs", "url", b))),
                payloads.get("com.google.Chrome" + c + "BOOKMARK_MANAGEMENT_PAYLOAD"));
        assertEquals(Map.of("FavoritesBarEnabled", false, "ManagedFavorites", List.of(Map.of("toplevel_name", "Edge company"), Map.of("name", "Docs", "url", b))),
                payloads.get("com.microsoft.Edge" + c + "Chromium Edge Bookmark Management Payload"));
        // the default extension payloads carry one identifier in every profile, so a later profile replaces them
        for (String browser : List.of("com.google.Chrome", "com.microsoft.Edge", "org.mozilla.firefox")) {
            Map<String, Object> settings = (Map<String, Object>) payloads.get(browser + ".BSP-Default-Extension.DEFAULT_EXTENSION_PAYLOAD").get("ExtensionSettings");
            assertTrue(settings.values().stream().anyMatch(e -> "force_installed".equals(((Map<?, ?>) e).get("installation_mode"))), browser);
        }
        assertTrue(payloads.containsKey("org.chromium.Chromium" + c + "DEFAULT_EXTENSION_PAYLOAD"));
        Map<String, Object> threat = payloads.get("com.google.Chrome" + c + "ThreatPolicy");
        assertEquals(2, threat.get("SafeBrowsingProtectionLevel"));
        assertEquals(3, threat.get("DownloadRestrictions"));
        assertEquals(Map.of("SafeBrowsing", true), payloads.get("org.mozilla.firefox" + c + "ThreatPolicy").get("DisableSecurityBypass"));
    }

    @Test
    void chromeAndEdgeSecuritySettingsFollowTheSharedRules() throws Exception {
        JSONObject profile = profile("Security " + RUN);
        long id = profile.getLong("profile_id"), collection = profile.getLong("collection_id");
        payload(id, "{\"payload_type\":64001,\"sync_disabled\":1,\"developer_tools_disabled\":0,\"default_search_provider_name\":\"Corp\","
                + "\"dns_over_https_mode\":\"secure\",\"relaunch_notification_period\":1000,\"https_only_mode\":1,\"printing_enabled\":-1,\"force_youtube_restrict\":2,\"incognito_mode_availability\":1}");
        payload(id, "{\"payload_type\":64076,\"printing_enabled\":0,\"allow_smart_screen\":1,\"sync_disabled\":1,\"allow_in_private\":1,\"default_search_provider_name\":\"Corp\",\"default_search_provider_url\":\"https://s.example.com?q={searchTerms}\","
                + "\"dns_over_https_mode\":\"off\",\"dns_over_https_templates\":\"https://dns.example.com/q\",\"relaunch_notification_period\":3600000,\"block_insecure_extension_types\":1}");
        // list values are kept in rows no payload form writes: sync types (1) for Chrome, authentication schemes (5) for Edge
        long chrome = item(collection, 64001), edge = item(collection, 64076);
        HostServer.runSql("INSERT INTO BSPSecurityRestrictionParams (CONFIG_DATA_ITEM_ID, POLICY_TYPE, POLICY_VALUE) VALUES (" + chrome + ", 1, 'bookmarks'), ("
                + chrome + ", 1, 'passwords'), (" + edge + ", 5, 'ntlm'), (" + edge + ", 5, 'negotiate');\n");
        call(204, "POST", "profiles/" + id + "/publish", null);

        Map<String, Map<String, Object>> payloads = payloads(plist(profile));
        // a list of sync types wins over the flag; a search provider without its URL, secure DNS without templates and a period under an hour are left out
        Map<String, Object> chromeSecurity = payloads.get("com.google.Chrome." + collection + ".CHROME_SECURITY_POLICY");
        assertEquals(Set.of("bookmarks", "passwords"), new HashSet<>((List<?>) chromeSecurity.remove("SyncTypesListDisabled")));
        assertEquals(Map.of("DeveloperToolsAvailability", 1, "HttpsOnlyMode", "force_enabled", "ForceYouTubeRestrict", 2, "IncognitoModeAvailability", 1), chromeSecurity);
        Map<String, Object> edgeSecurity = payloads.get("com.microsoft.Edge." + collection + ".EdgeSecurity Restriction Policy");
        assertEquals(Set.of("ntlm", "negotiate"), Set.of(((String) edgeSecurity.remove("AuthSchemes")).split(",")));
        Map<String, Object> expected = new TreeMap<>(Map.of("PrintingEnabled", false, "SmartScreenEnabled", true, "SyncDisabled", true, "InPrivateModeAvailability", 0,
                "ExtensionAllowedTypes", List.of("extension", "theme", "hosted_app", "platform_app")));
        expected.putAll(Map.of("DefaultSearchProviderName", "Corp", "DefaultSearchProviderSearchURL", "https://s.example.com?q={searchTerms}", "DefaultSearchProviderEnabled", true,
                "DnsOverHttpsMode", "off", "DnsOverHttpsTemplates", "https://dns.example.com/q", "RelaunchNotificationPeriod", 3600000));
        assertEquals(expected, edgeSecurity);
    }

    private static JSONObject call(int status, String method, String path, String body) throws Exception {
        HttpResponse<String> r = TestServer.admin(method, API + path, body);
        assertEquals(status, r.statusCode(), r.body());
        return r.body().isEmpty() ? new JSONObject() : new JSONObject(r.body());
    }

    private static JSONObject profile(String name) throws Exception {
        return call(200, "POST", "profiles", new JSONObject().put("profile_name", name).put("profile_type", 64002).put("platform_type", 2).toString());
    }

    private static void payload(long profile, String payload) throws Exception {
        call(200, "POST", "profiles/" + profile + "/payloads", "{\"payloads\":" + payload + "}");
    }

    private static long domain(String name) throws Exception {
        return call(200, "POST", "webdomains", "{\"webdomain\":\"" + name + "\"}").getLong("webdomain_id");
    }

    private static long group(String name, long... members) throws Exception {
        long id = call(200, "POST", "webdomain-groups", "{\"webdomain_group_name\":\"" + name + RUN + "\"}").getLong("webdomain_group_id");
        call(204, "POST", "webdomain-groups/" + id + "/webdomains", "{\"webdomain_ids\":" + Arrays.toString(members) + "}");
        return id;
    }

    /** The payload item of the collection's configuration of a kind. */
    private static long item(long collection, int configId) throws Exception {
        return count("SELECT i.CONFIG_DATA_ITEM_ID FROM CfgDataToCollection c JOIN ConfigData d ON d.CONFIG_DATA_ID = c.CONFIG_DATA_ID"
                + " JOIN ConfigDataItem i ON i.CONFIG_DATA_ID = d.CONFIG_DATA_ID WHERE c.COLLECTION_ID = ? AND d.CONFIG_ID = ?", collection, configId);
    }

    private static long count(String sql, Object... args) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    /** The collection's Mac data, parsed; no payload identifier keeps the profile marker. */
    private static NSDictionary plist(JSONObject profile) throws Exception {
        File file = new File(System.getProperty("server.home"), "webapps/DesktopCentral/bsp/client-data/" + profile.getLong("customer_id") + "/collections/"
                + profile.getLong("collection_id") + "/mac_profile_data.xml");
        assertFalse(Files.readString(file.toPath()).contains("%profileId%"));
        return (NSDictionary) PropertyListParser.parse(file);
    }

    /** The settings of each payload (its keys other than the payload header), by payload identifier. */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> payloads(NSDictionary plist) {
        Map<String, Map<String, Object>> payloads = new TreeMap<>();
        for (NSObject payload : ((NSArray) plist.get("PayloadContent")).getArray()) {
            Map<String, Object> settings = (Map<String, Object>) value(payload);
            String identifier = (String) settings.get("PayloadIdentifier");
            settings.keySet().removeIf(key -> key.startsWith("Payload"));
            payloads.put(identifier, settings);
        }
        return payloads;
    }

    private static Object value(NSObject object) {
        if (object instanceof NSArray) {
            List<Object> list = new ArrayList<>();
            for (NSObject item : ((NSArray) object).getArray()) {
                list.add(value(item));
            }
            return list;
        }
        if (object instanceof NSDictionary) {
            Map<String, Object> map = new TreeMap<>();
            ((NSDictionary) object).forEach((key, item) -> map.put(key, value(item)));
            return map;
        }
        return object.toJavaObject();
    }
}
