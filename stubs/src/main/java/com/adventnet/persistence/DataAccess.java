// Stands in for the host's persistence access: reads rows into data objects and writes their changes to H2 in one transaction.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.transaction.TransactionManager;

public class DataAccess {

    private static final TransactionManager TX = new HostTransactionManager();

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    public static TransactionManager getTransactionManager() {
        return TX;
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "*"));
        sq.setCriteria(criteria);
        return get(sq);
    }

    /** The rows of the table whose values match the row's set values (its key, when the key is set). */
    public static DataObject get(String tableName, Row row) throws DataAccessException {
        Criteria criteria = null;
        List<String> pk = row.getPKColumns();
        boolean keySet = !pk.isEmpty();
        for (String col : pk) {
            keySet &= row.get(col) != null && !pending(row.get(col));
        }
        for (String col : keySet ? pk : row.getColumns()) {
            Object v = row.get(col);
            if (v != null && !pending(v)) {
                Criteria c = new Criteria(Column.getColumn(tableName, col), plain(v), 0);
                criteria = criteria == null ? c : criteria.and(c);
            }
        }
        return get(tableName, criteria);
    }

    /** The rows of each table whose plain columns the query selects, one row per distinct key, in result order. */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        SelectQueryImpl sq = (SelectQueryImpl) query.clone();
        Map<String, Table> aliases = new LinkedHashMap<>();
        for (Table t : sq.getTableList()) {
            aliases.put(t.getTableAlias().toUpperCase(Locale.ROOT), t);
        }
        List<Column> columns = new ArrayList<>();
        for (Column c : query.getSelectColumns()) {
            Column plain = c.isDistinct() ? null : c;
            if (plain != null && plain.getTableAlias() == null && "*".equals(plain.getColumnName())) {
                for (Table t : aliases.values()) {
                    RelationalAPI.TableMeta meta = RelationalAPI.getInstance().getTableMeta(t.getTableName());
                    for (String col : meta == null ? new ArrayList<String>() : meta.columns.keySet()) {
                        columns.add(Column.getColumn(t.getTableAlias(), col));
                    }
                }
                continue;
            }
            if (plain == null || !plain.isPlain() || plain.getTableAlias() == null) {
                continue;
            }
            Table t = aliases.get(plain.getTableAlias().toUpperCase(Locale.ROOT));
            if ("*".equals(plain.getColumnName())) {
                RelationalAPI.TableMeta meta = t == null ? null : RelationalAPI.getInstance().getTableMeta(t.getTableName());
                if (meta != null) {
                    for (String col : meta.columns.keySet()) {
                        columns.add(Column.getColumn(plain.getTableAlias(), col));
                    }
                }
            } else {
                columns.add(Column.getColumn(plain.getTableAlias(), plain.getColumnName()));
            }
        }
        for (Column c : new ArrayList<>(sq.getSelectColumns())) {
            sq.removeSelectColumn(c);
        }
        sq.addSelectColumns(columns);
        WritableDataObject dobj = new WritableDataObject();
        if (columns.isEmpty()) {
            return dobj;
        }
        Map<String, Map<List<Object>, Boolean>> seen = new LinkedHashMap<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(sq, conn)) {
            while (ds.next()) {
                Map<String, Map<String, Object>> perTable = new LinkedHashMap<>();
                for (int i = 0; i < columns.size(); i++) {
                    perTable.computeIfAbsent(columns.get(i).getTableAlias().toUpperCase(Locale.ROOT), k -> new LinkedHashMap<>())
                            .put(columns.get(i).getColumnName().toUpperCase(Locale.ROOT), ds.getValue(i + 1));
                }
                for (Map.Entry<String, Map<String, Object>> e : perTable.entrySet()) {
                    Table t = aliases.get(e.getKey());
                    String tableName = t == null ? e.getKey() : t.getTableName();
                    RelationalAPI.TableMeta meta = RelationalAPI.getInstance().getTableMeta(tableName);
                    List<Object> identity = new ArrayList<>();
                    boolean pkSelected = meta != null && !meta.pk.isEmpty() && e.getValue().keySet().containsAll(meta.pk);
                    if (pkSelected) {
                        for (String pk : meta.pk) {
                            identity.add(e.getValue().get(pk));
                        }
                    } else {
                        identity.addAll(e.getValue().values());
                    }
                    boolean allNull = true;
                    for (Object v : identity) {
                        allNull &= v == null;
                    }
                    Map<List<Object>, Boolean> tableSeen = seen.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>());
                    if (allNull || tableSeen.containsKey(identity)) {
                        continue;
                    }
                    tableSeen.put(identity, Boolean.TRUE);
                    String key = t == null || t.getTableAlias().equalsIgnoreCase(t.getTableName()) ? tableName : t.getTableAlias();
                    dobj.addLoadedRow(key, new Row(tableName, e.getValue()));
                }
            }
        } catch (Exception e) {
            throw new DataAccessException("Query failed: " + e.getMessage(), e);
        }
        return dobj;
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return write(dataObject);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return write(dataObject);
    }

    public static void delete(Row row) throws DataAccessException {
        WritableDataObject d = new WritableDataObject();
        d.deleteRow(row);
        write(d);
    }

    public static int delete(Criteria criteria) throws DataAccessException {
        String table = criteria.getColumns().get(0).getTableAlias();
        DeleteQuery dq = new DeleteQueryImpl(table);
        dq.setCriteria(criteria);
        return delete(dq);
    }

    public static int delete(String tableName, Criteria criteria) throws DataAccessException {
        DeleteQuery dq = new DeleteQueryImpl(tableName);
        dq.setCriteria(criteria);
        return delete(dq);
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        return execute(query);
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        return execute(query);
    }

    private static int execute(Query query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        try {
            String sql = query.toSQL(params);
            return inTransaction(conn -> {
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    RelationalAPI.bind(ps, params);
                    return ps.executeUpdate();
                }
            });
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    interface Work<T> {
        T run(Connection conn) throws Exception;
    }

    /** Runs the work on the thread's transaction when there is one, else in a transaction of its own. */
    static <T> T inTransaction(Work<T> work) throws DataAccessException {
        Connection bound = RelationalAPI.getInstance().getTransactionConnection();
        try {
            if (bound != null) {
                return work.run(bound);
            }
            try (Connection conn = RelationalAPI.getInstance().openRawConnection()) {
                conn.setAutoCommit(false);
                try {
                    T result = work.run(conn);
                    conn.commit();
                    return result;
                } catch (Exception e) {
                    conn.rollback();
                    throw e;
                } finally {
                    conn.setAutoCommit(true);
                }
            }
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private static Object plain(Object v) {
        return v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).getValue() : v;
    }

    private static boolean pending(Object v) {
        return v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() == null;
    }

    /** Writes the recorded deletes, inserts (a row waits for the rows whose generated keys it holds) and updates. */
    private static DataObject write(DataObject dataObject) throws DataAccessException {
        WritableDataObject dobj = (WritableDataObject) dataObject;
        List<Row> deletes = new ArrayList<>();
        List<Row> adds = new ArrayList<>();
        List<Row> updates = new ArrayList<>();
        for (Map.Entry<Row, WritableDataObject.Op> e : dobj.operations().entrySet()) {
            (e.getValue() == WritableDataObject.Op.DELETE ? deletes : e.getValue() == WritableDataObject.Op.ADD ? adds : updates).add(e.getKey());
        }
        inTransaction(conn -> {
            retrying(deletes, row -> deleteRow(conn, row));
            retrying(adds, row -> insertRow(conn, row));
            for (Row row : updates) {
                updateRow(conn, row);
            }
            return null;
        });
        dobj.clearOperations();
        return dobj;
    }

    interface RowWork {
        boolean run(Row row) throws SQLException;
    }

    /** Each row in turn; a row that cannot go yet (waiting for a key, or for a parent row) is tried again after the others. */
    private static void retrying(List<Row> rows, RowWork work) throws SQLException {
        List<Row> todo = new ArrayList<>(rows);
        SQLException last = null;
        while (!todo.isEmpty()) {
            List<Row> later = new ArrayList<>();
            for (Row row : todo) {
                try {
                    if (!work.run(row)) {
                        later.add(row);
                    }
                } catch (SQLException e) {
                    if (e.getErrorCode() != 23506 && e.getErrorCode() != 23503) {
                        throw e;
                    }
                    last = e;
                    later.add(row);
                }
            }
            if (later.size() == todo.size()) {
                if (last != null) {
                    throw last;
                }
                throw new SQLException("Rows wait for keys no row in the data object generates: " + later);
            }
            todo = later;
        }
    }

    private static boolean insertRow(Connection conn, Row row) throws SQLException {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        List<String> generated = new ArrayList<>();
        for (Map.Entry<String, Object> e : row.valueMap().entrySet()) {
            Object v = e.getValue();
            if (pending(v)) {
                UniqueValueHolder h = (UniqueValueHolder) v;
                if (h.getTableName().equalsIgnoreCase(row.getTableName()) && h.getColumnName().equalsIgnoreCase(e.getKey())) {
                    generated.add(e.getKey());
                    continue;
                }
                return false;
            }
            if (v == null && !row.changedColumns().contains(e.getKey())) {
                continue;
            }
            cols.add(e.getKey());
            vals.add(row.convert(e.getKey(), plain(v)));
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(q(row.getTableName()));
        if (cols.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            sql.append(" (");
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(q(cols.get(i)));
            }
            sql.append(") VALUES (");
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i == 0 ? "?" : ", ?");
            }
            sql.append(')');
        }
        try (PreparedStatement ps = generated.isEmpty() ? conn.prepareStatement(sql.toString()) : conn.prepareStatement(sql.toString(), generated.toArray(new String[0]))) {
            RelationalAPI.bind(ps, vals);
            ps.executeUpdate();
            if (!generated.isEmpty()) {
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (keys.next()) {
                        for (int i = 0; i < generated.size(); i++) {
                            ((UniqueValueHolder) row.get(generated.get(i))).setValue(row.convert(generated.get(i), keys.getObject(i + 1)));
                        }
                    }
                }
            }
        }
        row.markStored();
        return true;
    }

    private static Map<String, Object> keyOf(Row row) {
        Map<String, Object> key = new LinkedHashMap<>();
        Map<String, Object> stored = row.storedValues() != null ? row.storedValues() : row.valueMap();
        List<String> pk = row.getPKColumns();
        for (String col : pk.isEmpty() ? new ArrayList<>(stored.keySet()) : pk) {
            key.put(col, plain(stored.get(col)));
        }
        return key;
    }

    private static String where(Map<String, Object> key, List<Object> params) {
        StringBuilder sb = new StringBuilder(" WHERE ");
        int i = 0;
        for (Map.Entry<String, Object> e : key.entrySet()) {
            sb.append(i++ == 0 ? "" : " AND ").append(q(e.getKey()));
            if (e.getValue() == null) {
                sb.append(" IS NULL");
            } else {
                sb.append(" = ?");
                params.add(e.getValue());
            }
        }
        return sb.toString();
    }

    private static boolean deleteRow(Connection conn, Row row) throws SQLException {
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + q(row.getTableName()) + where(keyOf(row), params);
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            RelationalAPI.bind(ps, params);
            ps.executeUpdate();
        }
        return true;
    }

    private static void updateRow(Connection conn, Row row) throws SQLException {
        if (row.changedColumns().isEmpty()) {
            return;
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE ").append(q(row.getTableName())).append(" SET ");
        int i = 0;
        for (String col : row.changedColumns()) {
            sql.append(i++ == 0 ? "" : ", ").append(q(col)).append(" = ?");
            params.add(row.convert(col, plain(row.get(col))));
        }
        sql.append(where(keyOf(row), params));
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            RelationalAPI.bind(ps, params);
            ps.executeUpdate();
        }
        row.markStored();
    }

    private static String q(String identifier) {
        return "\"" + identifier.toUpperCase(Locale.ROOT) + "\"";
    }
}
