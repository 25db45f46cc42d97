// Stands in for the host's integration settings: the settings of a named integration, from table SolutionSettings.
package com.adventnet.sym.server.mesolutions.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.Iterator;
import java.util.Properties;

public class SolutionUtil {

    private static final SolutionUtil INSTANCE = new SolutionUtil();

    public static SolutionUtil getInstance() {
        return INSTANCE;
    }

    public Properties getServerSettings(String solutionName) throws SyMException {
        Properties props = new Properties();
        try {
            Iterator rows = DataAccess.get("SolutionSettings", new Criteria(Column.getColumn("SolutionSettings", "SOLUTION_NAME"), solutionName, 0)).getRows("SolutionSettings");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                props.setProperty((String) row.get("PARAM_NAME"), (String) row.get("PARAM_VALUE"));
            }
        } catch (Exception e) {
            throw new SyMException(1001, e.getMessage(), e);
        }
        return props;
    }
}
