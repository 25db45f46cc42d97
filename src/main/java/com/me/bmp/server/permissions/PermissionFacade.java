package com.me.bmp.server.permissions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.constants.BMPProfileConstant;
import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the extension permission catalog (ExtensionPermissions, with its display name and danger
 * flag in ExtensionPermissionsExtn) against the permissions detected for the current customer's
 * extensions. Deprecated ids and ids from 59 up are never reported.
 */
public class PermissionFacade {

    /**
     * For each extension id (EXTENSION_ID) under "ids" that belongs to the current customer: its
     * name and the permissions detected for it.
     */
    public JSONArray getExtensionPermissions(HashMap<String, Object> request) throws Exception {
        JSONArray ids = (JSONArray) request.get("ids");
        JSONArray response = new JSONArray();
        if (ids == null || ids.isEmpty()) {
            return response;
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ExtensionDetails"));
        sq.addJoin(new Join("ExtensionDetails", "DetectedExtensionPermission", new String[]{"EXTENSION_GROUP_ID"}, new String[]{"EXTENSION_GROUP_ID"}, 1));
        sq.addSelectColumn(Column.getColumn("ExtensionDetails", "*"));
        sq.addSelectColumn(Column.getColumn("DetectedExtensionPermission", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("ExtensionDetails", "EXTENSION_ID"), JSONUtil.getInstance().convertLongJSONArrayTOList(ids).toArray(), 8)
                .and(new Criteria(Column.getColumn("ExtensionDetails", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0)));
        DataObject dO = DataAccess.get(sq);
        HashMap<Long, JSONObject> catalog = getPermissionCatalog(null);
        Iterator extensions = dO.getRows("ExtensionDetails");
        while (extensions.hasNext()) {
            Row extension = (Row) extensions.next();
            JSONArray permissions = new JSONArray();
            Iterator detected = dO.getRows("DetectedExtensionPermission", new Criteria(Column.getColumn("DetectedExtensionPermission", "EXTENSION_GROUP_ID"), extension.get("EXTENSION_GROUP_ID"), 0));
            while (detected.hasNext()) {
                JSONObject permission = catalog.get(((Row) detected.next()).getLong("EXTN_PERMISSIONS"));
                if (permission != null) {
                    permissions.put(permission);
                }
            }
            JSONObject extensionJSON = new JSONObject();
            extensionJSON.put("extension_id", extension.get("EXTENSION_ID"));
            extensionJSON.put("id", extension.get("ID"));
            extensionJSON.put("name", extension.get("NAME"));
            extensionJSON.put("permissions", permissions);
            response.put(extensionJSON);
        }
        return response;
    }

    /**
     * {"dangerous_permission": [{permission_id, permission, name, extension_ids}], "total_extensions": n}
     * over the dangerous permissions of the catalog and all extensions of the current customer.
     */
    public JSONObject getDangerousPermissions(JSONObject request) throws Exception {
        JSONObject response = new JSONObject();
        response.put("dangerous_permission", getPermissionsWithExtensions(request));
        response.put("total_extensions", DBUtil.getRecordActualCount("ExtensionDetails", "EXTENSION_ID",
                new Criteria(Column.getColumn("ExtensionDetails", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0)));
        return response;
    }

    /**
     * The number of the current customer's extensions holding each dangerous permission, or each
     * permission listed under permission_ids, most used first.
     */
    public JSONArray getDangerousExtensionsSummary(JSONObject request) throws Exception {
        List<JSONObject> summary = new ArrayList<JSONObject>();
        JSONArray permissions = getPermissionsWithExtensions(request);
        for (int i = 0; i < permissions.length(); i++) {
            JSONObject permission = permissions.getJSONObject(i);
            permission.put("extension_count", permission.getJSONArray("extension_ids").length());
            permission.remove("extension_ids");
            summary.add(permission);
        }
        summary.sort((a, b) -> b.getInt("extension_count") - a.getInt("extension_count"));
        return new JSONArray(summary);
    }

    private JSONArray getPermissionsWithExtensions(JSONObject request) throws Exception {
        JSONArray permissionIds = request.optJSONArray("permission_ids");
        Criteria permissionCriteria = (permissionIds == null)
                ? new Criteria(Column.getColumn("ExtensionPermissionsExtn", "IS_DANGEROUS"), true, 0)
                : new Criteria(Column.getColumn("ExtensionPermissions", "PERMISSIONS_ID"), JSONUtil.getInstance().convertLongJSONArrayTOList(permissionIds).toArray(), 8);
        HashMap<Long, JSONObject> catalog = getPermissionCatalog(permissionCriteria);
        JSONArray response = new JSONArray();
        if (catalog.isEmpty()) {
            return response;
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("DetectedExtensionPermission"));
        sq.addJoin(new Join("DetectedExtensionPermission", "ExtensionDetails", new String[]{"EXTENSION_GROUP_ID"}, new String[]{"EXTENSION_GROUP_ID"}, 2));
        sq.addSelectColumn(Column.getColumn("DetectedExtensionPermission", "*"));
        sq.addSelectColumn(Column.getColumn("ExtensionDetails", "EXTENSION_ID"));
        sq.addSelectColumn(Column.getColumn("ExtensionDetails", "EXTENSION_GROUP_ID"));
        sq.setCriteria(new Criteria(Column.getColumn("DetectedExtensionPermission", "EXTN_PERMISSIONS"), catalog.keySet().toArray(), 8)
                .and(new Criteria(Column.getColumn("ExtensionDetails", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0)));
        DataObject dO = DataAccess.get(sq);
        for (Long permissionId : catalog.keySet()) {
            Iterator groups = dO.getRows("DetectedExtensionPermission", new Criteria(Column.getColumn("DetectedExtensionPermission", "EXTN_PERMISSIONS"), permissionId, 0));
            List groupIds = DBUtil.getColumnValuesAsList(groups, "EXTENSION_GROUP_ID");
            HashSet extensionIds = new HashSet();
            if (!groupIds.isEmpty()) {
                Iterator extensions = dO.getRows("ExtensionDetails", new Criteria(Column.getColumn("ExtensionDetails", "EXTENSION_GROUP_ID"), groupIds.toArray(), 8));
                extensionIds.addAll(DBUtil.getColumnValuesAsList(extensions, "EXTENSION_ID"));
            }
            JSONObject permission = catalog.get(permissionId);
            permission.put("extension_ids", new JSONArray(extensionIds));
            response.put(permission);
        }
        return response;
    }

    /**
     * Catalog entries by id, each {permission_id, permission, name}; the criteria, when given,
     * narrows the catalog.
     */
    private HashMap<Long, JSONObject> getPermissionCatalog(Criteria criteria) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ExtensionPermissions"));
        sq.addJoin(new Join("ExtensionPermissions", "ExtensionPermissionsExtn", new String[]{"PERMISSIONS_ID"}, new String[]{"PERMISSIONS_ID"}, 2));
        sq.addSelectColumn(Column.getColumn("ExtensionPermissions", "*"));
        sq.addSelectColumn(Column.getColumn("ExtensionPermissionsExtn", "*"));
        Criteria supported = new Criteria(Column.getColumn("ExtensionPermissions", "PERMISSIONS_ID"), BMPProfileConstant.DEPRECATED_PERMISSION_IDS, 9)
                .and(new Criteria(Column.getColumn("ExtensionPermissions", "PERMISSIONS_ID"), 59, 7));
        sq.setCriteria(criteria == null ? supported : supported.and(criteria));
        DataObject dO = DataAccess.get(sq);
        HashMap<Long, JSONObject> catalog = new HashMap<Long, JSONObject>();
        Iterator rows = dO.getRows("ExtensionPermissions");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long permissionId = (Long) row.get("PERMISSIONS_ID");
            JSONObject permission = new JSONObject();
            permission.put("permission_id", permissionId);
            permission.put("permission", row.get("PERMISSIONS"));
            permission.put("name", I18N.getMsg("" + dO.getValue("ExtensionPermissionsExtn", "PERMISSIONS_NAME", new Criteria(Column.getColumn("ExtensionPermissionsExtn", "PERMISSIONS_ID"), permissionId, 0)), new Object[0]));
            catalog.put(permissionId, permission);
        }
        return catalog;
    }
}
