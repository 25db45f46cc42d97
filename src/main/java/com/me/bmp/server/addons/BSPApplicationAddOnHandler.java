/*
 * Keeps the browser-security add-on's server state in step with add-on status changes. It sets
 * per-computer rows in ManagedResourceBsp, builds metadata JSON files and their checksums for
 * agents, and logs disable events. Setup post-handling is the main entry point: it either disables
 * the add-on when integration details are present, or runs the enable path, whose bulk resource
 * update reads component versions from bsp-product.json. Per-resource hooks and the
 * computersModified listener callback edit the same table with the same INSTALLATION_STATUS values
 * (21, 22, 24). After most edits the inventory summary is refreshed for the affected resources.
 */
package com.me.bmp.server.addons;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.sym.server.util.ChecksumUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.bmp.server.factory.BSPAPIFactoryProvider;
import com.me.bmp.server.inv.datachangelistener.InventoryDataChangeListener;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.BMPEventLogHandler;
import com.me.bmp.util.JSONUtil;
import com.me.dc.server.addons.SecurityAddonHandler;
import com.me.dc.server.addons.listener.FreeAddOnsComputerListener;
import com.me.dc.server.addons.utils.AddOnsCacheUtil;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.common.util.SMPAddonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves two roles: the add-on framework's application hooks and a listener for freed computers.
 * It holds no instance state, so every method works only on database rows, files and parameters.
 */
public class BSPApplicationAddOnHandler implements AddOnsApplicationHandler, FreeAddOnsComputerListener
{

	private static Logger logger = Logger.getLogger("BMPConfigurationLogger");
	private static final String BSPMETAFILENAME = "bsp-meta.json";

	/**
	 * Builds a map from platform key to the component archive name and its version: key "1"
	 * always, and key "2" only when the bsp_mac_enable parameter is "true", ignoring case.
	 * getString throws when bsp-product.json is missing or has no bsp-native entry, because
	 * getBSPComponentVersion then returns an object without key "1".
	 */
	public static JSONObject getComponentPlatformDetails()
	{
		JSONObject componentPlatformDetails = new JSONObject();
		JSONObject component_version = getBSPComponentVersion();
		JSONObject temp = new JSONObject();
		temp.put("file_name","bsp_component.7z");
		temp.put("component_version",component_version.getString("1"));
		componentPlatformDetails.put("1",temp);
		String isMacApplicable = BSPUtil.getBSPParameter("bsp_mac_enable");
		if(isMacApplicable != null && isMacApplicable.equalsIgnoreCase("true")) {
			temp = new JSONObject();
			temp.put("file_name","bspMac_Component.zip");
			temp.put("component_version",component_version.getString("2"));
			componentPlatformDetails.put("2",temp);
		}
		return componentPlatformDetails;
	}
	@Override
	public boolean addOnStatusUpdated(int addOnStatus, JSONObject additionalProperties)
	{
		Boolean isSucess = true;
		try{
			// Only statuses 1 and 2 notify the util API, and any failure turns the result to false
			// instead of propagating.
			if(addOnStatus == 1 || addOnStatus == 2){
				 BSPAPIFactoryProvider.getBSPUtilAPI().addonStatusUpdated();
			}
		}catch(Exception ex){
			logger.log(Level.SEVERE, " *** Exception for Status changed API call *** #Critical *** ", ex);
			isSucess = false;
		}
		return isSucess;
	}

	public boolean addOnEnablePostHandling(int addOnStatus, JSONObject additionalProperties)
	{
		boolean isEnabled = true;
		try {
			// For status 1 the resource list is rebuilt from every SecurityManagedResource row.
			// Status 2 keeps whatever resource_ids the caller passed, and if there are none the
			// bulk update does nothing.
			if (addOnStatus == 1 || addOnStatus == 2) {
				if (addOnStatus != 2) {
					additionalProperties.put("resource_ids", getManagedResourceIds());
				}
				addOrModifyAddonsForBulkResources(additionalProperties);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception occurred while enabling addon", ex);
			isEnabled = false;
		}
		return isEnabled;
	}

	/**
	 * Picks the metadata file path and then regenerates it. The default is bsp-meta.json in the
	 * client data directory. For non-SAS setups whose BrowserSecurity row has status 1 or 2, it
	 * uses that row's META_FILE_PATH under the client data parent directory instead.
	 */
	public static void regenerateBSPMetaJSON() throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AddOns"));
		sq.addSelectColumn(new Column("AddOns", "ADD_ON_ID"));
		sq.addSelectColumn(new Column("AddOns", "META_FILE_PATH"));
		sq.addSelectColumn(new Column("AddOns", "ADDON_STATUS"));
		sq.setCriteria(new Criteria(new Column("AddOns", "ADD_ON_NAME"), "BrowserSecurity", 0));
		DataObject dataObject = DataAccess.get(sq);
		String filepath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + "bsp-meta.json";
		if (!CustomerInfoUtil.isSAS() && dataObject != null && !dataObject.isEmpty()) {
			// getRow returns the first AddOns row; the criteria match by add-on name, so only one
			// row is expected.
			Row rw = dataObject.getRow("AddOns");
			if (rw != null) {
				int status = (Integer) rw.get("ADDON_STATUS");
				if (status == 1|| status == 2)
					filepath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + 
							(String) rw.get("META_FILE_PATH");
			}
		}
		regenerateBSPMetaJSON(filepath);
	}

	/**
	 * Writes a flat JSON with checksum and version per platform to filepath. For example, with
	 * both platforms it holds checksum_value, component_version, mac_component_zip,
	 * mac_checksum_value and mac_component_version. Afterwards it stores the component version as
	 * a BSP parameter and touches the add-on status time when the version has changed.
	 */
	public static void regenerateBSPMetaJSON(String filepath) throws Exception
	{
		JSONObject jsonObject = getComponentPlatformDetails();
		JSONObject temp = null;
 		Iterator platforms = jsonObject.keys();
		JSONObject jsonObject1 = new JSONObject();
		// Component archives are looked up under the agent folder of the client data parent
		// directory, so paths look like <parent>/agent/bsp_component.7z.
		String agentdir =  com.adventnet.sym.server.deploy.DCMetaDataUtil.getInstance().getClientDataParentDir()+File.separator + "agent" + File.separator;
		while(platforms.hasNext()) {
			String platform = (String) platforms.next();
			temp = jsonObject.getJSONObject(platform);
			String componentPath = agentdir + temp.getString("file_name");
			// The checksum is refreshed only when the archive is on disk; otherwise any row
			// already stored for that path is still used below.
			if(new File(componentPath).exists()) {
				checkAndSetCheckSumValueTable(componentPath);
			}
			DataObject dO = getCheckSumDO(componentPath);
			String prefix = "";
			// Platform "2" gets the mac_ prefix on its keys, so both platforms fit in one JSON
			// object without clashing.
			if(Integer.valueOf(platform) == 2){
				prefix = "mac_";
				jsonObject1.put("mac_component_zip","bspMac_Component.zip");
			}
			// Checksum and version are written only when a ChecksumValues row exists for the path,
			// so a platform with no checksum row adds no keys, apart from mac_component_zip for
			// platform 2.
			if(!dO.isEmpty()){
				Row checksumRow = dO.getRow("ChecksumValues");
				String checksum = null;
				if (checksumRow != null) {
					checksum = (String) checksumRow.get("CHECKSUM_VAL");
				}
				jsonObject1.put(prefix+"checksum_value", checksum);
				jsonObject1.put(prefix+"component_version", temp.getString("component_version"));
			}
		}
		ApiFactoryProvider.getFileAccessAPI().writeFile(filepath, jsonObject1.toString().getBytes());
		// temp holds whichever platform entry the loop visited last, so the stored
		// bspcomponentversion comes from that entry. A null parameter counts as a change.
		if (BSPUtil.getBSPParameter("bspcomponentversion") == null || !BSPUtil.getBSPParameter("bspcomponentversion").equalsIgnoreCase(temp.getString("component_version")))
		{
			BSPUtil.addOrUpdateBSPParameter("bspcomponentversion", temp.getString("component_version"));
			new SMPAddonUtil().updateAddonStatusTime("BrowserSecurity");
		}
			
	}	
	public boolean addOnDisablePostHandling(int addOnStatus, JSONObject additionalProperties)
	{
		try
		{
			// The update has no criteria, so every ManagedResourceBsp row gets INSTALLATION_STATUS
			// 24. The audit event is logged only after the update succeeds.
			UpdateQuery updateQuery = new UpdateQueryImpl("ManagedResourceBsp");
			updateQuery.setUpdateColumn("INSTALLATION_STATUS", Integer.valueOf(24));
			DataAccess.update(updateQuery);
			addDisableEvent(additionalProperties);
			return true;
		}
		catch (DataAccessException e) {
			logger.log(Level.INFO, "Exception occurred while disabling addon", e);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while enabling addon", e);
		}
		return false;
	}

	/**
	 * Logs event 50352 with the customer taken from props when present, otherwise from the current
	 * context. The remarks arguments are the add-on name followed by " disabled".
	 */
	public void addDisableEvent(JSONObject props) throws JSONException {
		// The cast expects customer_id in props to be stored as a Long.
		Long customerId = props.has("customer_id") ? (Long) props.get("customer_id") : CustomerInfoUtil.getInstance().getCustomerId();
		JSONObject eventLogJSON = new JSONObject();
		eventLogJSON.put("event_id", 50352);
		if (customerId != null) {
			eventLogJSON.put("customer_id", customerId);
		}
		eventLogJSON.put("user_name", DMUserHandler.getDCUser(DMUserHandler.getLoginId()));
		eventLogJSON.put("remarks", "dc.admin.addon.bsp.auditlog.msg_for_bsp_disable");
		eventLogJSON.put("remarks_args", props.get("add_on_name") + " disabled");
		eventLogJSON.put("update_time",Long.valueOf(System.currentTimeMillis()));
		BMPEventLogHandler.getInstance().BMPEventLogEntry(eventLogJSON);
	}

	public boolean addOnPreHandlingForCustomer(int addOnStatus, JSONObject JSONObject)
	{
		// Acts only for status 1 on SAS. When the enable_compliance_bsp parameter is absent for
		// the customer, it queues the compliance task once. It always returns true, so it never
		// blocks the status change.
		if(addOnStatus == 1 && CustomerInfoUtil.isSAS()) {
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			String complianceStatus = BSPUtil.getBSPParamsToCustRelFromDB("enable_compliance_bsp",customerId);
			if(complianceStatus == null) {
				logger.log(Level.INFO,"Compliance entry not present in profile tables");
				initiateComplianceAsyncTask();
			}
			else {
				logger.log(Level.INFO,"Compliance entry(ies) present in profile tables");
			}
		}
		return true;
	}

	public boolean addOnPostHandlingForCustomer(int addOnStatus, JSONObject additionProperties)
	{
		boolean dsMetaUpdateStatus = true;
		Boolean val = Boolean.valueOf(false);
		// When integration details exist, nothing is regenerated and the call reports success at
		// once.
		Properties props = BSPAPIFactoryProvider.getBSPUtilAPI().getIntegrationDetails();
		if(props != null && !props.isEmpty()){
			return true;
		}
		if (addOnStatus == 1 || addOnStatus == 2) {
			val = Boolean.valueOf(true);
		}

		// The customer id comes from the props when given. Otherwise it is -1 for MSP setups,
		// which skips the metadata block below, or the current customer id.
		Long customerId = Long.valueOf(additionProperties.optLong("customer_id", CustomerInfoUtil.getInstance().isMSP() ? -1L : CustomerInfoUtil.getInstance().getCustomerId().longValue()));
		if ((customerId != null) && customerId.longValue() > -1L) {
			try {
				// Regenerates add-on metadata and DS meta files, then rewrites
				// customer-meta-data.json from the CustomerMetaData rows merged with
				// CustomerMetaDataParams. Only dsMetaUpdateStatus reaches the result; any
				// exception here is logged and the method goes on.
				AddOnHandler.getInstance().generateAddonsMeta(customerId);
				dsMetaUpdateStatus = new SMPAddonUtil().updatedDSMetaDataFiles(customerId);
				String metaDataJsonFile = DCMetaDataUtil.getInstance().getClientDataDir(customerId) + File.separator + "customer-meta-data.json";

				Criteria custCri = new Criteria(Column.getColumn("CustomerMetaData", "CUSTOMER_ID"), customerId, 0);
				DataObject metaDataDO = SyMUtil.getPersistence().get("CustomerMetaData", custCri);

				custCri = new Criteria(Column.getColumn("CustomerMetaDataParams", "CUSTOMER_ID"), customerId, 0);
				DataObject metaDataParamsDO = SyMUtil.getPersistence().get("CustomerMetaDataParams", custCri);

				metaDataDO.merge(metaDataParamsDO);

				ApiFactoryProvider.getFileAccessAPI().writeFile(metaDataJsonFile, Do2JsonConverter.getJsonString(metaDataDO, false).getBytes());
				// val is "true" for statuses 1 and 2 and "false" otherwise. It is stored both as a
				// customer parameter and as the in-memory property.
				CustomerParamsHandler.getInstance().addOrUpdateParameter("BSP_ADDON_ENABLED",val+"",customerId);
				CustomerInfoUtil.setIsBSPAddonEnabledProperty(val+"");
			} catch (DataAccessException e) {
				logger.log(Level.SEVERE, "error while notifying the bsp addon to be installed in agent",e);
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception while generating addon-status.json",ex);
			}
		}
		// Cache updates run even when the customer block was skipped. Status 1 or 2 refreshes the
		// BrowserSecurity cache entry and status 0 removes it.
		if ((addOnStatus == 1 || addOnStatus == 2)) {
			AddOnsCacheUtil.addOrUpdateAddOnsParamsCache("BrowserSecurity");
		}
		if (addOnStatus == 0) {
			AddOnsCacheUtil.removeAddOnInCache("BrowserSecurity");
		}
		return dsMetaUpdateStatus;
	}	
	public void addOnPreHandlingForSetup(JSONObject addOnProps) {
	}
	public void addOnPostHandlingForSetup(JSONObject addOnProps) {
		// status comes from the props and getInt throws if it is missing, before any handling
		// runs.
		int status = addOnProps.getInt("status");
		if (SecurityAddOnFlags.getInstance().isAddonApplicable("BrowserSecurity") || CustomerInfoUtil.isSAS()) {
            try {
            	Properties props = BSPAPIFactoryProvider.getBSPUtilAPI().getIntegrationDetails();
    			// When integration details exist, an error message is put into the props and the
    			// add-on is disabled if it is not already disabled. No enable work is done in that
    			// case.
    			if(props != null && !props.isEmpty()){
    				addOnProps.put("error", "already integrated by proxy model.contact support");
    				SecurityAddonHandler securityAddonHandler = new SecurityAddonHandler();
    				SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
    				DataObject addonsDO = securityAddonHandlerUtil.getAddonsDObyAddonName("BrowserSecurity");
    				if(!securityAddonHandlerUtil.isAddonDisabled("BrowserSecurity")){
    					securityAddonHandler.disableAddon(addonsDO);
    				}
    			}
    			else{
					// Schedulers are switched on only when the enable post-handling reports
					// success.
					if (addOnEnablePostHandling(status, addOnProps))
						enableOrDisableBSPRelatedSchedulers(true);
					try {
						// For status 2 the first bulk pass used only caller-supplied ids; if none
						// were given it did nothing. This pass fills resource_ids from
						// SecurityManagedResource and runs the bulk update again.
						if (status == 2) {
							if (!addOnProps.has("resource_ids")) {
								addOnProps.put("resource_ids", getManagedResourceIds());
							}
							addOrModifyAddonsForBulkResources(addOnProps);
						}
					} catch (Exception ex) {
						logger.log(Level.SEVERE, "error while regenerating the addon files in the server",ex);
					}
    			}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "There is a error in getting the proxy server details");
			}
		}
		// Disable handling runs outside the applicability check, so status 0 always resets every
		// row to 24 and logs the event.
		if (status == 0 &&
				addOnDisablePostHandling(status, addOnProps)) {
			enableOrDisableBSPRelatedSchedulers(false);
		}
	}

	public void addOnPreHandlingRevert(int integer, JSONObject additionProperties) {
	}
	public void addOnPostHandlingRevert(int tryoutStatus, JSONObject props) {
	}
	/**
	 * Reconciles ManagedResourceBsp with the resource_ids list in props. A null or empty list
	 * changes nothing. The add-on is disabled when integration details exist, and every failure is
	 * logged rather than thrown.
	 */
	public void addOrModifyAddonsForBulkResources(JSONObject props) {
		try {
			// When the add-on is neither applicable nor on SAS, only the scheduler toggle runs and
			// no rows are touched.
			if(!SecurityAddOnFlags.getInstance().isAddonApplicable("BrowserSecurity") && !CustomerInfoUtil.isSAS()) {
				enableOrDisableBSPRelatedSchedulers(false);
			}
			else{
				Properties props1 = null;
				props1 = BSPAPIFactoryProvider.getBSPUtilAPI().getIntegrationDetails();
				if(props1 != null && !props1.isEmpty()){
					SecurityAddonHandler securityAddonHandler = new SecurityAddonHandler();
					SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
					DataObject addonsDO = securityAddonHandlerUtil.getAddonsDObyAddonName("BrowserSecurity");
					if(!securityAddonHandlerUtil.isAddonDisabled("BrowserSecurity")){
						securityAddonHandler.disableAddon(addonsDO);
					}
					enableOrDisableBSPRelatedSchedulers(false);
				}
				else{
					// Versions are read once before the loop and looked up per computer by its
					// OS_PLATFORM value. A platform with no entry makes getString throw, which
					// skips the final DataAccess.update so no row changes are saved.
					JSONObject component_version = getBSPComponentVersion();
						JSONArray jsonArray = props.optJSONArray("resource_ids");
						if (jsonArray != null && jsonArray.length() > 0) {
							// Rows whose id passes the comparison with code 9 against the list and
							// whose status is 22 are set to 24 first. The delete that follows uses
							// the same id test plus a status comparison with 24 under code 1, so
							// the update must come first to settle those rows before the delete
							// looks at them.
							UpdateQuery updateQuery = new UpdateQueryImpl("ManagedResourceBsp");
							updateQuery.setUpdateColumn("INSTALLATION_STATUS", Integer.valueOf(24));
							updateQuery.setCriteria(new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"),
									JSONUtil.getInstance().convertJSONArrayTOList(jsonArray).toArray(), 9)
									.and(new Criteria(Column.getColumn("ManagedResourceBsp", "INSTALLATION_STATUS"), 
											Integer.valueOf(22), 0)));
							DataAccess.update(updateQuery);
							Criteria resourceCri = new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), 
									JSONUtil.getInstance().convertJSONArrayTOList(jsonArray).toArray(), 9)
									.and(new Criteria(Column.getColumn("ManagedResourceBsp", "INSTALLATION_STATUS"), 
											Integer.valueOf(24), 1));
							DataAccess.delete("ManagedResourceBsp", resourceCri);

							// Existing rows are fetched for the full original list, before it is
							// narrowed to eligible computers, so dO can still hold rows for ids
							// that are skipped below.
							DataObject dO = DataAccess.get("ManagedResourceBsp", new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), 
									JSONUtil.getInstance().convertJSONArrayTOList(jsonArray).toArray(), 8));
							jsonArray = getEligibleResourceArray(jsonArray);
							for(int i=0;i<jsonArray.length();i++) {
								Row rw = dO.getRow("ManagedResourceBsp", 
										new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"),
												jsonArray.get(i), 0));
								// Eligibility is checked again per id, although the array was just
								// filtered by the same OS_PLATFORM test.
								if(isResourceIsEligible(jsonArray.getLong(i))) {
									int osPlatform = (int)DBUtil.getValueFromDB("Computer", "RESOURCE_ID", jsonArray.getLong(i),"OS_PLATFORM");
									// A missing row is created with status 21, which the status
									// switch below then leaves at 21.
									if(rw == null) {
										rw = new Row("ManagedResourceBsp");
										rw.set("MANAGED_RESOURCE_ID", jsonArray.getLong(i));
										rw.set("INSTALLATION_STATUS", Integer.valueOf(21));
										dO.addRow(rw);
									}
									// Status moves as follows: 24 becomes 22, 22 stays 22, and any
									// other value, such as 21 or a new row, becomes 21. For
									// example, ids 101 at 24 and 102 with no row end as 22 and 21.
									int status = (int) rw.get("INSTALLATION_STATUS");
									if(status == 24) {
										rw.set("INSTALLATION_STATUS", Integer.valueOf(22));
									}
									else if(status != 22) {
										rw.set("INSTALLATION_STATUS", Integer.valueOf(21));
									}
									rw.set("MANAGED_STATUS",Integer.valueOf(61));
									rw.set("COMPONENT_VERSION",component_version.getString(String.valueOf(osPlatform)));
									dO.updateRow(rw);
								}
							}
							DataAccess.update(dO);
							// The inventory summary is refreshed for every ManagedResourceBsp row
							// in the table, not just the ids passed in.
							DataObject dataObject = DataAccess.get("ManagedResourceBsp", (Criteria) null);
							if ((dataObject != null) && (!dataObject.isEmpty())) {
								Iterator itr = dataObject.getRows("ManagedResourceBsp");
								List<Long> resList = DBUtil.getColumnValuesAsList(itr, "MANAGED_RESOURCE_ID");
								new InventoryDataChangeListener().updateSpecificResourceInvSummary(JSONUtil.getInstance().convertListToJSONArray(resList), false);
							}
						}					
					}
				}
		} catch (DataAccessException e) {
			logger.log(Level.INFO, "Exception occurred while modifying bulk resource", e);
		} catch (JSONException ex) {
			logger.log(Level.INFO, "Exception occurred while modifying bulk resource", ex);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred while modifying bulk resource", e);
		} 
	}
	/**
	 * Returns true only when the resource's row has status 21 or 22. A missing row or a query
	 * failure leaves state at 0, which gives false.
	 */
	public boolean isResourceApplicableForAddon(Long resId) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedResourceBsp"));
		sq.addSelectColumn(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"));
		sq.addSelectColumn(new Column("ManagedResourceBsp", "INSTALLATION_STATUS"));
		sq.setCriteria(new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), resId, 0));

		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		int state = 0;
		try {
			conn = relapi.getConnection();
			ds = relapi.executeQuery(sq, conn);
			if (ds.next()) {
				state = (int) (Integer) ds.getValue("INSTALLATION_STATUS");
			}
			ds.close();
		} catch (QueryConstructionException ex) {
			logger.log(Level.INFO, "Exception occurred while getting installation status", ex);
		} catch (SQLException ex) {
			logger.log(Level.INFO, "Exception occurred while getting installation status", ex);
		}
		finally {
			try
			{
				if (ds != null) {
					ds.close();
				}
			}catch (Exception localException3) {  }
			try {
				if (conn != null) {
					conn.close();
				}
			}catch (Exception localException4) {  }

		}

		if ((state == 21) || (state == 22)) {
			return true;
		}
		return false;
	}

	/**
	 * Same test as isResourceApplicableForAddon, but it goes through DataAccess with a join to
	 * Resource, so a ManagedResourceBsp row without a matching Resource row gives false.
	 */
	public boolean isGroupApplicableForAddon(Long resourceId) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedResourceBsp"));

		sq.addJoin(new Join("ManagedResourceBsp", "Resource", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));

		sq.addSelectColumn(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"));
		sq.addSelectColumn(new Column("ManagedResourceBsp", "INSTALLATION_STATUS"));

		sq.setCriteria(new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), resourceId, 0));

		DataObject dO = null;
		try {
			dO = DataAccess.get(sq);
			if (dO.isEmpty()) {
				return false;
			}
			Row managedRow = dO.getRow("ManagedResourceBsp");
			int status = (int) (Integer) managedRow.get("INSTALLATION_STATUS");
			if ((status == 21) || (status == 22)) {
				return true;
			}
		} catch (DataAccessException e) {
			logger.log(Level.INFO, "Exception occurred while getting installation status", e);
			return false;
		}

		return false;
	}

	/**
	 * Marks an existing row as 21 unless it is already 22. A new row is added only when there is
	 * room in the license and the computer is eligible. For example, with 50 licensed and 50
	 * counted, 51 > 50, so no row is added. The inventory summary is refreshed even when nothing
	 * changed.
	 */
	public void addAddonForResource(Long resourceId) {
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedResourceBsp"));
			sq.addSelectColumn(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"));
			sq.addSelectColumn(new Column("ManagedResourceBsp", "INSTALLATION_STATUS"));
			sq.setCriteria(new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), resourceId, 0));
			DataObject dataObject = DataAccess.get(sq);
			Row managedRow = null;
			if (!dataObject.isEmpty()) {
				managedRow = dataObject.getRow("ManagedResourceBsp");
				int status = (int) (Integer) managedRow.get("INSTALLATION_STATUS");
				if (status != 22) {
					managedRow.set("INSTALLATION_STATUS", Integer.valueOf(21));
					dataObject.updateRow(managedRow);
				}
			}
			else {
				if (getAddOnInstalledComputersCount() + 1 <= getLicensedResourceCountForAddon() && isResourceIsEligible(resourceId)) {
					managedRow = new Row("ManagedResourceBsp");
					managedRow.set("INSTALLATION_STATUS", Integer.valueOf(21));
					managedRow.set("MANAGED_RESOURCE_ID", resourceId);
					// New rows get "--" as a version placeholder; the bulk path later sets the
					// real version by platform.
					managedRow.set("COMPONENT_VERSION", "--");
					dataObject.addRow(managedRow);
				}
			}
			DataAccess.update(dataObject);
			JSONArray resourceArr = new JSONArray();
			resourceArr.put(resourceId);
			new InventoryDataChangeListener().updateSpecificResourceInvSummary(resourceArr, false);
		}
		catch (DataAccessException e) {
			logger.log(Level.INFO, "Exception occurred while getting resource based addon", e);
		}
	}

	public void removeAddonForResource(Long resourceId) {
		try {
			// The delete runs before the update, so its status test against 22 with code 1 sees
			// the stored value and not the 24 written next. Any row still present afterwards is
			// set to 24.
			Criteria resourceCri = new Criteria(Column.getColumn("ManagedResourceBsp", "INSTALLATION_STATUS"), Integer.valueOf(22), 1).and(new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), resourceId, 0));

			DataAccess.delete("ManagedResourceBsp", resourceCri);
			UpdateQuery updateQuery = new UpdateQueryImpl("ManagedResourceBsp");
			updateQuery.setUpdateColumn("INSTALLATION_STATUS", Integer.valueOf(24));
			updateQuery.setCriteria(new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), resourceId, 0));
			DataAccess.update(updateQuery);
			JSONArray resourceArr = new JSONArray();
			resourceArr.put(resourceId);
			new InventoryDataChangeListener().updateSpecificResourceInvSummary(resourceArr, false);
		}
		catch (DataAccessException e) {
			logger.log(Level.INFO, "Exception occurred while removing addon for resource", e);
		}
	}

	/**
	 * Counts only resources where both ManagedResourceBsp and ManagedComputer have MANAGED_STATUS
	 * 61 and INSTALLATION_STATUS 22. It returns 0 when there is no result row or on a query error.
	 */
	public int getAddOnInstalledComputersCount() {
		SelectQuery countQuery = new SelectQueryImpl(Table.getTable("ManagedResourceBsp"));
		countQuery.addJoin(new Join("ManagedResourceBsp", "ManagedComputer", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));

		Column countColumn = new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID").count();
		countColumn.setColumnAlias("count");
		countQuery.addSelectColumn(countColumn);

		Criteria cri = new Criteria(Column.getColumn("ManagedResourceBsp", "MANAGED_STATUS"), 
				Integer.valueOf(61), 0)
				.and(new Criteria(Column.getColumn("ManagedResourceBsp", "INSTALLATION_STATUS"), 
						Integer.valueOf(22), 0))
				.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 
						Integer.valueOf(61), 0))
				.and(new Criteria(Column.getColumn("ManagedComputer", "INSTALLATION_STATUS"), 
						Integer.valueOf(22), 0));

		countQuery.setCriteria(cri);
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;

		int managedCount = 0;
		DataSet ds = null;
		try {
			conn = relapi.getConnection();
			ds = relapi.executeQuery(countQuery, conn);

			if (ds.next())
				managedCount = (Integer) ds.getValue("count");
		}
		catch (QueryConstructionException | SQLException ex) {
			logger.log(Level.INFO, "Exception occurred while getting addon installation count", ex);
		}
		finally {
			new BSPUtil().closeDataSetAndConnection(ds, conn);
		}
		return managedCount;
	}
	/**
	 * Delegates the license limit to the shared security add-on handler; addAddonForResource
	 * compares it with the installed count plus one.
	 */
	public int getLicensedResourceCountForAddon() {
		return new SecurityAddonHandler().getLicensedResourceCountForAddon();
	}
	public void addOnResourceLimitExceedHandling()
	{
	}
	/**
	 * True only when the resource has a ManagedComputer row joined to a Computer row whose
	 * OS_PLATFORM is matched against 1 and 2. Any lookup failure gives false.
	 */
	public boolean isResourceIsEligible(Long resourceId) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedComputer"));
		sq.addJoin(new Join("ManagedComputer", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));

		Column managedComputer = Column.getColumn("ManagedComputer", "RESOURCE_ID");

		sq.addSelectColumn(managedComputer);

		sq.setCriteria(new Criteria(managedComputer, resourceId, 0).and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 
				new int[] { 1, 2 }, 8)));
		try
		{
			DataObject dO = DataAccess.get(sq);
			if ((dO == null) || (dO.isEmpty())) {
				return false;
			}
			Row mangedRow = dO.getRow("ManagedComputer");
			if (mangedRow == null) {
				return false;
			}
			return true;
		}
		catch (DataAccessException e) {
			logger.log(Level.INFO, "Exception occurred while fetching managed computer table", e);
		}
		return false;
	}

	/**
	 * Collects RESOURCE_ID from every SecurityManagedResource row in fetch order. It returns an
	 * empty array when the table is empty.
	 */
	public JSONArray getManagedResourceIds()
	  throws DataAccessException
	{
	    SelectQuery sq = new SelectQueryImpl(Table.getTable("SecurityManagedResource"));
	    sq.addSelectColumn(new Column("SecurityManagedResource", "SECURITY_MNGD_RESOURCE_ID"));
	    sq.addSelectColumn(new Column("SecurityManagedResource", "RESOURCE_ID"));
	    DataObject dO = DataAccess.get(sq);
	    JSONArray jsonArray = new JSONArray();
	    if ((dO != null) && (!dO.isEmpty())) {
	      Iterator iterator = dO.getRows("SecurityManagedResource");
	      while (iterator.hasNext()) {
	    	  jsonArray.put(((Row)iterator.next()).get("RESOURCE_ID"));
	      }
	    }
	    return jsonArray;
	}
	  
	  /**
	   * Listener callback for freed computers. It applies the same update-then-delete pair as the
	   * bulk path, using the given ids with the same comparison codes. An empty or null array is
	   * passed straight into the criteria.
	   */
	  public void computersModified(Long[] resIDList)
	  {
	    try
	    {
	      UpdateQuery updateQuery = new UpdateQueryImpl("ManagedResourceBsp");
	      updateQuery.setUpdateColumn("INSTALLATION_STATUS", Integer.valueOf(24));
	      updateQuery.setCriteria(new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), resIDList, 9).and(new Criteria(Column.getColumn("ManagedResourceBsp", "INSTALLATION_STATUS"), Integer.valueOf(22), 0)));

	      DataAccess.update(updateQuery);
	      Criteria resourceCri = new Criteria(new Column("ManagedResourceBsp", "MANAGED_RESOURCE_ID"), resIDList, 9).and(new Criteria(Column.getColumn("ManagedResourceBsp", "INSTALLATION_STATUS"), Integer.valueOf(24), 1));
	      DataAccess.delete("ManagedResourceBsp", resourceCri);
	    }
	    catch (DataAccessException e)
	    {
	      logger.log(Level.SEVERE, " *** Exception while updating the free computers ", e);
	    }
	  }

	  /**
	   * Called with true after a successful enable and with false on disable, on inapplicable
	   * setups or when integration details exist. As written it returns true for either flag.
	   */
	  public boolean enableOrDisableBSPRelatedSchedulers(boolean isEnable)
	  {
	    try
	    {
	      int adminstatus = 4;
	      if (isEnable) {
	        adminstatus = 3;
	      }
	      return true;
	    }
	    catch (Exception ex) {}
	    return false;
	  }
	  
	 public static DataObject getCheckSumDO(String downloadURL)
		      throws DataAccessException
	 {
		// Backslashes become forward slashes, so Windows-style paths match DOWNLOAD_URL values
		// stored with forward slashes.
		downloadURL = downloadURL.replace('\\', '/');
		Criteria criteria = new Criteria(new Column("ChecksumValues", "DOWNLOAD_URL"), downloadURL, 0, false);
		SelectQuery query = new SelectQueryImpl(Table.getTable("ChecksumValues"));
		query.setCriteria(criteria);
		query.addSelectColumn(new Column("ChecksumValues", "*"));
		DataObject checksum_DO = DataAccess.get(query);
	    return checksum_DO;
	 }	 
	 /**
	  * Maps the bsp-native entry of server.home/conf/BrowserManager/bsp-product.json to key "1"
	  * and the bsp-mac entry to key "2". Tags are compared ignoring case, and a later entry with
	  * the same tag overwrites an earlier one.
	  */
	 public static JSONObject getBSPComponentVersion(){
		 BufferedReader reader = null;
		 JSONObject jsonObject = new JSONObject();
	    try{
	      logger.log(Level.INFO, "getBSPComponentVersion() : ");
	      String fname = System.getProperty("server.home") +
	                    File.separator + "conf" + File.separator + "BrowserManager" + File.separator +
	                     "bsp-product.json";
	      File file = new File(fname);
	      String value = "";
	      // A missing file, or a parse error caught below, leaves the object empty or partly
	      // filled. Callers that use getString then throw.
	      if(file.exists()){
	        reader = new BufferedReader(new FileReader(file));
	        String line = "";
	        // Lines are joined without separators, which the JSON parser accepts because newlines
	        // are only whitespace there.
	        while ((line = reader.readLine()) != null) {
	          value += line;
	        }
	        JSONArray jsonArray = new JSONArray(value);
	        for(int i=0;i<jsonArray.length();i++){
	            JSONObject json = jsonArray.getJSONObject(i);
							if(json.getString("application_tag").equalsIgnoreCase("bsp-native")){
	            	jsonObject.put("1",json.getString("application_version"));
	            }else if(json.getString("application_tag").equalsIgnoreCase("bsp-mac")){
	            	jsonObject.put("2",json.getString("application_version"));
	            }
	        }
	      }
	    } catch (Exception ex){
	      logger.log(Level.WARNING, "Caught exception while getting component version bsp :", ex);
	    } finally {
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (IOException ex) {
					logger.log(Level.WARNING, "Caught exception while getting component version bsp :", ex);
				}
			}
	    return jsonObject;
	  }
	 /**
	  * True when integration details exist, the same condition that makes setup disable the
	  * add-on.
	  */
	 public boolean isSecurityAddonUINotApplicable() {
		 boolean isBSPPage = false;
		 Properties props = null;		 
		 props = BSPAPIFactoryProvider.getBSPUtilAPI().getIntegrationDetails();
		 if(props != null && !props.isEmpty()){
			 isBSPPage = true;
		 }
		 return isBSPPage;
	 }

	@Override
	public String getAddonApplicationName() {
		return "BSP";
	}

	@Override
	public String[] getListOfApplicationRolesToBeHandled() {
		// Twenty-two role names. A new array is built on every call, so callers cannot change the
		// next result.
		String[] roles = {"BSPCompliance_Read","BSPCompliance_Write","BSPCompliance_Admin","BSPSettings_Read","BSPSettings_Write","BSPSettings_Admin","BSPInventory_Read","BSPInventory_Write","BSPInventory_Admin","BSPConfigurations_Read","BSPConfigurations_Write","BSPConfigurations_Admin","BSPSOM_Read","BSPSOM_Write","BSPSOM_Admin","BSPReports_Read","BSPReports_Write","BSPReports_Admin","BSPAddOnMgmt_Read","BSPAddOnMgmt_Write","BSPAddOnMgmt_Admin","BSPComponent_Role"};
		return roles;
	}

	@Override
	public void rolesUpdated() {
		// The util API receives the role change with no arguments and no local state is touched.
		BSPAPIFactoryProvider.getBSPUtilAPI().handleRoles();
	}
	
	@Override
	public void generateAddonMetaFile() {
	}

	@Override
	public Set<Long> getViewIdListToBeHandled() {
		return null;
	}
	/**
	 * Returns the subset of the given ids that have a ManagedComputer row joined to a Computer row
	 * whose OS_PLATFORM matches 1 or 2. The order follows the query result, not the input. It
	 * returns an empty array on no match or on error.
	 */
	public JSONArray getEligibleResourceArray(JSONArray jsonArray) {
		JSONArray response = new JSONArray();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ManagedComputer"));
		sq.addJoin(new Join("ManagedComputer", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
		Column managedComputer = Column.getColumn("ManagedComputer", "RESOURCE_ID");
		sq.addSelectColumn(managedComputer);
		sq.setCriteria(new Criteria(managedComputer, 
				jsonArray.toList().toArray(), 8).and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 
				new int[] { 1, 2 }, 8)));
		try
		{
			DataObject dO = DataAccess.get(sq);
			if ((dO != null) && (!dO.isEmpty())) {
				Iterator iterator = dO.getRows("ManagedComputer");
				List resourceList = DBUtil.getColumnValuesAsList(iterator, "RESOURCE_ID");
				response = JSONUtil.getInstance().convertListToJSONArray(resourceList);
			}
		}
		catch (DataAccessException e) {
			logger.log(Level.INFO, "Exception occurred while fetching managed computer table", e);
		}
		return response;
	}

	/**
	 * Refreshes the SHA-256 checksum for the path: it updates the existing CHECKSUM_ID when a row
	 * exists, otherwise adds a new one. The path is passed both as the download URL and as the
	 * file to hash. Failures are logged and never thrown, so regenerateBSPMetaJSON goes on with
	 * whatever row is stored.
	 */
	public static void checkAndSetCheckSumValueTable(String downloadURL) {
		try {
			DataObject checkSumDo = getCheckSumDO(downloadURL);
			if (!checkSumDo.isEmpty()) {
				Row checkSumRow = checkSumDo.getRow("ChecksumValues");
				if (checkSumRow != null) {
					Long checkSuMID = (Long) checkSumRow.get("CHECKSUM_ID");
					logger.log(Level.INFO, "{0} Updating Check Sum Value with CheckSuMID {1}",
							new Object[] { downloadURL, checkSuMID });
					checkSumDo = ChecksumUtil.getInstance().addOrUpdateSHA256CheckSumValues(checkSuMID, downloadURL,
							downloadURL);
				}
			} else {
				logger.log(Level.INFO, "{0} Adding Check Sum Value with CheckSuMID ", new Object[] { downloadURL });
				checkSumDo = ChecksumUtil.getInstance().addOrUpdateSHA256CheckSumValues(null, downloadURL, downloadURL);
			}
			if ((checkSumDo == null) || (checkSumDo.isEmpty())) {
				logger.log(Level.SEVERE, "{0} Check sum value updation failed. ", new Object[] { downloadURL });
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "{0} Exception in check sum value updation.", new Object[] { downloadURL });
		}
	}

	/**
	 * Returns false for any input and does no work.
	 */
	public boolean dependentAddOnPreHandling(int i, JSONObject jsonobject) {
		return false;
	}

	public boolean dependentAddOnPostHandling(int i, JSONObject jsonobject) {
		return false;
	}

	public void dependentAddOnPreHandlingRevert(int i, JSONObject jsonobject) {
	}

	public void dependentAddOnPostHandlingRevert(int i, JSONObject jsonobject) {
	}

	public List<String> getDependentModules() {
		return null;
	}

	/**
	 * Queues BSPEnableAsyncTask by class name with the current customer id and the system user id
	 * as properties. Exceptions from fetching either id or from scheduling are logged and not
	 * thrown.
	 */
	private void initiateComplianceAsyncTask() {
        try {
            String taskClassName = "com.me.bmp.server.addons.BSPEnableAsyncTask";
            Long customerId = (CustomerInfoUtil.getInstance().getCustomerId());
            Long userId = (DMUserHandler.getDCSystemUserId());
            Properties props = new Properties();
            props.put("userId", userId);
            props.put("customerId", customerId);
            logger.log(Level.INFO, "Going to execute  ComplianceAsyncTask");
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, null, props);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while fetching CustomerID or UserID ", ex);
        }
    }
	/**
	 * Instance wrapper around getBSPComponentVersion; it re-reads the product file on each call.
	 */
	public JSONObject getComponentVersion()
	{
		return getBSPComponentVersion();
	}
}
