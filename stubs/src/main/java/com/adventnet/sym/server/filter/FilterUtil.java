// Stands in for the host's target filter helpers: the saved target filters of a collection.
package com.adventnet.sym.server.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.List;

public class FilterUtil {

    /**
     * One DataObject per target filter of the collection, holding its Filter, FilterToCollection, FilterExpression,
     * FilterComponentExpr, FilterComponentValue and FilterComponentParams rows. The list may be added to.
     */
    public static List<DataObject> getFilters(Long collectionId) throws DataAccessException {
        List<DataObject> filters = new ArrayList<>();
        for (Object filterId : getFilterIds(collectionId)) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Filter"));
            query.addJoin(new Join("Filter", "FilterToCollection", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("Filter", "FilterExpression", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[] { "FILTER_EXPRESSION_ID" }, new String[] { "FILTER_EXPRESSION_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("FilterComponentExpr", "FilterComponentValue", new String[] { "FILTER_COMP_EXPR_ID" }, new String[] { "FILTER_COMP_EXPR_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("FilterComponentExpr", "FilterComponentParams", new String[] { "FILTER_COMP_EXPR_ID" }, new String[] { "FILTER_COMP_EXPR_ID" }, Join.LEFT_JOIN));
            for (String table : new String[] { "Filter", "FilterToCollection", "FilterExpression", "FilterComponentExpr", "FilterComponentValue", "FilterComponentParams" }) {
                query.addSelectColumn(Column.getColumn(table, "*"));
            }
            query.setCriteria(new Criteria(Column.getColumn("Filter", "FILTER_ID"), filterId, 0)
                    .and(new Criteria(Column.getColumn("FilterToCollection", "COLLECTION_ID"), collectionId, 0)));
            filters.add(DataAccess.get(query));
        }
        return filters;
    }

    /** The FILTER_TYPE of the collection's first filter; 0 when it has none. */
    public static Integer getFilterType(Long collectionId) throws DataAccessException {
        List filterIds = getFilterIds(collectionId);
        if (filterIds.isEmpty()) {
            return 0;
        }
        Integer type = (Integer) DataAccess.get("Filter", new Criteria(Column.getColumn("Filter", "FILTER_ID"), filterIds.get(0), 0)).getFirstValue("Filter", "FILTER_TYPE");
        return type == null ? 0 : type;
    }

    private static List getFilterIds(Long collectionId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("FilterToCollection"));
        query.addSelectColumn(Column.getColumn("FilterToCollection", "FILTER_ID"));
        query.setCriteria(new Criteria(Column.getColumn("FilterToCollection", "COLLECTION_ID"), collectionId, 0));
        query.addSortColumn(new SortColumn(Column.getColumn("FilterToCollection", "FILTER_ID"), true));
        return DBUtil.getColumnValuesAsList(DataAccess.get(query).getRows("FilterToCollection"), "FILTER_ID");
    }
}
