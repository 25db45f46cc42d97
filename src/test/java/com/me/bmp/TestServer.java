package com.me.bmp;

import com.me.devicemanagement.onpremise.start.HostServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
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

    /** A request as the seeded administrator. */
    public static HttpResponse<String> admin(String method, String path, String body) throws Exception {
        return send(method, path, body, "admin", "admin");
    }
}
