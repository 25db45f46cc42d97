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
 * Time rules, one BSPRuleTimeData row per rule filter. With RANGE the value is a window
 * ["09:00", "17:30"]; without it, a single time that GREATER makes a lower or an upper bound.
 */
public class TimeRuleDataFetcher implements RuleDataFetcher {

    Logger logger = Logger.getLogger("BMPConfiguration");

    public Object getRuleData(final JSONObject ruleFilterData) {
        Object ruleValue = null;
        try {
            final Row timeRow = DataAccess.get("BSPRuleTimeData", new Criteria(new Column("BSPRuleTimeData", "RULE_FILTER_ID"), ruleFilterData.getLong("rule_filter_id"), 0)).getRow("BSPRuleTimeData");
            if (timeRow != null) {
                if (ruleFilterData.optInt("range", 0) == 1) {
                    ruleValue = new JSONArray().put(timeRow.get("START_TIME")).put(timeRow.get("END_TIME"));
                } else {
                    ruleValue = timeRow.get("START_TIME");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " *** Error occurred in TimeRuleDataFetcher::getRuleData *** ", ex);
        }
        return ruleValue;
    }

    public void addOrUpdateRuleData(final JSONObject jsonObject, final DataObject dataObject) throws Exception {
        final Object ruleFilter = jsonObject.get("rule_filter_id");
        if (ruleFilter instanceof Long) {
            dataObject.deleteRows("BSPRuleTimeData", new Criteria(new Column("BSPRuleTimeData", "RULE_FILTER_ID"), ruleFilter, 0));
        }
        final Row timeRow = new Row("BSPRuleTimeData");
        timeRow.set("RULE_FILTER_ID", ruleFilter);
        if (jsonObject.optInt("RANGE", 0) == 1) {
            final JSONArray window = jsonObject.getJSONArray("RULE_VALUE");
            timeRow.set("START_TIME", window.getString(0));
            timeRow.set("END_TIME", window.getString(1));
        } else {
            timeRow.set("START_TIME", jsonObject.getString("RULE_VALUE"));
        }
        dataObject.addRow(timeRow);
    }
}
