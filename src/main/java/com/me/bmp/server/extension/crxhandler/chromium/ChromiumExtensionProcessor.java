package com.me.bmp.server.extension.crxhandler.chromium;

import com.me.bmp.server.extension.crxdownloader.CrxDownloader;
import com.me.bmp.server.extension.crxhandler.DefaultExtensionProcessor;

import org.json.JSONObject;

/**
 * Extensions of Chrome and the other Chromium browsers that use the Chrome Web Store: CRX
 * packages.
 */
public class ChromiumExtensionProcessor extends DefaultExtensionProcessor {

    /**
     * A Chrome Web Store package whose manifest names no update URL is updated from the store.
     */
    @Override
    public JSONObject processExtensionPack(JSONObject jsonObject) {
        super.processExtensionPack(jsonObject);
        JSONObject manifest = jsonObject.optJSONObject("manifest");
        if (manifest != null && jsonObject.getString("type").equalsIgnoreCase("web_store") && manifest.optString("UpdateUrl").isEmpty()) {
            manifest.put("UpdateUrl", CrxDownloader.getStoreUpdateUrl(jsonObject.getInt("browser_type"), jsonObject.getString("app_id")));
        }
        return jsonObject;
    }
}
