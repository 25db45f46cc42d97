// Stands in for the host's usage-tracking parameters (table METrackParams).
package com.me.devicemanagement.onpremise.server.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Collections;
import java.util.Properties;

public class METrackerUtil {

    public static void addOrUpdateMETrackParams(String name, String value) throws Exception {
        SyMUtil.addOrUpdateRow("METrackParams", Collections.singletonMap("PARAM_NAME", name), "PARAM_VALUE", value);
    }

    /** The parameter as properties (its name to its value); empty when it is not set. */
    public static Properties getMETrackParams(String name) throws Exception {
        Properties props = new Properties();
        Row row = DataAccess.get("METrackParams", new Criteria(Column.getColumn("METrackParams", "PARAM_NAME"), name, 0)).getRow("METrackParams");
        if (row != null && row.get("PARAM_VALUE") != null) {
            props.setProperty(name, (String) row.get("PARAM_VALUE"));
        }
        return props;
    }
}
