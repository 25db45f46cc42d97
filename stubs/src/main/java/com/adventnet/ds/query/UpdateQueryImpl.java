// Stands in for the host's UPDATE query: column values set on the rows its criteria (through its joins) selects.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {

    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setUpdateColumn(String columnName, Object value) {
        values.put(columnName, value);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public String toSQL(List<Object> params) throws QueryConstructionException {
        StringBuilder sb = new StringBuilder("UPDATE ").append(Column.quote(tableName)).append(" SET ");
        int i = 0;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = Criteria.plain(e.getValue());
            sb.append(i++ == 0 ? "" : ", ").append(Column.quote(e.getKey())).append(" = ");
            if (v instanceof Column) {
                sb.append(((Column) v).toSQL(params));
            } else {
                sb.append('?');
                params.add(v);
            }
        }
        sb.append(DeleteQueryImpl.where(tableName, joins, criteria, params));
        return sb.toString();
    }
}
