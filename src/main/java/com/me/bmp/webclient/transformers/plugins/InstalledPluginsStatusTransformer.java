/*
 * Reads the row's ResourceToBrowserPluginRel.STATUS value and places it in a PAYLOAD JSON object
 * under pluginstatus, after the role-checking parent renders the cell.
 */
package com.me.bmp.webclient.transformers.plugins;

import com.adventnet.client.components.web.TransformerContext;
import com.me.devicemanagement.framework.webclient.authorization.RolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InstalledPluginsStatusTransformer  extends RolecheckerTransformer{

    private Logger logger = Logger.getLogger("BMPConfigurationLogger");
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception
    {   
        try{
        super.renderCell(tableContext);
        HashMap columnProperties = tableContext.getRenderedAttributes();
        // The payload is set even when the status is null. In that case org.json's put leaves the
        // key out, giving an empty object. Exceptions are logged here, not rethrown.
        Object pluginstatus = tableContext.getAssociatedPropertyValue("ResourceToBrowserPluginRel.STATUS");
        JSONObject json = new JSONObject();
        json.put("pluginstatus", pluginstatus);
        columnProperties.put("PAYLOAD", json);
        }
        catch (Exception e) {
        logger.log(Level.SEVERE,"Exception while render cell....",e);
        }
    }
}
