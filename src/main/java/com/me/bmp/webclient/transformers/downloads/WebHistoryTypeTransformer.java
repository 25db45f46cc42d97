/*
 * Maps the integer type of a history row to a label: 1 shows Downloads, 2 shows Uploads, and any
 * other number shows an empty string.
 */
package com.me.bmp.webclient.transformers.downloads;

import com.adventnet.client.components.web.TransformerContext;
import com.me.devicemanagement.framework.webclient.authorization.RolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WebHistoryTypeTransformer extends RolecheckerTransformer {

    /**
     * The logger is named after FileSizeTransformer's class, so its records appear under that
     * name.
     */
    public Logger logger = Logger.getLogger(FileSizeTransformer.class.getName());

    public WebHistoryTypeTransformer() {

    }

    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object propsValue = tableContext.getPropertyValue();
            if (propsValue != null) {
                // The cast assumes the value is an Integer. Any other type throws
                // ClassCastException, which the catch logs without changing VALUE.
                int type = (Integer)propsValue;
                String value = "";
                if (type == 1) {
                    value = "Downloads";
                } else if (type == 2) {
                     value = "Uploads";
                }
                columnProperties.put("VALUE", value);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while render cell....", e);
        }
    }

}
