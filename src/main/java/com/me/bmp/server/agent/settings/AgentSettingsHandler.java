package com.me.bmp.server.agent.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Agent settings are kept per customer as BSPParamsToCustRel rows; agents compare their values,
 * such as the "sites" time stamp, with what they downloaded last.
 */
public class AgentSettingsHandler {

    /**
     * Stages the value of the setting on the DataObject: the row already in it for the name and
     * customer is updated, or a new row is added. The caller writes the DataObject.
     */
    public static Row constructRow(DataObject dataObject, String paramName, String paramValue, Long customerId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("BSPParamsToCustRel", "PARAM_NAME"), paramName, 0)
                .and(new Criteria(Column.getColumn("BSPParamsToCustRel", "CUSTOMER_ID"), customerId, 0));
        Row row = dataObject.getRow("BSPParamsToCustRel", criteria);
        if (row == null) {
            row = new Row("BSPParamsToCustRel");
            row.set("PARAM_NAME", paramName);
            row.set("CUSTOMER_ID", customerId);
            row.set("PARAM_VALUE", paramValue);
            dataObject.addRow(row);
        } else {
            row.set("PARAM_VALUE", paramValue);
            dataObject.updateRow(row);
        }
        return row;
    }
}
