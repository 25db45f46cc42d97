// Stands in for the host's per-customer parameters, kept in CustomerMetaDataParams.
package com.me.devicemanagement.framework.server.csv;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class CustomerParamsHandler {

    private static CustomerParamsHandler instance;

    public static CustomerParamsHandler getInstance() {
        if (instance == null) {
            instance = new CustomerParamsHandler();
        }
        return instance;
    }

    public void addOrUpdateParameter(String paramName, String paramValue, Long customerId) throws Exception {
        DataObject dobj = DataAccess.get("CustomerMetaDataParams", new Criteria(Column.getColumn("CustomerMetaDataParams", "CUSTOMER_ID"), customerId, 0)
                .and(new Criteria(Column.getColumn("CustomerMetaDataParams", "PARAM_NAME"), paramName, 0)));
        Row row = dobj.getRow("CustomerMetaDataParams");
        if (row == null) {
            row = new Row("CustomerMetaDataParams");
            row.set("CUSTOMER_ID", customerId);
            row.set("PARAM_NAME", paramName);
            dobj.addRow(row);
        }
        row.set("PARAM_VALUE", paramValue);
        dobj.updateRow(row);
        DataAccess.update(dobj);
    }
}
