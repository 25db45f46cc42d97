package com.me.bmp.webclient.viewcontroller;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the table views: the query comes from the view's definition (table, joins, columns), and
 * request parameters named after a column narrow it (text columns by containment, other columns by
 * equality). A column is read from "column" ("Table.COLUMN", its name when absent), or counts the
 * distinct values of "count", the rows then being grouped by the other columns (also those a
 * controller adds). Views with a customer column show only the current customer's rows. The
 * sortColumn and sortOrder parameters, or the view's sort, order the rows.
 */
public class BSPEmberTableController {

    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        JSONObject view = viewCtx.getModel().getViewConfiguration();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(view.getString("table")));
        JSONArray joins = view.optJSONArray("joins");
        for (int i = 0; joins != null && i < joins.length(); i++) {
            // Each join: [table, alias, columns, referenced table, alias, referenced columns, "inner" or "left"]
            JSONArray join = joins.getJSONArray(i);
            int type = join.getString(6).equalsIgnoreCase("left") ? Join.LEFT_JOIN : Join.INNER_JOIN;
            selectQuery.addJoin(new Join(join.getString(0), join.getString(3), join.getString(2).split(","), join.getString(5).split(","),
                    join.getString(1), join.getString(4), type));
        }
        JSONArray columns = view.getJSONArray("columns");
        List<Column> plain = new ArrayList<>();
        boolean counted = false;
        for (int i = 0; i < columns.length(); i++) {
            JSONObject column = columns.getJSONObject(i);
            if (column.has("count")) {
                String[] name = column.getString("count").split("\\.", 2);
                Column count = Column.getColumn(name[0], name[1]).distinct().count();
                count.setColumnAlias(column.getString("name"));
                selectQuery.addSelectColumn(count);
                counted = true;
            } else if (column.optBoolean("select", true)) {
                String[] name = column.optString("column", column.getString("name")).split("\\.", 2);
                Column col = Column.getColumn(name[0], name[1], column.getString("name"));
                selectQuery.addSelectColumn(col);
                plain.add(col);
            }
        }
        if (counted) {
            selectQuery.setGroupByClause(new GroupByClause(plain));
        }
        return selectQuery;
    }

    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        JSONObject view = viewCtx.getModel().getViewConfiguration();
        HttpServletRequest request = viewCtx.getRequest();
        Criteria criteria = null;
        if (view.has("customer_column")) {
            String[] name = view.getString("customer_column").split("\\.", 2);
            criteria = new Criteria(Column.getColumn(name[0], name[1]), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
        }
        JSONArray columns = view.getJSONArray("columns");
        for (int i = 0; i < columns.length(); i++) {
            JSONObject column = columns.getJSONObject(i);
            String value = request.getParameter(column.getString("name"));
            if (value == null || value.isEmpty() || !column.optBoolean("select", true) || column.has("count")) {
                continue;
            }
            String[] name = column.optString("column", column.getString("name")).split("\\.", 2);
            Column col = Column.getColumn(name[0], name[1]);
            int type = col.getType();
            Criteria cri;
            if (type == Types.BIGINT) {
                cri = new Criteria(col, Long.valueOf(value), QueryConstants.EQUAL);
            } else if (type == Types.INTEGER) {
                cri = new Criteria(col, Integer.valueOf(value), QueryConstants.EQUAL);
            } else if (type == Types.BOOLEAN) {
                cri = new Criteria(col, Boolean.valueOf(value), QueryConstants.EQUAL);
            } else {
                cri = new Criteria(col, value, QueryConstants.CONTAINS, false);
            }
            criteria = criteria == null ? cri : criteria.and(cri);
        }
        if (criteria != null) {
            selectQuery.setCriteria(selectQuery.getCriteria() == null ? criteria : selectQuery.getCriteria().and(criteria));
        }
    }

    public void setSortColumn(SelectQuery selectQuery, ViewContext viewCtx) throws Exception {
        JSONObject view = viewCtx.getModel().getViewConfiguration();
        // Plain columns a controller added to a grouped query are grouped too.
        GroupByClause groupBy = selectQuery.getGroupByClause();
        for (Column column : selectQuery.getSelectColumns()) {
            if (groupBy != null && column.isPlain() && !groupBy.getGroupByColumns().contains(column)) {
                groupBy.getGroupByColumns().add(column);
            }
        }
        String sortColumn = viewCtx.getRequest().getParameter("sortColumn");
        String sortOrder = viewCtx.getRequest().getParameter("sortOrder");
        if (sortColumn == null || sortColumn.isEmpty()) {
            String[] sort = view.optString("sort", "").split("\\s+");
            sortColumn = sort[0];
            sortOrder = sortOrder != null ? sortOrder : sort.length > 1 ? sort[1] : "asc";
        }
        for (Column column : selectQuery.getSelectColumns()) {
            if (sortColumn.equalsIgnoreCase(column.getColumnAlias())) {
                selectQuery.addSortColumn(new SortColumn(Column.getColumn(null, null, column.getColumnAlias()), !"desc".equalsIgnoreCase(sortOrder)));
                return;
            }
        }
    }
}
