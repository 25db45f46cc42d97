package com.me.bmp.signin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.bmp.TestServer;
import com.me.bmp.server.authentication.APIAuthKeyHandler;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.server.session.SessionAPIHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.onpremise.start.HostServer;
import com.me.ems.onpremise.common.authentication.DefaultAuthenticationHandler;

import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.ObjectName;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SignInAndFiltersTest {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
    private static long customer;

    @BeforeAll
    static void start() throws Exception {
        TestServer.get();
        customer = CustomerInfoUtil.getInstance().getCustomerId();
    }

    /** A login (password "pw") of the first customer with its computer scope and roles; answers its login id. */
    private static long addUser(String name, int scope, String... roles) throws Exception {
        StringBuilder sql = new StringBuilder("INSERT INTO AaaUser (FIRST_NAME) VALUES ('" + name + "');\n"
                + "INSERT INTO AaaLogin (USER_ID, NAME, SCOPE) SELECT USER_ID, '" + name + "', " + scope + " FROM AaaUser WHERE FIRST_NAME = '" + name + "';\n"
                + "INSERT INTO AaaLoginPassword (LOGIN_ID, PASSWORD) SELECT LOGIN_ID, '" + DefaultAuthenticationHandler.hash("pw") + "' FROM AaaLogin WHERE NAME = '" + name + "';\n"
                + "INSERT INTO LoginUserCustomerMapping (DC_USER_ID, CUSTOMER_ID) SELECT USER_ID, " + customer + " FROM AaaLogin WHERE NAME = '" + name + "';\n");
        for (String role : roles) {
            sql.append("INSERT INTO AaaLoginRole (LOGIN_ID, ROLE_NAME) SELECT LOGIN_ID, '" + role + "' FROM AaaLogin WHERE NAME = '" + name + "';\n");
        }
        HostServer.runSql(sql.toString());
        return (Long) DBUtil.getValueFromDB("AaaLogin", "NAME", name, "LOGIN_ID");
    }

    private static long userOf(long loginId) throws Exception {
        return (Long) DBUtil.getValueFromDB("AaaLogin", "LOGIN_ID", loginId, "USER_ID");
    }

    private static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(TestServer.url(path)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) {
            b.headers(headers);
        }
        return CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String basic(String user) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8));
    }

    /** The value of a cookie the answer sets, or null. */
    private static String cookie(HttpResponse<?> r, String name) {
        for (String c : r.headers().allValues("set-cookie")) {
            if (c.startsWith(name + "=")) {
                return c.substring(name.length() + 1, c.indexOf(';'));
            }
        }
        return null;
    }

    /** Signs the user in with HTTP Basic; answers its session id and single-sign-on id. */
    private static String[] signIn(String user) throws Exception {
        HttpResponse<String> r = send("GET", "/api/v1/bmp/devices", null, "Authorization", basic(user));
        assertEquals(200, r.statusCode());
        return new String[] { cookie(r, "JSESSIONID"), cookie(r, "JSESSIONIDSSO") };
    }

    /** An API key of the user's service for the single-sign-on session, as the sign-in would issue it; answers the creation's answer. */
    private static JSONObject issueKey(long loginId, String ssoId, String service) throws Exception {
        long userId = userOf(loginId);
        JSONObject created = new APIAuthKeyHandler().createAPIKey(new JSONObject().put("USER_ID", userId).put("logged_in_user", userId)
                .put("SERVICE_ID", APIAuthKeyHandler.getServiceId(userId, service)).put("SESSION_ID", ssoId));
        SessionAPIHandler.getInstance().addAPIKeyForSession(new JSONObject().put("api_key", created.getString("API_KEY")).put("session_id", ssoId));
        return created;
    }

    @Test
    void apiKeyOfTheSignedInUserPassesAndUnknownExpiredOrForeignKeysAreRefused() throws Exception {
        long login = addUser("c3-key", 0, "BSPComponent_Role", "BSPInventory_Read");
        String sso = signIn("c3-key")[1];
        JSONObject issued = issueKey(login, sso, "BSP-SELF-CLIENT");
        String key = issued.getString("API_KEY");
        assertEquals(200, send("GET", "/api/v1/bmp/devices", null, "Authorization", key, "Cookie", "JSESSIONIDSSO=" + sso).statusCode());
        assertEquals(200, send("GET", "/api/v1/bmp/devices?auth_token=" + key, null, "Cookie", "JSESSIONIDSSO=" + sso).statusCode());
        // The user holds no role the rule asks for.
        assertEquals(401, send("GET", "/api/v1/bmp/profiles", null, "Authorization", key, "Cookie", "JSESSIONIDSSO=" + sso).statusCode());
        // The key is refused with another user's sign-in, and a key of another service is refused.
        addUser("c3-key-other", 0, "BSPComponent_Role", "BSPInventory_Read");
        String otherSso = signIn("c3-key-other")[1];
        SessionAPIHandler.getInstance().addAPIKeyForSession(new JSONObject().put("api_key", key).put("session_id", otherSso));
        assertEquals(401, send("GET", "/api/v1/bmp/devices", null, "Authorization", key, "Cookie", "JSESSIONIDSSO=" + otherSso).statusCode());
        String foreign = issueKey(login, sso, "c3-other-service").getString("API_KEY");
        assertEquals(401, send("GET", "/api/v1/bmp/devices", null, "Authorization", foreign, "Cookie", "JSESSIONIDSSO=" + sso).statusCode());

        // A rotated key replaces the old one; here it is already expired.
        long userId = userOf(login);
        String expired = new APIAuthKeyHandler().regenerateAPIKey(new JSONObject().put("API_KEY_ID", issued.getString("API_KEY_ID"))
                .put("logged_in_user", userId).put("VALIDITY", System.currentTimeMillis() - 1000)).getString("API_KEY");
        SessionAPIHandler.getInstance().addAPIKeyForSession(new JSONObject().put("api_key", expired).put("session_id", sso));
        assertEquals(102, new APIAuthKeyHandler().getUserDetails(new JSONObject().put("API_KEY", key)).getInt("status_id"));
        assertEquals(103, new APIAuthKeyHandler().getUserDetails(new JSONObject().put("API_KEY", expired)).getInt("status_id"));
        for (String refused : new String[] { key, expired }) {
            assertEquals(401, send("GET", "/api/v1/bmp/devices", null, "Authorization", refused, "Cookie", "JSESSIONIDSSO=" + sso).statusCode());
        }
    }

    @Test
    void basicCredentialsPassAndTheRuleOfTheMethodAndPathDecidesTheRole() throws Exception {
        addUser("c3-reader", 0, "BSPComponent_Role", "BSPInventory_Read", "BSPConfigurations_Read");
        assertEquals(200, TestServer.admin("GET", "/api/v1/bmp/devices", null).statusCode());
        assertEquals(401, send("GET", "/api/v1/bmp/devices", null, "Authorization", basic("admin")).statusCode()); // wrong password
        assertEquals(200, send("GET", "/api/v1/bmp/devices", null, "Authorization", basic("c3-reader")).statusCode());
        assertEquals(200, send("GET", "/api/v1/bmp/profiles", null, "Authorization", basic("c3-reader")).statusCode());
        // Reading roles do not let the user change, and no role of the area leaves it out.
        assertEquals(401, send("POST", "/api/v1/bmp/devices/scan", "{\"device_ids\":[1]}", "Authorization", basic("c3-reader"), "Content-Type", "application/json").statusCode());
        assertEquals(401, send("POST", "/api/v1/bmp/profiles", "{}", "Authorization", basic("c3-reader"), "Content-Type", "application/json").statusCode());
        assertEquals(401, send("GET", "/api/v1/bmp/compliance/category", null, "Authorization", basic("c3-reader")).statusCode());
    }

    @Test
    void agentRequestPassesForAManagedComputerOnly() throws Exception {
        long managed = TestServer.addComputer("c3-agent-pc", 1);
        long removed = TestServer.addComputer("c3-agent-gone", 1);
        HostServer.runSql("UPDATE ManagedComputer SET MANAGED_STATUS = 66 WHERE RESOURCE_ID = " + removed + ";\n");
        assertEquals(200, send("POST", "/agent/bsp/commands", "{\"RESOURCE_ID\":\"" + managed + "\",\"Status\":\"Idle\"}").statusCode());
        for (String body : new String[] { "{\"RESOURCE_ID\":\"" + removed + "\"}", "{\"RESOURCE_ID\":\"987654321\"}", "{\"Status\":\"Idle\"}" }) {
            assertEquals(401, send("POST", "/agent/bsp/commands", body).statusCode(), body);
        }
    }

    @Test
    void customerFilterSessionFiltersAndSessionEndAct() throws Exception {
        // BSPCommonFilter: the audit lines of a request carry its path.
        List<LogRecord> audit = new ArrayList<>();
        Handler handler = new Handler() {
            public synchronized void publish(LogRecord record) {
                audit.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger.getLogger("SecurityOneLineLogger").addHandler(handler);
        try {
            TestServer.admin("POST", "/api/v1/bmp/profiles/groups", "{\"profile_ids\":[9000000000001],\"group_ids\":[1]}");
        } finally {
            Logger.getLogger("SecurityOneLineLogger").removeHandler(handler);
        }
        assertTrue(audit.stream().anyMatch(r -> String.valueOf(r.getParameters()[2]).endsWith(" /api/v1/bmp/profiles/groups")));

        // BSPMSPFilter: the customer must be named and be one of the user's.
        HostServer.runSql("INSERT INTO CustomerInfo (CUSTOMER_NAME) VALUES ('c3-foreign');\n");
        Object foreign = DBUtil.getValueFromDB("CustomerInfo", "CUSTOMER_NAME", "c3-foreign", "CUSTOMER_ID");
        System.setProperty("bsp.msp", "true");
        try {
            assertEquals(200, send("GET", "/api/v1/bmp/devices", null, "Authorization", ADMIN, "X-Customer", String.valueOf(customer)).statusCode());
            for (String named : new String[] { null, "All", String.valueOf(foreign), "abc" }) {
                HttpResponse<String> r = named == null ? TestServer.admin("GET", "/api/v1/bmp/devices", null)
                        : send("GET", "/api/v1/bmp/devices", null, "Authorization", ADMIN, "X-Customer", named);
                assertEquals(403, r.statusCode(), named);
                assertEquals("BSP_COM0013", new JSONObject(r.body()).getString("error_code"));
            }
        } finally {
            System.clearProperty("bsp.msp");
        }

        // BSPSessionOutFilter keeps a session for a request with a valid key; BSPSessionListener ends the key with
        // the sign-in's session, unless another session still holds it.
        long login = addUser("c3-session", 0, "BSPComponent_Role", "BSPInventory_Read");
        String[] first = signIn("c3-session");
        String[] second = signIn("c3-session");
        String key = issueKey(login, first[1], "BSP-SELF-CLIENT").getString("API_KEY");
        String shared = issueKey(login, second[1], "BSP-SELF-CLIENT").getString("API_KEY");
        SessionAPIHandler.getInstance().addAPIKeyForSession(new JSONObject().put("api_key", shared).put("session_id", "c3-elsewhere"));
        HttpResponse<String> withKey = send("GET", "/api/v1/bmp/devices", null, "Authorization", key, "Cookie", "JSESSIONIDSSO=" + first[1]);
        assertEquals(200, withKey.statusCode());
        assertNotNull(cookie(withKey, "JSESSIONID"));
        ObjectName manager = new ObjectName("Tomcat:type=Manager,host=localhost,context=/");
        for (String[] signedIn : new String[][] { first, second }) {
            ManagementFactory.getPlatformMBeanServer().invoke(manager, "expireSession", new Object[] { signedIn[0] }, new String[] { String.class.getName() });
        }
        assertNull(SessionAPIHandler.getInstance().getAPIKeyForSession(first[1]));
        assertNull(DBUtil.getValueFromDB("BSPAPIKeyInfo", "API_KEY", key, "API_KEY_ID"));
        assertNull(SessionAPIHandler.getInstance().getAPIKeyForSession(second[1]));
        assertNotNull(DBUtil.getValueFromDB("BSPAPIKeyInfo", "API_KEY", shared, "API_KEY_ID"));
        assertEquals(401, send("GET", "/api/v1/bmp/devices", null, "Authorization", key, "Cookie", "JSESSIONIDSSO=" + first[1]).statusCode());
    }

    @Test
    void aUserLimitedToGroupsOrRemoteOfficesSeesOnlyTheirComputers() throws Exception {
        long[] pcs = { TestServer.addComputer("c3-scope-1", 1), TestServer.addComputer("c3-scope-2", 1), TestServer.addComputer("c3-scope-3", 1) };
        long cgUser = addUser("c3-cg", 1, "BSPComponent_Role", "BSPInventory_Read");
        long roUser = addUser("c3-ro", 2, "BSPComponent_Role", "BSPInventory_Read");
        HostServer.runSql("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('c3-shared-group', 101, " + customer + ");\n"
                + "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('c3-own-group', 101, " + customer + ");\n"
                + "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('c3-other-group', 101, " + customer + ");\n"
                + "INSERT INTO CustomGroup (RESOURCE_ID) SELECT RESOURCE_ID FROM Resource WHERE NAME LIKE 'c3-%-group';\n"
                + "INSERT INTO CustomGroupExtn (RESOURCE_ID, CREATED_BY) SELECT RESOURCE_ID, " + userOf(cgUser) + " FROM Resource WHERE NAME = 'c3-own-group';\n"
                + "INSERT INTO UserCustomGroupMapping (LOGIN_ID, GROUP_RESOURCE_ID) SELECT " + cgUser + ", RESOURCE_ID FROM Resource WHERE NAME = 'c3-shared-group';\n"
                + "INSERT INTO UserResourceMapping (LOGIN_ID, RESOURCE_ID) VALUES (" + cgUser + ", " + pcs[0] + ");\n"
                + "INSERT INTO UserResourceMapping (LOGIN_ID, RESOURCE_ID) VALUES (" + cgUser + ", " + pcs[1] + ");\n"
                + "INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_NAME) VALUES ('c3-office');\n"
                + "INSERT INTO UserRemoteOfficeMapping (LOGIN_ID, BRANCH_OFFICE_ID) SELECT " + roUser + ", BRANCH_OFFICE_ID FROM BranchOfficeDetails WHERE BRANCH_OFFICE_NAME = 'c3-office';\n"
                + "INSERT INTO UserResourceMapping (LOGIN_ID, RESOURCE_ID) VALUES (" + roUser + ", " + pcs[2] + ");\n");
        long shared = (Long) DBUtil.getValueFromDB("Resource", "NAME", "c3-shared-group", "RESOURCE_ID");
        long own = (Long) DBUtil.getValueFromDB("Resource", "NAME", "c3-own-group", "RESOURCE_ID");
        long other = (Long) DBUtil.getValueFromDB("Resource", "NAME", "c3-other-group", "RESOURCE_ID");

        JSONObject cgList = new JSONObject(send("GET", "/api/v1/bmp/devices?search=c3-scope", null, "Authorization", basic("c3-cg")).body());
        assertEquals("2", cgList.getJSONObject("paging").getString("total"));
        assertEquals(String.valueOf(pcs[0]), cgList.getJSONArray("devices").getJSONObject(0).getString("device_id"));
        JSONObject roList = new JSONObject(send("GET", "/api/v1/bmp/devices?search=c3-scope", null, "Authorization", basic("c3-ro")).body());
        assertEquals(String.valueOf(pcs[2]), roList.getJSONArray("devices").getJSONObject(0).getString("device_id"));
        assertEquals(1, roList.getJSONArray("devices").length());
        assertEquals(404, send("GET", "/api/v1/bmp/devices/" + pcs[2] + "/summary", null, "Authorization", basic("c3-cg")).statusCode());
        assertEquals(200, TestServer.admin("GET", "/api/v1/bmp/devices/" + pcs[2] + "/summary", null).statusCode());

        ApiFactoryProvider.getAuthUtilAccessAPI().setCredentials(cgUser);
        try {
            RBCAUtil rbca = RBCAUtil.getInstance();
            List groups = rbca.getGroupsIdsInScope(cgUser);
            assertTrue(groups.containsAll(Arrays.asList(shared, own)) && !groups.contains(other));
            assertFalse(rbca.groupIdsInScope(new ArrayList<>(Arrays.asList(shared, other))));
            assertTrue(rbca.deviceIdsInScope(Arrays.asList(pcs[0], pcs[1])));
            assertFalse(rbca.deviceIdsInScope(Arrays.asList(pcs[0], pcs[2])));
            assertEquals(Arrays.asList(pcs[1]), rbca.getEligibleDeviceIdsInScope(Arrays.asList(pcs[1], pcs[2])));
            assertEquals(Map.of(shared, "c3-shared-group"), rbca.getGroupScopeMap(cgUser));
            assertEquals(Map.of((Long) DBUtil.getValueFromDB("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "c3-office", "BRANCH_OFFICE_ID"), "c3-office"),
                    rbca.getBranchOfficeScopeMap(roUser));
        } finally {
            ApiFactoryProvider.getAuthUtilAccessAPI().flushCredentials();
        }
    }
}
