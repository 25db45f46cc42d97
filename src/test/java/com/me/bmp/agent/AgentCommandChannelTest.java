package com.me.bmp.agent;

import static com.me.bmp.agent.AgentTests.await;
import static com.me.bmp.agent.AgentTests.column;
import static com.me.bmp.agent.AgentTests.command;
import static com.me.bmp.agent.AgentTests.newComputer;
import static com.me.bmp.agent.AgentTests.profileOn;
import static com.me.bmp.agent.AgentTests.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.bmp.TestServer;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.net.http.HttpResponse;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AgentCommandChannelTest {

    private static final String COMMANDS = "SELECT c.COMMAND_UUID FROM MdCommandsToDevice d JOIN MdCommands c ON c.COMMAND_ID = d.COMMAND_ID WHERE d.RESOURCE_ID = ? ORDER BY c.COMMAND_UUID";

    /** The name of the next command the agent gets ("AssetScan;AssetScan" is AssetScan). */
    private static String next(long id, String uuid, String status) throws Exception {
        JSONObject request = new JSONObject().put("RESOURCE_ID", id);
        if (uuid != null) {
            request.put("CommandUUID", uuid).put("Status", status).put("ComponentVersion", "2.1");
        }
        String next = new JSONObject(command(request.toString()).body()).optString("CommandUUID", "none");
        return next.substring(next.lastIndexOf(';') + 1);
    }

    @Test
    void firstContactRegistersTheComputerInstallsTheComponentThenHandsOutThePostInstallationCommands() throws Exception {
        long id = newComputer("FirstContact", 1);
        assertEquals("InstallAgent", next(id, null, null));
        assertEquals(21, value("SELECT INSTALLATION_STATUS FROM ManagedResourceBsp WHERE MANAGED_RESOURCE_ID = ?", id));
        assertEquals(List.of("AssetScan", "DoFiledownload"), column(COMMANDS, id));
        assertEquals(1, await(1, "SELECT REQUEST_COMMAND FROM NotificationRequest WHERE RESOURCE_ID = ?", id).size());
        assertEquals("InstallAgent", next(id, null, null));

        assertEquals("DoFiledownload", next(id, "InstallAgent", "Acknowledged"));
        assertEquals(22, value("SELECT INSTALLATION_STATUS FROM ManagedResourceBsp WHERE MANAGED_RESOURCE_ID = ?", id));
        assertEquals("2.1", value("SELECT COMPONENT_VERSION FROM ManagedResourceBsp WHERE MANAGED_RESOURCE_ID = ?", id));
        assertEquals("AssetScan", next(id, "DoFiledownload", "Acknowledged"));
        assertEquals(List.of("AssetScan"), column(COMMANDS, id));
        assertEquals("none", next(id, null, null));
    }

    @Test
    void agentsFetchTheFilesOfTheirProfilesFromTheServer() throws Exception {
        long collection = profileOn("devices", TestServer.addComputer("Files" + System.nanoTime(), 1));
        String dir = "/bsp/client-data/" + CustomerInfoUtil.getInstance().getCustomerId() + "/collections/" + collection;
        HttpResponse<String> file = TestServer.send("GET", dir + "/collections.json", null, null, null);
        assertEquals(List.of(200, "InstallProfile;Collection=" + collection), List.of(file.statusCode(), new JSONObject(file.body()).getString("CommandUUID")));
        assertEquals(404, TestServer.send("GET", dir + "/unknown.json", null, null, null).statusCode());
    }

    @Test
    void failedAndPostponedCommandsAreKeptAndABrokenReportGetsNoBody() throws Exception {
        long id = TestServer.addComputer("Reports" + System.nanoTime(), 1);
        assertEquals(204, TestServer.admin("POST", "/api/v1/bmp/devices/scan", "{\"device_ids\":[" + id + "]}").statusCode());
        assertEquals("AssetScan", next(id, null, null));
        assertEquals("AssetScan", next(id, "AssetScan", "NotNow"));
        assertEquals("none", next(id, "AssetScan", "Error"));
        assertEquals(7, value("SELECT RESOURCE_COMMAND_STATUS FROM MdCommandsToDevice WHERE RESOURCE_ID = ?", id));
        assertEquals(0, value("SELECT SCAN_STATUS FROM BSPInvClientScanStatus WHERE RESOURCE_ID = ?", id));

        HttpResponse<String> broken = command(new JSONObject().put("RESOURCE_ID", id).put("CommandUUID", 5).put("Status", "Error").toString());
        assertEquals(200, broken.statusCode());
        assertEquals("", broken.body());
        assertEquals(401, command("{\"RESOURCE_ID\":" + id + ",").statusCode());
    }

    @Test
    void notifyingWakesWindowsAndMacAgentsWithTheirOwnPayloads() throws Exception {
        long win = TestServer.addComputer("NotifyWin" + System.nanoTime(), 1);
        long mac = TestServer.addComputer("NotifyMac" + System.nanoTime(), 2);
        assertEquals(204, TestServer.admin("POST", "/api/v1/bmp/devices/notify", "{\"resource_ids\":[" + win + "," + mac + "]}").statusCode());
        String sql = "SELECT REQUEST_COMMAND || ' ' || REQUEST_DATA FROM NotificationRequest WHERE RESOURCE_ID = ?";
        String winRequest = (String) await(1, sql, win).get(0);
        String macRequest = (String) await(1, sql, mac).get(0);
        assertTrue(winRequest.startsWith("1001 {\"agentrequestcommand\":[{"), winRequest);
        assertTrue(macRequest.startsWith("1101 <?xml") && macRequest.contains("request_command=\"1101\""), macRequest);
        assertEquals("In Progress", await(1, "SELECT REMARKS FROM BSPInvClientScanStatus WHERE RESOURCE_ID = ? AND SCAN_STATUS = 6", mac).get(0));
    }
}
