package com.me.bmp.webclient.transformers.manage.customgroup;

import com.adventnet.client.components.web.TransformerContext;
import com.me.devicemanagement.framework.webclient.authorization.RolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Wraps the policy count in a payload under "POLICYCOUNT". A null value adds no payload.
 */
public class CustomGroupPolicyCountTransformer extends RolecheckerTransformer {

    public Logger logger = Logger.getLogger("BMPConfigurationLogger");
    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object propsValue = tableContext.getPropertyValue();
            
            if(propsValue!=null){
                JSONObject response= new JSONObject();
                response.put("POLICYCOUNT", propsValue);
                columnProperties.put("PAYLOAD", response);
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, 
                               "Exception while render cell....", e);
        }
    }

    
}
