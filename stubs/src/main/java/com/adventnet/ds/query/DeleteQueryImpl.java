// Stands in for the host's DELETE query: removes the rows its criteria (through its joins) selects.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {

    private final String tableName;
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public String toSQL(List<Object> params) throws QueryConstructionException {
        return "DELETE FROM " + Column.quote(tableName) + where(tableName, joins, criteria, params);
    }

    /** The WHERE clause of an UPDATE or DELETE; with joins, the rows are those a SELECT over the joins finds. */
    static String where(String tableName, List<Join> joins, Criteria criteria, List<Object> params) throws QueryConstructionException {
        if (joins.isEmpty()) {
            return criteria == null ? "" : " WHERE " + criteria.toSQL(params);
        }
        SelectQueryImpl select = new SelectQueryImpl(new Table(tableName));
        for (Join j : joins) {
            select.addJoin(j);
        }
        select.setCriteria(criteria);
        select.addSelectColumn(new Column(tableName, "_ROWID_"));
        return " WHERE _ROWID_ IN (" + select.toSQL(params) + ")";
    }
}
