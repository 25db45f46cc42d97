package com.me.bmp.server.rules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * File type rules, one BSPFileTypeRuleData row per file type. With RANGE the value is a list of
 * types, such as ["exe", "msi"]; without it, one type.
 */
public class FileTypeRuleDataFetcher implements RuleDataFetcher {

    Logger logger = Logger.getLogger("BMPConfiguration");

    public Object getRuleData(final JSONObject ruleFilterData) {
        Object ruleValue = null;
        try {
            final DataObject dataObject = DataAccess.get("BSPFileTypeRuleData", new Criteria(new Column("BSPFileTypeRuleData", "RULE_FILTER_ID"), ruleFilterData.getLong("rule_filter_id"), 0));
            final List fileTypes = DBUtil.getColumnValuesAsList(dataObject.getRows("BSPFileTypeRuleData"), "FILE_TYPE");
            if (ruleFilterData.optInt("range", 0) == 1) {
                ruleValue = new JSONArray(fileTypes);
            } else if (!fileTypes.isEmpty()) {
                ruleValue = fileTypes.get(0);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " *** Error occurred in FileTypeRuleDataFetcher::getRuleData *** ", ex);
        }
        return ruleValue;
    }

    public void addOrUpdateRuleData(final JSONObject jsonObject, final DataObject dataObject) throws Exception {
        final Object ruleFilter = jsonObject.get("rule_filter_id");
        if (ruleFilter instanceof Long) {
            dataObject.deleteRows("BSPFileTypeRuleData", new Criteria(new Column("BSPFileTypeRuleData", "RULE_FILTER_ID"), ruleFilter, 0));
        }
        if (jsonObject.optInt("RANGE", 0) == 1) {
            final JSONArray fileTypes = jsonObject.getJSONArray("RULE_VALUE");
            for (int i = 0; i < fileTypes.length(); i++) {
                this.addFileTypeRow(dataObject, fileTypes.getString(i), ruleFilter);
            }
        } else {
            this.addFileTypeRow(dataObject, jsonObject.getString("RULE_VALUE"), ruleFilter);
        }
    }

    private void addFileTypeRow(final DataObject dataObject, final String fileType, final Object ruleFilter) throws Exception {
        final Row fileTypeRow = new Row("BSPFileTypeRuleData");
        fileTypeRow.set("RULE_FILTER_ID", ruleFilter);
        // "exe" and ".EXE" name the same type.
        fileTypeRow.set("FILE_TYPE", fileType.trim().replaceFirst("^\\.", "").toLowerCase());
        dataObject.addRow(fileTypeRow);
    }
}
