// Stands in for the host's result cursor: rows of a query read by column alias, name or position.
package com.adventnet.ds.query;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class DataSet implements AutoCloseable {

    private final ResultSet rs;
    private final PreparedStatement statement;
    private final String[] labels;

    public DataSet(ResultSet rs, PreparedStatement statement) throws SQLException {
        this.rs = rs;
        this.statement = statement;
        ResultSetMetaData md = rs.getMetaData();
        labels = new String[md.getColumnCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = md.getColumnLabel(i + 1);
        }
    }

    public boolean next() throws SQLException {
        return rs.next();
    }

    public int getColumnCount() {
        return labels.length;
    }

    public String getColumnName(int index) {
        return labels[index - 1];
    }

    public int findColumn(String name) {
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        return -1;
    }

    public Object getValue(String name) throws SQLException {
        int index = findColumn(name);
        if (index < 0) {
            throw new SQLException("No column " + name + " in the result");
        }
        return getValue(index);
    }

    public Object getValue(int index) throws SQLException {
        return value(rs.getObject(index));
    }

    public Object getAsObject(String name) throws SQLException {
        return getValue(name);
    }

    static Object value(Object o) throws SQLException {
        if (o instanceof Clob) {
            Clob c = (Clob) o;
            return c.getSubString(1, (int) c.length());
        }
        if (o instanceof Short || o instanceof Byte) {
            return ((Number) o).intValue();
        }
        return o;
    }

    public void close() throws SQLException {
        rs.close();
        statement.close();
    }
}
