package com.me.bmp.server.extension.crxhandler.Edge;

import com.me.bmp.server.extension.crxdownloader.CrxDownloader;
import com.me.bmp.server.extension.crxhandler.DefaultExtensionProcessor;

import org.json.JSONObject;

/**
 * Extensions of Microsoft Edge from the Edge Add-ons store: CRX packages.
 */
public class EdgeExtensionProcessor extends DefaultExtensionProcessor {

    /**
     * An Edge Add-ons package whose manifest names no update URL is updated from that store.
     */
    @Override
    public JSONObject processExtensionPack(JSONObject jsonObject) {
        super.processExtensionPack(jsonObject);
        JSONObject manifest = jsonObject.optJSONObject("manifest");
        if (manifest != null && jsonObject.getString("type").equalsIgnoreCase("web_store") && manifest.optString("UpdateUrl").isEmpty()) {
            manifest.put("UpdateUrl", CrxDownloader.getStoreUpdateUrl(5, jsonObject.getString("app_id")));
        }
        return jsonObject;
    }
}
