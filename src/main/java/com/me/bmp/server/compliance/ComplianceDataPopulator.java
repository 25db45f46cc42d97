/*
 * Evaluates one managed resource's reported JSON against per-rule JSON metadata and stores a
 * status row per rule in RuleStatusForResource. updateComplianceData loads every rule and this
 * resource's existing status rows into one DataObject. For each rule whose name has a metadata
 * entry it runs the recursive checkRule matcher, then inserts or updates the rows, persists them
 * and passes the same DataObject to updateParentRuleState. That second step has to follow the
 * first, because a parent rule's status is the bitwise AND of its sub-rules' statuses read from
 * that DataObject. The two array helpers serve the array-comparison rule types.
 */
package com.me.bmp.server.compliance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.util.BMPCriteria;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceDataPopulator {
    
    Logger logger = Logger.getLogger("ComplianceEngineLogger");
    
    /**
     * this method is used to update the rule status of the resource from the compliance data JSON
     * @param json JSONObject
     * @throws JSONException 
     */
    public void updateComplianceData(JSONObject json) throws JSONException{
        // Metadata is keyed by rule name, and each value is the JSONArray of check entries that
        // checkRule walks.
        JSONObject metaData = ComplianceMetaDataLoader.getInstance().metadataJSON;
        try {
            // Each rule returned here gets a status row below, whether or not it has a metadata
            // entry.
            DataObject rulesDO = DataAccess.get("ComplianceRules", BMPCriteria.getExcludeRuleIdCriteria("ComplianceRules"));
            Iterator itr = rulesDO.getRows("ComplianceRules");
            Long resource_id = json.getLong("RESOURCE_ID");
            // This resource's status rows are fetched once, so the loop looks them up in memory
            // and a single DataAccess.update at the end writes the whole batch.
            DataObject resourceDO = DataAccess.get("RuleStatusForResource", new Criteria(new Column("RuleStatusForResource", "MANAGED_RESOURCE_ID"), resource_id, 0));
            while (itr.hasNext()) {
                Row ruleRow = (Row) itr.next();
                String name = (String) ruleRow.get("RULE_NAME");
                Long id = (Long) ruleRow.get("RULE_ID");
                
                // YET_TO_CHECK is also the starting state that checkRule combines with.
                int state = RuleConstants.YET_TO_CHECK;
                Criteria cr = new Criteria(new Column("RuleStatusForResource", "RULE_ID"), id, 0).and(new Criteria(new Column("RuleStatusForResource", "MANAGED_RESOURCE_ID"), resource_id, 0));
                // A null row means this resource has no status for the rule yet, which decides
                // between insert and update below.
                Row statusRow = resourceDO.getRow("RuleStatusForResource", cr);
                
                // JSONException, ClassCastException and NumberFormatException from checkRule map
                // to YET_TO_CHECK here, so the rows of the other rules are still saved.
                try {
                //retrieve metadata info
                     if (metaData.has(name)) {
                         // Gives COMPLIANT, NON_COMPLIANT or YET_TO_CHECK; an empty metadata
                         // array, or entries that never set a state, return the YET_TO_CHECK
                         // passed in.
                         state = checkRule(json, metaData.getJSONArray(name), state);                                    
                     } else {
                         //no metadata for this rule, so it stays yet to check
                         state = RuleConstants.YET_TO_CHECK;
                     }
                } catch (JSONException | ClassCastException | NumberFormatException ex) {
                    state = RuleConstants.YET_TO_CHECK;
                }
                if (statusRow == null) {
                    statusRow = new Row("RuleStatusForResource");
                    statusRow.set("MANAGED_RESOURCE_ID", resource_id);
                    statusRow.set("RULE_ID", id);
                    statusRow.set("STATUS", state);
                    // Both branches stamp the time, so STATUS_UPDATED_TIME records this evaluation
                    // even when the status did not change.
                    statusRow.set("STATUS_UPDATED_TIME", System.currentTimeMillis());
                    resourceDO.addRow(statusRow);
                } else {
                    statusRow.set("STATUS", state);
                    statusRow.set("STATUS_UPDATED_TIME", System.currentTimeMillis());
                    resourceDO.updateRow(statusRow);
                }
            }
            // Nothing is persisted before this point, so an exception earlier in the try, such as
            // a missing RESOURCE_ID, saves no row for any rule.
            DataAccess.update(resourceDO);
            
            JSONObject updateJSON = new JSONObject();
            updateJSON.put("RESOURCE_ID", resource_id);
            // The DataObject travels inside the JSONObject as a plain object value, so
            // updateParentRuleState works on the rows just saved instead of reloading them.
            updateJSON.put("resource_DO", resourceDO);
            updateParentRuleState(updateJSON);
            
            JSONArray device_ids = new JSONArray();
            device_ids.put(resource_id);
            JSONObject deviceJSON = new JSONObject();
            deviceJSON.put("device_ids", device_ids);
        } catch (Exception ex) {
            // Failures inside the try are logged here rather than thrown to the caller.
            logger.log(Level.SEVERE, null, ex);
        }
        
    }
    
    /**
     * this method is used to update parent rule states
     * @param json
     */
    public void updateParentRuleState(JSONObject json) {
        try {
            Long resource_id = json.getLong("RESOURCE_ID");
            DataObject resourceDO = (DataObject)json.get("resource_DO");
            // The join on RULE_ID brings rows of both tables into one DataObject, so parents and
            // their sub-rule links are read below without further queries.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ComplianceRules"));
            sq.addJoin(new Join("ComplianceRules", "ComplianceRuleRelationship", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 2));
            sq.addSelectColumn(new Column(null, "*"));
            DataObject rulesDO = DataAccess.get(sq);
            // Only rules whose RULE_TYPE passes the comparison against PARENT_RULE are treated as
            // parents.
            Iterator parentRules = rulesDO.getRows("ComplianceRules",new Criteria(new Column("ComplianceRules", "RULE_TYPE"), RuleConstants.PARENT_RULE,4));
            while(parentRules.hasNext()){
                Row parentRow = (Row)parentRules.next();
                Long rule_id = (Long)parentRow.get("RULE_ID");
                Iterator subrules = rulesDO.getRows("ComplianceRuleRelationship",new Criteria(new Column("ComplianceRuleRelationship", "RULE_ID"),rule_id,0));
                // The fold starts at COMPLIANT (1) and ANDs in each sub-rule status: 1 & 1 = 1 and
                // 1 & 0 = 0, while YET_TO_CHECK (-1, all bits set) leaves the value as it is, e.g.
                // 1 & -1 = 1. One NON_COMPLIANT sub-rule makes the parent NON_COMPLIANT, unchecked
                // ones do not, and a parent with no sub-rules stays COMPLIANT.
                Integer parentRuleStatus = RuleConstants.COMPLIANT;
                while(subrules.hasNext()){
                    Row subRuleRow = (Row)subrules.next();
                    Long subRuleID = (Long)subRuleRow.get("SUB_RULE_ID");
                    // The lookup uses RULE_ID alone because resourceDO holds only this resource's
                    // rows. If a sub-rule has no status row, calling get on the null row throws
                    // NullPointerException, the catch logs it and no parent status from this call
                    // is saved.
                    Row subRuleStatusRow = resourceDO.getRow("RuleStatusForResource",new Criteria(new Column("RuleStatusForResource", "RULE_ID"),subRuleID,0));
                    Integer resourceRuleStatus = (Integer)subRuleStatusRow.get("STATUS");
                    parentRuleStatus = parentRuleStatus & resourceRuleStatus;
                }
                Criteria cr = new Criteria(new Column("RuleStatusForResource", "RULE_ID"), rule_id,0);
                Row statusRow = resourceDO.getRow("RuleStatusForResource", cr);
                if (statusRow == null) {
                    statusRow = new Row("RuleStatusForResource");
                    statusRow.set("MANAGED_RESOURCE_ID", resource_id);
                    statusRow.set("RULE_ID", rule_id);
                    statusRow.set("STATUS", parentRuleStatus);
                    statusRow.set("STATUS_UPDATED_TIME", System.currentTimeMillis());
                    resourceDO.addRow(statusRow);
                } else {
                    statusRow.set("STATUS", parentRuleStatus);
                    statusRow.set("STATUS_UPDATED_TIME", System.currentTimeMillis());
                    resourceDO.updateRow(statusRow);
                }
            }
            // Writes the parent rows; when this is called from updateComplianceData, the sub-rule
            // rows were already persisted before it.
            DataAccess.update(resourceDO);
        } catch (Exception ex) {
           logger.log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * this method is used to check rule healthiness status. status 0 indicates not healthy, 1 indicates healthy
     * @param json JSONObject value for the rule
     * @param metaData JSONArray meta data of the rule
     * @param state int 
     * @return int rule status
     * @throws JSONException 
     */
    private int checkRule(Object json, JSONArray metaData,  int state) throws JSONException {
        //consider a rule now, checking recursively the entire values in JSON to decide compliance status for the rule
        for (int i = 0; i < metaData.length(); i++) {
            // Each entry needs "type", "key" and "value", read with getInt, getString and get,
            // which throw JSONException when absent and so turn the whole rule into YET_TO_CHECK
            // in updateComplianceData; "pre_check_key", "pre_check_value" and "failValue" are
            // optional.
            JSONObject innerMetaData = metaData.getJSONObject(i);
            //bit 64 inverts the result, bit 32 ignores a value mismatch; the remaining bits give the type: 1 is for object type, 2 is for array type, 3 is for String type, 4 is for long type, 5 is for int type, 6 is for boolean type, 7 is for all expected values present in array, 8 is for arrays sharing an element, 9 is for checking presence of element in array, 10 is for checking less than or equal type, 11 is for checking key presence in object type
            int type = innerMetaData.getInt("type");

            //negation condition
            int negate = (type & 64) == 64 ? 0 : 1;

            //skip on mismatch condition
            int skip = (type & 32) == 32 ? 0 : 1;

            //clearing out the extra bits to find out the correct type
            int exorValue = 0;
            if (negate == 0) {
                exorValue += 64;
            }
            if (skip == 0) {
                exorValue += 32;
            }
            if (exorValue != 0) {
                type = type ^ exorValue;
            }
            String key = innerMetaData.getString("key");
            Object nextJSONObject = null;
            // optString yields an empty string when the key is absent, which disables the
            // pre-check; opt yields null.
            String precheck = innerMetaData.optString("pre_check_key");
            Object preValue = innerMetaData.opt("pre_check_value");
            Object nextMetaData = innerMetaData.get("value");
            switch (type) {
                case 1: //object type case
                    // A missing child object fails the rule outright, whereas the leaf types
                    // report YET_TO_CHECK for a missing key.
                    nextJSONObject = ((JSONObject) json).opt(key);
                    if (nextJSONObject == null) {
                        state = RuleConstants.NON_COMPLIANT;
                        return state;
                    }
                    if (precheck != null && !precheck.isEmpty()) {
                        // The pre-check passes when the value under pre_check_key is an object
                        // containing the key String.valueOf(pre_check_value), or equals
                        // pre_check_value itself; if that key is missing from json, get throws
                        // JSONException. When the pre-check fails, the child is skipped and state
                        // stays as it was.
                        if ((((JSONObject) json).get(precheck) instanceof JSONObject && ((JSONObject) json).getJSONObject(precheck).has(String.valueOf(preValue))) || ((JSONObject) json).get(precheck).equals(preValue)) {
                            state = checkRule(nextJSONObject, (JSONArray) nextMetaData, state);
                        }
                    } else {
                        state = checkRule(nextJSONObject, (JSONArray) nextMetaData, state);
                    }
                    if (state == RuleConstants.NON_COMPLIANT) {
                        if (innerMetaData.has("failValue")) {
                            // A failure can be overridden: the failValue entries are evaluated
                            // against the same json starting from YET_TO_CHECK, and their result,
                            // which may be COMPLIANT, is returned instead.
                            state = checkRule(json, innerMetaData.getJSONArray("failValue"), RuleConstants.YET_TO_CHECK);
                        }
                        return state;
                    }
                    break;

                case 2://array type
                    // getJSONArray throws when the key is missing or not an array. An empty array,
                    // or elements that all fail the pre-check, leave state unchanged; otherwise
                    // elements are checked in order and the first NON_COMPLIANT one ends the whole
                    // check.
                    JSONArray jsonInnerData = ((JSONObject) json).getJSONArray(key);
                    for (int j = 0; j < jsonInnerData.length(); j++) {
                        nextJSONObject = jsonInnerData.get(j);
                        if (precheck != null && !precheck.isEmpty()) {
                            if ((((JSONObject) nextJSONObject).get(precheck) instanceof JSONObject && ((JSONObject) nextJSONObject).getJSONObject(precheck).has(String.valueOf(preValue))) || ((JSONObject) nextJSONObject).get(precheck).equals(preValue)) {
                                state = checkRule(nextJSONObject, (JSONArray) nextMetaData, state);
                            }
                        } else {
                            state = checkRule(nextJSONObject, (JSONArray) nextMetaData, state);
                        }
                        if (state == RuleConstants.NON_COMPLIANT) {
                            return state;
                        }
                    }
                    break;
                case 4://long type
                case 5://int type
                case 3://string type
                    // A missing key gives YET_TO_CHECK, which replaces a COMPLIANT left by earlier
                    // entries.
                    if (!((JSONObject) json).has(key)) {
                        state = RuleConstants.YET_TO_CHECK;
                    } else if (!((JSONObject) json).get(key).toString().equals(nextMetaData.toString()) && skip != 0) {
                        state = negate == 0 ? RuleConstants.COMPLIANT : RuleConstants.NON_COMPLIANT;
                    } else {
                        // Example: a reported "on" against value "on" gives COMPLIANT for type 3
                        // and NON_COMPLIANT for type 67 (64 + 3), since 1 & 0 = 0.
                        if (state != RuleConstants.NON_COMPLIANT) {
                            //the ans is true only if the negation condition satisfies
                            state = RuleConstants.COMPLIANT & negate;
                        }
                    }
                    break;
                case 6://boolean type
                    if (!((JSONObject) json).has(key)) {
                        state = RuleConstants.YET_TO_CHECK;
                    } else if (!String.valueOf(((JSONObject) json).get(key)).equals(nextMetaData) && skip != 0) {
                        state = negate == 0 ? RuleConstants.COMPLIANT : RuleConstants.NON_COMPLIANT;
                    } else {
                        if (state != RuleConstants.NON_COMPLIANT) {
                            state = RuleConstants.COMPLIANT & negate;
                        }
                    }
                    break;
                case 7://all expected values present in array
                    if (!((JSONObject) json).has(key)) {
                        state = RuleConstants.YET_TO_CHECK;
                    } else {
                        JSONObject agentJSON = (JSONObject) json;
                        // removeAll strips every reported element from the expected list, leaving
                        // whatever is missing. Example: reported [a, b, c] with expected [a, c]
                        // leaves [] and matches, while expected [a, d] leaves [d] and fails. An
                        // empty expected list always matches, and bit 32 has no effect here.
                        List<Object> array1 = agentJSON.getJSONArray(key).toList();
                        List<Object> array2 = ((JSONArray) nextMetaData).toList();
                        array2.removeAll(array1);
                        if (array2.isEmpty()) {
                            if (state != RuleConstants.NON_COMPLIANT) {
                                state = RuleConstants.COMPLIANT & negate;
                            }
                        } else {
                            state = negate == 0 ? RuleConstants.COMPLIANT : RuleConstants.NON_COMPLIANT;
                        }
                    }
                    break;
                case 8://arrays share an element
                    if (!((JSONObject) json).has(key)) {
                        state = RuleConstants.YET_TO_CHECK;
                    } else {
                        // The value is cast to JSONArray, so a non-array throws
                        // ClassCastException, which the caller maps to YET_TO_CHECK; any single
                        // common element counts as a match.
                        if (!checkElementCorrelationInArrays((JSONArray) ((JSONObject) json).get(key), ((JSONArray) nextMetaData)) && skip != 0) {
                            state = negate == 0 ? RuleConstants.COMPLIANT : RuleConstants.NON_COMPLIANT;
                        } else {
                            if (state != RuleConstants.NON_COMPLIANT) {
                                state = RuleConstants.COMPLIANT & negate;
                            }
                        }
                    }
                    break;
                case 9://element presence in array
                    if (!((JSONObject) json).has(key)) {
                        state = RuleConstants.YET_TO_CHECK;
                    } else {
                        // Matches when the reported value equals one element of the expected
                        // array.
                        if (!checkElementInArray(((JSONObject) json).get(key), ((JSONArray) nextMetaData)) && skip != 0) {
                            state = negate == 0 ? RuleConstants.COMPLIANT : RuleConstants.NON_COMPLIANT;
                        } else {
                            if (state != RuleConstants.NON_COMPLIANT) {
                                state = RuleConstants.COMPLIANT & negate;
                            }
                        }
                    }
                    break;
                case 10://less than or equal type
                    if (!((JSONObject) json).has(key)) {
                        state = RuleConstants.YET_TO_CHECK;
                    } else {
                        // Both sides are parsed as longs, and a non-numeric value throws
                        // NumberFormatException (YET_TO_CHECK upstream). Example: reported 5 with
                        // value 10 matches, while 15 fails. Bit 32 is ignored for this type.
                        if (Long.parseLong(((JSONObject) json).get(key).toString()) > Long.parseLong(nextMetaData.toString())) {
                            state = negate == 0 ? RuleConstants.COMPLIANT : RuleConstants.NON_COMPLIANT;
                        } else {
                            if (state != RuleConstants.NON_COMPLIANT) {
                                state = RuleConstants.COMPLIANT & negate;
                            }
                        }
                    }
                    break;
                case 11:
                    JSONObject jsonObject = (JSONObject) json;
                    if (!jsonObject.has(key)) {
                        state = RuleConstants.YET_TO_CHECK;
                    } else {
                        // Matches when the reported value is an object with a key named by the
                        // metadata value; getJSONObject throws if it is not an object. Bit 32 is
                        // ignored here too.
                        if (jsonObject.getJSONObject(key).has(nextMetaData.toString())) {
                            if (state != RuleConstants.NON_COMPLIANT) {
                                state = RuleConstants.COMPLIANT & negate;
                            }
                        } else {
                            state = negate == 0 ? RuleConstants.COMPLIANT : RuleConstants.NON_COMPLIANT;
                        }
                    }
                    break;
            }
            if (state == RuleConstants.NON_COMPLIANT) {
                return state;//as soon as one rule is failed, we dont need to loop around
            }
        }
        // Without a NON_COMPLIANT entry, the result is what the last state-setting entry left, so
        // a match followed by a missing key yields YET_TO_CHECK.
        return state; //consolidated ans for all the rules
    }
    
    /**
     * Nested scan with equals that returns on the first common element, and false when either
     * array is empty; the work grows with the product of the two lengths.
     */
    public boolean checkElementCorrelationInArrays(JSONArray array1, JSONArray array2) throws JSONException {
        for (int i = 0; i < array1.length(); i++) {
            for (int j = 0; j < array2.length(); j++) {
                if (array2.get(j).equals(array1.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns true on the first array element that element.equals accepts, and false for an empty
     * array.
     */
    public boolean checkElementInArray(Object element, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (element.equals(array.get(i))) {
                return true;
            }
        }
        return false;
    }
}
