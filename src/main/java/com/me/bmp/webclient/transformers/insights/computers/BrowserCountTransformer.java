/*
 * Wraps the cell's raw property value in a JSON object under the key browser_count and stores it
 * as the PAYLOAD rendered attribute, after the role-checking parent has rendered the cell.
 */
package com.me.bmp.webclient.transformers.insights.computers;

import com.adventnet.client.components.web.TransformerContext;
import com.me.devicemanagement.framework.webclient.authorization.RolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BrowserCountTransformer extends RolecheckerTransformer {

    public Logger logger = Logger.getLogger("BMPConfigurationLogger");
    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object propsValue = tableContext.getPropertyValue();
            // A null value adds no payload. Any exception is logged and not rethrown, so it never
            // reaches the caller of renderCell.
            if(propsValue!=null){
                JSONObject response= new JSONObject();
                response.put("browser_count", propsValue);
                columnProperties.put("PAYLOAD", response);
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, 
                               "Exception while render cell....", e);
        }
    }
}
