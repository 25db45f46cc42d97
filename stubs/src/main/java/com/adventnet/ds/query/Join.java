// Stands in for the host's join of a query: the joined tables, their column pairs or a criteria, and the join type.
package com.adventnet.ds.query;

import java.util.List;

public class Join {

    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final Table baseTable;
    private final Table referencedTable;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final Criteria criteria;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(new Table(baseTable), new Table(referencedTable), baseColumns, referencedColumns, joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, String baseTableAlias, String referencedTableAlias, int joinType) {
        this(new Table(baseTable, baseTableAlias), new Table(referencedTable, referencedTableAlias), baseColumns, referencedColumns, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.criteria = null;
        this.joinType = joinType;
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this(new Table(baseTable), new Table(referencedTable), criteria, joinType);
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = null;
        this.referencedColumns = null;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public Table getReferencedTable() {
        return referencedTable;
    }

    public int getJoinType() {
        return joinType;
    }

    public String getBaseTableAlias() {
        return baseTable.getTableAlias();
    }

    public String getReferencedTableAlias() {
        return referencedTable.getTableAlias();
    }

    /** The JOIN clause that brings in {@code joined} (the referenced table, or the base table when the referenced one is already present). */
    String toSQL(Table joined, List<Object> params) throws QueryConstructionException {
        StringBuilder sb = new StringBuilder(joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
        sb.append(joined.toSQL(params)).append(" ON ");
        if (criteria != null) {
            sb.append(criteria.toSQL(params));
        } else {
            for (int i = 0; i < baseColumns.length; i++) {
                sb.append(i == 0 ? "" : " AND ")
                        .append(Column.quote(baseTable.getTableAlias())).append('.').append(Column.quote(baseColumns[i]))
                        .append(" = ")
                        .append(Column.quote(referencedTable.getTableAlias())).append('.').append(Column.quote(referencedColumns[i]));
            }
        }
        return sb.toString();
    }
}
