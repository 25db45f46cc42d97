package com.me.bmp.webclient.formbean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.browserrouter.BrowserRouterHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Form bean of the browser router payload. Each form is one router (OPEN_IN, BROWSER_MODE, the
 * URLS and GROUPS it routes, INTRANET_ZONE), saved and read by BrowserRouterHandler; the router's
 * rows are keyed by its item's CONFIG_DATA_ITEM_ID.
 */
public class BMPBrowserRouterFormBean extends BMPDefaultFormBean {

    public void dynaFormToDO(JSONObject multipleConfigForm, JSONObject[] dynaActionForm, DataObject dataObject) throws SyMException {
        try {
            for (int k = 0; k < dynaActionForm.length; k++) {
                JSONObject dynaForm = dynaActionForm[k];
                dynaForm.put("CONFIG_DATA_ITEM_ID", getItemID(dynaForm, dataObject, k));
                dynaForm.put("data_object", dataObject);
                BrowserRouterHandler.getInstance().addBrowserRouterPayload(dynaForm);
                dynaForm.remove("data_object");
            }
        } catch (APIException exp) {
            throw exp;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while saving the router payload", exp);
            throw new SyMException(1002, exp.getMessage(), exp);
        }
    }

    /** The routers of the configuration as BrowserRouterHandler lists them, with the item's id. */
    public JSONObject DOToJSONObject(DataObject dataObject, int configId) throws SyMException {
        try {
            JSONObject details = new JSONObject();
            details.put("data_object", dataObject);
            JSONObject response = BrowserRouterHandler.getInstance().getRouterSettings(details);
            if (!dataObject.isEmpty()) {
                response.put("CONFIG_DATA_ITEM_ID", dataObject.getFirstValue("ConfigDataItem", "CONFIG_DATA_ITEM_ID"));
            }
            return response;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while reading the router payload", exp);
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
            Object clonedItemID = cloneItem(item, cloneConfigDO);
            for (String table : new String[]{"Router", "RouterUrlDomainDetails", "RouterGroupDomainDetails", "RouterGlobalSettings"}) {
                copyRows(configDOFromDB, cloneConfigDO, table, "ROUTER_ID", item.get("CONFIG_DATA_ITEM_ID"), clonedItemID);
            }
        }
    }

    /**
     * The item a form saves into: the configuration's item when the form names one, else a new
     * ConfigDataItem whose key is still a UniqueValueHolder.
     */
    static Object getItemID(JSONObject dynaForm, DataObject dataObject, int executionOrder) throws DataAccessException {
        if (dynaForm.optLong("CONFIG_DATA_ITEM_ID") > 0) {
            return dynaForm.getLong("CONFIG_DATA_ITEM_ID");
        }
        Row item = new Row("ConfigDataItem");
        item.set("CONFIG_DATA_ID", dataObject.getRow("ConfigData").get("CONFIG_DATA_ID"));
        item.set("EXECUTION_ORDER", executionOrder);
        dataObject.addRow(item);
        return item.get("CONFIG_DATA_ITEM_ID");
    }

    /** Adds a copy of the item under the copy's ConfigData row and answers the copy's key. */
    static Object cloneItem(Row item, DataObject cloneConfigDO) throws DataAccessException {
        Row clonedItem = new Row("ConfigDataItem");
        clonedItem.set("CONFIG_DATA_ID", cloneConfigDO.getRow("ConfigData").get("CONFIG_DATA_ID"));
        clonedItem.set("EXECUTION_ORDER", item.get("EXECUTION_ORDER"));
        cloneConfigDO.addRow(clonedItem);
        return clonedItem.get("CONFIG_DATA_ITEM_ID");
    }

    /**
     * Copies the rows of the table whose keyColumn holds key into the other DataObject, with newKey
     * there instead; generated keys are not copied, so each copy gets its own.
     */
    static void copyRows(DataObject from, DataObject to, String table, String keyColumn, Object key, Object newKey) throws DataAccessException {
        Iterator rows = from.getRows(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL));
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Row copy = new Row(table);
            for (String column : row.getColumns()) {
                if (row.get(column) != null && !(copy.get(column) instanceof UniqueValueHolder)) {
                    copy.set(column, row.get(column));
                }
            }
            copy.set(keyColumn, newKey);
            to.addRow(copy);
        }
    }
}
