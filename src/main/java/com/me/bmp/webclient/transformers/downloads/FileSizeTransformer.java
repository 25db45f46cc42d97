package com.me.bmp.webclient.transformers.downloads;

import com.adventnet.client.components.web.TransformerContext;
import com.me.devicemanagement.framework.webclient.authorization.RolecheckerTransformer;

import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Shows a size in bytes in the largest unit that keeps it at 1 or more, with one decimal; for
 * example 1536 gives "1.5 KB". The payload keeps the size in bytes.
 */
public class FileSizeTransformer extends RolecheckerTransformer {

    public Logger logger = Logger.getLogger(FileSizeTransformer.class.getName());
    private static final String[] UNITS = {"Bytes", "KB", "MB", "GB", "TB"};

    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object propsValue = tableContext.getPropertyValue();
            // A null or negative size leaves the cell as super rendered it.
            if (propsValue != null && ((Number) propsValue).longValue() >= 0) {
                double size = ((Number) propsValue).longValue();
                int unit = 0;
                while (size >= 1024 && unit < UNITS.length - 1) {
                    size = size / 1024;
                    unit++;
                }
                columnProperties.put("VALUE", unit == 0 ? ((long) size) + " " + UNITS[0] : String.format(Locale.ROOT, "%.1f %s", size, UNITS[unit]));
                JSONObject response = new JSONObject();
                response.put("file_size", propsValue);
                columnProperties.put("PAYLOAD", response);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while render cell....", e);
        }
    }
}
