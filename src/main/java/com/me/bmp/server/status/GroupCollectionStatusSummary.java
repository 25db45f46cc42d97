package com.me.bmp.server.status;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The status of a collection on a group, summed up from the statuses of the collection on the
 * group's member devices (CollnToResources) into the group's GroupToProfileHistory row.
 */
public class GroupCollectionStatusSummary {

    private static Logger logger = Logger.getLogger("BMPProfileConfigLogger");
    private static GroupCollectionStatusSummary summary = null;

    public static GroupCollectionStatusSummary getInstance() {
        if (summary == null) {
            summary = new GroupCollectionStatusSummary();
        }
        return summary;
    }

    /**
     * For each group: 2 when no member has the collection yet, 6 when every member applied it, 7
     * when every member failed, 11 when some applied and some failed, and 3 while any member is
     * still pending. The status goes into the group's history row of the collection.
     */
    public void updateGroupCollectionStatusSummary(List groupList, Long collectionID) {
        try {
            if (groupList == null || groupList.isEmpty() || collectionID == null) {
                return;
            }
            Criteria historyCriteria = new Criteria(Column.getColumn("GroupToProfileHistory", "GROUP_ID"), groupList.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("GroupToProfileHistory", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL));
            DataObject historyDO = DataAccess.get("GroupToProfileHistory", historyCriteria);
            Iterator historyRows = historyDO.getRows("GroupToProfileHistory");
            while (historyRows.hasNext()) {
                Row historyRow = (Row) historyRows.next();
                List<Integer> statuses = getMemberStatuses((Long) historyRow.get("GROUP_ID"), collectionID);
                int applied = 0, failed = 0;
                for (Integer status : statuses) {
                    applied += status == 6 ? 1 : 0;
                    failed += status == 7 ? 1 : 0;
                }
                int groupStatus;
                if (statuses.isEmpty()) {
                    groupStatus = 2;
                } else if (applied == statuses.size()) {
                    groupStatus = 6;
                } else if (failed == statuses.size()) {
                    groupStatus = 7;
                } else if (applied + failed == statuses.size()) {
                    groupStatus = 11;
                } else {
                    groupStatus = 3;
                }
                historyRow.set("COLLECTION_STATUS", groupStatus);
                historyDO.updateRow(historyRow);
            }
            DataAccess.update(historyDO);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in updateGroupCollectionStatusSummary", ex);
        }
    }

    /** The collection's statuses on the members of the group and of the groups inside it. */
    private List<Integer> getMemberStatuses(Long groupID, Long collectionID) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        query.addJoin(new Join("CustomGroupMemberRel", "CollnToResources", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CollnToResources", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("CollnToResources", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("CollnToResources", "STATUS"));
        query.setCriteria(new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), CustomGroupUtil.getAllMappedCGIds(new ArrayList(Arrays.asList(groupID))).toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL)));
        return DBUtil.getColumnValuesAsList(DataAccess.get(query).getRows("CollnToResources"), "STATUS");
    }
}
