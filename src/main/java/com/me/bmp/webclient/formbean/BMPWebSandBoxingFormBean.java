package com.me.bmp.webclient.formbean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.profiles.BSPProfileFacade;
import com.me.bmp.util.JSONUtil;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form bean of the web sandboxing payload: each item has one WebSandBoxingConfigRel row, and the
 * sites it sandboxes (web domains or groups, the form's SITE_ID array) in
 * WebSandBoxingSiteRelation.
 */
public class BMPWebSandBoxingFormBean extends BMPDefaultFormBean {

    public void dynaFormToDO(JSONObject multipleConfigForm, JSONObject[] dynaActionForm, DataObject dataObject) throws SyMException {
        try {
            for (int k = 0; k < dynaActionForm.length; k++) {
                JSONObject dynaForm = dynaActionForm[k];
                JSONArray siteIDs = dynaForm.getJSONArray("SITE_ID");
                new BSPProfileFacade().validateSiteId(siteIDs);
                HashSet siteSet = new HashSet(JSONUtil.getInstance().convertLongJSONArrayTOList(siteIDs));
                new WebDomainsUtil().updateSiteType(new HashSet(siteSet));
                Object itemID = BMPBrowserRouterFormBean.getItemID(dynaForm, dataObject, k);
                Row configRel = dataObject.getRow("WebSandBoxingConfigRel", new Criteria(Column.getColumn("WebSandBoxingConfigRel", "CONFIG_DATA_ITEM_ID"), itemID, QueryConstants.EQUAL));
                if (configRel == null) {
                    configRel = new Row("WebSandBoxingConfigRel");
                    configRel.set("CONFIG_DATA_ITEM_ID", itemID);
                    dataObject.addRow(configRel);
                }
                Object sandBoxingID = configRel.get("WEB_SANDBOXING_ID");
                // Sites no longer listed go; listed sites not yet stored are added
                dataObject.deleteRows("WebSandBoxingSiteRelation", new Criteria(Column.getColumn("WebSandBoxingSiteRelation", "WEB_SANDBOXING_ID"), sandBoxingID, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("WebSandBoxingSiteRelation", "SITE_ID"), siteSet.toArray(), QueryConstants.NOT_IN)));
                for (Object siteID : siteSet) {
                    if (dataObject.getRow("WebSandBoxingSiteRelation", new Criteria(Column.getColumn("WebSandBoxingSiteRelation", "SITE_ID"), siteID, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("WebSandBoxingSiteRelation", "WEB_SANDBOXING_ID"), sandBoxingID, QueryConstants.EQUAL))) == null) {
                        Row siteRow = new Row("WebSandBoxingSiteRelation");
                        siteRow.set("WEB_SANDBOXING_ID", sandBoxingID);
                        siteRow.set("SITE_ID", siteID);
                        dataObject.addRow(siteRow);
                    }
                }
            }
        } catch (APIException exp) {
            throw exp;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while saving the web sandboxing payload", exp);
            throw new SyMException(1002, exp.getMessage(), exp);
        }
    }

    /** The item's id and its sites: groups first (named from WebDomainGroup), then web domains. */
    public JSONObject DOToJSONObject(DataObject dataObject, int configId) throws SyMException {
        JSONObject response = new JSONObject();
        try {
            Row configRel = dataObject.getRow("WebSandBoxingConfigRel");
            if (configRel == null) {
                return response;
            }
            response.put("CONFIG_DATA_ITEM_ID", configRel.get("CONFIG_DATA_ITEM_ID"));
            List siteList = DBUtil.getColumnValuesAsList(dataObject.getRows("WebSandBoxingSiteRelation"), "SITE_ID");
            List groupList = DBUtil.getColumnValuesAsList(dataObject.getRows("WebDomainGroup"), "GROUP_ID");
            siteList.removeAll(groupList);
            HashMap urls = new WebDomainsUtil().getWebDomains(siteList);
            JSONArray sites = new JSONArray();
            for (Object group : groupList) {
                sites.put(new JSONObject().put("type", "group").put("id", group)
                        .put("name", dataObject.getValue("WebDomainGroup", "GROUP_NAME", new Criteria(Column.getColumn("WebDomainGroup", "GROUP_ID"), group, QueryConstants.EQUAL))));
            }
            for (Object site : siteList) {
                sites.put(new JSONObject().put("type", "webdomain").put("id", site).put("name", ((JSONObject) urls.get(site)).getString("url")));
            }
            response.put("sites", sites);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while reading the web sandboxing payload", exp);
            throw new SyMException(1002, exp.getMessage(), exp);
        }
        return response;
    }

    public void cloneConfigDO(Integer configID, DataObject configDOFromDB, DataObject cloneConfigDO) throws DataAccessException {
        if (configDOFromDB.isEmpty() || cloneConfigDO.isEmpty()) {
            return;
        }
        Iterator items = configDOFromDB.getRows("ConfigDataItem");
        while (items.hasNext()) {
            Row item = (Row) items.next();
            Row configRel = configDOFromDB.getRow("WebSandBoxingConfigRel", new Criteria(Column.getColumn("WebSandBoxingConfigRel", "CONFIG_DATA_ITEM_ID"), item.get("CONFIG_DATA_ITEM_ID"), QueryConstants.EQUAL));
            Row clonedRel = new Row("WebSandBoxingConfigRel");
            clonedRel.set("CONFIG_DATA_ITEM_ID", BMPBrowserRouterFormBean.cloneItem(item, cloneConfigDO));
            cloneConfigDO.addRow(clonedRel);
            if (configRel != null) {
                BMPBrowserRouterFormBean.copyRows(configDOFromDB, cloneConfigDO, "WebSandBoxingSiteRelation", "WEB_SANDBOXING_ID", configRel.get("WEB_SANDBOXING_ID"), clonedRel.get("WEB_SANDBOXING_ID"));
            }
        }
    }
}
