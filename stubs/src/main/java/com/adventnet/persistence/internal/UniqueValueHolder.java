// Stands in for the host's placeholder of a generated key: a new row's key before the row is stored.
package com.adventnet.persistence.internal;

public class UniqueValueHolder {

    private final String tableName;
    private final String columnName;
    private Object value;

    public UniqueValueHolder(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value != null ? value.toString() : "UniqueValueHolder:" + tableName + "." + columnName;
    }
}
