package com.me.bmp.webclient.formbean;

import com.adventnet.persistence.DataObject;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.extension.Distribution.ExtensionDistributionHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Form bean of the extension distribution payload: each item names the extension version it
 * installs (BINARY_ID, in ExtensionDistributionConfigRel), saved and read by
 * ExtensionDistributionHandler. The permissions the payload allows (AllowedExtensionPermissions)
 * are kept by the item and copied with it.
 */
public class BMPExtensionFormBean extends BMPDefaultFormBean {

    public void dynaFormToDO(JSONObject multipleConfigForm, JSONObject[] dynaActionForm, DataObject dataObject) throws SyMException {
        try {
            for (int k = 0; k < dynaActionForm.length; k++) {
                JSONObject dynaForm = dynaActionForm[k];
                dynaForm.put("CONFIG_DATA_ITEM_ID", BMPBrowserRouterFormBean.getItemID(dynaForm, dataObject, k));
                dynaForm.put("data_object", dataObject);
                new ExtensionDistributionHandler().addOrUpdateExtensionPayload(dynaForm);
                dynaForm.remove("data_object");
            }
        } catch (APIException exp) {
            throw exp;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while saving the extension payload", exp);
            throw new SyMException(1002, exp.getMessage(), exp);
        }
    }

    /** The extension the item installs, as ExtensionDistributionHandler reads it, with the item's id. */
    public JSONObject DOToJSONObject(DataObject dataObject, int configId) throws SyMException {
        try {
            JSONObject details = new JSONObject();
            details.put("data_object", dataObject);
            JSONObject response = new ExtensionDistributionHandler().getExtensionPayloadDetails(details);
            if (!dataObject.isEmpty()) {
                response.put("CONFIG_DATA_ITEM_ID", dataObject.getFirstValue("ConfigDataItem", "CONFIG_DATA_ITEM_ID"));
            }
            return response;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while reading the extension payload", exp);
            throw new SyMException(1002, exp.getMessage(), exp);
        }
    }

    public Map getTableListDetails(Integer configID) {
        Map tableDetails = super.getTableListDetails(configID);
        tableDetails.put("AllowedExtensionPermissions", "CONFIG_DATA_ITEM_ID");
        return tableDetails;
    }
}
