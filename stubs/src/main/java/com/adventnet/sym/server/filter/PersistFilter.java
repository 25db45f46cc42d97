// Stands in for the host's target filter builder: turns the target rows of a target selection into filter rows.
package com.adventnet.sym.server.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersistFilter {

    private static PersistFilter instance;

    public static PersistFilter getInstance() {
        if (instance == null) {
            instance = new PersistFilter();
        }
        return instance;
    }

    /**
     * One new, unsaved filter per entry of allTargets, each answered as { filter DataObject, Filter row }. In an
     * entry's singleTargetComponent list a main target row (the scope: domains, custom groups or branch offices)
     * applies to the rows after it: each included row becomes an include expression of the scope's component and
     * its own, each excluded row an exclude expression of its own component. Custom group and branch office
     * scopes are also recorded as the filter's scope (FilterToCustomGroupMap, FilterToRemoteOfficeMap).
     */
    public List getNewTargetDOList(JSONObject targets, Long loginId, String remarks) throws DataAccessException {
        List filters = new ArrayList();
        JSONArray allTargets = targets.getJSONArray("allTargets");
        for (int i = 0; i < allTargets.length(); i++) {
            JSONArray rows = allTargets.getJSONObject(i).getJSONArray("singleTargetComponent");
            DataObject filterDO = DataAccess.constructDataObject();
            Row filter = new Row("Filter");
            filter.set("FILTER_TYPE", 1);
            filter.set("REMARKS", remarks);
            filter.set("CREATED_BY", loginId == null ? null : DMUserHandler.getUserID(loginId));
            filter.set("CREATED_TIME", System.currentTimeMillis());
            filterDO.addRow(filter);
            JSONObject scope = null;
            boolean hasExpression = false;
            for (int j = 0; j < rows.length(); j++) {
                JSONObject row = rows.getJSONObject(j).getJSONObject("singleTargetRow");
                JSONObject properties = row.getJSONObject("rowProperties");
                if (properties.optBoolean("isMainTarget")) {
                    scope = row;
                    addScopeMap(filterDO, filter, row);
                    continue;
                }
                boolean exclude = properties.optBoolean("isExclude");
                Row expression = new Row("FilterExpression");
                expression.set("FILTER_ID", filter.get("FILTER_ID"));
                expression.set("FILTER_EXPRESSION_TYPE", exclude ? 1 : 0);
                expression.set("EXPRESSION_ORDER", j);
                filterDO.addRow(expression);
                if (!exclude && scope != null) {
                    addComponent(filterDO, expression, scope);
                }
                addComponent(filterDO, expression, row);
                hasExpression = true;
            }
            if (hasExpression) {
                filters.add(new Object[] { filterDO, filter });
            }
        }
        return filters;
    }

    private void addComponent(DataObject filterDO, Row expression, JSONObject targetRow) throws DataAccessException {
        Row component = new Row("FilterComponentExpr");
        component.set("FILTER_EXPRESSION_ID", expression.get("FILTER_EXPRESSION_ID"));
        component.set("FILTER_CLASS_ID", TargetsUpdateUtilNew.getFilterClass(targetRow.getJSONObject("rowProperties").getInt("targetType")));
        filterDO.addRow(component);
        JSONArray values = targetRow.getJSONArray("rowValues");
        for (int k = 0; k < values.length(); k++) {
            JSONObject value = values.getJSONObject(k);
            Row valueRow = new Row("FilterComponentValue");
            valueRow.set("FILTER_COMP_EXPR_ID", component.get("FILTER_COMP_EXPR_ID"));
            valueRow.set("ID", String.valueOf(value.get("idValue")));
            valueRow.set("VALUE", value.optString("targetDisplayText", null));
            filterDO.addRow(valueRow);
        }
    }

    private void addScopeMap(DataObject filterDO, Row filter, JSONObject scopeRow) throws DataAccessException {
        int targetType = scopeRow.getJSONObject("rowProperties").getInt("targetType");
        if (targetType != TargetsUpdateUtilNew.CUSTOM_GROUP_TARGET && targetType != TargetsUpdateUtilNew.BRANCH_OFFICE_TARGET) {
            return;
        }
        boolean customGroup = targetType == TargetsUpdateUtilNew.CUSTOM_GROUP_TARGET;
        JSONArray values = scopeRow.getJSONArray("rowValues");
        String table = customGroup ? "FilterToCustomGroupMap" : "FilterToRemoteOfficeMap";
        String column = customGroup ? "GROUP_RESOURCE_ID" : "BRANCH_OFFICE_ID";
        for (int k = 0; k < values.length(); k++) {
            Long scopeId = Long.valueOf(String.valueOf(values.getJSONObject(k).get("idValue")));
            // the scope row is repeated before each kind of target; it is recorded once
            if (filterDO.getRow(table, new Criteria(Column.getColumn(table, column), scopeId, 0)) == null) {
                Row map = new Row(table);
                map.set("FILTER_ID", filter.get("FILTER_ID"));
                map.set(column, scopeId);
                filterDO.addRow(map);
            }
        }
    }
}
