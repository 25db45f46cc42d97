package com.me.bmp.server.nativehosts;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.api.paging.PagingUtil;
import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native messaging hosts: the names of the local programs that browser extensions may talk to,
 * kept per customer (NativeMessagingHosts), and the allow or block list an add-on management
 * payload makes of them (NativeMessagingConfigRel, NativeMessagingIdRel).
 */
public class NativeHostsHandler {

    /**
     * Lower case letters, digits and underscores in dot separated parts, as browsers accept host
     * names; "*" stands for every host.
     */
    private static final Pattern HOST_NAME_PATTERN = Pattern.compile("\\*|[a-z0-9_]+(\\.[a-z0-9_]+)*");

    /**
     * Adds the names under NATIVE_HOSTS that the customer does not have yet and returns all of
     * them under native_hosts. A name browsers do not accept rejects the whole request.
     */
    public JSONObject addNativeHost(JSONObject request) throws Exception {
        JSONArray names = request.getJSONArray("NATIVE_HOSTS");
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        List<String> hostNames = new ArrayList<String>();
        for (int i = 0; i < names.length(); i++) {
            String name = names.getString(i).trim();
            if (!HOST_NAME_PATTERN.matcher(name).matches()) {
                throw new APIException("BSP_COM0001");
            }
            if (!hostNames.contains(name)) {
                hostNames.add(name);
            }
        }
        Criteria customerCri = new Criteria(Column.getColumn("NativeMessagingHosts", "CUSTOMER_ID"), customerId, 0);
        DataObject dO = DataAccess.get("NativeMessagingHosts", customerCri.and(new Criteria(Column.getColumn("NativeMessagingHosts", "NAME"), hostNames.toArray(), 8)));
        for (String name : hostNames) {
            if (dO.getRow("NativeMessagingHosts", new Criteria(Column.getColumn("NativeMessagingHosts", "NAME"), name, 0)) == null) {
                Row hostRow = new Row("NativeMessagingHosts");
                hostRow.set("NAME", name);
                hostRow.set("CUSTOMER_ID", customerId);
                hostRow.set("ADDED_TIME", System.currentTimeMillis());
                dO.addRow(hostRow);
            }
        }
        DataAccess.update(dO);
        JSONObject response = new JSONObject();
        response.put("native_hosts", getNativeHostdetails(DBUtil.getColumnValuesAsList(dO.getRows("NativeMessagingHosts"), "ID")));
        return response;
    }

    /**
     * The customer's hosts a page at a time, sorted by name and filtered by "search".
     */
    public JSONObject getNativeMessagingHosts(JSONObject request) throws Exception {
        PagingUtil pagingUtil = BSPAPIUtil.getNewInstance().getPagingParams(request);
        JSONObject response = new JSONObject();
        Criteria cr = new Criteria(Column.getColumn("NativeMessagingHosts", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0);
        if (request.has("search") && !request.getString("search").isEmpty()) {
            cr = cr.and(new Criteria(Column.getColumn("NativeMessagingHosts", "NAME"), request.getString("search"), 10, false));
        }
        int count = DBUtil.getRecordActualCount("NativeMessagingHosts", "ID", cr);
        if (count != 0) {
            response.put("paging", pagingUtil.getPagingJSON(count));
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("NativeMessagingHosts"));
        sq.addSelectColumn(Column.getColumn("NativeMessagingHosts", "*"));
        sq.setCriteria(cr);
        sq.setRange(new Range(pagingUtil.getStartIndex(), pagingUtil.getLimit()));
        sq.addSortColumn(new SortColumn("NativeMessagingHosts", "NAME", true));
        response.put("native_hosts", toJSON(DataAccess.get(sq).getRows("NativeMessagingHosts")));
        return response;
    }

    /**
     * {"id", "Name"} of each host id in the list, sorted by name.
     */
    public JSONArray getNativeHostdetails(List nativeHostIds) throws Exception {
        if (nativeHostIds == null || nativeHostIds.isEmpty()) {
            return new JSONArray();
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("NativeMessagingHosts"));
        sq.addSelectColumn(Column.getColumn("NativeMessagingHosts", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("NativeMessagingHosts", "ID"), nativeHostIds.toArray(), 8));
        sq.addSortColumn(new SortColumn("NativeMessagingHosts", "NAME", true));
        return toJSON(DataAccess.get(sq).getRows("NativeMessagingHosts"));
    }

    /**
     * Stages the native messaging part of an add-on management payload on its DataObject:
     * NATIVE_HOSTS {NATIVE_PERMISSION: 1 allow list, 0 block list; NATIVE_HOST_IDS: [...]}. A
     * payload without NATIVE_HOSTS keeps no native messaging settings.
     */
    public void addNativeHostPolicy(JSONObject requestJSON) throws Exception {
        DataObject dataItemObject = (DataObject) requestJSON.get("data_object");
        Object configDataItemId = requestJSON.get("CONFIG_DATA_ITEM_ID");
        Criteria itemCri = new Criteria(Column.getColumn("NativeMessagingIdRel", "CONFIG_DATA_ITEM_ID"), configDataItemId, 0);
        Criteria configCri = new Criteria(Column.getColumn("NativeMessagingConfigRel", "CONFIG_DATA_ITEM_ID"), configDataItemId, 0);
        // A stored item's settings are merged in, so that they are updated rather than added twice.
        if (!requestJSON.optBoolean("newAddMore", false)) {
            dataItemObject.merge(DataAccess.get("NativeMessagingConfigRel", configCri));
            dataItemObject.merge(DataAccess.get("NativeMessagingIdRel", itemCri));
        }
        JSONObject nativeHosts = requestJSON.optJSONObject("NATIVE_HOSTS");
        if (nativeHosts == null) {
            dataItemObject.deleteRows("NativeMessagingIdRel", itemCri);
            dataItemObject.deleteRows("NativeMessagingConfigRel", configCri);
            return;
        }
        JSONArray ids = nativeHosts.optJSONArray("NATIVE_HOST_IDS");
        List hostIds = JSONUtil.convertLongJSONArrayTOList(ids == null ? new JSONArray() : ids);
        if (!hostIds.isEmpty() && DBUtil.getRecordActualCount("NativeMessagingHosts", "ID", new Criteria(Column.getColumn("NativeMessagingHosts", "ID"), hostIds.toArray(), 8)
                .and(new Criteria(Column.getColumn("NativeMessagingHosts", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0))) != new HashSet(hostIds).size()) {
            throw new APIException("BSP_COM0002");
        }
        Row configRow = dataItemObject.getRow("NativeMessagingConfigRel", configCri);
        if (configRow == null) {
            configRow = new Row("NativeMessagingConfigRel");
            configRow.set("CONFIG_DATA_ITEM_ID", configDataItemId);
            configRow.set("NATIVE_MESSAGING_PERMISSION", nativeHosts.getInt("NATIVE_PERMISSION"));
            dataItemObject.addRow(configRow);
        } else {
            configRow.set("NATIVE_MESSAGING_PERMISSION", nativeHosts.getInt("NATIVE_PERMISSION"));
            dataItemObject.updateRow(configRow);
        }
        dataItemObject.deleteRows("NativeMessagingIdRel", itemCri.and(new Criteria(Column.getColumn("NativeMessagingIdRel", "ID"), hostIds.toArray(), 9)));
        Iterator itr = hostIds.iterator();
        while (itr.hasNext()) {
            Object hostId = itr.next();
            if (dataItemObject.getRow("NativeMessagingIdRel", itemCri.and(new Criteria(Column.getColumn("NativeMessagingIdRel", "ID"), hostId, 0))) == null) {
                Row idRow = new Row("NativeMessagingIdRel");
                idRow.set("CONFIG_DATA_ITEM_ID", configDataItemId);
                idRow.set("ID", hostId);
                dataItemObject.addRow(idRow);
            }
        }
    }

    private JSONArray toJSON(Iterator hostRows) {
        JSONArray hosts = new JSONArray();
        while (hostRows.hasNext()) {
            Row hostRow = (Row) hostRows.next();
            JSONObject host = new JSONObject();
            host.put("id", hostRow.get("ID"));
            host.put("Name", hostRow.get("NAME"));
            hosts.put(host);
        }
        return hosts;
    }
}
