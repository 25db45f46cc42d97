package com.me.bmp.server.transform.urlfilter;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.rules.RuleCalculator;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Builds the URL filter payload shared by all browsers from URLFilter rows: the rules stored for
 * the config item, in the form the agent reads, and the page shown for a blocked site.
 */
public class DO2UrlFilterPayloadHandler {

    /**
     * Returns null when there is no URLFilter row or an exception is thrown; otherwise the last
     * row's payload. Its PayloadType is the configuration's label, by which the publish chooses
     * the web filter commands.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        CommonPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("URLFilter");
            Row configRow = dataobject.getRow("ConfigData");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                Long configdataItem = (Long) rule.get("CONFIG_DATA_ITEM_ID");
                payload = new CommonPayload("3.0", (String) configRow.get("LABEL"), "com.me.bmp.urlfilter", "URL Filter payload for all browsers") { };
                JSONObject content = new JSONObject();
                content.put("rules_json", new RuleCalculator().getRuleJSONAgentForConfigData(configdataItem));
                content.put("custom_url", rule.get("CUSTOM_URL"));
                content.put("custom_message", rule.get("CUSTOM_MESSAGE"));
                content.put("custom_logo_path", rule.get("CUSTOM_LOGO_PATH"));
                payload.setPayloadContent(content);
                payload.setPayloadUUID(configdataItem);
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2UrlFilterPayloadHandler", e);
        }
        return payload;
    }
}
