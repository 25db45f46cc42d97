// Stands in for the host's query criteria: comparisons joined by AND/OR, rendered as SQL with ? parameters
// or evaluated against rows held in memory.
package com.adventnet.ds.query;

import com.adventnet.persistence.internal.UniqueValueHolder;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public class Criteria implements Cloneable {

    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private String operator;
    private Criteria left;
    private Criteria right;
    private boolean negated;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(String operator, Criteria left, Criteria right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria("AND", this, other);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria("OR", this, other);
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    public Criteria negate() {
        Criteria c = (Criteria) clone();
        c.negated = !negated;
        return c;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public Criteria getLeftCriteria() {
        return left;
    }

    public Criteria getRightCriteria() {
        return right;
    }

    /** Every column this criteria names, leaves first. */
    public List<Column> getColumns() {
        List<Column> cols = new ArrayList<>();
        if (operator != null) {
            cols.addAll(left.getColumns());
            cols.addAll(right.getColumns());
        } else {
            cols.add(column);
        }
        return cols;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<Object> asList(Object value) {
        if (value instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                l.add(plain(o));
            }
            return l;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                l.add(plain(Array.get(value, i)));
            }
            return l;
        }
        return null;
    }

    static Object plain(Object v) {
        if (v instanceof UniqueValueHolder) {
            return ((UniqueValueHolder) v).getValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static String likeEscape(String s) {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    public String toSQL(List<Object> params) throws QueryConstructionException {
        String sql;
        if (operator != null) {
            sql = "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
        } else {
            sql = leafSQL(params);
        }
        return negated ? "NOT (" + sql + ")" : sql;
    }

    private String leafSQL(List<Object> params) throws QueryConstructionException {
        Object v = plain(value);
        List<Object> list = asList(v);
        boolean text = !caseSensitive && !(v instanceof Column);
        String col = column.toSQL(params);
        if (text) {
            col = "LOWER(CAST(" + col + " AS VARCHAR))";
            if (v instanceof String) {
                v = ((String) v).toLowerCase(Locale.ROOT);
            }
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) instanceof String) {
                        list.set(i, ((String) list.get(i)).toLowerCase(Locale.ROOT));
                    }
                }
            }
        }
        switch (comparator) {
            case QueryConstants.EQUAL:
            case QueryConstants.IN:
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.NOT_IN: {
                boolean not = comparator == QueryConstants.NOT_EQUAL || comparator == QueryConstants.NOT_IN;
                if (v == null) {
                    return col + (not ? " IS NOT NULL" : " IS NULL");
                }
                if (v instanceof Query) {
                    return col + (not ? " NOT IN (" : " IN (") + ((Query) v).toSQL(params) + ")";
                }
                if (list != null) {
                    if (list.isEmpty()) {
                        return not ? "1=1" : "1=0";
                    }
                    StringBuilder sb = new StringBuilder(col).append(not ? " NOT IN (" : " IN (");
                    for (int i = 0; i < list.size(); i++) {
                        sb.append(i == 0 ? "?" : ", ?");
                        params.add(list.get(i));
                    }
                    return sb.append(')').toString();
                }
                return col + (not ? " <> " : " = ") + rhs(v, params);
            }
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE: {
                String pattern = likeEscape(String.valueOf(v)).replace('*', '%').replace('?', '_');
                params.add(pattern);
                return "CAST(" + col + " AS VARCHAR)" + (comparator == QueryConstants.NOT_LIKE ? " NOT" : "") + " LIKE ? ESCAPE '\\'";
            }
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS:
            case QueryConstants.STARTS_WITH:
            case QueryConstants.ENDS_WITH: {
                String s = likeEscape(String.valueOf(v));
                params.add(comparator == QueryConstants.STARTS_WITH ? s + "%" : comparator == QueryConstants.ENDS_WITH ? "%" + s : "%" + s + "%");
                return "CAST(" + col + " AS VARCHAR)" + (comparator == QueryConstants.NOT_CONTAINS ? " NOT" : "") + " LIKE ? ESCAPE '\\'";
            }
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN:
                params.add(list.get(0));
                params.add(list.get(1));
                return col + (comparator == QueryConstants.NOT_BETWEEN ? " NOT" : "") + " BETWEEN ? AND ?";
            case QueryConstants.GREATER_EQUAL:
                return col + " >= " + rhs(v, params);
            case QueryConstants.GREATER_THAN:
                return col + " > " + rhs(v, params);
            case QueryConstants.LESS_EQUAL:
                return col + " <= " + rhs(v, params);
            case QueryConstants.LESS_THAN:
                return col + " < " + rhs(v, params);
            default:
                throw new QueryConstructionException("Unknown comparator " + comparator);
        }
    }

    private static String rhs(Object v, List<Object> params) throws QueryConstructionException {
        if (v instanceof Column || v instanceof Query) {
            return Column.operand(v, params);
        }
        params.add(v);
        return "?";
    }

    /** Evaluates this criteria with the column values the getter gives (as against one row held in memory). */
    public boolean matches(Function<Column, Object> getter) {
        boolean result;
        if (operator != null) {
            result = "AND".equals(operator) ? left.matches(getter) && right.matches(getter) : left.matches(getter) || right.matches(getter);
        } else {
            result = leafMatches(getter);
        }
        return negated != result;
    }

    private boolean leafMatches(Function<Column, Object> getter) {
        Object rawActual = getter.apply(column);
        Object rawValue = value instanceof Column ? getter.apply((Column) value) : value;
        Object actual = plain(rawActual);
        Object v = plain(rawValue);
        List<Object> list = asList(v);
        switch (comparator) {
            case QueryConstants.EQUAL:
            case QueryConstants.IN:
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.NOT_IN: {
                boolean not = comparator == QueryConstants.NOT_EQUAL || comparator == QueryConstants.NOT_IN;
                boolean hit;
                if (list != null) {
                    hit = false;
                    for (Object o : list) {
                        hit |= same(actual, o);
                    }
                } else if (v == null || rawActual == rawValue) {
                    hit = rawActual == rawValue;
                    return not != hit;
                } else {
                    hit = rawActual == rawValue || same(actual, v);
                }
                return actual != null && not != hit;
            }
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS:
            case QueryConstants.STARTS_WITH:
            case QueryConstants.ENDS_WITH: {
                if (actual == null) {
                    return false;
                }
                String a = caseSensitive ? actual.toString() : actual.toString().toLowerCase(Locale.ROOT);
                String p = caseSensitive ? String.valueOf(v) : String.valueOf(v).toLowerCase(Locale.ROOT);
                switch (comparator) {
                    case QueryConstants.CONTAINS:
                        return a.contains(p);
                    case QueryConstants.NOT_CONTAINS:
                        return !a.contains(p);
                    case QueryConstants.STARTS_WITH:
                        return a.startsWith(p);
                    case QueryConstants.ENDS_WITH:
                        return a.endsWith(p);
                    default:
                        String regex = ("\\Q" + p + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
                        return (comparator == QueryConstants.LIKE) == a.matches(regex);
                }
            }
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN: {
                Integer lo = compare(actual, list.get(0));
                Integer hi = compare(actual, list.get(1));
                boolean in = lo != null && hi != null && lo >= 0 && hi <= 0;
                return (comparator == QueryConstants.BETWEEN) == in;
            }
            default: {
                Integer c = compare(actual, v);
                if (c == null) {
                    return false;
                }
                switch (comparator) {
                    case QueryConstants.GREATER_EQUAL:
                        return c >= 0;
                    case QueryConstants.GREATER_THAN:
                        return c > 0;
                    case QueryConstants.LESS_EQUAL:
                        return c <= 0;
                    case QueryConstants.LESS_THAN:
                        return c < 0;
                    default:
                        return false;
                }
            }
        }
    }

    private boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (!caseSensitive && a instanceof String && b instanceof String) {
            return ((String) a).equalsIgnoreCase((String) b);
        }
        Integer c = compare(a, b);
        return c != null ? c == 0 : a.equals(b);
    }

    /** Compares two values across number, text and boolean forms; null when they cannot be compared. */
    public static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(Boolean.parseBoolean(a.toString()), Boolean.parseBoolean(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof String) {
            try {
                return new BigDecimal(((String) o).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** The criteria as SQL text with its values written in (strings quoted, quotes doubled). */
    @Override
    public String toString() {
        List<Object> params = new ArrayList<>();
        String sql;
        try {
            sql = toSQL(params);
        } catch (QueryConstructionException e) {
            return e.getMessage();
        }
        StringBuilder sb = new StringBuilder();
        int p = 0;
        for (char ch : sql.toCharArray()) {
            if (ch == '?' && p < params.size()) {
                Object v = params.get(p++);
                sb.append(v == null ? "NULL" : v instanceof Number || v instanceof Boolean ? v.toString() : "'" + v.toString().replace("'", "''") + "'");
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
