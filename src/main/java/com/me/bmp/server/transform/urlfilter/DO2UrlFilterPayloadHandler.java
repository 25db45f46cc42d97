package com.me.bmp.server.transform.urlfilter;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.rules.RuleCalculator;
import com.me.bmp.server.transform.DO2TablePayload;

import org.json.JSONObject;

/**
 * Builds the URL filter payload shared by all browsers from URLFilter rows: the rules stored for
 * the config item, in the form the agent reads, and the page shown for a blocked site. Its
 * PayloadType, the configuration's label, is what the publish chooses the web filter commands by.
 */
public class DO2UrlFilterPayloadHandler extends DO2TablePayload {

    private static final String[][] POLICIES = {
            {"CUSTOM_URL", "custom_url"},
            {"CUSTOM_MESSAGE", "custom_message"},
            {"CUSTOM_LOGO_PATH", "custom_logo_path"}
    };

    public CommonPayload createPayload(DataObject dataobject) {
        return createPayload(dataobject, "URLFilter", POLICIES, "3.0", "URL Filter payload for all browsers");
    }

    @Override
    protected void addContent(DataObject dataobject, Row row, JSONObject content) throws Exception {
        content.put("rules_json", new RuleCalculator().getRuleJSONAgentForConfigData((Long) row.get("CONFIG_DATA_ITEM_ID")));
    }
}
