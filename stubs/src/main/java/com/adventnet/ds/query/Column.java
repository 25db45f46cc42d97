// Stands in for the host's query column: a table column, an aggregate, an operation or a function, rendered as SQL.
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Types;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class Column implements Cloneable {

    protected String tableAlias;
    protected String columnName;
    protected String columnAlias;
    protected int type = Types.OTHER;
    /** COUNT, SUM, MAX, MIN or DISTINCT for a column derived from {@link #inner}. */
    protected String function;
    protected Column inner;
    protected Object[] functionArgs;

    protected Column() {
    }

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, null);
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    public static Operation createOperation(Operation.operationType operation, Object left, Object right) {
        return new Operation(operation, left, right);
    }

    /** A SQL function over the arguments; the name DUMMY_COL stands for its single argument as a constant. */
    public static Column createFunction(String name, Object... args) {
        Column c = new Column();
        c.function = "FN:" + name;
        c.functionArgs = args;
        return c;
    }

    private Column derive(String fn) {
        Column c = new Column();
        c.function = fn;
        c.inner = this;
        c.tableAlias = tableAlias;
        c.columnName = columnName;
        if ("COUNT".equals(fn)) {
            c.type = Types.INTEGER;
        }
        return c;
    }

    public Column count() {
        return derive("COUNT");
    }

    public Column distinct() {
        return derive("DISTINCT");
    }

    public Column summation() {
        return derive("SUM");
    }

    public Column average() {
        return derive("AVG");
    }

    public Column maximum() {
        return derive("MAX");
    }

    public Column minimum() {
        return derive("MIN");
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public boolean isPlain() {
        return function == null && getClass() == Column.class;
    }

    public boolean isDistinct() {
        return "DISTINCT".equals(function);
    }

    public int getType() {
        if (type != Types.OTHER) {
            return type;
        }
        if (inner != null && !"COUNT".equals(function)) {
            return inner.getType();
        }
        RelationalAPI.TableMeta meta = RelationalAPI.getInstance().getTableMeta(tableAlias);
        if (meta != null && columnName != null) {
            Integer t = meta.columns.get(columnName.toUpperCase(Locale.ROOT));
            if (t != null) {
                return t;
            }
        }
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** The SQL type by name (INTEGER, BIGINT, DOUBLE, VARCHAR, BOOLEAN). */
    public void setDataType(String dataType) {
        switch (dataType.toUpperCase(Locale.ROOT)) {
            case "INTEGER":
                type = Types.INTEGER;
                break;
            case "BIGINT":
                type = Types.BIGINT;
                break;
            case "DOUBLE":
                type = Types.DOUBLE;
                break;
            case "BOOLEAN":
                type = Types.BOOLEAN;
                break;
            default:
                type = Types.VARCHAR;
        }
    }

    static String quote(String identifier) {
        return "\"" + identifier.toUpperCase(Locale.ROOT).replace("\"", "\"\"") + "\"";
    }

    static String sqlType(int type) {
        switch (type) {
            case Types.BIGINT:
                return "BIGINT";
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return "INT";
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "DOUBLE PRECISION";
            case Types.BOOLEAN:
            case Types.BIT:
                return "BOOLEAN";
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
                return "VARCHAR";
            default:
                return null;
        }
    }

    /** A constant or a column as an SQL operand; constants become typed parameters. */
    static String operand(Object value, List<Object> params) throws QueryConstructionException {
        if (value instanceof Column) {
            return ((Column) value).toSQL(params);
        }
        if (value instanceof Query) {
            return "(" + ((Query) value).toSQL(params) + ")";
        }
        if (value == null) {
            return "NULL";
        }
        params.add(value);
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return "CAST(? AS INT)";
        }
        if (value instanceof Long) {
            return "CAST(? AS BIGINT)";
        }
        if (value instanceof Number) {
            return "CAST(? AS DOUBLE PRECISION)";
        }
        if (value instanceof Boolean) {
            return "CAST(? AS BOOLEAN)";
        }
        return "CAST(? AS VARCHAR)";
    }

    /** The expression of this column, without its alias. */
    public String toSQL(List<Object> params) throws QueryConstructionException {
        String expr = expression(params);
        String cast = type != Types.OTHER && !"COUNT".equals(function) ? sqlType(type) : null;
        if ("COUNT".equals(function)) {
            cast = "INT";
        }
        return cast == null ? expr : "CAST(" + expr + " AS " + cast + ")";
    }

    protected String expression(List<Object> params) throws QueryConstructionException {
        if (function == null) {
            String col = "*".equals(columnName) || "_ROWID_".equals(columnName) ? columnName : quote(columnName);
            return tableAlias == null ? col : quote(tableAlias) + "." + col;
        }
        if (function.startsWith("FN:")) {
            String name = function.substring(3);
            if ("DUMMY_COL".equalsIgnoreCase(name)) {
                return operand(functionArgs[0], params);
            }
            StringBuilder sb = new StringBuilder(name).append('(');
            for (int i = 0; i < functionArgs.length; i++) {
                sb.append(i == 0 ? "" : ", ").append(operand(functionArgs[i], params));
            }
            return sb.append(')').toString();
        }
        if ("DISTINCT".equals(function)) {
            return inner.toSQL(params);
        }
        String arg = inner.isDistinct() ? "DISTINCT " + inner.inner.toSQL(params) : inner.toSQL(params);
        return function + "(" + arg + ")";
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Column) || o.getClass() != getClass()) {
            return false;
        }
        Column c = (Column) o;
        if (this instanceof Operation || this instanceof CaseExpression || (function != null && function.startsWith("FN:"))) {
            return this == o;
        }
        return eq(tableAlias, c.tableAlias) && eq(columnName, c.columnName) && Objects.equals(function, c.function) && Objects.equals(inner, c.inner);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableAlias == null ? null : tableAlias.toUpperCase(Locale.ROOT), columnName == null ? null : columnName.toUpperCase(Locale.ROOT), function);
    }

    @Override
    public String toString() {
        String base = tableAlias == null ? String.valueOf(columnName) : tableAlias + "." + columnName;
        return function == null ? base : function + "(" + base + ")";
    }
}
