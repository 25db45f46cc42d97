// Stands in for the host's writable data object: rows per table, read by criteria or through the schema's
// foreign keys, and the added, updated and deleted rows that DataAccess writes.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WritableDataObject implements DataObject {

    enum Op { ADD, UPDATE, DELETE }

    private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    private LinkedHashMap<Row, Op> operations = new LinkedHashMap<>();

    public WritableDataObject() {
    }

    private static String key(String tableName) {
        return tableName.toUpperCase(Locale.ROOT);
    }

    private List<Row> rows(String tableName) {
        List<Row> l = tables.get(key(tableName));
        return l == null ? new ArrayList<>() : l;
    }

    /** Adds a row read from the database, without recording a change. */
    void addLoadedRow(String tableKey, Row row) {
        tables.computeIfAbsent(key(tableKey), k -> new ArrayList<>()).add(row);
    }

    Map<Row, Op> operations() {
        return operations;
    }

    List<Row> allRows() {
        List<Row> all = new ArrayList<>();
        for (List<Row> l : tables.values()) {
            all.addAll(l);
        }
        all.addAll(operations.keySet());
        return all;
    }

    /** The row's value of the column, whose table is named as the row's table or as the alias the rows are held under. */
    static Object valueOf(Row row, Column column, String heldAs) {
        if (column == null || column.getColumnName() == null) {
            return null;
        }
        String alias = column.getTableAlias();
        if (alias != null && !alias.equalsIgnoreCase(row.getTableName()) && !alias.equalsIgnoreCase(heldAs)) {
            return null;
        }
        return row.get(column.getColumnName());
    }

    private List<Row> matching(String tableName, Criteria criteria) {
        List<Row> out = new ArrayList<>();
        for (Row r : rows(tableName)) {
            if (criteria == null || criteria.matches(c -> valueOf(r, c, tableName))) {
                out.add(r);
            }
        }
        return out;
    }

    private static boolean sameValue(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if ((a instanceof UniqueValueHolder && ((UniqueValueHolder) a).getValue() == null) || (b instanceof UniqueValueHolder && ((UniqueValueHolder) b).getValue() == null)) {
            return false;
        }
        Object x = a instanceof UniqueValueHolder ? ((UniqueValueHolder) a).getValue() : a;
        Object y = b instanceof UniqueValueHolder ? ((UniqueValueHolder) b).getValue() : b;
        Integer c = Criteria.compare(x, y);
        return c != null ? c == 0 : x.equals(y);
    }

    /** The rows of the table that the schema's foreign keys relate to the given row, in either direction. */
    private List<Row> related(String tableName, Row other) {
        List<String[]> pairs = new ArrayList<>();
        RelationalAPI.TableMeta meta = RelationalAPI.getInstance().getTableMeta(tableName);
        RelationalAPI.TableMeta otherMeta = RelationalAPI.getInstance().getTableMeta(other.getTableName());
        if (meta != null) {
            for (String[] fk : meta.foreignKeys) {
                if (fk[1].equalsIgnoreCase(other.getTableName())) {
                    pairs.add(new String[] { fk[0], fk[2] });
                }
            }
        }
        if (pairs.isEmpty() && otherMeta != null) {
            for (String[] fk : otherMeta.foreignKeys) {
                if (fk[1].equalsIgnoreCase(tableName)) {
                    pairs.add(new String[] { fk[2], fk[0] });
                }
            }
        }
        if (pairs.isEmpty() && otherMeta != null && meta != null) {
            for (String pk : otherMeta.pk) {
                if (meta.columns.containsKey(pk)) {
                    pairs.add(new String[] { pk, pk });
                }
            }
        }
        List<Row> out = new ArrayList<>();
        if (pairs.isEmpty()) {
            return out;
        }
        for (Row r : rows(tableName)) {
            boolean all = true;
            for (String[] p : pairs) {
                all &= sameValue(r.get(p[0]), other.get(p[1]));
            }
            if (all) {
                out.add(r);
            }
        }
        return out;
    }

    private static Row first(List<Row> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Row getRow(String tableName) {
        return first(rows(tableName));
    }

    public Row getRow(String tableName, Criteria criteria) {
        return first(matching(tableName, criteria));
    }

    public Row getRow(String tableName, Row related) {
        return first(related(tableName, related));
    }

    public Iterator getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    public Iterator getRows(String tableName, Criteria criteria) {
        return matching(tableName, criteria).iterator();
    }

    public Iterator getRows(String tableName, Row related) {
        return related(tableName, related).iterator();
    }

    public Row getFirstRow(String tableName) throws DataAccessException {
        return getRow(tableName);
    }

    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        Row r = getRow(tableName);
        return r == null ? null : r.get(columnName);
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnName);
    }

    /** A data object holding the table's rows that match the criteria. */
    public DataObject getDataObject(String tableName, Criteria criteria) {
        WritableDataObject d = new WritableDataObject();
        for (Row r : matching(tableName, criteria)) {
            d.addLoadedRow(tableName, r);
        }
        return d;
    }

    public void addRow(Row row) {
        tables.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>()).add(row);
        operations.put(row, Op.ADD);
    }

    public void updateRow(Row row) {
        List<Row> l = tables.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>());
        boolean present = false;
        for (Row r : l) {
            present |= r == row;
        }
        if (!present) {
            l.add(row);
        }
        if (operations.get(row) != Op.ADD) {
            operations.put(row, row.isStored() ? Op.UPDATE : Op.ADD);
        }
    }

    public void deleteRow(Row row) {
        for (List<Row> l : tables.values()) {
            l.removeIf(r -> r == row);
        }
        if (operations.get(row) == Op.ADD) {
            operations.remove(row);
        } else {
            operations.remove(row);
            operations.put(row, Op.DELETE);
        }
    }

    public void deleteRows(String tableName, Criteria criteria) {
        for (Row r : matching(tableName, criteria)) {
            deleteRow(r);
        }
    }

    public boolean isEmpty() {
        for (List<Row> l : tables.values()) {
            if (!l.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public boolean containsTable(String tableName) {
        return !rows(tableName).isEmpty();
    }

    public int size(String tableName) {
        List<Row> l = tables.get(key(tableName));
        return l == null ? -1 : l.size();
    }

    public List getTableNames() {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            if (!e.getValue().isEmpty()) {
                names.add(e.getValue().get(0).getTableName());
            }
        }
        return names;
    }

    /** Takes in the other object's rows (a row with the same table and key replaces none already here) and its pending changes. */
    public void merge(DataObject other) {
        WritableDataObject o = (WritableDataObject) other;
        for (Map.Entry<String, List<Row>> e : o.tables.entrySet()) {
            List<Row> mine = tables.computeIfAbsent(e.getKey(), k -> new ArrayList<>());
            for (Row r : e.getValue()) {
                boolean dup = false;
                for (Row m : mine) {
                    dup |= m == r || (!m.getPKColumns().isEmpty() && m.isStored() && r.isStored() && m.getTableName().equalsIgnoreCase(r.getTableName()) && samePK(m, r));
                }
                if (!dup) {
                    mine.add(r);
                }
            }
        }
        for (Map.Entry<Row, Op> e : o.operations.entrySet()) {
            if (!operations.containsKey(e.getKey())) {
                operations.put(e.getKey(), e.getValue());
            }
        }
    }

    private static boolean samePK(Row a, Row b) {
        for (String c : a.getPKColumns()) {
            if (!sameValue(a.get(c), b.get(c))) {
                return false;
            }
        }
        return true;
    }

    public void append(DataObject other) {
        merge(other);
    }

    /** After DataAccess wrote the changes: every row holds its stored values and no change is pending. */
    public void clearOperations() {
        for (Row r : allRows()) {
            if (r.isStored() || operations.containsKey(r)) {
                r.markStored();
            }
        }
        operations.clear();
    }

    @Override
    public Object clone() {
        try {
            WritableDataObject d = (WritableDataObject) super.clone();
            d.tables = new LinkedHashMap<>();
            for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
                d.tables.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
            d.operations = new LinkedHashMap<>(operations);
            return d;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return tables.toString();
    }
}
