/*
 * Turns form JSON into staged rows for an application-guard configuration, copies such a
 * configuration into another data object, and turns stored rows back into JSON. Each configuration
 * item links a ConfigDataItem row to one DefenderApplicationGaurd row through a
 * DefenderConfigDataItemRelation row, and the guard row owns its DefenderAppGaurdDomains site
 * rows. dynaFormToDO stages adds and updates in the given DataObject but deletes dropped site rows
 * straight in the database; cloneConfigDO copies items, guard rows and site links under fresh
 * keys; DOToJSONObject reads the same tables, plus Sites and WebDomainGroup, to build the
 * response.
 */
package com.me.bmp.webclient.formbean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.config.ConfigRetriever;
import com.me.bmp.util.JSONUtil;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.server.config.PayloadProperty;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BMPDefenderAppGaurdFormBean extends BMPDefaultFormBean {

    /**
     * Takes one JSON form per configuration item, in the order given. A form with a positive
     * CONFIG_DATA_ITEM_ID edits that item; any other value creates a new ConfigDataItem, relation
     * row and guard row. Guard columns are filled from the form, and the form's SITE_ID array
     * becomes the set of DefenderAppGaurdDomains rows for the guard.
     */
    public void dynaFormToDO(JSONObject multipleConfigForm, JSONObject[] dynaActionForm, DataObject dataObject) throws SyMException {
        // k is also the EXECUTION_ORDER of a newly created item, so three new forms give items
        // with orders 0, 1 and 2 by position.
        int executionOrder = dynaActionForm.length;
        try {
            for (int k = 0; k < executionOrder; k++) {
                JSONObject dynaForm = dynaActionForm[k];

                String tableName = "DefenderConfigDataItemRelation";

                // optLong yields 0 when the key is absent or not a number, so the value is never
                // null here and 0 sends the form down the create branch.
                Long configDataItemID = dynaForm.optLong("CONFIG_DATA_ITEM_ID");
                // The data object must already hold a ConfigData row; every new item is tied to
                // its CONFIG_DATA_ID.
                Row configData = dataObject.getRow("ConfigData");
                Object configDataID = configData.get("CONFIG_DATA_ID");
                boolean isAdded = false;
                Row payloadRow = null;
                Row defaultScreenRow = null;

                if (configDataItemID != null && configDataItemID > 0) {
                    // An edit takes the relation row of this form's CONFIG_DATA_ITEM_ID and the
                    // DefenderApplicationGaurd row that relation row points to.
                    payloadRow = dataObject.getRow(tableName, new Criteria(new Column(tableName, "CONFIG_DATA_ITEM_ID"), configDataItemID, QueryConstants.EQUAL));
                    defaultScreenRow = dataObject.getRow("DefenderApplicationGaurd", new Criteria(new Column("DefenderApplicationGaurd", "DEFENDER_APP_GAURD_ID"), payloadRow.get("DEFENDER_APP_GAURD_ID"), QueryConstants.EQUAL));
                } else {
                    Row dataItemRow = null;
                    dataItemRow = new Row("ConfigDataItem");
                    dataItemRow.set("CONFIG_DATA_ID", configDataID);
                    dataItemRow.set("EXECUTION_ORDER", k);
                    dataObject.addRow(dataItemRow);

                    payloadRow = new Row(tableName);
                    defaultScreenRow = new Row("DefenderApplicationGaurd");
                    // The relation row takes its keys from the two new rows at once, linking the
                    // item to the new guard row before either row is added to the data object.
                    payloadRow.set("CONFIG_DATA_ITEM_ID", dataItemRow.get("CONFIG_DATA_ITEM_ID"));
                    payloadRow.set("DEFENDER_APP_GAURD_ID", defaultScreenRow.get("DEFENDER_APP_GAURD_ID"));
                    isAdded = true;
                }
                PayloadProperty payloadProperty = new PayloadProperty();
                // Writes back into the caller's form whether this item was created, so the same
                // JSON object carries the flag after the call.
                dynaForm.put("_IS_CONF_ADDED", isAdded);

                // Only columns of the guard row are filled: a form key that matches no guard
                // column is ignored, and a column absent from the form keeps its current value.
                // One PayloadProperty is reused, its name and value overwritten for each column.
                List columns = defaultScreenRow.getColumns();
                for (int i = 0; i < columns.size(); i++) {
                    payloadProperty.name = (String) columns.get(i);

                    String columnName = payloadProperty.name;
                    payloadProperty.value = dynaForm.opt(columnName);
                    if ((columnName != null) && (payloadProperty.value != null)) {
                        // CONFIG_DATA_ITEM_ID is never taken from the form; this branch sets
                        // nothing on the row.
                        if (columnName.equals("CONFIG_DATA_ITEM_ID")) {
                            columnName = columnName + "";
                        } else {
                            // The inherited helper gets the whole form set and this form; the
                            // column is set, to payloadProperty.value as it stands after the call,
                            // only when the helper returns true.
                            boolean checkState = getTransformedFormPropertyValue(multipleConfigForm, dynaForm, payloadProperty);
                            if (checkState == true) {
                                defaultScreenRow.set(columnName, payloadProperty.value);
                            }
                        }
                    }
                }
                // Both rows are added or marked updated in the data object only.
                if (isAdded) {
                    dataObject.addRow(payloadRow);
                    dataObject.addRow(defaultScreenRow);
                } else {
                    dataObject.updateRow(payloadRow);
                    dataObject.updateRow(defaultScreenRow);
                }

                // The form must carry a SITE_ID array, else getJSONArray throws and the error is
                // rethrown as SyMException 1002.
                JSONArray siteIDs = dynaForm.getJSONArray("SITE_ID");


                HashSet siteList = new HashSet();
                siteList.addAll(JSONUtil.getInstance().convertLongJSONArrayTOList(siteIDs));

                new WebDomainsUtil().updateSiteType(siteList);

                // On an edit, domain rows of this guard whose SITE_ID is not in the form are
                // deleted in the database at once, not staged. For stored sites 1, 2, 3 and a form
                // list [2, 4], rows for 1 and 3 go, 2 stays and 4 is added by the loop below.
                if (!isAdded) {
                    Criteria cr = new Criteria(new Column("DefenderAppGaurdDomains", "DEFENDER_APP_GAURD_ID"), defaultScreenRow.get("DEFENDER_APP_GAURD_ID"), QueryConstants.EQUAL).and(new Criteria(new Column("DefenderAppGaurdDomains", "SITE_ID"), com.me.bmp.util.JSONUtil.getInstance().convertJSONArrayTOList(siteIDs).toArray(), QueryConstants.NOT_IN));
                    DataAccess.delete("DefenderAppGaurdDomains", cr);
                }

                for (int i = 0; i < siteIDs.length(); i++) {
                    // The lookup matches SITE_ID and this guard's key. A site listed twice is
                    // added once.
                    Row rr = dataObject.getRow("DefenderAppGaurdDomains", new Criteria(new Column("DefenderAppGaurdDomains", "SITE_ID"), siteIDs.getLong(i), QueryConstants.EQUAL).and(new Criteria(new Column("DefenderAppGaurdDomains", "DEFENDER_APP_GAURD_ID"), defaultScreenRow.get("DEFENDER_APP_GAURD_ID"), QueryConstants.EQUAL)));
                    if (rr == null) {
                        rr = new Row("DefenderAppGaurdDomains");
                        rr.set("DEFENDER_APP_GAURD_ID", defaultScreenRow.get("DEFENDER_APP_GAURD_ID"));
                        rr.set("SITE_ID", siteIDs.getLong(i));
                        dataObject.addRow(rr);
                    }
                }

            }
        } catch (APIException exp) {
            // An APIException passes through unchanged; any other failure is logged at INFO and
            // wrapped in SyMException code 1002 with the caught exception's cause.
            throw exp;
        } catch (Exception exp) {
            Logger.getLogger("BMPProfileConfigLogger").log(Level.INFO, exp.getMessage());
            throw new SyMException(1002, exp.getCause());
        }

    }

    /**
     * Maps each table to clone to the column that cloneConfigDO must not copy. Only config 64151
     * gives entries; any other ID, or null, gives an empty map.
     */
    public Map getTableListDetails(Integer configID) {
        Map tableDetails = new HashMap();
        if (configID != null) {
            switch (configID) {
                case 64151:
                    tableDetails.put("DefenderApplicationGaurd", "DEFENDER_APP_GAURD_ID");
                    tableDetails.put("DefenderConfigDataItemRelation", "DEF_CONF_REL_ID");
                    break;
                default:
                    break;
            }
        }
        return tableDetails;
    }

    /**
     * Copies every ConfigDataItem of configDOFromDB into cloneConfigDO under the clone's
     * ConfigData row, then the item's rows from each table in the map, then the site links of its
     * guard. Nothing is copied when either data object is empty.
     */
    public void cloneConfigDO(Integer configID, DataObject configDOFromDB, DataObject cloneConfigDO) throws DataAccessException {
        Map tableDetails = this.getTableListDetails(configID);
        if ((!configDOFromDB.isEmpty()) && (!cloneConfigDO.isEmpty()) && (tableDetails != null)) {

            // The clone's ConfigData row is found by CONFIG_ID, and its CONFIG_DATA_ID becomes the
            // parent of every cloned item.
            Criteria criteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), new Integer(configID), QueryConstants.EQUAL);
            Object clonedConfigDataID = cloneConfigDO.getValue("ConfigData", "CONFIG_DATA_ID", criteria);

            Iterator dataItemIterator = configDOFromDB.getRows("ConfigDataItem");
            while (dataItemIterator.hasNext()) {
                Row configDataItemRow = (Row) dataItemIterator.next();
                if (configDataItemRow != null) {

                    Row clonedConfigDataItemRow = new Row("ConfigDataItem");
                    List columns = configDataItemRow.getColumns();
                    for (int i = 0; i < columns.size(); i++) {
                        String columnName = (String) columns.get(i);
                        // The item's own key is not copied, so the cloned row keeps the key it was
                        // created with.
                        if (columnName.equals("CONFIG_DATA_ITEM_ID")) {
                            columnName = columnName + "";
                        } else if (columnName.equals("CONFIG_DATA_ID")) {
                            clonedConfigDataItemRow.set(columnName, clonedConfigDataID);
                        } else {
                            clonedConfigDataItemRow.set(columnName, configDataItemRow.get(columnName));
                        }
                    }


                    // Reset for each item; set when this item's guard row is copied, then used for
                    // its relation row and its domain rows.
                    Object newdefaultID = null;
                    Object olddefaultID = null;

                    //insert cloned config data item row into cloneConfigDO
                    cloneConfigDO.addRow(clonedConfigDataItemRow);

                    //loop thru all the table names found
                    Iterator tableNameIterator = tableDetails.keySet().iterator();
                    // Only the rows of this ConfigDataItem are copied from each listed table.
                    // HashMap gives no set order over the table names.
                    while (tableNameIterator.hasNext()) {
                        String tableName = (String) tableNameIterator.next();
                        String notToBeclonedColumn = (String) tableDetails.get(tableName);

                        if (configDOFromDB.containsTable(tableName)) {
                            // iterate thru the values for each table
                            Object oldRelGuardID = configDOFromDB.getValue("DefenderConfigDataItemRelation", "DEFENDER_APP_GAURD_ID", new Criteria(new Column("DefenderConfigDataItemRelation", "CONFIG_DATA_ITEM_ID"), configDataItemRow.get("CONFIG_DATA_ITEM_ID"), QueryConstants.EQUAL));
                            Criteria itemCriteria = tableName.equalsIgnoreCase("DefenderApplicationGaurd") ? new Criteria(new Column(tableName, "DEFENDER_APP_GAURD_ID"), oldRelGuardID, QueryConstants.EQUAL) : new Criteria(new Column(tableName, "CONFIG_DATA_ITEM_ID"), configDataItemRow.get("CONFIG_DATA_ITEM_ID"), QueryConstants.EQUAL);
                            Iterator payloadRowIteraot = configDOFromDB.getRows(tableName, itemCriteria);

                            while (payloadRowIteraot.hasNext()) {
                                Row payloadRow = (Row) payloadRowIteraot.next();
                                if (payloadRow != null) {
                                    Row clonedPayloadRow = new Row(tableName);
                                    columns = payloadRow.getColumns();
                                    for (int i = 0; i < columns.size(); i++) {
                                        String columnName = (String) columns.get(i);

                                        // The guard key is not copied: the new row keeps its own
                                        // key, which is remembered with the old key to remap the
                                        // domain rows.
                                        if (columnName.equalsIgnoreCase("DEFENDER_APP_GAURD_ID") && (tableName.equalsIgnoreCase("DefenderApplicationGaurd"))) {
                                            newdefaultID = clonedPayloadRow.get(columnName);
                                            olddefaultID = payloadRow.get(columnName);
                                        } else if (columnName.equals(notToBeclonedColumn)) {
                                            columnName = columnName + "";
                                        } else if (columnName.equalsIgnoreCase("CONFIG_DATA_ITEM_ID")) {
                                            clonedPayloadRow.set("CONFIG_DATA_ITEM_ID", clonedConfigDataItemRow.get(columnName));
                                        } else if (payloadRow.get(columnName) != null) {
                                            clonedPayloadRow.set(columnName, payloadRow.get(columnName));
                                        }
                                    }

                                    // newdefaultID is set only once this item's guard row has been
                                    // copied; on the relation row this repoints
                                    // DEFENDER_APP_GAURD_ID to the cloned guard, and on the guard
                                    // row it sets the key the row already holds.
                                    if (newdefaultID != null) {
                                        clonedPayloadRow.set("DEFENDER_APP_GAURD_ID", newdefaultID);
                                    }

                                    cloneConfigDO.addRow(clonedPayloadRow);
                                }
                            }
                        }
                    }

                    // Each site link of the old guard is recreated on the new guard with the same
                    // SITE_ID.
                    Iterator domainItr = configDOFromDB.getRows("DefenderAppGaurdDomains", new Criteria(new Column("DefenderAppGaurdDomains", "DEFENDER_APP_GAURD_ID"), olddefaultID, QueryConstants.EQUAL));

                    while (domainItr.hasNext()) {
                        Row domainRowFromDB = (Row) domainItr.next();
                        Row clonedDomainRow = new Row("DefenderAppGaurdDomains");
                        clonedDomainRow.set("DEFENDER_APP_GAURD_ID", newdefaultID);
                        clonedDomainRow.set("SITE_ID", domainRowFromDB.get("SITE_ID"));
                        cloneConfigDO.addRow(clonedDomainRow);
                    }
                }
            }
        }

    }

    /**
     * Builds one JSON object from the DefenderApplicationGaurd rows: each non-null column, plus
     * payload_id, the CONFIG_DATA_ITEM_ID found through the relation row, and a sites array. An
     * empty data object, or one without guard rows, gives an empty object.
     */
    public JSONObject DOToJSONObject(DataObject dataObject, int configId) throws SyMException {
        Object columnValue = null;
        JSONObject response = new JSONObject();
        JSONObject temp = null;
        try {
            String columnName = null;
            if (!dataObject.isEmpty()) {
                String tableName = null;
                ConfigRetriever.getInstance();
                tableName = "DefenderApplicationGaurd";
                if (tableName != null && !tableName.isEmpty()) {

                    Iterator iterator = dataObject.getRows(tableName);
                    while (iterator.hasNext()) {
                        columnName = null;
                        columnValue = null;
                        Row payloadRow = (Row) iterator.next();
                        List columns = payloadRow.getColumns();

                        temp = new JSONObject();
                        for (int i = 0; i < columns.size(); i++) {
                            columnName = (String) columns.get(i);
                            columnValue = payloadRow.get(columnName);

                            if ((columnName != null) && (columnValue != null)) {
                                temp.put(columnName, columnValue);
                                if (columnName.equalsIgnoreCase("DEFENDER_APP_GAURD_ID")) {
                                    // Each guard row must have a relation row in the data object,
                                    // or get on the null row throws.
                                    temp.put("payload_id", dataObject.getRow("DefenderConfigDataItemRelation", new Criteria(new Column("DefenderConfigDataItemRelation", "DEFENDER_APP_GAURD_ID"), columnValue, QueryConstants.EQUAL)).get("CONFIG_DATA_ITEM_ID"));

                                    Iterator domains = dataObject.getRows("DefenderAppGaurdDomains", new Criteria(new Column("DefenderAppGaurdDomains", "DEFENDER_APP_GAURD_ID"), columnValue, QueryConstants.EQUAL));
                                    JSONArray json = new JSONArray();

                                    List siteList = DBUtil.getColumnValuesAsList(domains, "SITE_ID");
                                    // Linked sites whose Sites row has SITE_TYPE 64 are listed as
                                    // groups, named from WebDomainGroup by GROUP_ID; the rest,
                                    // after removeAll, are listed as web domains. For links 5 and
                                    // 9 with only 9 of type 64, the array holds group 9, then web
                                    // domain 5.
                                    Iterator itr = dataObject.getRows("Sites", new Criteria(Column.getColumn("Sites", "SITE_ID"), siteList.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("Sites", "SITE_TYPE"), 64, QueryConstants.EQUAL)));
                                    List groupList = DBUtil.getColumnValuesAsList(itr, "SITE_ID");
                                    siteList.removeAll(groupList);

                                    HashMap urls = new WebDomainsUtil().getWebDomains(siteList);
                                    for (Object group : groupList) {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("type", "group");
                                        jsonObject.put("name", dataObject.getValue("WebDomainGroup", "GROUP_NAME", new Criteria(Column.getColumn("WebDomainGroup", "GROUP_ID"), (Long) group, QueryConstants.EQUAL)));
                                        jsonObject.put("id", (Long) group);
                                        json.put(jsonObject);
                                    }

                                    for (Object sites : siteList) {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("type", "webdomain");
                                        // Each remaining site must have an entry holding a url
                                        // string in the map from getWebDomains.
                                        jsonObject.put("name", ((JSONObject) urls.get((Long) sites)).getString("url"));
                                        jsonObject.put("id", (Long) sites);
                                        json.put(jsonObject);
                                    }
                                    temp.put("sites", json);
                                }

                            }
                        }
                        // The object is replaced for each guard row, so with several rows only the
                        // last one is returned.
                        response = temp;
                    }
                }
            }

        } catch (Exception exp) {
            Logger.getLogger("BMPProfileConfigLogger").log(Level.INFO, exp.getMessage());
            throw new SyMException(1002, exp.getCause());
        }
        return response;
    }

}
