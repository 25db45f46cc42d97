package com.me.bmp.agent;

import static com.me.bmp.agent.AgentTests.await;
import static com.me.bmp.agent.AgentTests.column;
import static com.me.bmp.agent.AgentTests.newComputer;
import static com.me.bmp.agent.AgentTests.profileOn;
import static com.me.bmp.agent.AgentTests.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.bmp.TestServer;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.onpremise.start.HostServer;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HostEventsTest {

    private static final String STATUS = "SELECT INSTALLATION_STATUS FROM ManagedResourceBsp WHERE MANAGED_RESOURCE_ID = ?";

    private static int host(String path, String body) throws Exception {
        return TestServer.admin("POST", "/host/" + path, body).statusCode();
    }

    @Test
    void groupMemberChangesReachTheGroupsProfilesThroughTheQueue() throws Exception {
        String name = "Group" + System.nanoTime();
        HostServer.runSql("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('" + name + "', 101, " + CustomerInfoUtil.getInstance().getCustomerId() + ");\n");
        long group = (Long) value("SELECT RESOURCE_ID FROM Resource WHERE NAME = ?", name);
        HostServer.runSql("INSERT INTO CustomGroup (RESOURCE_ID) VALUES (" + group + ");\n");
        long collection = profileOn("groups", group);
        long a = TestServer.addComputer("MemberA" + System.nanoTime(), 1);
        long b = TestServer.addComputer("MemberB" + System.nanoTime(), 1);
        long mac = TestServer.addComputer("MemberMac" + System.nanoTime(), 2);
        String members = "SELECT RESOURCE_ID FROM RecentProfileForResource WHERE COLLECTION_ID = ? ORDER BY RESOURCE_ID";

        assertEquals(204, host("customgroups/" + group + "/members", "{\"add\":[" + a + "," + b + "," + mac + "]}"));
        assertEquals(List.of(a, b), await(2, members, collection));
        assertEquals(12, value("SELECT STATUS FROM CollnToResources WHERE COLLECTION_ID = ? AND RESOURCE_ID = ?", collection, a));
        assertEquals(204, host("customgroups/" + group + "/members", "{\"remove\":[" + a + "]}"));
        assertEquals(List.of(b), await(1, members, collection));
    }

    @Test
    void addingTheAddOnToAComputerFollowsTheLicenceAndRemovingItSetsItAside() throws Exception {
        long fresh = newComputer("Fresh", 1);
        long setAside = TestServer.addComputer("Aside" + System.nanoTime(), 1);
        long installed = TestServer.addComputer("Installed" + System.nanoTime(), 1);
        long pending = TestServer.addComputer("Pending" + System.nanoTime(), 1);
        HostServer.runSql("UPDATE ManagedResourceBsp SET INSTALLATION_STATUS = 24 WHERE MANAGED_RESOURCE_ID = " + setAside + ";\n"
                + "UPDATE ManagedResourceBsp SET INSTALLATION_STATUS = 21 WHERE MANAGED_RESOURCE_ID = " + pending + ";\n");
        assertEquals(204, host("addon/computers", "{\"add\":[" + fresh + "," + setAside + "],\"remove\":[" + installed + "," + pending + "]}"));
        assertEquals(null, value(STATUS, fresh));
        assertEquals(21, value(STATUS, setAside));
        assertEquals(24, value(STATUS, installed));
        assertEquals(null, value(STATUS, pending));
    }

    @Test
    void disablingTheAddOnSetsEveryComputerAsideAndLogsIt() throws Exception {
        long id = TestServer.addComputer("Disabled" + System.nanoTime(), 1);
        List<Object> before = column("SELECT 'UPDATE ManagedResourceBsp SET INSTALLATION_STATUS = ' || INSTALLATION_STATUS || ' WHERE MANAGED_RESOURCE_ID = ' || MANAGED_RESOURCE_ID || ';' FROM ManagedResourceBsp WHERE INSTALLATION_STATUS IS NOT NULL");
        try {
            assertEquals(204, host("addon", "{\"status\":0}"));
            assertEquals(24, value(STATUS, id));
            assertEquals(0L, value("SELECT COUNT(*) FROM ManagedResourceBsp WHERE INSTALLATION_STATUS <> 24"));
            assertEquals("BrowserSecurity disabled", value("SELECT REMARKS_ARGS FROM EventLog WHERE EVENT_ID = 50352"));
            assertEquals(400, host("addon", "{\"state\":1}"));
        } finally {
            HostServer.runSql(String.join("\n", before.toArray(new String[0])) + "\n");
        }
    }

    @Test
    void enablingTheAddOnWritesItsMetaFileThatAgentsFetch() throws Exception {
        File component = new File(DCMetaDataUtil.getInstance().getClientDataParentDir(), "agent/bsp_component.7z");
        component.getParentFile().mkdirs();
        Files.writeString(component.toPath(), "component");
        try {
            assertEquals(204, host("addon", "{\"status\":1}"));
            JSONObject meta = new JSONObject(TestServer.send("GET", "/bsp-meta.json", null, null, null).body());
            String sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest("component".getBytes(StandardCharsets.UTF_8))));
            assertEquals(List.of(sha256, "1.0.0"), List.of(meta.getString("checksum_value"), meta.getString("component_version")));
        } finally {
            HostServer.runSql("UPDATE AddOns SET ADDON_STATUS = 0 WHERE ADD_ON_NAME = 'BrowserSecurity';\n");
        }
    }

    @Test
    void theScheduledScanAsksEveryManagedComputerForItsInventory() throws Exception {
        long win = TestServer.addComputer("Scheduled" + System.nanoTime(), 1);
        long mac = TestServer.addComputer("ScheduledMac" + System.nanoTime(), 2);
        long before = ((Number) value("SELECT COALESCE(MAX(COMMAND_DEVICE_ID), 0) FROM MdCommandsToDevice")).longValue();
        String tomorrow = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        assertEquals(204, TestServer.admin("POST", "/api/v1/bmp/devices/scan/schedule", "{\"scheduleType\":\"Once\",\"onceTime\":\"" + tomorrow + ", 03:00\"}").statusCode());
        // The day comes: the host's scheduler finds the schedule due on its next check.
        HostServer.runSql("UPDATE Task_Input SET NEXT_EXEC_TIME = " + System.currentTimeMillis()
                + " WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'scanSceduler');\n");
        try {
            String scan = "SELECT s.REMARKS FROM BSPInvClientScanStatus s JOIN NotificationRequest n ON n.RESOURCE_ID = s.RESOURCE_ID WHERE s.RESOURCE_ID = ? AND s.SCAN_STATUS = 6";
            assertEquals(List.of("In Progress"), await(1, scan, win));
            assertEquals(List.of("In Progress"), await(1, scan, mac));
            assertEquals(List.of("AssetScan"), column("SELECT c.COMMAND_UUID FROM MdCommandsToDevice d JOIN MdCommands c ON c.COMMAND_ID = d.COMMAND_ID WHERE d.RESOURCE_ID = ?", win));
            assertTrue(column("SELECT RESOURCE_ID FROM MdCommandsToDevice WHERE COMMAND_DEVICE_ID > ?", before).contains(mac));
        } finally {
            HostServer.runSql("DELETE FROM MdCommandsToDevice WHERE COMMAND_DEVICE_ID > " + before + ";\n");
        }
    }
}
