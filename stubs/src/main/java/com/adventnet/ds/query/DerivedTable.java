// Stands in for the host's derived table: a sub-query used as a table under an alias.
package com.adventnet.ds.query;

import java.util.List;

public class DerivedTable extends Table {

    private final Query subQuery;

    public DerivedTable(String tableAlias, Query subQuery) {
        super(tableAlias, tableAlias);
        this.subQuery = subQuery;
    }

    public Query getSubQuery() {
        return subQuery;
    }

    @Override
    public String toSQL(List<Object> params) throws QueryConstructionException {
        return "(" + subQuery.toSQL(params) + ") " + Column.quote(tableAlias);
    }
}
