/*
 * Converts browser sign-in policy configurations between form JSON and DataObject rows, keeping
 * the configuration's site links in ConfigSiteRel. On save, each form whose CONFIG_ID maps to a
 * table through ConfigRetriever's tablemapper has its SITE_ID array written as ConfigSiteRel rows.
 * On update, relations that are no longer selected are deleted straight from the database. On
 * read, the mapped table's rows become JSON, and their linked sites are split into web domain
 * groups and single web domains. getTableListDetails names the tables that hold each supported
 * config ID.
 */
package com.me.bmp.webclient.formbean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.config.ConfigRetriever;
import com.me.bmp.util.JSONUtil;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BMPBrowserSignInFormBean extends BMPDefaultFormBean {

    Logger logger = Logger.getLogger("BMPConfigurationLogger");

    @Override
    public void dynaFormToDO(JSONObject multipleConfigForm, JSONObject[] dynaActionForm, DataObject dataObject) throws SyMException {
        // The superclass runs first; the loop then reads CONFIG_DATA_ITEM_ID from the
        // ConfigDataItem row in the same dataObject.
        super.dynaFormToDO(multipleConfigForm, dynaActionForm, dataObject);
        try {
            /*
             _IS_CONF_ADDED - false update, true add
             */
            for (int k = 0; k < dynaActionForm.length; k++) {
                JSONObject dynaForm = dynaActionForm[k];
                boolean isAdded = dynaForm.getBoolean("_IS_CONF_ADDED");
                // A form whose CONFIG_ID has no mapped table is skipped entirely, with no site
                // changes.
                String tableName = ConfigRetriever.getInstance().tablemapper.get(dynaForm.get("CONFIG_ID"));
                if (tableName != null) {
                    if (dynaForm.has("SITE_ID")) {//No I18N
                        JSONArray siteIDs = dynaForm.getJSONArray("SITE_ID");//No I18N
                        HashSet siteList = new HashSet();
                        // Putting the IDs in a set drops duplicates before the site types are
                        // updated.
                        siteList.addAll(JSONUtil.getInstance().convertJSONArrayTOList(siteIDs));
                        new WebDomainsUtil().updateSiteType(siteList);
                        if (!isAdded) {
                            //on update, remove site relations that are no longer selected
                            Criteria cr1 = new Criteria(new Column("ConfigSiteRel","CONFIG_DATA_ITEM_ID"), dataObject.getRow("ConfigDataItem").get("CONFIG_DATA_ITEM_ID"),QueryConstants.EQUAL);
                            // Example: if the item is linked to sites 1 and 2 and the form now
                            // sends [2, 3], this deletes the row for site 1 from the database, and
                            // the loop below adds a row for site 3.
                            Criteria cr2 = new Criteria(new Column("ConfigSiteRel","SITE_ID"), JSONUtil.getInstance().convertJSONArrayTOList(siteIDs).toArray(), QueryConstants.NOT_IN);
                            Criteria cr = cr1.and(cr2);
                            DataAccess.delete("ConfigSiteRel", cr);//No I18N
                        }
                        for (int i = 0; i < siteIDs.length(); i++) {
                            // The existing row is looked up by SITE_ID alone within dataObject, so
                            // a site already present there is not added twice.
                            Row rr = dataObject.getRow("ConfigSiteRel", new Criteria(new Column("ConfigSiteRel","SITE_ID"),siteIDs.getLong(i),QueryConstants.EQUAL));

                            if (rr == null) {
                                rr = new Row("ConfigSiteRel");//No I18N
                                rr.set("CONFIG_DATA_ITEM_ID", dataObject.getRow("ConfigDataItem").get("CONFIG_DATA_ITEM_ID"));//No I18N
                                rr.set("SITE_ID", siteIDs.getLong(i));//No I18N
                                dataObject.addRow(rr);
                            }
                        }
                    } else if(!isAdded){
                        Criteria cr1 = new Criteria(new Column("ConfigSiteRel","CONFIG_DATA_ITEM_ID"), dataObject.getRow("ConfigDataItem").get("CONFIG_DATA_ITEM_ID"), QueryConstants.EQUAL);
                        DataAccess.delete("ConfigSiteRel", cr1);
                    }

                } //if in loop table ends
            }
        } catch (Exception exp) {
            Logger.getLogger("BMPProfileConfigLogger").log(Level.INFO, "Exception while creating payload", exp);//No I18N
            // Any failure, including JSON or database errors, is logged and rethrown as
            // SyMException code 1002 carrying the exception's cause.
            throw new SyMException(1002, exp.getCause());
        }
    }

    @Override
    public JSONObject DOToJSONObject(DataObject dataObject, int configId) throws SyMException {
        JSONObject response = new JSONObject();
        try {
            // An empty DataObject, or a config ID with no mapped table, yields an empty JSON
            // object.
            if (!(dataObject.isEmpty())) {
                String tableName = ConfigRetriever.getInstance().tablemapper.get(configId);
                if (tableName != null && !tableName.isEmpty()) {
                    Iterator iterator = dataObject.getRows(tableName);
                    // Each row builds a fresh object and overwrites response, so with several rows
                    // only the last row's object is returned.
                    while (iterator.hasNext()) {
                        String columnName = null;
                        Object columnValue = null;
                        Row payloadRow = (Row) iterator.next();
                        List columns = payloadRow.getColumns();
                        JSONObject temp = new JSONObject();
                        for (int i = 0; i < columns.size(); i++) {
                            columnName = (String) columns.get(i);
                            columnValue = payloadRow.get(columnName);
                            // Columns with null values are left out of the JSON.
                            if (columnName != null && columnValue != null) {
                                temp.put(columnName, columnValue);
                                // Sites are attached only when the CONFIG_DATA_ITEM_ID column is
                                // reached, and only the relation rows for that item are used.
                                if (columnName.equalsIgnoreCase("CONFIG_DATA_ITEM_ID")) {
                                    Iterator domains = dataObject.getRows("ConfigSiteRel", new Criteria(new Column("ConfigSiteRel","CONFIG_DATA_ITEM_ID"), columnValue, QueryConstants.EQUAL));
                                    JSONArray json = new JSONArray();
                                    List siteList = DBUtil.getColumnValuesAsList(domains, "SITE_ID");
                                    // site type 64 marks web domain groups
                                    Iterator itr = dataObject.getRows("Sites", new Criteria(Column.getColumn("Sites", "SITE_ID"), siteList.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("Sites","SITE_TYPE"),Integer.valueOf(64),QueryConstants.EQUAL)));
                                    List groupList = DBUtil.getColumnValuesAsList(itr, "SITE_ID");
                                    // Example: linked sites [10, 11, 12] where only 11 has type 64
                                    // give groupList [11] and siteList [10, 12]; the output lists
                                    // group 11 first, then web domains 10 and 12.
                                    siteList.removeAll(groupList);
                                    HashMap urls = new WebDomainsUtil().getWebDomains(siteList);
                                    for (Object group : groupList) {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("type", "group");//No I18N
                                        // The group's name is read from WebDomainGroup rows in the
                                        // same dataObject whose GROUP_ID equals the group's
                                        // SITE_ID.
                                        jsonObject.put("name", dataObject.getValue("WebDomainGroup", "GROUP_NAME", new Criteria(Column.getColumn("WebDomainGroup","GROUP_ID"),(Long)group,QueryConstants.EQUAL)));//No I18N
                                        jsonObject.put("id", (Long)group);//No I18N
                                        json.put(jsonObject);
                                    }
                                    for (Object sites : siteList) {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("type", "webdomain");//No I18N
                                        // If a remaining site has no entry in the urls map, this
                                        // line throws, and the catch turns the error into a
                                        // SyMException.
                                        jsonObject.put("name", ((JSONObject)urls.get((Long)sites)).getString("webdomain_name"));//No I18N
                                        jsonObject.put("id", (Long)sites);//No I18N
                                        json.put(jsonObject);
                                    }
                                    temp.put("sites", json);//No I18N
                                }
                            }
                        }
                        response = temp;
                    }
                }

            }
        } catch (Exception exp) {
            Logger.getLogger("BMPProfileConfigLogger").log(Level.INFO, "Exception in creating payload", exp);//No I18N
            throw new SyMException(1002, exp.getCause());
        }
        return response;
    }

    @Override
    public void cloneConfigDO(Integer configID, DataObject configDOFromDB, DataObject cloneConfigDO) throws DataAccessException {
        super.cloneConfigDO(configID, configDOFromDB, cloneConfigDO);
    }

    /**
     * Maps each supported config ID to the tables holding its data, keyed by table name with the
     * linking column as value. Any other ID, or null, gives an empty map.
     */
    public Map getTableListDetails(Integer configID) {
        Map tableDetails = new HashMap();
        if (configID != null) {
            switch (configID) {
                case 64007:
                    tableDetails.put("ChromeSigninPolicy", "CONFIG_DATA_ITEM_ID");
                    tableDetails.put("ConfigSiteRel","CONFIG_DATA_ITEM_ID");
                    break;
                case 64406:
                    tableDetails.put("ChromeSigninPolicy", "CONFIG_DATA_ITEM_ID");
                    tableDetails.put("ConfigSiteRel","CONFIG_DATA_ITEM_ID");
                    break;
                case 64456:
                    tableDetails.put("ChromeSigninPolicy", "CONFIG_DATA_ITEM_ID");
                    tableDetails.put("ConfigSiteRel","CONFIG_DATA_ITEM_ID");
                    break;
                case 64903:
                    tableDetails.put("ChromeSigninPolicy", "CONFIG_DATA_ITEM_ID");
                    tableDetails.put("ConfigSiteRel","CONFIG_DATA_ITEM_ID");
                    break;
                // This ID uses FirefoxSigninPolicy; the other four IDs use ChromeSigninPolicy, and
                // all five include ConfigSiteRel.
                case 64307:
                    tableDetails.put("FirefoxSigninPolicy", "CONFIG_DATA_ITEM_ID");
                    tableDetails.put("ConfigSiteRel","CONFIG_DATA_ITEM_ID");
                    break;
            }
        }
        return tableDetails;
    }

}
