// Stands in for the host's GROUP BY clause, with an optional HAVING criteria.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause {

    private final List<Column> columns;
    private final Criteria having;

    public GroupByClause(List columns) {
        this(columns, null);
    }

    public GroupByClause(List columns, Criteria having) {
        this.columns = new ArrayList<>(columns);
        this.having = having;
    }

    public List<Column> getGroupByColumns() {
        return columns;
    }

    public Criteria getCriteriaForHavingClause() {
        return having;
    }

    String toSQL(List<Object> params) throws QueryConstructionException {
        StringBuilder sb = new StringBuilder(" GROUP BY ");
        for (int i = 0; i < columns.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(columns.get(i).toSQL(params));
        }
        if (having != null) {
            sb.append(" HAVING ").append(having.toSQL(params));
        }
        return sb.toString();
    }
}
