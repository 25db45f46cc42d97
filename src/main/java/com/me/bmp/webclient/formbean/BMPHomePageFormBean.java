/*
 * Turns form JSON into staged payload rows for configurations whose table is looked up from
 * ConfigRetriever.tablemapper by CONFIG_ID, and reads those rows back as JSON. Each item's payload
 * row carries CONFIG_DATA_ITEM_ID, and its sites are ConfigSiteRel rows keyed by the same ID.
 * dynaFormToDO stages adds and updates in the DataObject but deletes dropped site links straight
 * in the database; DOToJSONObject reads ConfigSiteRel, Sites and WebDomainGroup to list sites;
 * cloning is left to BMPDefaultFormBean.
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

public class BMPHomePageFormBean extends BMPDefaultFormBean {

    Logger logger = Logger.getLogger("BMPConfigurationLogger");

    /**
     * Processes one form per item in the given order. A positive CONFIG_DATA_ITEM_ID edits that
     * item's payload row; otherwise a new ConfigDataItem, with EXECUTION_ORDER set to the form's
     * index, and a new payload row are created. The payload table can differ per form, since it
     * comes from each form's CONFIG_ID.
     */
    public void dynaFormToDO(JSONObject multipleConfigForm, JSONObject[] dynaActionForm, DataObject dataObject) throws SyMException {
        int executionOrder = dynaActionForm.length;
        try {
            for (int k = 0; k < executionOrder; k++) {
                JSONObject dynaForm = dynaActionForm[k];
                String tableName = null;
                ConfigRetriever.getInstance();
                // The form must have CONFIG_ID, else get throws; the table name is whatever
                // tablemapper holds for that value.
                tableName = ConfigRetriever.tablemapper.get(dynaForm.get("CONFIG_ID"));

                // optLong gives 0 for a missing or non-numeric key, so the value is never null and
                // 0 means create.
                Long configDataItemID = dynaForm.optLong("CONFIG_DATA_ITEM_ID");
                Row configData = dataObject.getRow("ConfigData");
                Object configDataID = configData.get("CONFIG_DATA_ID");
                boolean isAdded = false;
                Row payloadRow = null;

                if (configDataItemID != null && configDataItemID > 0) {
                    payloadRow = dataObject.getRow(tableName, new Criteria(new Column(tableName, "CONFIG_DATA_ITEM_ID"), configDataItemID, 0));
                } else {
                    Row dataItemRow = null;
                    dataItemRow = new Row("ConfigDataItem");
                    dataItemRow.set("CONFIG_DATA_ID", configDataID);
                    dataItemRow.set("EXECUTION_ORDER", k);
                    dataObject.addRow(dataItemRow);

                    payloadRow = new Row(tableName);
                    payloadRow.set("CONFIG_DATA_ITEM_ID", dataItemRow.get("CONFIG_DATA_ITEM_ID"));
                    isAdded = true;
                }

                PayloadProperty payloadProperty = new PayloadProperty();
                dynaForm.put("_IS_CONF_ADDED", isAdded);
                // Only columns of the payload row are filled, each through
                // getTransformedFormPropertyValue and only when it returns true;
                // CONFIG_DATA_ITEM_ID is never taken from the form, and a column absent from the
                // form keeps its value.
                List columns = payloadRow.getColumns();
                for (int i = 0; i < columns.size(); i++) {
                    payloadProperty.name = (String) columns.get(i);

                    String columnName = payloadProperty.name;
                    payloadProperty.value = dynaForm.opt(columnName);
                    if ((columnName != null) && (payloadProperty.value != null)) {
                        if (columnName.equals("CONFIG_DATA_ITEM_ID")) {
                            columnName = columnName + "";
                        } else {
                            boolean checkState = getTransformedFormPropertyValue(multipleConfigForm, dynaForm, payloadProperty);
                            if (checkState == true) {
                                payloadRow.set(columnName, payloadProperty.value);
                            }
                        }
                    }
                }
                if (isAdded) {
                    dataObject.addRow(payloadRow);
                } else {
                    dataObject.updateRow(payloadRow);
                }

                // SITE_ID is optional here. When it is absent, an edited item loses all its
                // ConfigSiteRel rows in the database and a new item gets none.
                if (dynaForm.has("SITE_ID")) {
                    JSONArray siteIDs = dynaForm.getJSONArray("SITE_ID");

                    HashSet siteList = new HashSet();
                    siteList.addAll(JSONUtil.getInstance().convertJSONArrayTOList(siteIDs));

                    new WebDomainsUtil().updateSiteType(siteList);

                    // On an edit, links of this item whose site is not listed are deleted in the
                    // database at once, not staged; for stored sites 1, 2, 3 and a list [2, 4],
                    // links 1 and 3 go and 4 is added below.
                    if (!isAdded) {
                        Criteria cr = new Criteria(new Column("ConfigSiteRel", "CONFIG_DATA_ITEM_ID"), payloadRow.get("CONFIG_DATA_ITEM_ID"), QueryConstants.EQUAL).and(new Criteria(new Column("ConfigSiteRel", "SITE_ID"), com.me.bmp.util.JSONUtil.getInstance().convertJSONArrayTOList(siteIDs).toArray(), QueryConstants.NOT_IN));
                        DataAccess.delete("ConfigSiteRel", cr);
                    }

                    for (int i = 0; i < siteIDs.length(); i++) {
                        // The lookup matches SITE_ID alone, so a site already linked to any item
                        // held in the data object is not added again for this one; a site listed
                        // twice is added once.
                        Row rr = dataObject.getRow("ConfigSiteRel", new Criteria(new Column("ConfigSiteRel", "SITE_ID"), siteIDs.getLong(i), QueryConstants.EQUAL));
                        if (rr == null) {
                            rr = new Row("ConfigSiteRel");
                            rr.set("CONFIG_DATA_ITEM_ID", payloadRow.get("CONFIG_DATA_ITEM_ID"));
                            rr.set("SITE_ID", siteIDs.getLong(i));
                            dataObject.addRow(rr);
                        }
                    }
                } else if (!isAdded) {
                    Criteria cr = new Criteria(new Column("ConfigSiteRel", "CONFIG_DATA_ITEM_ID"), payloadRow.get("CONFIG_DATA_ITEM_ID"), QueryConstants.EQUAL);
                    DataAccess.delete("ConfigSiteRel", cr);
                }
            }

        } catch (APIException exp) {
            // An APIException is logged and replaced by a new APIException with a fixed code,
            // without the original; any other failure is logged and wrapped in SyMException 1002
            // with the caught exception's cause.
            logger.log(Level.SEVERE, null, exp);
            throw new APIException("IAM0003");
        } catch (Exception exp) {
            logger.log(Level.SEVERE, null, exp);
            throw new SyMException(1002, exp.getCause());
        }
    }

    /**
     * For the four listed config IDs, names the tables to clone with CONFIG_DATA_ITEM_ID as the
     * column not copied; other IDs, or null, give an empty map.
     */
    public Map getTableListDetails(Integer configID) {
        Map tableDetails = new HashMap();
        if (configID != null) {
            switch (configID) {
                case 64000:
                case 64400:
                case 64450:
                case 64906:
                    tableDetails.put("ChromeHomePageRestrictions", "CONFIG_DATA_ITEM_ID");
                    tableDetails.put("ConfigSiteRel", "CONFIG_DATA_ITEM_ID");
                    break;
                default:
                    break;
            }
        }
        return tableDetails;
    }

    public void cloneConfigDO(Integer configID, DataObject configDOFromDB, DataObject cloneConfigDO) throws DataAccessException {
        super.cloneConfigDO(configID, configDOFromDB, cloneConfigDO);

    }

    /**
     * Builds one JSON object from the rows of the table mapped to configId: each non-null column,
     * plus a sites array attached at the CONFIG_DATA_ITEM_ID column. An unmapped configId, an
     * empty data object or no rows give an empty object; with several rows only the last row's
     * object is returned.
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
                tableName = ConfigRetriever.tablemapper.get(configId);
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
                                if (columnName.equalsIgnoreCase("CONFIG_DATA_ITEM_ID")) {

                                    Iterator domains = dataObject.getRows("ConfigSiteRel", new Criteria(new Column("ConfigSiteRel", "CONFIG_DATA_ITEM_ID"), columnValue, QueryConstants.EQUAL));
                                    JSONArray json = new JSONArray();

                                    List siteList = DBUtil.getColumnValuesAsList(domains, "SITE_ID");
                                    // Linked sites with SITE_TYPE 64 become group entries named
                                    // from WebDomainGroup; the rest become webdomain entries, each
                                    // needing a url in the map from getWebDomains, else the lookup
                                    // throws and is wrapped in SyMException 1002.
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
                                        jsonObject.put("name", ((JSONObject) urls.get((Long) sites)).getString("url"));
                                        jsonObject.put("id", (Long) sites);
                                        json.put(jsonObject);
                                    }
                                    temp.put("sites", json);
                                }
                            }
                        }
                        response = temp;
                    }
                }
            }

        } catch (Exception exp) {
            logger.log(Level.SEVERE, null, exp);
            throw new SyMException(1002, exp.getCause());
        }
        return response;
    }
}
