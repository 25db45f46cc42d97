package com.me.bmp.devices;

import com.adventnet.db.api.RelationalAPI;
import com.me.bmp.TestServer;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Requests and queries the device tests share. */
final class DeviceTests {

    static final String API = "/api/v1/bmp/";

    static HttpResponse<String> api(String method, String path, String body) throws Exception {
        return TestServer.admin(method, API + path, body);
    }

    static JSONObject get(String path) throws Exception {
        return new JSONObject(api("GET", path, null).body());
    }

    /** An agent message of the computer, as its agent posts it. */
    static int message(long resourceId, String type, JSONObject data) throws Exception {
        JSONObject m = new JSONObject().put("RESOURCE_ID", resourceId).put("Message", new JSONObject().put("MessageType", type)).put("MessageData", data);
        return TestServer.send("POST", "/agent/bsp/message", m.toString(), null, null).statusCode();
    }

    /** An inventory with Chrome, Firefox and Internet Explorer, one extension asking for tabs, and the given default browser. */
    static JSONObject inventory(String extensionId, int defaultBrowser) {
        return new JSONObject("{\"UserName\":\"alice\",\"BrowserInventory\":{"
                + "\"Browser\":[{\"BrowserType\":1,\"Name\":\"Chrome\",\"Version\":\"120.0\"},{\"BrowserType\":2,\"Name\":\"Firefox\",\"Version\":\"121.0\"},"
                + "{\"BrowserType\":3,\"Name\":\"Internet Explorer\",\"Version\":\"11.0\"}],"
                + "\"Extensions\":[{\"Id\":\"" + extensionId + "\",\"Name\":\"E\",\"Version\":\"1.0\",\"BrowserType\":1,\"Permissions\":[\"tabs\"],\"State\":\"Enabled\"}],"
                + "\"ChromeSettings\":[{\"BrowserType\":1,\"Content\":{\"Cookies\":1}}],\"DefaultBrowser\":{\"BrowserType\":" + defaultBrowser + "}},"
                + "\"Inetcpl\":{\"Security\":[{\"ZoneId\":3,\"1001\":\"3\",\"1400\":\"0\"},{\"ZoneId\":1,\"1400\":\"1\"}]}}");
    }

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

    static long count(String sql, Object... params) throws Exception {
        return ((Number) column(sql, params).get(0)).longValue();
    }

    /** Waits up to 20 s, for work the server does on its own threads, until the query counts that many rows. */
    static long awaitCount(long expected, String sql, Object... params) throws Exception {
        long n = count(sql, params);
        for (int i = 0; i < 200 && n != expected; i++) {
            Thread.sleep(100);
            n = count(sql, params);
        }
        return n;
    }
}
