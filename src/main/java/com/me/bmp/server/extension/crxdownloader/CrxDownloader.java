package com.me.bmp.server.extension.crxdownloader;

import com.me.bmp.server.api.common.APIException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Downloads an extension package from the store of its browser. Each store's download URL is a
 * setting (system property) whose "{id}" is replaced by the extension's store id; the default is
 * the store's own URL.
 */
public class CrxDownloader {

    Logger logger = Logger.getLogger("BMPConfigurationLogger");

    private static final String CHROME_STORE_URL = "https://clients2.google.com/service/update2/crx?response=redirect&prodversion=120.0&acceptformat=crx2,crx3&x=id%3D{id}%26uc";
    private static final String EDGE_STORE_URL = "https://edge.microsoft.com/extensionwebstorebase/v1/crx?response=redirect&x=id%3D{id}%26installsource%3Dondemand%26uc";
    private static final String FIREFOX_STORE_URL = "https://addons.mozilla.org/firefox/downloads/latest/{id}/latest.xpi";

    /**
     * Stores the package of app_id for browser_type (1 and 9 Chrome Web Store, 5 Edge Add-ons, 2
     * Firefox Add-ons) at crx_path. A store that does not know the id, or a browser without a
     * store, is answered with BSP_EXT0001.
     */
    public void downloadCrx(JSONObject json) throws Exception {
        String storeUrl = getStoreUrl(json.getInt("browser_type"));
        if (storeUrl == null) {
            throw new APIException("BSP_EXT0001");
        }
        String url = storeUrl.replace("{id}", URLEncoder.encode(json.getString("app_id").trim(), StandardCharsets.UTF_8));
        HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(30)).build();
        HttpResponse<byte[]> response = client.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(5)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() != 200 || response.body().length == 0) {
            logger.log(Level.WARNING, "Store answered {0} with {1} bytes for {2}", new Object[]{response.statusCode(), response.body().length, url});
            throw new APIException("BSP_EXT0001");
        }
        ApiFactoryProvider.getFileAccessAPI().writeFile(json.getString("crx_path"), response.body());
        logger.log(Level.INFO, "Downloaded {0} bytes from {1}", new Object[]{response.body().length, url});
    }

    /**
     * The download URL of the browser's store, "{id}" standing for the store id; null for a
     * browser without a store.
     */
    public static String getStoreUrl(int browserType) {
        switch (browserType) {
            case 1:
            case 9:
                return System.getProperty("bsp.extension.store.chrome.url", CHROME_STORE_URL);
            case 5:
                return System.getProperty("bsp.extension.store.edge.url", EDGE_STORE_URL);
            case 2:
                return System.getProperty("bsp.extension.store.firefox.url", FIREFOX_STORE_URL);
            default:
                return null;
        }
    }

    /**
     * Where browsers get a store extension and its updates from: the update service of a Chromium
     * store (its download URL without the query), or the Firefox download URL of the id.
     */
    public static String getStoreUpdateUrl(int browserType, String appId) {
        String storeUrl = getStoreUrl(browserType);
        if (storeUrl == null) {
            return null;
        }
        if (browserType == 2) {
            return storeUrl.replace("{id}", URLEncoder.encode(appId.trim(), StandardCharsets.UTF_8));
        }
        return storeUrl.split("\\?")[0];
    }
}
