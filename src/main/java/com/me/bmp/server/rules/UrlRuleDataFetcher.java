/*
 * Reads and writes the rows that tie a rule filter to sites. getRuleData queries BSPUrlRuleData
 * joined to Sites and WebDomainGroup for one rule_filter_id. It splits the matched sites into site
 * groups and single sites and returns them as JSON. addOrUpdateRuleData replaces a filter's rows
 * in a DataObject the caller passes in, through addUrlRow. It then asks WebDomainsUtil to update
 * the site type of the valid domains among the chosen site ids. Rows are only staged in that
 * DataObject, and the caller commits them.
 */
package com.me.bmp.server.rules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.util.JSONUtil;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrlRuleDataFetcher implements RuleDataFetcher {

    Logger logger = Logger.getLogger("BMPConfiguration");

    public JSONObject getRuleData(final JSONObject ruleFilterData) {
        final JSONObject returnJSON = new JSONObject();
        final JSONArray siteArray = new JSONArray();
        final JSONArray groupArray = new JSONArray();
        final WebDomainsUtil webDomainsUtil = new WebDomainsUtil();
        try {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BSPUrlRuleData"));
            selectQuery.addJoin(new Join("BSPUrlRuleData", "Sites", new String[] {"SITE_ID"}, new String[] {"SITE_ID"}, 1));
            // Sites.SITE_ID is joined to WebDomainGroup.GROUP_ID, so a group site's name can later
            // be looked up by its own site id.
            selectQuery.addJoin(new Join("Sites", "WebDomainGroup", new String[] {"SITE_ID"}, new String[] {"GROUP_ID"}, 1));
            // getLong throws when rule_filter_id is missing; the catch below logs it and an empty
            // object is returned.
            selectQuery.setCriteria(new Criteria(new Column("BSPUrlRuleData", "RULE_FILTER_ID"), (Object) ruleFilterData.getLong("rule_filter_id"), 0));
            selectQuery.addSelectColumn(new Column((String) null, "*"));
            final DataObject dataObject = DataAccess.get(selectQuery);
            if (!dataObject.isEmpty()) {
                final Iterator iterator = dataObject.getRows("BSPUrlRuleData");
                // Sites that are not site groups (type 64)
                final Iterator sites = dataObject.getRows("Sites", new Criteria(Column.getColumn("Sites", "SITE_TYPE"), 64, 1));
                // The ids of all non-group sites are resolved in one getWebDomains call, giving a
                // map keyed by site id that is read inside the loop.
                final List urlsIds = DBUtil.getColumnValuesAsList(sites, "SITE_ID");
                final HashMap siteMap = webDomainsUtil.getWebDomains(urlsIds);
                while (iterator.hasNext()) {
                    final Row bspUrlData = (Row) iterator.next();
                    // The site type is read from the already fetched Sites rows, matched on this
                    // rule row's SITE_ID.
                    int siteType = ((Integer) dataObject.getValue("Sites", "SITE_TYPE", new Criteria(Column.getColumn("Sites", "SITE_ID"), bspUrlData.get("SITE_ID"), 0))).intValue();
                    // A group site goes to groupArray with type 5 and its group name, and skips
                    // the URL lookup in siteMap.
                    if (siteType == 64){
                        JSONObject url = new JSONObject();
                        url.put("id", (Long) bspUrlData.get("SITE_ID"));
                        url.put("type", 5);
                        url.put("name",  dataObject.getValue("WebDomainGroup", "GROUP_NAME", new Criteria(Column.getColumn("WebDomainGroup", "GROUP_ID"), bspUrlData.get("SITE_ID"), 0)));
                        groupArray.put(url);
                        continue;
                    }
                    final JSONObject temp = (JSONObject) siteMap.get((Long) bspUrlData.get("SITE_ID"));
                    JSONObject url = new JSONObject();
                    // Sites of type 2 show their webdomain_name; every other site type shows its
                    // url.
                    url.put("url", temp.getString((siteType == 2) ? "webdomain_name" : "url"));
                    url.put("id", (Long) bspUrlData.get("SITE_ID"));
                    url.put("type", (siteType == 8 && temp.getString("url").contains("http")) ? 1 : ((siteType == 4 || siteType == 8) ? 2 : 3));
                    siteArray.put(url);
                }
            }
            // A single entry is stored as a bare object, not a one-element array, so readers of
            // "sites" and "site_groups" must accept both shapes.
            if (siteArray.length() > 0) {
                if (siteArray.length() == 1) {
                    returnJSON.put("sites", siteArray.getJSONObject(0));
                } else {
                    returnJSON.put("sites", siteArray);
                }
            }            
            if (groupArray.length() > 0) {
                if (groupArray.length() == 1) {
                    returnJSON.put("site_groups", groupArray.getJSONObject(0));
                } else {
                    returnJSON.put("site_groups", groupArray);
                }
            }
        } catch (Exception ex) {
            // Keys are put into returnJSON only after the loop, so any exception during the query
            // or the loop leaves the result empty.
            logger.log(Level.SEVERE, " *** Error occurred in UrlRuleDataFetcher::getRuleData *** ", ex);
        }
        return returnJSON;
    }

    public void addOrUpdateRuleData(final JSONObject jsonObject, final DataObject dataObject) throws Exception {
        try {
            final Object ruleFilter = jsonObject.get("rule_filter_id");
            int range = jsonObject.optInt("RANGE", 0);
            HashSet siteList = new HashSet();
            // Old rows are deleted only when rule_filter_id is a Long; any other type, such as an
            // Integer, skips the delete and only adds rows.
            if (ruleFilter instanceof Long) {
                dataObject.deleteRows("BSPUrlRuleData", new Criteria(new Column("BSPUrlRuleData", "RULE_FILTER_ID"), ruleFilter, 0));
            }

            // RANGE 0 means RULE_VALUE is one site id held as a string; RANGE 1 means it is a JSON
            // array of ids. Any other RANGE adds no rows and updates no site types.
            if (range == 0) {
                this.addUrlRow(dataObject, Long.parseLong(jsonObject.getString("RULE_VALUE")), ruleFilter);
                siteList.add(Long.parseLong(jsonObject.getString("RULE_VALUE")));
            } else if (range == 1) {
                final JSONArray jsonArray = jsonObject.getJSONArray("RULE_VALUE");
                for (int i = 0; i < jsonArray.length(); ++i) {
                    this.addUrlRow(dataObject, jsonArray.getLong(i), ruleFilter);
                }
                siteList.addAll(JSONUtil.getInstance().convertLongJSONArrayTOList(jsonArray));
            }
            if(siteList!=null && !siteList.isEmpty()){
                // Only ids that getValidWebdomainList returns have their site type updated; an
                // empty or null result skips the update.
                HashSet domainList = new WebDomainsUtil().getValidWebdomainList(siteList);
                if(domainList!=null && !domainList.isEmpty()){
                    new WebDomainsUtil().updateSiteType(domainList);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " *** Error occurred in UrlRuleDataFetcher::getRuleData *** ", ex);
            // The exception is rethrown after logging so the caller sees the failure before
            // committing the DataObject.
            throw ex;
        }
    }

    /**
     * Builds one BSPUrlRuleData row for the filter and site id and adds it to the caller's
     * DataObject. Nothing is written until that object is persisted.
     */
    public void addUrlRow(final DataObject dataObject, final Long value, final Object ruleFilter) throws DataAccessException {
        Row filterRow = null;
        filterRow = new Row("BSPUrlRuleData");
        filterRow.set("RULE_FILTER_ID", ruleFilter);
        filterRow.set("SITE_ID", (Object) value);
        dataObject.addRow(filterRow);
    }
}
