// Stands in for the host's target resolution: the computers that target filters reach, and which of them are managed.
package com.adventnet.sym.server.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TargetsUpdateUtilNew {

    /** Target types of a target selection row. */
    static final int BRANCH_OFFICE_TARGET = 2;
    static final int CUSTOM_GROUP_TARGET = 3;
    static final int DOMAIN_TARGET = 4;
    static final int COMPUTER_TARGET = 8;
    static final int DYNAMIC_GROUP_TARGET = 15;
    /** Filter classes of a filter component: what its values name. */
    public static final int DOMAIN_CLASS = 4;
    static final int COMPUTER_CLASS = 8;
    static final int CUSTOM_GROUP_CLASS = 16;
    static final int BRANCH_OFFICE_CLASS = 25;

    static int getFilterClass(int targetType) {
        switch (targetType) {
            case CUSTOM_GROUP_TARGET:
            case DYNAMIC_GROUP_TARGET:
                return CUSTOM_GROUP_CLASS;
            case BRANCH_OFFICE_TARGET:
                return BRANCH_OFFICE_CLASS;
            case COMPUTER_TARGET:
                return COMPUTER_CLASS;
            default:
                return DOMAIN_CLASS;
        }
    }

    /**
     * The resources of the given type (and customer, and platform when 1 or 2) that the filters in the DataObject
     * reach. An expression reaches the resources every one of its components names; a filter reaches what its
     * include expressions (type 0) reach less what its exclude expressions (type 1) reach.
     */
    public static List getTargetResourceIdList(DataObject filterDO, int resourceType, Long customerId, int platformType) throws Exception {
        Set<Long> reached = new LinkedHashSet<>();
        Iterator filters = filterDO.getRows("Filter");
        while (filters.hasNext()) {
            Set<Long> include = new LinkedHashSet<>();
            Set<Long> exclude = new LinkedHashSet<>();
            Iterator expressions = filterDO.getRows("FilterExpression", (Row) filters.next());
            while (expressions.hasNext()) {
                Row expression = (Row) expressions.next();
                Set<Long> matched = null;
                Iterator components = filterDO.getRows("FilterComponentExpr", expression);
                while (components.hasNext()) {
                    Row component = (Row) components.next();
                    List<String> values = DBUtil.getColumnValuesAsList(filterDO.getRows("FilterComponentValue", component), "ID");
                    Set<Long> named = resolve((Integer) component.get("FILTER_CLASS_ID"), values);
                    if (matched == null) {
                        matched = named;
                    } else {
                        matched.retainAll(named);
                    }
                }
                if (matched != null) {
                    (Integer.valueOf(1).equals(expression.get("FILTER_EXPRESSION_TYPE")) ? exclude : include).addAll(matched);
                }
            }
            include.removeAll(exclude);
            reached.addAll(include);
        }
        if (reached.isEmpty()) {
            return new ArrayList();
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), reached.toArray(), 8)
                .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), resourceType, 0));
        if (customerId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0));
        }
        if (platformType > 0) {
            criteria = criteria.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformType, 0));
        }
        query.setCriteria(criteria);
        return DBUtil.getColumnValuesAsList(DataAccess.get(query).getRows("Resource"), "RESOURCE_ID");
    }

    /** The resources a component's values name: domains' computers, computers, groups' members or branch members. */
    private static Set<Long> resolve(Integer filterClass, List<String> values) throws Exception {
        Set<Long> resources = new LinkedHashSet<>();
        if (values.isEmpty()) {
            return resources;
        }
        if (filterClass == DOMAIN_CLASS) {
            Criteria criteria = null;
            for (String domain : values) {
                Criteria c = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, 0, false);
                criteria = criteria == null ? c : criteria.or(c);
            }
            resources.addAll(DBUtil.getColumnValuesAsList(DataAccess.get("Resource", criteria).getRows("Resource"), "RESOURCE_ID"));
            return resources;
        }
        List<Long> ids = new ArrayList<>();
        for (String value : values) {
            ids.add(Long.valueOf(value));
        }
        if (filterClass == CUSTOM_GROUP_CLASS) {
            Criteria c = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), CustomGroupUtil.getAllMappedCGIds(ids).toArray(), 8);
            resources.addAll(DBUtil.getColumnValuesAsList(DataAccess.get("CustomGroupMemberRel", c).getRows("CustomGroupMemberRel"), "MEMBER_RESOURCE_ID"));
        } else if (filterClass == BRANCH_OFFICE_CLASS) {
            Criteria c = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), ids.toArray(), 8);
            resources.addAll(DBUtil.getColumnValuesAsList(DataAccess.get("BranchMemberResourceRel", c).getRows("BranchMemberResourceRel"), "RESOURCE_ID"));
        } else {
            resources.addAll(ids);
        }
        return resources;
    }

    /** Those of the resources that are managed computers (ManagedComputer status 61). */
    public static List filterResourceIdsWithManagedComputers(List resourceIds) throws Exception {
        if (resourceIds.isEmpty()) {
            return new ArrayList();
        }
        Criteria c = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceIds.toArray(), 8)
                .and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0));
        return DBUtil.getColumnValuesAsList(DataAccess.get("ManagedComputer", c).getRows("ManagedComputer"), "RESOURCE_ID");
    }
}
