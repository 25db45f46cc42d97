package com.me.bmp.server.transform.internetexplorer;

import com.adventnet.persistence.DataObject;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.transform.DO2TablePayload;

/**
 * Builds the Internet Explorer AutoComplete payload from IEAutoCompleteSettings rows.
 */
public class DO2IEAutoCompletePayload extends DO2TablePayload {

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

    public CommonPayload createPayload(DataObject dataobject) {
        return createPayload(dataobject, "IEAutoCompleteSettings", POLICIES, "1.0", "IE AutoComplete Payload");
    }
}
