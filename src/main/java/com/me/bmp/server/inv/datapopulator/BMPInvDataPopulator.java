package com.me.bmp.server.inv.datapopulator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.me.bmp.server.command.BMPCommandRepository;
import com.me.bmp.server.inv.util.BMPInvMapper;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Builds inventory rows from agent data. For one scan, initializeDO loads the computer's stored
 * inventory rows into one DataObject; the populators find or add their rows in it, and
 * finalizedo deletes the stored rows of the reported tables that the scan no longer reported.
 * It also maps agent JSON to a row through a mapper class (populate) and keeps the per-computer
 * scan status in BSPInvClientScanStatus.
 */
public class BMPInvDataPopulator {

	private static BMPInvDataPopulator populator = null;
	private static final String[] ZONE_TABLES = {"IEActiveXZone", "IEMiscellaneousZone", "IEDownloadsZone", "IEUserAuthenticationZone", "IEScriptingZone", "IEDotNETFrameworkZone"};
	private Logger logger = Logger.getLogger("BMPInventoryLogger");

	private Long customerID = null;
	private Long resourceID = null;
	private Row userRow = null;
	private DataObject invDO = null;
	private Set<Row> reportedRows = Collections.newSetFromMap(new IdentityHashMap<Row, Boolean>());
	private Set<String> reportedTables = new LinkedHashSet<String>();

	public static BMPInvDataPopulator getInstance() {
		if (populator == null) {
			populator = new BMPInvDataPopulator();
		}
		return populator;
	}

	/**
	 * Takes the customer of the given resource; rows mapped by populate that have a CUSTOMER_ID
	 * column get it.
	 */
	public void setCustomerID(Long resourceID) throws Exception {
		this.customerID = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
	}

	public Long getCustomerID() {
		return customerID;
	}

	public Long getResourceID() {
		return resourceID;
	}

	/**
	 * The UsersInComputer id of the scan's user, a placeholder until the row is stored.
	 */
	public Object getComputerUserID() {
		return userRow == null ? null : userRow.get("COMPUTER_USER_ID");
	}

	public DataObject getDataObject() {
		return invDO;
	}

	/**
	 * Loads the computer's stored inventory rows. The ids of its browsers, plug-ins and extensions
	 * go into browserList, pluginList and extnList, so the summaries are recounted for the ones
	 * this scan drops as well.
	 */
	public void initializeDO(JSONObject jsonObject) throws Exception {
		resourceID = jsonObject.getLong("RESOURCE_ID");
		setCustomerID(resourceID);
		invDO = DataAccess.constructDataObject();
		reportedRows.clear();
		reportedTables.clear();
		userRow = null;
		String[] resourceTables = {"ResourceToBrowserRel", "ResourceToPluginRel", "ResourceToExtensions", "InvChromeContentRestrict", "InvChromePrivacyRestrict"};
		for (String table : resourceTables) {
			invDO.merge(DataAccess.get(table, new Criteria(Column.getColumn(table, "MANAGED_RESOURCE_ID"), resourceID, 0)));
		}
		for (String table : new String[]{"InstalledExtensionDetailsInResource", "InstalledExtensionPermissionsInResource"}) {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
			sq.addJoin(new Join(table, "ResourceToExtensions", new String[]{"RES_TO_EXTN_ID"}, new String[]{"RES_TO_EXTN_ID"}, Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn(table, "*"));
			sq.setCriteria(new Criteria(Column.getColumn("ResourceToExtensions", "MANAGED_RESOURCE_ID"), resourceID, 0));
			invDO.merge(DataAccess.get(sq));
		}
		jsonObject.put("browserList", DBUtil.getColumnValuesAsList(invDO.getRows("ResourceToBrowserRel"), "APPLICATION_ID"));
		jsonObject.put("pluginList", DBUtil.getColumnValuesAsList(invDO.getRows("ResourceToPluginRel"), "INSTALLED_PLUGIN_ID"));
		jsonObject.put("extnList", DBUtil.getColumnValuesAsList(invDO.getRows("ResourceToExtensions"), "EXTENSION_ID"));
	}

	/**
	 * Finds or adds the UsersInComputer row of the scan's user (UserName, "SYSTEM" when absent)
	 * and loads that user's stored IE zone rows.
	 */
	public void addOrUpdateUserDetails(JSONObject jsonObject) throws Exception {
		userRow = getOrAddCatalogRow("UsersInComputer", new String[]{"MANAGED_RESOURCE_ID", "USER_NAME"}, new Object[]{resourceID, jsonObject.optString("UserName", "SYSTEM")});
		userRow.set("LAST_SCAN_TIME", System.currentTimeMillis());
		invDO.updateRow(userRow);
		if (!(userRow.get("COMPUTER_USER_ID") instanceof UniqueValueHolder)) {
			for (String table : ZONE_TABLES) {
				invDO.merge(DataAccess.get(table, new Criteria(Column.getColumn(table, "COMPUTER_USER_ID"), userRow.get("COMPUTER_USER_ID"), 0)));
			}
		}
	}

	/**
	 * Marks a table whose rows the scan reports in full: finalizedo deletes its stored rows that
	 * getOrAddRow did not return.
	 */
	public void addReportedTable(String tableName) {
		reportedTables.add(tableName);
	}

	/**
	 * The scan's row of the table whose columns hold the given values; a new row holding them when
	 * there is none. The row counts as reported, so finalizedo keeps it.
	 */
	public Row getOrAddRow(String tableName, String[] columns, Object[] values) throws DataAccessException {
		Row row = findRow(tableName, columns, values);
		if (row == null) {
			row = new Row(tableName);
			for (int i = 0; i < columns.length; i++) {
				row.set(columns[i], values[i]);
			}
			invDO.addRow(row);
		}
		reportedRows.add(row);
		return row;
	}

	/**
	 * A catalog row (browser versions, plug-ins, ...) or a row kept across scans, with the given
	 * values: from this scan, else from the database, else a new row added to the scan. These rows
	 * are never deleted by finalizedo.
	 */
	public Row getOrAddCatalogRow(String tableName, String[] columns, Object[] values) throws DataAccessException {
		Row row = findRow(tableName, columns, values);
		if (row == null) {
			// A value that is the key of a row not yet stored cannot match a stored row.
			Criteria criteria = null;
			boolean storable = true;
			for (int i = 0; i < columns.length; i++) {
				storable &= !(values[i] instanceof UniqueValueHolder) || ((UniqueValueHolder) values[i]).getValue() != null;
				Criteria c = new Criteria(Column.getColumn(tableName, columns[i]), values[i] instanceof UniqueValueHolder ? ((UniqueValueHolder) values[i]).getValue() : values[i], 0);
				criteria = criteria == null ? c : criteria.and(c);
			}
			DataObject stored = storable ? DataAccess.get(tableName, criteria) : DataAccess.constructDataObject();
			row = stored.getRow(tableName);
			if (row != null) {
				invDO.merge(stored);
			} else {
				row = new Row(tableName);
				for (int i = 0; i < columns.length; i++) {
					row.set(columns[i], values[i]);
				}
				invDO.addRow(row);
			}
		}
		return row;
	}

	private Row findRow(String tableName, String[] columns, Object[] values) throws DataAccessException {
		Iterator rows = invDO.getRows(tableName);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			boolean match = true;
			for (int i = 0; i < columns.length && match; i++) {
				match = sameValue(row.get(columns[i]), values[i]);
			}
			if (match) {
				return row;
			}
		}
		return null;
	}

	private static boolean sameValue(Object a, Object b) {
		if (a == b) {
			return true;
		}
		a = a instanceof UniqueValueHolder ? ((UniqueValueHolder) a).getValue() : a;
		b = b instanceof UniqueValueHolder ? ((UniqueValueHolder) b).getValue() : b;
		if (a == null || b == null) {
			return false;
		}
		if (a instanceof Number && b instanceof Number) {
			return ((Number) a).longValue() == ((Number) b).longValue();
		}
		return a.equals(b);
	}

	/**
	 * The scan's rows. In every reported table, the stored rows the scan did not report are
	 * deleted.
	 */
	public DataObject finalizedo() throws DataAccessException {
		for (String table : reportedTables) {
			List<Row> stale = new ArrayList<Row>();
			Iterator rows = invDO.getRows(table);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				if (!reportedRows.contains(row)) {
					stale.add(row);
				}
			}
			for (Row row : stale) {
				invDO.deleteRow(row);
			}
		}
		return invDO;
	}

	/**
	 * Loads the mapper class by name and fills a row of its table from the data: data's "row" when
	 * it holds one, else a new row. A JSON null clears the column. A row whose table has a
	 * CUSTOMER_ID column left empty gets the populator's customer.
	 */
	public Row populate(String mapperClassName, JSONObject data) throws Exception {
		BMPInvMapper mapper = (BMPInvMapper) Class.forName(mapperClassName).newInstance();
		Row row = data.opt("row") instanceof Row ? (Row) data.get("row") : new Row(mapper.getTableName());
		for (Map.Entry<String, String> entry : mapper.getMapper().entrySet()) {
			if (data.has(entry.getKey())) {
				Object value = data.get(entry.getKey());
				row.set(entry.getValue(), value == JSONObject.NULL ? null : value);
			}
		}
		if (customerID != null && row.getColumns().contains("CUSTOMER_ID") && row.get("CUSTOMER_ID") == null) {
			row.set("CUSTOMER_ID", customerID);
		}
		return row;
	}

	/**
	 * A new, unsaved Binaries row of the given binary_type. The caller stores it with the rows that
	 * take its BINARY_ID.
	 */
	public Row constructBinariesRow(JSONObject json) {
		Row row = new Row("Binaries");
		row.set("BINARY_TYPE", json.getInt("binary_type"));
		Object customer = json.opt("customer_id");
		if (customer == null) {
			customer = customerID != null ? customerID : CustomerInfoUtil.getInstance().getCustomerId();
		}
		row.set("CUSTOMER_ID", customer);
		row.set("ADDED_TIME", System.currentTimeMillis());
		return row;
	}

	/**
	 * Stores a Sites row of the given site_type and puts its id into site_id.
	 */
	public void addNewSites(JSONObject json) throws DataAccessException {
		Row row = new Row("Sites");
		row.set("SITE_TYPE", json.getInt("site_type"));
		DataObject dataObject = DataAccess.constructDataObject();
		dataObject.addRow(row);
		DataAccess.add(dataObject);
		json.put("site_id", row.get("SITE_ID"));
	}

	public void updateInvStatus(Long resourceID, int scanStatus, String remarks) {
		List resourceList = new ArrayList();
		resourceList.add(resourceID);
		updateInvStatus(resourceList, scanStatus, remarks);
	}

	/**
	 * Sets the status and remarks of every managed computer of the customer.
	 */
	public void updateAllComputerInvStatus(int scanStatus, String remarks, Long customerID) {
		updateInvStatus(BMPCommandRepository.getInstance().getManagedResourceList(customerID), scanStatus, remarks);
	}

	private void updateInvStatus(List resourceList, int scanStatus, String remarks) {
		if (resourceList.isEmpty()) {
			return;
		}
		try {
			DataObject statusDO = DataAccess.get("BSPInvClientScanStatus", new Criteria(Column.getColumn("BSPInvClientScanStatus", "RESOURCE_ID"), resourceList.toArray(), 8));
			for (Object resource : new HashSet(resourceList)) {
				Row row = statusDO.getRow("BSPInvClientScanStatus", new Criteria(Column.getColumn("BSPInvClientScanStatus", "RESOURCE_ID"), resource, 0));
				if (row == null) {
					row = new Row("BSPInvClientScanStatus");
					row.set("RESOURCE_ID", resource);
					statusDO.addRow(row);
				}
				row.set("SCAN_STATUS", scanStatus);
				row.set("REMARKS", remarks);
				row.set("LAST_SCAN_TIME", System.currentTimeMillis());
				statusDO.updateRow(row);
			}
			DataAccess.update(statusDO);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while updating the inventory scan status of " + resourceList, ex);
		}
	}
}
