package com.me.bmp;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.onpremise.start.HostServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

/**
 * The program as the README starts it, once for all tests, on a free port, with HTTP helpers.
 */
public final class TestServer {

    private static HostServer server;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    public static synchronized HostServer get() throws Exception {
        if (server == null) {
            System.setProperty("bsp.port", "0");
            System.setProperty("server.home", "target/test-server-home");
            server = HostServer.start();
        }
        return server;
    }

    public static String url(String path) throws Exception {
        return "http://localhost:" + get().getPort() + path;
    }

    public static HttpResponse<String> send(String method, String path, String body, String user, String password) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url(path)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        if (user != null) {
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A managed computer of the host (platform 1 Windows, 2 Mac) with the add-on installed, as the
     * host's agent enrolment leaves it; answers its resource id.
     */
    public static long addComputer(String name, int platform) throws Exception {
        get();
        long customer = CustomerInfoUtil.getInstance().getCustomerId();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DB_ADDED_TIME) VALUES (?, 1, ?, ?)", new String[] { "RESOURCE_ID" })) {
            ps.setString(1, name);
            ps.setLong(2, customer);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                long id = keys.getLong(1);
                HostServer.runSql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (" + id + ", 61);\n"
                        + "INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (" + id + ", " + platform + ");\n"
                        + "INSERT INTO ManagedResourceBsp (MANAGED_RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS) VALUES (" + id + ", 61, 22);\n");
                return id;
            }
        }
    }

    /** A request as the seeded administrator. */
    public static HttpResponse<String> admin(String method, String path, String body) throws Exception {
        return send(method, path, body, "admin", "admin");
    }
}
