package com.me.bmp.server.transform.internetexplorer;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Builds the Internet Explorer AutoComplete payload from IEAutoCompleteSettings rows.
 */
public class DO2IEAutoCompletePayload {

    /**
     * Columns of IEAutoCompleteSettings and the keys their values are sent under. Each value is sent
     * in its text form, with -1 for a setting that is not configured. A null column is left out.
     */
    private static final String[][] POLICIES = {
            {"AUTOCOMPLETE_FORMS", "IEAutoCompleteForms"},
            {"AUTOCOMPLETE_USER_NAMES_PASSWORDS", "IEAutoCompletePasswords"},
            {"PROMPT_SAVE_PASSWORDS", "IEPromptSavePasswords"},
            {"AUTOCOMPLETE_ADDRESS_BAR", "IEAutoCompleteAddressBar"}
    };

    /**
     * Returns null when there is no IEAutoCompleteSettings row or an exception is thrown; otherwise the
     * payload of the last row.
     */
    public CommonPayload createPayload(DataObject dataobject) {
        CommonPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows("IEAutoCompleteSettings");
            Row configRow = dataobject.getRow("ConfigData");
            while (iterator.hasNext()) {
                Row rule = (Row) iterator.next();
                payload = new CommonPayload("1.0", (String) configRow.get("LABEL"), "com.me.bmp.server.transform.internetexplorer.DO2IEAutoCompletePayload", "IE AutoComplete Payload") { };
                JSONObject content = new JSONObject();
                for (String[] policy : POLICIES) {
                    if (rule.get(policy[0]) != null) {
                        content.put(policy[1], String.valueOf(rule.get(policy[0])));
                    }
                }
                payload.setPayloadContent(content);
                payload.setPayloadUUID((Long) rule.get("CONFIG_DATA_ITEM_ID"));
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2IEAutoCompletePayload", e);
        }
        return payload;
    }
}
