// Stands in for the host's sort column of a query.
package com.adventnet.ds.query;

import java.util.List;

public class SortColumn {

    private final Column column;
    private final boolean ascending;
    private final boolean caseSensitive;

    public SortColumn(Column column, boolean ascending) {
        this(column, ascending, true);
    }

    public SortColumn(Column column, boolean ascending, boolean caseSensitive) {
        this.column = column;
        this.ascending = ascending;
        this.caseSensitive = caseSensitive;
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(new Column(tableAlias, columnName), ascending);
    }

    public Column getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }

    String toSQL(List<Object> params) throws QueryConstructionException {
        String expr = column.getColumnAlias() != null && column.getColumnName() == null ? Column.quote(column.getColumnAlias()) : column.toSQL(params);
        if (!caseSensitive) {
            expr = "LOWER(CAST(" + expr + " AS VARCHAR))";
        }
        return expr + (ascending ? " ASC" : " DESC");
    }
}
