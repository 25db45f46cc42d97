// Stands in for the host's database helpers: single values, counts and row lists read through the persistence stand-in.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DBUtil {

    public static List getColumnValuesAsList(Iterator rows, String columnName) {
        List values = new ArrayList();
        while (rows != null && rows.hasNext()) {
            Object v = ((Row) rows.next()).get(columnName);
            if (v != null && !values.contains(v)) {
                values.add(v);
            }
        }
        return values;
    }

    public static Object getValueFromDB(String tableName, String criteriaColumn, Object criteriaValue, String returnColumn) throws Exception {
        Row row = getRowFromDB(tableName, criteriaColumn, criteriaValue);
        return row == null ? null : row.get(returnColumn);
    }

    public static Row getRowFromDB(String tableName, String criteriaColumn, Object criteriaValue) throws Exception {
        return DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, criteriaColumn), criteriaValue, 0)).getRow(tableName);
    }

    public static Iterator getRowsFromDB(String tableName, String criteriaColumn, Object criteriaValue) throws Exception {
        return DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, criteriaColumn), criteriaValue, 0)).getRows(tableName);
    }

    public static Object getFirstValueFromDBWithOutCriteria(String tableName, String columnName) throws Exception {
        return DataAccess.get(tableName, (Criteria) null).getFirstValue(tableName, columnName);
    }

    /** The first value of the query's first row: the count column the caller selected. */
    public static int getRecordCount(SelectQuery query) throws Exception {
        Object v = firstValue(query);
        return v == null ? 0 : ((Number) v).intValue();
    }

    public static int getRecordCount(String tableName, String columnName, Criteria criteria) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, columnName).count());
        sq.setCriteria(criteria);
        return getRecordCount(sq);
    }

    /** The number of distinct values of the column among the rows the query (without its columns, grouping, sorting and range) finds. */
    public static int getRecordActualCount(SelectQuery query, String tableName, String columnName) throws Exception {
        SelectQuery sq = (SelectQuery) query.clone();
        for (Column c : new ArrayList<>(sq.getSelectColumns())) {
            sq.removeSelectColumn(c);
        }
        for (SortColumn s : new ArrayList<>(sq.getSortColumns())) {
            sq.getSortColumns().remove(s);
        }
        sq.setGroupByClause(null);
        sq.setRange(null);
        sq.addSelectColumn(Column.getColumn(tableName, columnName).distinct().count());
        return getRecordCount(sq);
    }

    public static int getRecordActualCount(String tableName, String columnName, Criteria criteria) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.setCriteria(criteria);
        return getRecordActualCount(sq, tableName, columnName);
    }

    public static Object getMaxOfValue(String tableName, String columnName, Criteria criteria) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, columnName).maximum());
        sq.setCriteria(criteria);
        return firstValue(sq);
    }

    public static List getDistinctColumnValue(String tableName, String columnName, Criteria criteria) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, columnName).distinct());
        sq.setCriteria(criteria);
        List values = new ArrayList();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(sq, conn)) {
            while (ds.next()) {
                values.add(ds.getValue(1));
            }
        }
        return values;
    }

    public static DataObject mergeDOs(List dataObjects) throws DataAccessException {
        DataObject merged = DataAccess.constructDataObject();
        for (Object d : dataObjects) {
            if (d != null) {
                merged.merge((DataObject) d);
            }
        }
        return merged;
    }

    private static Object firstValue(SelectQuery query) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(query, conn)) {
            return ds.next() ? ds.getValue(1) : null;
        }
    }
}
