package com.me.bmp.webclient.formbean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.addonmanagement.AddOnManagementHandler;
import com.me.bmp.server.api.common.APIException;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Form bean of the add-on management payload: each item is one browser's add-on settings (an
 * AddOnManagement row with its add-ons, pinned add-ons, permissions and browser policies) and its
 * native messaging hosts, saved and read by AddOnManagementHandler.
 */
public class BMPAddOnManagementFormBean extends BMPDefaultFormBean {

    /** The tables of an AddOnManagement row's settings, keyed by ADD_ON_MANAGEMENT_ID. */
    private static final String[] ADD_ON_TABLES = {"AddOnManagementBinaries", "AddOnManagementPinnedBinaries", "ConfiguredAddOnPermissions",
            "AddOnManagementChromePolicies", "AddOnManagementFirefoxPolicies", "AddOnManagementIEPolicies"};

    public void dynaFormToDO(JSONObject multipleConfigForm, JSONObject[] dynaActionForm, DataObject dataObject) throws SyMException {
        try {
            for (int k = 0; k < dynaActionForm.length; k++) {
                JSONObject dynaForm = dynaActionForm[k];
                dynaForm.put("CONFIG_DATA_ITEM_ID", BMPBrowserRouterFormBean.getItemID(dynaForm, dataObject, k));
                dynaForm.put("data_object", dataObject);
                new AddOnManagementHandler().addManageAddOnPayload(dynaForm);
                dynaForm.remove("data_object");
            }
        } catch (APIException exp) {
            throw exp;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while saving the add-on management payload", exp);
            throw new SyMException(1002, exp.getMessage(), exp);
        }
    }

    /** The item's settings as AddOnManagementHandler reads them, with the item's id. */
    public JSONObject DOToJSONObject(DataObject dataObject, int configId) throws SyMException {
        try {
            JSONObject details = new JSONObject();
            details.put("data_object", dataObject);
            JSONObject response = new AddOnManagementHandler().getAddOnSettings(details);
            if (!dataObject.isEmpty()) {
                response.put("CONFIG_DATA_ITEM_ID", dataObject.getFirstValue("ConfigDataItem", "CONFIG_DATA_ITEM_ID"));
            }
            return response;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while reading the add-on management payload", exp);
            throw new SyMException(1002, exp.getMessage(), exp);
        }
    }

    public void cloneConfigDO(Integer configID, DataObject configDOFromDB, DataObject cloneConfigDO) throws DataAccessException {
        if (configDOFromDB.isEmpty() || cloneConfigDO.isEmpty()) {
            return;
        }
        Iterator items = configDOFromDB.getRows("ConfigDataItem");
        while (items.hasNext()) {
            Row item = (Row) items.next();
            Object clonedItemID = BMPBrowserRouterFormBean.cloneItem(item, cloneConfigDO);
            Row configRel = configDOFromDB.getRow("AddOnConfigDataItemRel", new Criteria(Column.getColumn("AddOnConfigDataItemRel", "CONFIG_DATA_ITEM_ID"), item.get("CONFIG_DATA_ITEM_ID"), QueryConstants.EQUAL));
            if (configRel != null) {
                Object addOnID = configRel.get("ADD_ON_MANAGEMENT_ID");
                Row addOn = configDOFromDB.getRow("AddOnManagement", new Criteria(Column.getColumn("AddOnManagement", "ADD_ON_MANAGEMENT_ID"), addOnID, QueryConstants.EQUAL));
                Row clonedAddOn = new Row("AddOnManagement");
                for (String column : new String[]{"BROWSER_TYPE", "RESTRICT_ADD_ON", "RESTRICT_SITES"}) {
                    clonedAddOn.set(column, addOn.get(column));
                }
                cloneConfigDO.addRow(clonedAddOn);
                Row clonedRel = new Row("AddOnConfigDataItemRel");
                clonedRel.set("CONFIG_DATA_ITEM_ID", clonedItemID);
                clonedRel.set("ADD_ON_MANAGEMENT_ID", clonedAddOn.get("ADD_ON_MANAGEMENT_ID"));
                cloneConfigDO.addRow(clonedRel);
                for (String table : ADD_ON_TABLES) {
                    BMPBrowserRouterFormBean.copyRows(configDOFromDB, cloneConfigDO, table, "ADD_ON_MANAGEMENT_ID", addOnID, clonedAddOn.get("ADD_ON_MANAGEMENT_ID"));
                }
            }
            for (String table : new String[]{"NativeMessagingConfigRel", "NativeMessagingIdRel"}) {
                BMPBrowserRouterFormBean.copyRows(configDOFromDB, cloneConfigDO, table, "CONFIG_DATA_ITEM_ID", item.get("CONFIG_DATA_ITEM_ID"), clonedItemID);
            }
        }
    }
}
