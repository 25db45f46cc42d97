// Stands in for the host's custom group membership: members are added to and removed from CustomGroupMemberRel,
// and each registered listener is told.
package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomGroupUtil extends com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil {

    private static final Logger LOGGER = Logger.getLogger("CustomGroupLogger");
    private static final List<CustomGroupListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void addCustomGroupListener(CustomGroupListener listener) {
        LISTENERS.add(listener);
    }

    public static List<CustomGroupListener> getCustomGroupListeners() {
        return new ArrayList<>(LISTENERS);
    }

    /** Adds and removes members of a group, then tells the listeners which members came and went. */
    public static void updateMembers(Long groupId, List<Long> added, List<Long> removed) throws Exception {
        DataObject dobj = DataAccess.get("CustomGroupMemberRel", new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupId, 0));
        JSONArray newlyAdded = new JSONArray();
        JSONArray gone = new JSONArray();
        for (Long member : added) {
            if (dobj.getRow("CustomGroupMemberRel", new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), member, 0)) == null) {
                Row row = new Row("CustomGroupMemberRel");
                row.set("GROUP_RESOURCE_ID", groupId);
                row.set("MEMBER_RESOURCE_ID", member);
                dobj.addRow(row);
                newlyAdded.put(member);
            }
        }
        for (Long member : removed) {
            Row row = dobj.getRow("CustomGroupMemberRel", new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), member, 0));
            if (row != null) {
                dobj.deleteRow(row);
                gone.put(member);
            }
        }
        DataAccess.update(dobj);
        JSONObject event = new JSONObject().put("customGroupID", groupId)
                .put("cgProperties", new JSONObject().put("newlyAddedResources", newlyAdded).put("removedResources", gone));
        for (CustomGroupListener listener : LISTENERS) {
            try {
                listener.customGroupMembersChanged(event);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Custom group listener failed", e);
            }
        }
    }
}
