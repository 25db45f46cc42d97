/*
 * Turns a cell's raw value into a percentage display. After the parent renders the cell, a
 * non-null value replaces all rendered attributes with a VALUE string ending in % and a PAYLOAD
 * JSON object that carries both the raw value and the same string.
 */
package com.me.bmp.webclient.transformers.compliance;

import com.adventnet.client.components.web.TransformerContext;
import com.me.devicemanagement.framework.webclient.authorization.RolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ComplianceTableTransformer extends RolecheckerTransformer {

    public Logger logger = Logger.getLogger("BMPConfigurationLogger");
    public ComplianceTableTransformer() {

    }

    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnalais = tableContext.getPropertyName();
            Object propsValue = tableContext.getPropertyValue();
            if (propsValue != null) {
                logger.log(Level.FINE, "propsValue value and columnalais value is {0},{1} ", new Object[]{propsValue.toString(), columnalais});
                // Clearing drops whatever the parent set, so the cell keeps only VALUE and
                // PAYLOAD. For a value of 85, VALUE becomes "85%" and PAYLOAD is
                // {security_percentage: 85, securityPerStr: "85%"}.
                columnProperties.clear();
                JSONObject response = new JSONObject();
                response.put("security_percentage", propsValue);
                columnProperties.put("VALUE", propsValue.toString() +"%");
                response.put("securityPerStr", propsValue.toString()+"%");
                columnProperties.put("PAYLOAD", response);
            }

        } catch (Exception e) {
            // Errors are logged and not rethrown, so a failing cell keeps whatever attributes it
            // had when the failure happened.
            logger.log(Level.SEVERE, "Exception while render cell....", e);
        }
    }

}
