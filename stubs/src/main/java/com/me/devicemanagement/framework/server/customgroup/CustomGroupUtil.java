// Stands in for the host's custom group helpers: the groups a set of groups reaches through nested membership.
package com.me.devicemanagement.framework.server.customgroup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CustomGroupUtil {

    public static List getAllMappedCGIds(Object groupId) throws Exception {
        return getAllMappedCGIds(groupId instanceof List ? (List) groupId : java.util.Collections.singletonList(groupId));
    }

    /** The given groups and every custom group that is a member of one of them, at any depth. */
    public static List getAllMappedCGIds(List groupIds) throws Exception {
        Set<Object> all = new LinkedHashSet<>(groupIds);
        List<Object> frontier = new ArrayList<>(groupIds);
        while (!frontier.isEmpty()) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
            sq.addJoin(new Join("CustomGroupMemberRel", "CustomGroup", new String[] { "MEMBER_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
            sq.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
            sq.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), frontier.toArray(), 8));
            frontier = new ArrayList<>();
            for (Object member : DBUtil.getColumnValuesAsList(DataAccess.get(sq).getRows("CustomGroupMemberRel"), "MEMBER_RESOURCE_ID")) {
                if (all.add(member)) {
                    frontier.add(member);
                }
            }
        }
        return new ArrayList<>(all);
    }
}
