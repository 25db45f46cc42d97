package com.me.bmp.server.rules;

import com.adventnet.persistence.DataObject;

import org.json.JSONObject;

/**
 * Stores and reads the values of one rule type. RuleCalculator loads the implementation for a
 * RULE_TYPE by class name.
 */
public interface RuleDataFetcher {

    /**
     * The rule's value for the rule JSON built from its filter: rule_filter_id and the decoded
     * flags (range, greater, enable, and).
     */
    Object getRuleData(JSONObject ruleFilterData);

    /**
     * Stages the rows of RULE_VALUE for rule_filter_id on the DataObject. RANGE 1 means
     * RULE_VALUE is an array.
     */
    void addOrUpdateRuleData(JSONObject ruleJSON, DataObject dataObject) throws Exception;
}
