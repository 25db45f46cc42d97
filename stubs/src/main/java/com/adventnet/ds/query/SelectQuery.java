// Stands in for the host's SELECT query type.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {

    void addSelectColumn(Column column);

    void addSelectColumns(List columns);

    void removeSelectColumn(Column column);

    List<Column> getSelectColumns();

    Column getSelectColumn(int index);

    void addJoin(Join join);

    List<Join> getJoins();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    void setGroupByClause(GroupByClause groupByClause);

    void addGroupByColumn(Column column);

    GroupByClause getGroupByClause();

    void setRange(Range range);

    Range getRange();

    void setDistinct(boolean distinct);

    List<Table> getTableList();

    Object clone();
}
