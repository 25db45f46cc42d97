// Stands in for the host's target helpers: narrowing resources to a computer platform.
package com.adventnet.sym.server.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.List;

public class TargetsUpdateUtil {

    /**
     * Those of the resources that are computers of the platform (Computer.OS_PLATFORM: 1 Windows, 2 Mac), and,
     * unless managedStatus is -1, in that managed status.
     */
    public static List getTargetResourceListForPlatForm(List resourceIds, int platform, int managedStatus) throws Exception {
        if (resourceIds.isEmpty()) {
            return new ArrayList();
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("Computer"));
        query.addJoin(new Join("Computer", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID"));
        Criteria criteria = new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceIds.toArray(), 8)
                .and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platform, 0));
        if (managedStatus != -1) {
            criteria = criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), managedStatus, 0));
        }
        query.setCriteria(criteria);
        return DBUtil.getColumnValuesAsList(DataAccess.get(query).getRows("Computer"), "RESOURCE_ID");
    }
}
