// Stands in for the host's row: a table's column values, with the schema's defaults and a placeholder for a generated key.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Row implements Serializable, Cloneable {

    private final String tableName;
    private LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    private Set<String> changed = new LinkedHashSet<>();
    private Map<String, Object> stored;

    public Row(String tableName) {
        this.tableName = tableName;
        RelationalAPI.TableMeta meta = meta();
        if (meta != null) {
            for (String col : meta.columns.keySet()) {
                values.put(col, meta.generated.contains(col) ? new UniqueValueHolder(tableName, col) : defaultValue(col, meta));
            }
        }
    }

    Row(String tableName, Map<String, Object> loaded) {
        this.tableName = tableName;
        RelationalAPI.TableMeta meta = meta();
        if (meta != null) {
            for (String col : meta.columns.keySet()) {
                values.put(col, null);
            }
        }
        for (Map.Entry<String, Object> e : loaded.entrySet()) {
            values.put(e.getKey().toUpperCase(Locale.ROOT), convert(e.getKey(), e.getValue()));
        }
        markStored();
    }

    RelationalAPI.TableMeta meta() {
        return RelationalAPI.getInstance().getTableMeta(tableName);
    }

    private Object defaultValue(String col, RelationalAPI.TableMeta meta) {
        String def = meta.defaults.get(col);
        if (def == null || def.equalsIgnoreCase("NULL")) {
            return null;
        }
        if (def.startsWith("'") && def.endsWith("'") && def.length() >= 2) {
            return convert(col, def.substring(1, def.length() - 1).replace("''", "'"));
        }
        if (def.equalsIgnoreCase("TRUE") || def.equalsIgnoreCase("FALSE") || def.matches("-?[0-9]+(\\.[0-9]+)?")) {
            return convert(col, def);
        }
        return null;
    }

    /** The value in the Java type of the column's SQL type (Long for BIGINT, Integer for INTEGER, ...). */
    Object convert(String col, Object value) {
        RelationalAPI.TableMeta meta = meta();
        if (value == null || value instanceof UniqueValueHolder || meta == null) {
            return value;
        }
        Integer type = meta.columns.get(col.toUpperCase(Locale.ROOT));
        if (type == null) {
            return value;
        }
        try {
            switch (type) {
                case Types.BIGINT:
                    return value instanceof Number ? (Object) ((Number) value).longValue() : value instanceof String ? (Object) new BigDecimal(((String) value).trim()).longValueExact() : value;
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    return value instanceof Number ? (Object) ((Number) value).intValue() : value instanceof String ? (Object) new BigDecimal(((String) value).trim()).intValueExact() : value;
                case Types.BOOLEAN:
                case Types.BIT:
                    return value instanceof String ? (Object) Boolean.valueOf(((String) value).trim()) : value instanceof Number ? (Object) (((Number) value).intValue() != 0) : value;
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.REAL:
                    return value instanceof Number ? (Object) ((Number) value).doubleValue() : value instanceof String ? (Object) Double.valueOf(((String) value).trim()) : value;
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.CLOB:
                case Types.NVARCHAR:
                case Types.NCLOB:
                    return value instanceof Number || value instanceof Boolean || value instanceof Character ? value.toString() : value;
                default:
                    return value;
            }
        } catch (RuntimeException e) {
            return value;
        }
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return values.get(columnName.toUpperCase(Locale.ROOT));
    }

    public Object get(int index) {
        return new ArrayList<>(values.values()).get(index - 1);
    }

    public Long getLong(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v instanceof Number ? (Long) ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public Integer getInt(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v instanceof Number ? (Integer) ((Number) v).intValue() : Integer.valueOf(v.toString());
    }

    public String getString(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v.toString();
    }

    public Boolean getBoolean(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : Boolean.valueOf(v.toString());
    }

    public void set(String columnName, Object value) {
        String col = columnName.toUpperCase(Locale.ROOT);
        values.put(col, convert(col, value));
        changed.add(col);
    }

    public void set(int index, Object value) {
        set(new ArrayList<>(values.keySet()).get(index - 1), value);
    }

    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }

    public List<Object> getValues() {
        return new ArrayList<>(values.values());
    }

    public List<String> getPKColumns() {
        RelationalAPI.TableMeta meta = meta();
        return meta == null ? new ArrayList<>() : new ArrayList<>(meta.pk);
    }

    public List<Object> getPKValues() {
        List<Object> pk = new ArrayList<>();
        for (String col : getPKColumns()) {
            pk.add(values.get(col));
        }
        return pk;
    }

    public Object getOriginalValue(String columnName) {
        return stored == null ? null : stored.get(columnName.toUpperCase(Locale.ROOT));
    }

    boolean isStored() {
        return stored != null;
    }

    Map<String, Object> storedValues() {
        return stored;
    }

    Set<String> changedColumns() {
        return changed;
    }

    Map<String, Object> valueMap() {
        return values;
    }

    /** After the row is written: placeholders become the generated keys and the values become the stored ones. */
    void markStored() {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).getValue() != null) {
                e.setValue(convert(e.getKey(), ((UniqueValueHolder) e.getValue()).getValue()));
            }
        }
        stored = new HashMap<>(values);
        changed.clear();
    }

    @Override
    public Object clone() {
        try {
            Row r = (Row) super.clone();
            r.values = new LinkedHashMap<>(values);
            r.changed = new LinkedHashSet<>(changed);
            r.stored = stored == null ? null : new HashMap<>(stored);
            return r;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
