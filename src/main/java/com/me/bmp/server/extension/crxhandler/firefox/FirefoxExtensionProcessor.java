package com.me.bmp.server.extension.crxhandler.firefox;

import com.me.bmp.server.extension.crxdownloader.CrxDownloader;
import com.me.bmp.server.extension.crxhandler.DefaultExtensionProcessor;

import org.json.JSONObject;

/**
 * Firefox add-ons: XPI packages, plain zips signed by Firefox Add-ons and known by their gecko id.
 */
public class FirefoxExtensionProcessor extends DefaultExtensionProcessor {

    /**
     * Firefox reads an add-on's update URL from browser_specific_settings.gecko.update_url (or
     * applications.gecko.update_url). A Firefox Add-ons package without one is installed and
     * updated from its download URL in the store.
     */
    @Override
    public JSONObject processExtensionPack(JSONObject jsonObject) {
        super.processExtensionPack(jsonObject);
        JSONObject manifest = jsonObject.optJSONObject("manifest");
        if (manifest != null) {
            JSONObject settings = manifest.has("browser_specific_settings") ? manifest.optJSONObject("browser_specific_settings") : manifest.optJSONObject("applications");
            JSONObject gecko = settings == null ? null : settings.optJSONObject("gecko");
            if (gecko != null && gecko.has("update_url")) {
                manifest.put("UpdateUrl", gecko.getString("update_url"));
            } else if (jsonObject.getString("type").equalsIgnoreCase("web_store")) {
                manifest.put("UpdateUrl", CrxDownloader.getStoreUpdateUrl(2, jsonObject.getString("app_id")));
            }
        }
        return jsonObject;
    }
}
