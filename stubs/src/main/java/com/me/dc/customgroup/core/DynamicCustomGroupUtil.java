// Stands in for the host's dynamic custom groups: a group's membership criteria (table CustomGroupCriteria) and the
// query of the computers that meet a list of criteria.
package com.me.dc.customgroup.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class DynamicCustomGroupUtil {

    /**
     * The group's criteria in order, each as logicalOperator ("and"/"or" with the criteria before it), columnId
     * ("Table.COLUMN" of Resource, Computer or ManagedComputer), comparator (a query comparator code) and
     * criteriaValue (the list of values).
     */
    public static ArrayList getCGFilterCriteria(Long groupId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupCriteria"));
        query.addSelectColumn(Column.getColumn("CustomGroupCriteria", "*"));
        query.setCriteria(new Criteria(Column.getColumn("CustomGroupCriteria", "GROUP_RESOURCE_ID"), groupId, 0));
        query.addSortColumn(new SortColumn(Column.getColumn("CustomGroupCriteria", "CRITERIA_ORDER"), true));
        ArrayList criteriaList = new ArrayList();
        Iterator rows = DataAccess.get(query).getRows("CustomGroupCriteria");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            HashMap criteria = new HashMap();
            criteria.put("logicalOperator", row.get("LOGICAL_OPERATOR"));
            criteria.put("columnId", row.get("COLUMN_ID"));
            criteria.put("comparator", row.get("COMPARATOR"));
            criteria.put("criteriaValue", new ArrayList(Arrays.asList(((String) row.get("CRITERIA_VALUE")).split(","))));
            criteriaList.add(criteria);
        }
        return criteriaList;
    }

    /**
     * The query of the computers meeting the criteria (andOr, columnName "Table.COLUMN", criteriaType comparator
     * code, criteriaValue comma separated values), leaving out the given resources. It selects Resource.RESOURCE_ID
     * under the alias "Resource.RESOURCE_ID".
     */
    public static SelectQuery iterateCriteriaList(ArrayList criteriaList, Long[] excludeResourceIds) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
        query.addJoin(new Join("Resource", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
        Criteria criteria = null;
        for (Object o : criteriaList) {
            HashMap entry = (HashMap) o;
            String[] column = String.valueOf(entry.get("columnName")).split("\\.");
            int comparator = Integer.parseInt(String.valueOf(entry.get("criteriaType")));
            String value = String.valueOf(entry.get("criteriaValue"));
            Object criteriaValue = comparator == 8 || comparator == 9 ? value.split(",") : value;
            Criteria c = new Criteria(Column.getColumn(column[0], column[1]), criteriaValue, comparator, false);
            if (criteria == null) {
                criteria = c;
            } else {
                criteria = "or".equalsIgnoreCase(String.valueOf(entry.get("andOr"))) ? criteria.or(c) : criteria.and(c);
            }
        }
        if (excludeResourceIds != null && excludeResourceIds.length > 0) {
            Criteria exclude = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), excludeResourceIds, 9);
            criteria = criteria == null ? exclude : criteria.and(exclude);
        }
        query.setCriteria(criteria);
        return query;
    }
}
