package com.me.bmp.server.rules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * File size rules, one BSPRuleFileSizeData row per rule filter. With RANGE the value is
 * [smallest, largest]; without it, one size that GREATER makes a lower or an upper bound.
 */
public class FileSizeRuleDataFetcher implements RuleDataFetcher {

    Logger logger = Logger.getLogger("BMPConfiguration");

    public Object getRuleData(final JSONObject ruleFilterData) {
        Object ruleValue = null;
        try {
            final Row sizeRow = DataAccess.get("BSPRuleFileSizeData", new Criteria(new Column("BSPRuleFileSizeData", "RULE_FILTER_ID"), ruleFilterData.getLong("rule_filter_id"), 0)).getRow("BSPRuleFileSizeData");
            if (sizeRow != null) {
                if (ruleFilterData.optInt("range", 0) == 1) {
                    ruleValue = new JSONArray().put(sizeRow.get("FILE_SIZE")).put(sizeRow.get("MAX_FILE_SIZE"));
                } else {
                    ruleValue = sizeRow.get("FILE_SIZE");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " *** Error occurred in FileSizeRuleDataFetcher::getRuleData *** ", ex);
        }
        return ruleValue;
    }

    public void addOrUpdateRuleData(final JSONObject jsonObject, final DataObject dataObject) throws Exception {
        final Object ruleFilter = jsonObject.get("rule_filter_id");
        if (ruleFilter instanceof Long) {
            dataObject.deleteRows("BSPRuleFileSizeData", new Criteria(new Column("BSPRuleFileSizeData", "RULE_FILTER_ID"), ruleFilter, 0));
        }
        final Row sizeRow = new Row("BSPRuleFileSizeData");
        sizeRow.set("RULE_FILTER_ID", ruleFilter);
        if (jsonObject.optInt("RANGE", 0) == 1) {
            final JSONArray sizes = jsonObject.getJSONArray("RULE_VALUE");
            sizeRow.set("FILE_SIZE", sizes.getLong(0));
            sizeRow.set("MAX_FILE_SIZE", sizes.getLong(1));
        } else {
            sizeRow.set("FILE_SIZE", jsonObject.getLong("RULE_VALUE"));
        }
        dataObject.addRow(sizeRow);
    }
}
