package com.me.bmp.server.sites;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.bmp.server.agent.notificationserver.NotificationHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Reacts to a change of a web domain group's members. The group's file and sites.json are
 * already rewritten when this runs; the devices whose applied profiles use the group, through a
 * URL rule or an excluded-sites list, are woken so that they fetch the new list now.
 */
public class GroupListenerHandler {

    private static Logger logger = Logger.getLogger("BMPInventoryLogger");

    private static GroupListenerHandler instance = null;

    public static synchronized GroupListenerHandler getInstance() {
        if (instance == null) {
            instance = new GroupListenerHandler();
        }
        return instance;
    }

    /**
     * Reads group_id. Failures are logged only: the group change itself is already saved.
     */
    public void invokeGroupUpdate(JSONObject groupDetails) {
        try {
            Long groupId = groupDetails.getLong("group_id");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
            sq.addJoin(new Join("RecentProfileForResource", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, 2));
            sq.addJoin(new Join("CfgDataToCollection", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, 2));
            // BSPRuleConfigRelation.CONFIG_DATA_ID holds the config data item id.
            sq.addJoin(new Join("ConfigDataItem", "BSPRuleConfigRelation", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ID"}, 1));
            sq.addJoin(new Join("BSPRuleConfigRelation", "BSPUrlRuleData", new String[]{"RULE_FILTER_ID"}, new String[]{"RULE_FILTER_ID"}, 1));
            sq.addJoin(new Join("ConfigDataItem", "ConfigSiteRel", new String[]{"CONFIG_DATA_ITEM_ID"}, new String[]{"CONFIG_DATA_ITEM_ID"}, 1));
            Criteria usesGroup = new Criteria(Column.getColumn("BSPUrlRuleData", "SITE_ID"), groupId, 0)
                    .or(new Criteria(Column.getColumn("ConfigSiteRel", "SITE_ID"), groupId, 0));
            sq.setCriteria(usesGroup.and(new Criteria(Column.getColumn("RecentProfileForResource", "MARKED_FOR_DELETE"), false, 0)));
            sq.addSelectColumn(Column.getColumn("RecentProfileForResource", "*"));
            DataObject dO = DataAccess.get(sq);
            List resources = new ArrayList(new HashSet(DBUtil.getColumnValuesAsList(dO.getRows("RecentProfileForResource"), "RESOURCE_ID")));
            if (!resources.isEmpty()) {
                Properties prop = new Properties();
                prop.put("resource_id", resources);
                prop.put("command", "profile");
                NotificationHandler.getInstance().sendNotification(prop);
            }
            logger.log(Level.INFO, "Web domain group {0} updated, devices notified: {1}", new Object[]{groupId, resources});
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while handling the web domain group update", ex);
        }
    }
}
