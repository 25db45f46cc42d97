// Stands in for the host's relational API: connections to the H2 database, the schema's metadata, query execution.
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.jdbcx.JdbcConnectionPool;

public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private JdbcConnectionPool pool;
    private final ThreadLocal<Connection> txConnection = new ThreadLocal<>();
    private final Map<String, TableMeta> metaCache = new ConcurrentHashMap<>();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /** Opens the database at the given JDBC URL; the host calls this once at start. */
    public synchronized void init(String url) {
        if (pool != null) {
            pool.dispose();
        }
        pool = JdbcConnectionPool.create(url, "sa", "");
        pool.setMaxConnections(64);
        metaCache.clear();
    }

    /** A connection bound to this thread's transaction when there is one (its close does nothing), else a pooled one. */
    public Connection getConnection() throws SQLException {
        Connection tx = txConnection.get();
        if (tx != null) {
            return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class },
                    (proxy, method, args) -> "close".equals(method.getName()) ? null : method.invoke(tx, args));
        }
        return pool.getConnection();
    }

    public Connection getTransactionConnection() {
        return txConnection.get();
    }

    public void bindTransaction(Connection conn) {
        if (conn == null) {
            txConnection.remove();
        } else {
            txConnection.set(conn);
        }
    }

    public Connection openRawConnection() throws SQLException {
        return pool.getConnection();
    }

    public DataSet executeQuery(Query query, Connection conn) throws QueryConstructionException, SQLException {
        List<Object> params = new ArrayList<>();
        String sql = query.toSQL(params);
        PreparedStatement ps = conn.prepareStatement(sql);
        bind(ps, params);
        return new DataSet(ps.executeQuery(), ps);
    }

    public static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
    }

    public void clearMetaCache() {
        metaCache.clear();
    }

    /** The schema's description of a table: its columns with their SQL types and defaults, primary key, generated columns and foreign keys. */
    public TableMeta getTableMeta(String tableName) {
        if (tableName == null) {
            return null;
        }
        String key = tableName.toUpperCase(Locale.ROOT);
        TableMeta meta = metaCache.get(key);
        if (meta == null) {
            meta = loadMeta(key);
            if (meta != null) {
                metaCache.put(key, meta);
            }
        }
        return meta;
    }

    private TableMeta loadMeta(String table) {
        try (Connection conn = pool.getConnection()) {
            DatabaseMetaData md = conn.getMetaData();
            TableMeta meta = new TableMeta(table);
            try (ResultSet rs = md.getColumns(null, "PUBLIC", table, null)) {
                while (rs.next()) {
                    String col = rs.getString("COLUMN_NAME");
                    meta.columns.put(col, rs.getInt("DATA_TYPE"));
                    meta.defaults.put(col, rs.getString("COLUMN_DEF"));
                    if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) {
                        meta.generated.add(col);
                    }
                }
            }
            if (meta.columns.isEmpty()) {
                return null;
            }
            try (ResultSet rs = md.getPrimaryKeys(null, "PUBLIC", table)) {
                Map<Integer, String> pk = new java.util.TreeMap<>();
                while (rs.next()) {
                    pk.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                }
                meta.pk.addAll(pk.values());
            }
            try (ResultSet rs = md.getImportedKeys(null, "PUBLIC", table)) {
                Map<String, String[]> fks = new LinkedHashMap<>();
                while (rs.next()) {
                    String name = rs.getString("FK_NAME");
                    fks.put(name + "\u0000" + rs.getInt("KEY_SEQ"), new String[] { rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME"), name });
                }
                for (String[] fk : fks.values()) {
                    meta.foreignKeys.add(fk);
                }
            }
            return meta;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class TableMeta {
        public final String name;
        public final Map<String, Integer> columns = new LinkedHashMap<>();
        public final Map<String, String> defaults = new LinkedHashMap<>();
        public final List<String> pk = new ArrayList<>();
        public final List<String> generated = new ArrayList<>();
        /** Each entry: this table's column, the referenced table, its column, the constraint name. */
        public final List<String[]> foreignKeys = new ArrayList<>();

        TableMeta(String name) {
            this.name = name;
        }
    }
}
