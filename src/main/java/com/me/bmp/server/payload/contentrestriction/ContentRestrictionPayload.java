/*
 * Assembles the JSON of a content restriction policy, which setPayloadContent hands to the
 * inherited CommonPayload method. setFilterData turns a config item's rules from RuleCalculator
 * into rules_json with an operator expression in rule_execution_order. setExcludeSites reads
 * linked sites and site groups into a top-level exclude_sites array. All setters fill the shared
 * payload field before setPayloadContent passes it on, and failures in the two data setters are
 * logged and rethrown as SyMException 1002.
 */
package com.me.bmp.server.payload.contentrestriction;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.rules.RuleCalculator;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentRestrictionPayload extends CommonPayload {

    JSONObject payload = new JSONObject();
    Logger logger = Logger.getLogger("BMPConfiguration");

    public ContentRestrictionPayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName) throws JSONException {
        super(payloadVersion, "CONTENT_RESTRICTION_PAYLOAD", payloadIdentifier, payloadDisplayName);
    }

    /**
     * whiteList is compared with each site rule's enable value and is written into the enable
     * value of the other rule kinds. all_condition_match picks the joining operator.
     */
    public void setFilterData(Long configDataItemId, int whiteList, Boolean all_condition_match) throws SyMException {
        try {
            JSONObject jsonObject = new RuleCalculator().getRuleJSONAgentForConfigData(configDataItemId);
            JSONObject rulesJSON = new JSONObject();
            Iterator itr = jsonObject.keys();
            String key = null;
            JSONObject temp;
            JSONArray excludeSites = null;
            // With no rules at all, only block_all_downloads is set: "1" when whiteList is 0 and
            // "0" otherwise. rules_json is not written in that case.
            if (!itr.hasNext()) {
                payload.put("block_all_downloads", (whiteList == 0) ? "1" : "0");
                return;
            }
            while (itr.hasNext()) {
                key = (String) itr.next();
                Object data = jsonObject.get(key);
                if (data instanceof JSONObject) {
                    temp = (JSONObject) data;
                    // If two rules share a type, the scratch key keeps the last one seen. Both
                    // rules stay in rulesJSON, but only that one enters the execution order.
                    // Likewise, of several opposite-mode site rules, only the last one's sites
                    // become excludeSites.
                    int rule_type = temp.getInt("rule_type");
                    int enable = temp.getInt("enable");
                    // key_name, time_key, file_type_key and file_size_key are scratch entries
                    // holding the rule key for each type; they are removed below once the
                    // execution order is built. An opposite-mode site rule is applied after the
                    // loop through key_name, so it needs a matching site rule; without one,
                    // getString throws and setFilterData fails.
                    if (rule_type == 2 && enable == whiteList) {
                        rulesJSON.put(key, temp);
                        rulesJSON.put("key_name", key);
                    } else if (rule_type == 2) {
                        // A site rule with the opposite mode becomes the exclusion list of the main site rule
                        excludeSites = temp.getJSONObject("rule_value").getJSONArray("sites");
                    } else if (rule_type == 1) {
                        // The enable flag of types 1, 3 and 4 is overwritten with whiteList, so
                        // each of them follows the policy's mode whatever it held before.
                        temp.put("enable", whiteList);
                        rulesJSON.put(key, temp);
                        rulesJSON.put("time_key", key);
                    } else if (rule_type == 3) {
                        temp.put("enable", whiteList);
                        rulesJSON.put(key, temp);
                        rulesJSON.put("file_type_key", key);
                    } else if (rule_type == 4) {
                        temp.put("enable", whiteList);
                        rulesJSON.put(key, temp);
                        rulesJSON.put("file_size_key", key);
                    }

                } else {
                    // Values that are not JSON objects are copied unchanged. A JSON object whose
                    // rule_type is none of 1 to 4 is left out of rulesJSON.
                    rulesJSON.put(key, data);
                }
            }

            if (excludeSites != null) {
                rulesJSON.getJSONObject(rulesJSON.getString("key_name")).getJSONObject("rule_value").put("exclude_sites", excludeSites);
            }

            // Operators are inverted for blacklist mode
            String condition = ((whiteList == 0) ? (all_condition_match ? "|" : "&") : (all_condition_match ? "&" : "|"));
            // Keys are chained in a fixed order: site, file type, file size, then time. Each step
            // after the first nests the previous result in parentheses, and time is put in front
            // without them. With all four keys and condition "&", the string grows A, then (A&B),
            // then ((A&B)&C), then T&((A&B)&C). Each scratch key is removed once used, so none
            // reaches the payload.
            String ruleExecutionOrderString = "";
            if (rulesJSON.has("key_name")) {
                ruleExecutionOrderString = (ruleExecutionOrderString.trim().length() == 0) ? rulesJSON.getString("key_name") : "(" + ruleExecutionOrderString + condition + rulesJSON.get("key_name") + ")";
                rulesJSON.remove("key_name");
            }
            if (rulesJSON.has("file_type_key")) {
                ruleExecutionOrderString = (ruleExecutionOrderString.trim().length() == 0) ? rulesJSON.getString("file_type_key") : "(" + ruleExecutionOrderString + condition + rulesJSON.get("file_type_key") + ")";
                rulesJSON.remove("file_type_key");
            }
            if (rulesJSON.has("file_size_key")) {
                ruleExecutionOrderString = (ruleExecutionOrderString.trim().length() == 0) ? rulesJSON.getString("file_size_key") : "(" + ruleExecutionOrderString + condition + rulesJSON.get("file_size_key") + ")";
                rulesJSON.remove("file_size_key");
            }
            if (rulesJSON.has("time_key")) {
                ruleExecutionOrderString = (ruleExecutionOrderString.trim().length() == 0) ? rulesJSON.getString("time_key") : rulesJSON.get("time_key") + condition + ruleExecutionOrderString;
                rulesJSON.remove("time_key");
            }
            if (ruleExecutionOrderString.trim().length() > 0) {
                // Wraps any result that is not already enclosed. A lone site rule A becomes (A),
                // and T&((A&B)&C) becomes (T&((A&B)&C)). A result such as (A&B) is kept as is.
                if (!ruleExecutionOrderString.startsWith("(") || !ruleExecutionOrderString.endsWith(")")) {
                    ruleExecutionOrderString = "(" + ruleExecutionOrderString + ")";
                }
                rulesJSON.put("rule_execution_order", ruleExecutionOrderString);
            }

            payload.put("rules_json", rulesJSON);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "*** Exception while publishing policy -- ContentRestrictionPayload::setFilterData *** ", ex);
            throw new SyMException(1002, ex);
        }
    }

    public void setWhiteListed(int whitelist) throws JSONException {
        // Stored as text: 1 becomes "1" here, and true becomes "true" in the next setter.
        this.payload.put("whitelist", "" + whitelist);
    }

    public void setAllConditionMatch(boolean all_conditon_match) throws JSONException {
        this.payload.put("all_condition_match", "" + all_conditon_match);
    }


    public void setExcludeSites(DataObject dataObject, Long configDataItemId) throws SyMException {
        JSONArray json = new JSONArray();
        try {
            // First collects every SITE_ID linked to the config item. It then splits off the IDs
            // whose Sites row has SITE_TYPE 64 as groups; the rest are plain sites whose URLs come
            // from WebDomainsUtil.
            Iterator domains = dataObject.getRows("ConfigSiteRel",
                    new Criteria(new Column("ConfigSiteRel", "CONFIG_DATA_ITEM_ID"), configDataItemId, 0));
            List siteList = DBUtil.getColumnValuesAsList(domains, "SITE_ID");

            Iterator itr = dataObject.getRows("Sites",
                    new Criteria(Column.getColumn("Sites", "SITE_ID"), siteList.toArray(), 8)
                            .and(new Criteria(Column.getColumn("Sites", "SITE_TYPE"), 64, 0)));
            List groupList = DBUtil.getColumnValuesAsList(itr, "SITE_ID");
            siteList.removeAll(groupList);

            HashMap urls = new WebDomainsUtil().getWebDomains(siteList);

            // Groups come first in the array as type 5 entries, and their url and id both hold the
            // group's ID, because no URL is looked up for them.
            for (Object group : groupList) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", 5);
                jsonObject.put("url", (Long) group);
                jsonObject.put("id", (Long) group);
                json.put(jsonObject);
            }
            for (Object sites : siteList) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", 2);
                // Each plain site must appear in the map from getWebDomains with a url string. A
                // missing entry throws NullPointerException, which the DataAccessException catch
                // does not wrap.
                jsonObject.put("url", ((JSONObject) urls.get((Long) sites)).getString("url"));
                jsonObject.put("id", (Long) sites);
                json.put(jsonObject);
            }

        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, " *** Exception occurred in Content Restriction payload - setExcludeSites *** ", e);
            throw new SyMException(1002, e);
        }
        // Runs after the try block, so a config item with no linked rows still writes an empty
        // exclude_sites array.
        this.payload.put("exclude_sites", json);
    }

    public void setPayloadContent() throws JSONException {
        setPayloadContent(this.payload);
    }
}
