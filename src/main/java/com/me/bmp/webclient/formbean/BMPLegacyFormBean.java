/*
 * Converts a legacy browser-policy configuration between request JSON and persistence rows, and
 * copies a stored configuration into a clone. dynaFormToDO writes each form in the array into a
 * ConfigDataItem row, a payload row in the table that ConfigRetriever.tablemapper maps the form's
 * CONFIG_ID to, ConfigSiteRel link rows and BSPLegacySettingsParams rows. DOToJSONObject reads the
 * payload row back with its linked sites and settings. cloneConfigDO repeats the item, payload and
 * settings rows under the clone's ConfigData ID. dynaFormToDO needs the parent ConfigData row to
 * already be in the DataObject it fills.
 */
package com.me.bmp.webclient.formbean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.config.BSPLegacySettingsParamsUtil;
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

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class BMPLegacyFormBean extends BMPDefaultFormBean {
    
    /**
     * Every instance looks up the same named logger, so all three conversions log to one place.
     */
    Logger logger =  Logger.getLogger("BMPConfigurationLogger");
    
    
    /**
     * Array index k becomes EXECUTION_ORDER for newly created items. A form whose
     * CONFIG_DATA_ITEM_ID is above 0 updates the existing item instead. optLong gives 0 when the
     * key is missing or not numeric, so such a form takes the new-item branch.
     */
    @Override
    public void dynaFormToDO(JSONObject multipleConfigForm, JSONObject[] dynaActionForm, DataObject dataObject) throws SyMException {
        
        int executionOrder = dynaActionForm.length;
        try {
            for (int k = 0; k < executionOrder; k++) {
                JSONObject dynaForm = dynaActionForm[k];
                ConfigRetriever configretriever = ConfigRetriever.getInstance();
                // dynaForm.get throws if CONFIG_ID is absent; the generic catch below turns that
                // into a SyMException.
                String tableName = configretriever.tablemapper.get(dynaForm.get("CONFIG_ID"));
                Long configDataItemID = dynaForm.optLong("CONFIG_DATA_ITEM_ID");

                // Takes the first ConfigData row; its ID becomes the parent of every new item made
                // in this call.
                Row configData = dataObject.getRow("ConfigData");
                Object configDataID = configData.get("CONFIG_DATA_ID");
                boolean isAdded = false;
                Row payloadRow = null;
                if (configDataItemID != null && configDataItemID > 0) {
                    // The existing payload row must already be loaded into dataObject under this
                    // item ID, because it is looked up there rather than in the database.
                    payloadRow = dataObject.getRow(tableName, new Criteria(new Column(tableName, "CONFIG_DATA_ITEM_ID"), configDataItemID, 0));
                } else {
                    Row dataItemRow = null;
                    // The item row is added before the payload row is built, so the payload row
                    // can copy the item's CONFIG_DATA_ITEM_ID and stay linked to it.
                    dataItemRow = new Row("ConfigDataItem");
                    dataItemRow.set("CONFIG_DATA_ID", configDataID);
                    dataItemRow.set("EXECUTION_ORDER", k);
                    dataObject.addRow(dataItemRow);
                    payloadRow = new Row(tableName);
                    payloadRow.set("CONFIG_DATA_ITEM_ID", dataItemRow.get("CONFIG_DATA_ITEM_ID"));
                    isAdded = true;
                }
                PayloadProperty payloadProperty = new PayloadProperty();
                // Records on the form itself whether this pass created the item.
                dynaForm.put("_IS_CONF_ADDED", isAdded);
                // Only columns of the payload table are read from the form. Form keys that are
                // missing or hold null leave their column untouched. The single PayloadProperty
                // object is reused, with its name and value reset for each column.
                List columns = payloadRow.getColumns();
                for (int i = 0; i < columns.size(); i++) {
                    payloadProperty.name =  (String)columns.get(i);
					String columnName = payloadProperty.name;
					payloadProperty.value = dynaForm.opt(columnName);
					if (columnName != null && payloadProperty.value != null) {
						
						// The item ID is never taken from the form; this branch intentionally does
						// nothing.
						if (columnName.equals("CONFIG_DATA_ITEM_ID")) {
							columnName +="";
						} else { 
							// getTransformedFormPropertyValue may rewrite payloadProperty.value.
							// Its return value decides whether the column is set at all; false
							// keeps the row's current value.
							boolean checkState = getTransformedFormPropertyValue(multipleConfigForm, dynaForm, payloadProperty);
                                                        if (checkState) {
                                                            payloadRow.set(columnName, payloadProperty.value);
                                                        }
                                                    }
					}
                }

                // New payload rows are added and existing ones updated, matching the branch taken
                // above.
                if (isAdded) {
                    dataObject.addRow(payloadRow);
                } else {
                    dataObject.updateRow(payloadRow);
                }

                // When SITE_ID is present, the listed sites get their type updated through
                // WebDomainsUtil before links are rebuilt. For an existing item, matching
                // ConfigSiteRel rows are deleted through DataAccess rather than through
                // dataObject.
                if (dynaForm.has("SITE_ID")) {
                    JSONArray siteIDs = dynaForm.getJSONArray("SITE_ID");
                    HashSet siteList = new HashSet();
                    siteList.addAll(JSONUtil.getInstance().convertJSONArrayTOList(siteIDs));
                    new WebDomainsUtil().updateSiteType(siteList);
                    if (!isAdded) {
                        Criteria cr = new Criteria(new Column("ConfigSiteRel", "CONFIG_DATA_ITEM_ID"), payloadRow.get("CONFIG_DATA_ITEM_ID"), 0)
                                .and(new Criteria(new Column("ConfigSiteRel", "SITE_ID"), (JSONUtil.getInstance().convertJSONArrayTOList(siteIDs)).toArray(), 9));
                        DataAccess.delete("ConfigSiteRel", cr);

                    }
                    // Lookup is by SITE_ID and this item within dataObject, so a site ID repeated in
                    // the array gives one link row. For example, [5, 5] adds a single row for site 5.
                    for (int i = 0; i < siteIDs.length(); i++) {
                        Row rr = dataObject.getRow("ConfigSiteRel", new Criteria(new Column("ConfigSiteRel", "SITE_ID"), siteIDs.getLong(i), 0)
                                .and(new Criteria(new Column("ConfigSiteRel", "CONFIG_DATA_ITEM_ID"), payloadRow.get("CONFIG_DATA_ITEM_ID"), 0)));
                        if (rr == null) {
                            rr = new Row("ConfigSiteRel");
                            rr.set("CONFIG_DATA_ITEM_ID", payloadRow.get("CONFIG_DATA_ITEM_ID"));
                            rr.set("SITE_ID", siteIDs.getLong(i));
                            dataObject.addRow(rr);
                        }
                    }
                } else if (!isAdded) {
                    Criteria cr = new Criteria(new Column("ConfigSiteRel", "CONFIG_DATA_ITEM_ID"), payloadRow.get("CONFIG_DATA_ITEM_ID"), 0);
                    DataAccess.delete("ConfigSiteRel", cr);
                }

                // For a new item configDataItemID is still the 0 from optLong, so payloadRow is
                // what carries the new item's ID. The constant 1 is the same one used in
                // cloneConfigDO and DOToJSONObject.
                if (dynaForm.has("CERT_TRANSPARENCY_ENFORCE_DISABLE_LEGACY")) {
                    JSONArray jsonArray= dynaForm.getJSONArray("CERT_TRANSPARENCY_ENFORCE_DISABLE_LEGACY");
                    BSPLegacySettingsParamsUtil.addOrUpdate(dataObject,configDataItemID,1,jsonArray,isAdded,payloadRow);
                }
            }
        } catch (APIException exp) {
            // Any APIException is replaced by a generic BAD_REQUEST, so its original details
            // appear only in this log entry.
            logger.log(Level.SEVERE, null, exp);
            throw new APIException(Response.Status.BAD_REQUEST, null, "missed payload");
        } catch (Exception exp) {
            // The full exception is logged before being wrapped, since only its cause is passed to
            // the SyMException.
            logger.log(Level.SEVERE, null, exp);
            throw new SyMException(1002, exp.getCause());
        }
    }

    /**
     * Maps each table to the column that ties it to a config item, for the four config IDs listed.
     * Any other ID, or null, gives an empty map.
     */
    public Map getTableListDetails(Integer configID) {
        Map tableDetails = new HashMap();
        if (configID != null) {
            switch (configID) {
                case 64008:
                case 64407:
                case 64457:
                case 64909:
                    tableDetails.put("ChromeLegacyPolicy", "CONFIG_DATA_ITEM_ID");
                    tableDetails.put("ConfigSiteRel", "CONFIG_DATA_ITEM_ID");
                    break;
            }
        }
        return tableDetails;
    }

    /**
     * Does nothing unless both DataObjects hold rows. cloneConfigDO must already contain a
     * ConfigData row whose CONFIG_ID equals configID. Each source item is copied with a new parent
     * and no ID, then its payload rows and settings rows follow under the copy's ID.
     */
    @Override
    public void cloneConfigDO (Integer configID, DataObject configDOFromDB, DataObject cloneConfigDO) throws DataAccessException {

        if (!configDOFromDB.isEmpty()&&!cloneConfigDO.isEmpty()) {

            Criteria criteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), new Integer(configID), 0);
            Object clonedConfigDataID = cloneConfigDO.getValue("ConfigData", "CONFIG_DATA_ID", criteria);
            Iterator dataItemIterator = configDOFromDB.getRows("ConfigDataItem");

            while (dataItemIterator.hasNext()) {

                Row configDataItemRow = (Row) dataItemIterator.next();

                if(configDataItemRow!=null){

                    Row clonedConfigDataItemRow = new Row("ConfigDataItem");

                    List  columns = configDataItemRow.getColumns();
                    for (int i = 0; i < columns.size(); i++) {
                        String columnName = (String) columns.get(i);
                        // The item ID is left unset on the copy so the source item's ID is not
                        // reused.
                        if (columnName.equals("CONFIG_DATA_ITEM_ID")) {
                            columnName +="";
                        } else if (columnName.equals("CONFIG_DATA_ID")) {
                            clonedConfigDataItemRow.set(columnName, clonedConfigDataID);
                        } else {
                            clonedConfigDataItemRow.set(columnName, configDataItemRow.get(columnName));
                        }
                    }
                    // The copy is added before its ID is read for the payload rows at the link
                    // column below; reading it earlier would not give the value the DataObject
                    // assigns on add.
                    cloneConfigDO.addRow(clonedConfigDataItemRow);
                    ConfigRetriever configretriever = ConfigRetriever.getInstance();
                    // The payload table depends only on configID, yet it is looked up again for
                    // every item.
                    String tableName = configretriever.tablemapper.get(configID);
                    String notToBeclonedColumn ="CONFIG_DATA_ITEM_ID";
                    if ((configDOFromDB.containsTable(tableName))) {
                        // Only the payload rows belonging to the current source item are copied.
                        Iterator payloadRowIteraot = configDOFromDB.getRows(tableName, new Criteria(new Column(tableName, notToBeclonedColumn), configDataItemRow.get(notToBeclonedColumn), 0));

                        while (payloadRowIteraot.hasNext()) {

                            Row payloadRow = (Row) payloadRowIteraot.next();

                            if(payloadRow!=null){

                                Row clonedPayloadRow = new Row(tableName);

                                columns = payloadRow.getColumns();
                                for (int i = 0; i < columns.size(); i++) {
                                    String columnName = (String) columns.get(i);

                                    if (columnName.equals(notToBeclonedColumn)) {
                                        // The link column takes the cloned item's ID, and other
                                        // columns are copied only when non-null, so nulls are left
                                        // as defaults on the copy.
                                        clonedPayloadRow.set(columnName, clonedConfigDataItemRow.get(columnName));
                                    }  else if(payloadRow.get(columnName)!=null){
                                        clonedPayloadRow.set(columnName, payloadRow.get(columnName));
                                    }
                                }

                                cloneConfigDO.addRow(clonedPayloadRow);
                            }
                        }
                    }

                    if(configDOFromDB.containsTable("BSPLegacySettingsParams")){
                        // Passes a sub-DataObject filtered to this source item's settings rows,
                        // with the cloned item row as the new owner.
                        BSPLegacySettingsParamsUtil.cloneConfigDO(configDOFromDB.getDataObject("BSPLegacySettingsParams", new Criteria(new Column("BSPLegacySettingsParams", "CONFIG_DATA_ITEM_ID"), configDataItemRow.get("CONFIG_DATA_ITEM_ID"), 0)), clonedConfigDataItemRow, cloneConfigDO, 1);
                    }
                }
            }
        }
    }


    /**
     * An empty dataObject returns an empty JSON object, without even the cert key. Otherwise each
     * payload row is converted into its own object, but response is replaced on every pass, so the
     * result is the object of the last row iterated.
     */
    @Override
    public JSONObject DOToJSONObject(DataObject dataObject, int configId) throws SyMException {
        JSONObject response = new JSONObject();
        try {
            if (!dataObject.isEmpty()) {
                ConfigRetriever configretriever = ConfigRetriever.getInstance();
                String tableName = configretriever.tablemapper.get(configId);
                if (tableName != null && !tableName.isEmpty()) {
                    Iterator iterator = dataObject.getRows(tableName);
                    while (iterator.hasNext()) {
                        String columnName = null;
                        Object columnValue = null;

                        Row payloadRow = (Row) iterator.next();
                        List columns = payloadRow.getColumns();
                        JSONObject temp = new JSONObject();

                        for (int i = 0; i < columns.size(); i++) {
                            columnName = (String) columns.get(i);
                            columnValue = payloadRow.get(columnName);

                            // Columns holding null are omitted from the JSON.
                            if (columnName != null && columnValue != null) {
                                temp.put(columnName, columnValue);
                                if (columnName.equalsIgnoreCase("CONFIG_DATA_ITEM_ID")) {
                                    // When the item ID is reached, its ConfigSiteRel rows are
                                    // split into groups and single domains. For example, if sites
                                    // [5, 7] are linked and 7 has SITE_TYPE 64, the sites array
                                    // holds a group entry for 7 followed by a webdomain entry for
                                    // 5.
                                    Iterator domains = dataObject.getRows("ConfigSiteRel", new Criteria(new Column("ConfigSiteRel", "CONFIG_DATA_ITEM_ID"), columnValue, 0));
                                    JSONArray json = new JSONArray();
                                    List siteList = DBUtil.getColumnValuesAsList(domains, "SITE_ID");
                                    // Sites of type 64 are web domain groups; the rest are single web domains
                                    domains = dataObject.getRows("Sites", new Criteria(Column.getColumn("Sites", "SITE_ID"), siteList.toArray(), 8).and(new Criteria(Column.getColumn("Sites", "SITE_TYPE"), 64, 0)));
                                    List groupList = DBUtil.getColumnValuesAsList(domains, "SITE_ID");
                                    // Removing the groups leaves only single domains, whose URLs
                                    // are fetched in one WebDomainsUtil call keyed by site ID.
                                    siteList.removeAll(groupList);
                                    HashMap urls = new WebDomainsUtil().getWebDomains(siteList);
                                    for (Object group : groupList) {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("type", "group");
                                        // A group's name comes from WebDomainGroup rows already in
                                        // dataObject whose GROUP_ID equals the site ID.
                                        jsonObject.put("name", dataObject.getValue("WebDomainGroup", "GROUP_NAME", new Criteria(Column.getColumn("WebDomainGroup", "GROUP_ID"), (Long) group, 0)));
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
                // The cert key is always written for a non-empty dataObject, as an empty array
                // when the settings table is absent.
                JSONArray certTransparencyEnforceDisableLegacy = new JSONArray();
                if(dataObject.containsTable("BSPLegacySettingsParams")) {
                    certTransparencyEnforceDisableLegacy = BSPLegacySettingsParamsUtil.getPolicyValuesAsJSONArray(dataObject, 1);
                } 
                // Added after the loop, so it lands on the last row's object. If there are no
                // payload rows, it goes on a fresh object that holds only this key.
                response.put("cert_transparency_enforce_disable_legacy", certTransparencyEnforceDisableLegacy);
            }
            return response;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, null, exp);
            throw new SyMException(1002, exp.getCause());
        }

    }
}
