package com.me.bmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartAndGettingStartedTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.get();
    }

    @Test
    void startSeedsHistoryPeriodOnceAndServesTheApi() throws Exception {
        assertEquals("30", SyMUtil.getSyMParameter("bsp_history_deletion_period"));
        SyMUtil.updateSyMParameter("bsp_history_deletion_period", "7");
        new com.me.bmp.server.service.BrowserManagerService().synchronousStart();
        assertEquals("7", SyMUtil.getSyMParameter("bsp_history_deletion_period"));
        assertEquals(401, TestServer.send("GET", "/api/v1/bmp/gettingstarted", null, null, null).statusCode());
        assertEquals(401, TestServer.send("GET", "/api/v1/bmp/gettingstarted", null, "admin", "wrong").statusCode());
    }

    @Test
    void gettingStartedIsStoredPerUserAndAnsweredWithLowerCaseKeys() throws Exception {
        HttpResponse<String> posted = TestServer.admin("POST", "/api/v1/bmp/gettingstarted",
                "{\"getting_started_close\":true,\"bsp_demo_helper_count\":\"x\",\"show_install_agent_help\":false}");
        assertEquals(200, posted.statusCode());
        JSONObject state = new JSONObject(posted.body());
        assertTrue(state.getBoolean("getting_started_close"));
        assertFalse(state.getBoolean("show_install_agent_help"));
        assertEquals("0", state.getString("bsp_demo_helper_count"));
        SyMUtil.updateUserParameter(DMUserHandler.getDCSystemUserId(), "User_Login_Count", "3");
        TestServer.admin("POST", "/api/v1/bmp/gettingstarted", "{\"bsp_demo_helper_count\":1}");
        JSONObject read = new JSONObject(TestServer.admin("GET", "/api/v1/bmp/gettingstarted", null).body());
        assertEquals("1", read.getString("bsp_demo_helper_count"));
        assertTrue(read.getBoolean("getting_started_close"));
        assertEquals("3", read.getString("user_login_count"));
        assertFalse(read.has("User_login_Count"));
    }

    @Test
    void anApiErrorOfAControllerKeepsItsStatusAndBody() throws Exception {
        HttpResponse<String> r = TestServer.admin("GET", "/api/v1/bmp/profiles/987654/summary", null);
        assertEquals(404, r.statusCode());
        assertEquals("Profile ID not found", new JSONObject(r.body()).getString("error_description"));
    }

    @Test
    void anExceptionOtherThanAnApiErrorGivesTheGenericError() throws Exception {
        HttpResponse<String> r = TestServer.admin("POST", "/api/v1/bmp/gettingstarted", "{\"show_install_agent_help\":\"maybe\"}");
        assertEquals(500, r.statusCode());
        assertEquals("GENERIC0005", new JSONObject(r.body()).getString("error_code"));
    }
}
