// Stands in for the host's parameters of its agent services (table UESParams).
package com.me.smp.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

public class UESParamUtil {

    /** The parameter's value; null when it is not set. */
    public static String getUESParameterFromDB(String paramName) throws Exception {
        Row row = DataAccess.get("UESParams", new Criteria(Column.getColumn("UESParams", "PARAM_NAME"), paramName, 0)).getRow("UESParams");
        return row == null ? null : (String) row.get("PARAM_VALUE");
    }
}
