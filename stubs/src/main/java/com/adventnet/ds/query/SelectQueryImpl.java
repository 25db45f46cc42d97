// Stands in for the host's SELECT query: columns, joins, criteria, grouping, sorting and range, rendered as SQL.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SelectQueryImpl implements SelectQuery {

    private Table baseTable;
    private List<Column> selectColumns = new ArrayList<>();
    private List<Join> joins = new ArrayList<>();
    private Criteria criteria;
    private List<SortColumn> sortColumns = new ArrayList<>();
    private GroupByClause groupBy;
    private Range range;
    private boolean distinct;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addSelectColumns(List columns) {
        for (Object c : columns) {
            selectColumns.add((Column) c);
        }
    }

    public void removeSelectColumn(Column column) {
        selectColumns.remove(column);
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    public Column getSelectColumn(int index) {
        return selectColumns.get(index);
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public List<Join> getJoins() {
        return joins;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupBy = groupByClause;
    }

    public void addGroupByColumn(Column column) {
        List<Column> cols = groupBy == null ? new ArrayList<>() : new ArrayList<>(groupBy.getGroupByColumns());
        cols.add(column);
        groupBy = new GroupByClause(cols, groupBy == null ? null : groupBy.getCriteriaForHavingClause());
    }

    public GroupByClause getGroupByClause() {
        return groupBy;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public List<Table> getTableList() {
        Set<Table> tables = new LinkedHashSet<>();
        tables.add(baseTable);
        for (Join j : joins) {
            tables.add(j.getBaseTable());
            tables.add(j.getReferencedTable());
        }
        return new ArrayList<>(tables);
    }

    @Override
    public Object clone() {
        try {
            SelectQueryImpl q = (SelectQueryImpl) super.clone();
            q.selectColumns = new ArrayList<>(selectColumns);
            q.joins = new ArrayList<>(joins);
            q.sortColumns = new ArrayList<>(sortColumns);
            return q;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The FROM clause with every join, each table brought in once, in an order where each join meets a table already present. */
    String fromSQL(List<Object> params) throws QueryConstructionException {
        StringBuilder sb = new StringBuilder(" FROM ").append(baseTable.toSQL(params));
        Set<String> present = new LinkedHashSet<>();
        present.add(baseTable.getTableAlias().toUpperCase());
        List<Join> pending = new ArrayList<>(joins);
        while (!pending.isEmpty()) {
            Join next = null;
            Table joined = null;
            for (Join j : pending) {
                boolean hasBase = present.contains(j.getBaseTableAlias().toUpperCase());
                boolean hasRef = present.contains(j.getReferencedTableAlias().toUpperCase());
                if (hasBase && !hasRef) {
                    next = j;
                    joined = j.getReferencedTable();
                } else if (hasRef && !hasBase) {
                    next = j;
                    joined = j.getBaseTable();
                } else if (hasRef) {
                    pending.remove(j);
                    next = j;
                }
                if (next != null) {
                    break;
                }
            }
            if (next == null) {
                throw new QueryConstructionException("Join does not meet the query's tables: " + pending.get(0).getBaseTable() + " - " + pending.get(0).getReferencedTable());
            }
            if (joined == null) {
                continue;
            }
            pending.remove(next);
            present.add(joined.getTableAlias().toUpperCase());
            sb.append(next.toSQL(joined, params));
        }
        return sb.toString();
    }

    public String toSQL(List<Object> params) throws QueryConstructionException {
        StringBuilder sb = new StringBuilder("SELECT ");
        boolean anyDistinct = distinct;
        for (Column c : selectColumns) {
            anyDistinct |= c.isDistinct();
        }
        if (anyDistinct) {
            sb.append("DISTINCT ");
        }
        if (selectColumns.isEmpty()) {
            sb.append(Column.quote(baseTable.getTableAlias())).append(".*");
        }
        for (int i = 0; i < selectColumns.size(); i++) {
            Column c = selectColumns.get(i);
            sb.append(i == 0 ? "" : ", ").append(c.toSQL(params));
            if (c.getColumnAlias() != null) {
                sb.append(" AS ").append(Column.quote(c.getColumnAlias()));
            }
        }
        sb.append(fromSQL(params));
        if (criteria != null) {
            sb.append(" WHERE ").append(criteria.toSQL(params));
        }
        if (groupBy != null) {
            sb.append(groupBy.toSQL(params));
        }
        for (int i = 0; i < sortColumns.size(); i++) {
            sb.append(i == 0 ? " ORDER BY " : ", ").append(sortColumns.get(i).toSQL(params));
        }
        if (range != null) {
            sb.append(" LIMIT ").append(Math.max(range.getNumOfObjects(), 0)).append(" OFFSET ").append(Math.max(range.getStartIndex(), 0));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        try {
            List<Object> params = new ArrayList<>();
            return toSQL(params) + " " + params;
        } catch (QueryConstructionException e) {
            return e.toString();
        }
    }
}
