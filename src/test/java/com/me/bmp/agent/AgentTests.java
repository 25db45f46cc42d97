package com.me.bmp.agent;

import com.adventnet.db.api.RelationalAPI;
import com.me.bmp.TestServer;
import com.me.devicemanagement.onpremise.start.HostServer;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Requests as an agent sends them, and reads of what the server stored. */
final class AgentTests {

    static HttpResponse<String> command(String json) throws Exception {
        return TestServer.send("POST", "/agent/bsp/command", json, null, null);
    }

    static int message(long resourceId, String type, JSONObject data) throws Exception {
        JSONObject m = new JSONObject().put("RESOURCE_ID", resourceId).put("Message", new JSONObject().put("MessageType", type)).put("MessageData", data);
        return TestServer.send("POST", "/agent/bsp/message", m.toString(), null, null).statusCode();
    }

    /** A managed computer the add-on has not met yet (no ManagedResourceBsp row). */
    static long newComputer(String name, int platform) throws Exception {
        long id = TestServer.addComputer(name + System.nanoTime(), platform);
        HostServer.runSql("DELETE FROM ManagedResourceBsp WHERE MANAGED_RESOURCE_ID = " + id + ";\n");
        return id;
    }

    /** The first column of each row of the query. */
    static List<Object> column(String sql, Object... params) throws Exception {
        List<Object> values = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    values.add(rs.getObject(1));
                }
            }
        }
        return values;
    }

    static Object value(String sql, Object... params) throws Exception {
        List<Object> values = column(sql, params);
        return values.isEmpty() ? null : values.get(0);
    }

    /** Waits up to 15 s, for work the server does on its own threads, until the query answers that many rows. */
    static List<Object> await(int size, String sql, Object... params) throws Exception {
        List<Object> values = column(sql, params);
        for (int i = 0; i < 150 && values.size() != size; i++) {
            Thread.sleep(100);
            values = column(sql, params);
        }
        return values;
    }

    /** A profile made, published and associated to the computers through the REST API; answers its collection. */
    static long profileOn(String devicesOrGroups, long... targets) throws Exception {
        JSONObject p = new JSONObject(TestServer.admin("POST", "/api/v1/bmp/profiles",
                new JSONObject().put("profile_name", "Agent " + System.nanoTime()).put("profile_type", 1).put("platform_type", 1).toString()).body());
        TestServer.admin("POST", "/api/v1/bmp/profiles/" + p.getString("profile_id") + "/publish", null);
        TestServer.admin("POST", "/api/v1/bmp/profiles/" + devicesOrGroups, new JSONObject().put("profile_ids", new long[] { p.getLong("profile_id") })
                .put(devicesOrGroups.equals("devices") ? "device_ids" : "group_ids", targets).toString());
        return p.getLong("collection_id");
    }
}
