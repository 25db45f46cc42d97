package com.me.bmp.webclient.formbean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.config.ConfigRetriever;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.mdm.server.config.PayloadProperty;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form bean of the payload kinds that keep their settings in one table (ConfigRetriever.tablemapper)
 * keyed by CONFIG_DATA_ITEM_ID, and the base of the form beans with more tables: it saves a payload
 * form into the configuration's DataObject, reads it back as JSON and copies it into a new
 * collection.
 */
public class BMPDefaultFormBean {

    Logger logger = Logger.getLogger("BMPConfigurationLogger");

    /**
     * Writes each form into dataObject, which must hold a ConfigData row. A form with
     * CONFIG_DATA_ITEM_ID above zero edits that item's payload row. Otherwise a ConfigDataItem, with
     * EXECUTION_ORDER set to the form's index, and a payload row sharing its key are added. Form keys
     * matching payload columns set them; _IS_CONF_ADDED tells later steps which branch was taken.
     */
    public void dynaFormToDO(JSONObject multipleConfigForm, JSONObject[] dynaActionForm, DataObject dataObject) throws SyMException {
        try {
            for (int k = 0; k < dynaActionForm.length; k++) {
                JSONObject dynaForm = dynaActionForm[k];
                String tableName = ConfigRetriever.tablemapper.get(dynaForm.getInt("CONFIG_ID"));
                long configDataItemID = dynaForm.optLong("CONFIG_DATA_ITEM_ID");
                boolean isAdded = false;
                Row payloadRow;
                if (configDataItemID > 0) {
                    payloadRow = dataObject.getRow(tableName, new Criteria(Column.getColumn(tableName, "CONFIG_DATA_ITEM_ID"), configDataItemID, QueryConstants.EQUAL));
                } else {
                    Row dataItemRow = new Row("ConfigDataItem");
                    dataItemRow.set("CONFIG_DATA_ID", dataObject.getRow("ConfigData").get("CONFIG_DATA_ID"));
                    dataItemRow.set("EXECUTION_ORDER", k);
                    dataObject.addRow(dataItemRow);
                    payloadRow = new Row(tableName);
                    payloadRow.set("CONFIG_DATA_ITEM_ID", dataItemRow.get("CONFIG_DATA_ITEM_ID"));
                    isAdded = true;
                }
                dynaForm.put("_IS_CONF_ADDED", isAdded);
                PayloadProperty payloadProperty = new PayloadProperty();
                List columns = payloadRow.getColumns();
                for (int i = 0; i < columns.size(); i++) {
                    String columnName = (String) columns.get(i);
                    payloadProperty.name = columnName;
                    payloadProperty.value = dynaForm.opt(columnName);
                    if (payloadProperty.value != null && !columnName.equals("CONFIG_DATA_ITEM_ID")
                            && getTransformedFormPropertyValue(multipleConfigForm, dynaForm, payloadProperty)) {
                        payloadRow.set(columnName, payloadProperty.value);
                    }
                }
                if (isAdded) {
                    dataObject.addRow(payloadRow);
                } else {
                    dataObject.updateRow(payloadRow);
                }
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while saving the payload", exp);
            throw new SyMException(1002, exp.getMessage(), exp);
        }
    }

    /**
     * Turns the form value in payloadProperty into the value stored in its column: a JSON null is
     * not stored, lists and objects are stored as their JSON text. Answers whether to store it.
     */
    public boolean getTransformedFormPropertyValue(JSONObject multipleConfigForm, JSONObject dynaForm, PayloadProperty payloadProperty) {
        Object value = payloadProperty.value;
        if (value == null || JSONObject.NULL.equals(value)) {
            return false;
        }
        if (value instanceof JSONArray || value instanceof JSONObject) {
            payloadProperty.value = value.toString();
        }
        return true;
    }

    /** The JSON of the payload table rows of the configuration (the last row when there are several). */
    public JSONObject DOToJSONObject(DataObject dataObject, int configId) throws SyMException {
        JSONObject response = new JSONObject();
        try {
            String tableName = ConfigRetriever.tablemapper.get(configId);
            if (tableName != null && !dataObject.isEmpty()) {
                Iterator rows = dataObject.getRows(tableName);
                while (rows.hasNext()) {
                    Row payloadRow = (Row) rows.next();
                    JSONObject temp = new JSONObject();
                    for (Object column : payloadRow.getColumns()) {
                        Object value = payloadRow.get((String) column);
                        if (value != null) {
                            temp.put((String) column, value);
                        }
                    }
                    response = temp;
                }
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while reading the payload", exp);
            throw new SyMException(1002, exp.getMessage(), exp);
        }
        return response;
    }

    /** The tables holding the payload kind's settings, each with the column a copy does not take over. */
    public Map getTableListDetails(Integer configID) {
        Map tableDetails = new HashMap();
        if (configID != null && ConfigRetriever.tablemapper.get(configID) != null) {
            tableDetails.put(ConfigRetriever.tablemapper.get(configID), "CONFIG_DATA_ITEM_ID");
        }
        return tableDetails;
    }

    /**
     * Copies the items of configDOFromDB into cloneConfigDO, which must already hold the copy's
     * ConfigData row. Rows of the tables from getTableListDetails follow their item: tables keyed by
     * CONFIG_DATA_ITEM_ID take the copied item's key, other tables get a key of their own.
     */
    public void cloneConfigDO(Integer configID, DataObject configDOFromDB, DataObject cloneConfigDO) throws DataAccessException {
        if (configDOFromDB.isEmpty() || cloneConfigDO.isEmpty()) {
            return;
        }
        Object clonedConfigDataID = cloneConfigDO.getValue("ConfigData", "CONFIG_DATA_ID", new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configID, QueryConstants.EQUAL));
        Map tableDetails = getTableListDetails(configID);
        Iterator items = configDOFromDB.getRows("ConfigDataItem");
        while (items.hasNext()) {
            Row itemRow = (Row) items.next();
            Row clonedItemRow = new Row("ConfigDataItem");
            clonedItemRow.set("CONFIG_DATA_ID", clonedConfigDataID);
            clonedItemRow.set("EXECUTION_ORDER", itemRow.get("EXECUTION_ORDER"));
            cloneConfigDO.addRow(clonedItemRow);
            for (Object table : tableDetails.keySet()) {
                String tableName = (String) table;
                String notToBeCloned = (String) tableDetails.get(tableName);
                Criteria criteria = "CONFIG_DATA_ITEM_ID".equals(notToBeCloned)
                        ? new Criteria(Column.getColumn(tableName, "CONFIG_DATA_ITEM_ID"), itemRow.get("CONFIG_DATA_ITEM_ID"), QueryConstants.EQUAL) : null;
                Iterator rows = configDOFromDB.getRows(tableName, criteria);
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    Row clonedRow = new Row(tableName);
                    for (Object column : row.getColumns()) {
                        String columnName = (String) column;
                        if (columnName.equals(notToBeCloned)) {
                            if (columnName.equals("CONFIG_DATA_ITEM_ID")) {
                                clonedRow.set(columnName, clonedItemRow.get("CONFIG_DATA_ITEM_ID"));
                            }
                        } else if (row.get(columnName) != null) {
                            clonedRow.set(columnName, row.get(columnName));
                        }
                    }
                    cloneConfigDO.addRow(clonedRow);
                }
            }
        }
    }
}
