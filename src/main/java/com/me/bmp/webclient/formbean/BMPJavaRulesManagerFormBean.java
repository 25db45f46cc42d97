package com.me.bmp.webclient.formbean;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.javarulesmanager.JavaRulesManagerHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Form bean of the Java rules manager payload. Each form is one rule set item (the URLS and
 * GROUPS with their Java version and action, BLOCK_MESSAGE, DEFAULT_RIAS), saved and read by
 * JavaRulesManagerHandler; the block message belongs to the configuration (JRMCollection keyed
 * by CONFIG_DATA_ID), the rules to the item (JRMConfigDataItems).
 */
public class BMPJavaRulesManagerFormBean extends BMPDefaultFormBean {

    public void dynaFormToDO(JSONObject multipleConfigForm, JSONObject[] dynaActionForm, DataObject dataObject) throws SyMException {
        try {
            for (int k = 0; k < dynaActionForm.length; k++) {
                JSONObject dynaForm = dynaActionForm[k];
                dynaForm.put("CONFIG_DATA_ITEM_ID", BMPBrowserRouterFormBean.getItemID(dynaForm, dataObject, k));
                dynaForm.put("is_added", dataObject.getRow("JRMCollection") == null);
                dynaForm.put("data_object", dataObject);
                JavaRulesManagerHandler.getInstance().addJavaRulesManagerPayload(dynaForm);
                dynaForm.remove("data_object");
            }
        } catch (APIException exp) {
            throw exp;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while saving the Java rules payload", exp);
            throw new SyMException(1002, exp.getMessage(), exp);
        }
    }

    /** The rules of the configuration as JavaRulesManagerHandler lists them, with the item's id. */
    public JSONObject DOToJSONObject(DataObject dataObject, int configId) throws SyMException {
        try {
            JSONObject details = new JSONObject();
            details.put("data_object", dataObject);
            JSONObject response = JavaRulesManagerHandler.getInstance().getJavaSettings(details);
            if (!dataObject.isEmpty()) {
                response.put("CONFIG_DATA_ITEM_ID", dataObject.getFirstValue("ConfigDataItem", "CONFIG_DATA_ITEM_ID"));
            }
            return response;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while reading the Java rules payload", exp);
            throw new SyMException(1002, exp.getMessage(), exp);
        }
    }

    public void cloneConfigDO(Integer configID, DataObject configDOFromDB, DataObject cloneConfigDO) throws DataAccessException {
        if (configDOFromDB.isEmpty() || cloneConfigDO.isEmpty()) {
            return;
        }
        BMPBrowserRouterFormBean.copyRows(configDOFromDB, cloneConfigDO, "JRMCollection", "JRM_COLLECTION_ID",
                configDOFromDB.getFirstValue("ConfigData", "CONFIG_DATA_ID"), cloneConfigDO.getFirstValue("ConfigData", "CONFIG_DATA_ID"));
        Iterator items = configDOFromDB.getRows("ConfigDataItem");
        while (items.hasNext()) {
            Row item = (Row) items.next();
            Object clonedItemID = BMPBrowserRouterFormBean.cloneItem(item, cloneConfigDO);
            BMPBrowserRouterFormBean.copyRows(configDOFromDB, cloneConfigDO, "JRMConfigDataItems", "JRM_CONFIG_DATA_ITEM_ID", item.get("CONFIG_DATA_ITEM_ID"), clonedItemID);
            BMPBrowserRouterFormBean.copyRows(configDOFromDB, cloneConfigDO, "JRMForUrlDomains", "JRM_COLLECTION_ID", item.get("CONFIG_DATA_ITEM_ID"), clonedItemID);
            BMPBrowserRouterFormBean.copyRows(configDOFromDB, cloneConfigDO, "JRMForGroupDomains", "JRM_COLLECTION_ID", item.get("CONFIG_DATA_ITEM_ID"), clonedItemID);
        }
    }
}
