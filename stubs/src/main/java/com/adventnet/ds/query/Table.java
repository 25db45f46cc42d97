// Stands in for the host's table reference of a query: a table name and its alias.
package com.adventnet.ds.query;

import java.util.List;
import java.util.Objects;

public class Table {

    protected final String tableName;
    protected final String tableAlias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public static Table getTable(String tableName, String tableAlias) {
        return new Table(tableName, tableAlias);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    /** The FROM-clause form of this table. */
    public String toSQL(List<Object> params) throws QueryConstructionException {
        String name = Column.quote(tableName);
        return tableAlias.equalsIgnoreCase(tableName) ? name : name + " " + Column.quote(tableAlias);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Table)) {
            return false;
        }
        Table t = (Table) o;
        return tableName.equalsIgnoreCase(t.tableName) && tableAlias.equalsIgnoreCase(t.tableAlias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName.toUpperCase(), tableAlias.toUpperCase());
    }

    @Override
    public String toString() {
        return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias;
    }
}
