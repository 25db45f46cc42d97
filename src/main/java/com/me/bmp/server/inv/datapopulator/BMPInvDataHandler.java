/*
 * Takes browser inventory JSON from an agent, runs each section through populator classes loaded
 * by reflection, and saves the result to the database under a shared lock. updateInventoryData
 * holds BSP_INVENTORY_LOCK while it works. It opens a transaction and stores one
 * BMPInvDataPopulator in the JSON as "populatorObj". It then passes the "BrowserInventory" and
 * "Inetcpl" sections through getInvCompatibleJSONObject and bmpInventoryDataPopulator. The
 * finalized DataObject is written, the id lists are merged for the summary handlers, and a scan
 * status bitmask (512 for browsers, 1024 for Inetcpl) is recorded with a localized remark.
 */
package com.me.bmp.server.inv.datapopulator;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.bmp.server.compliance.ComplianceDataPopulator;
import com.me.bmp.server.inv.datachangelistener.InventorySummaryHandler;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class BMPInvDataHandler
{

		/**
		 * Section keys that select a populator; any other key in a section, such as RESOURCE_ID or
		 * UserName, is skipped by bmpInventoryDataPopulator.
		 */
		private final String browser_details="Browser";
		private final String plugin_details="Plugins";
		private final String domain_details="Domains";
		private final String zone_settings="Security";
		private final String extensions="Extensions";
		private final String chrome_settings="ChromeSettings";
		private final String default_settings="DefaultBrowser";

		/**
		 * Loaded with Class.forName and cast to BMPInventory; a class that cannot be found,
		 * instantiated or cast makes the whole section return false.
		 */
		private final String browser_details_impl="com.me.bmp.server.inv.datapopulatorimpl.BrowserDetailsBMPInvImpl";
		private final String plugin_details_impl="com.me.bmp.server.inv.datapopulatorimpl.PluginDetailsBMPImpl";
		private final String ie_settings_active_x="com.me.bmp.server.inv.datapopulatorimpl.ZoneDetailsBMPImpl";
		private final String extension_details="com.me.bmp.server.inv.datapopulatorimpl.ExtensionDetailsImpl";
		private final String chrome_settings_impl = "com.me.bmp.server.inv.datapopulatorimpl.ChromeSettingsImpl";
		private final String default_settings_impl = "com.me.bmp.server.inv.datapopulatorimpl.DefaultSettingsImpl";
		
		private final HashMap<String, String> instiantiateInventoryImpl = new HashMap<String, String >();
		
		private Logger logger=null;

		/**
		 * Every updateInventoryData call runs its work through FairLockInvocationHandler with this
		 * same key.
		 */
		public static final Integer BSP_INVENTORY_LOCK = new Integer(1);
		
		public BMPInvDataHandler() {
			instiantiateInventoryImpl.put(browser_details, browser_details_impl);
			instiantiateInventoryImpl.put(plugin_details, plugin_details_impl);
			instiantiateInventoryImpl.put(zone_settings, ie_settings_active_x);
			instiantiateInventoryImpl.put(extensions, extension_details);
			instiantiateInventoryImpl.put(chrome_settings, chrome_settings_impl);
			instiantiateInventoryImpl.put(default_settings, default_settings_impl);
			logger = Logger.getLogger("BMPInventoryLogger");
		}

		/**
		 * Creates a fresh populator for each mapped key. It hands over a new JSONObject holding
		 * the section's RESOURCE_ID, UserName and populatorObj, with the key's value as
		 * response_data. It returns false at the first populator that fails, or when any exception
		 * is logged, for example a missing RESOURCE_ID. A section with no mapped keys returns
		 * true.
		 */
		public boolean bmpInventoryDataPopulator(JSONObject data) {
			try {
				Iterator iter = data.keys();
					while (iter.hasNext()) {
					String key = (String)iter.next();
					String className = instiantiateInventoryImpl.get(key);
					if(className!=null){
						Object invData = data.get(key);
						BMPInventory bmpInvDataPopulator = (BMPInventory)Class.forName(className).newInstance();
						JSONObject invPopulationData = new JSONObject();
						invPopulationData.put("RESOURCE_ID", data.getLong("RESOURCE_ID"));
						invPopulationData.put("UserName", data.getString("UserName"));
						invPopulationData.put("response_data", invData);
						invPopulationData.put("populatorObj",data.get("populatorObj"));
						BMPInvdetails inventoryObject = new BMPInvdetails(invPopulationData);
						if (!bmpInvDataPopulator.populateInventoryData(inventoryObject)) {
							return false;
						}
					}
				}
			}
			catch (Exception exp) {
				logger.log(Level.INFO, "Exception occurred while handling inventory data.. ", exp);
				return false;
			}
			return true;
		}
		public void updateInventoryData(JSONObject jsonObject) throws Exception {
			// The whole scan runs inside the lock. Exceptions thrown by execute are only logged,
			// so the caller never sees a failure.
			FairLockImpAPI fairLockImp = customer -> {

				// Runs before txMgr.begin(), so a later rollback does not undo the compliance
				// update.
				new ComplianceDataPopulator().updateComplianceData(jsonObject);
                DataObject updatedInvData=null;
                boolean state=true;
				Integer scanStatus = 0;
				TransactionManager txMgr = DataAccess.getTransactionManager();
				BMPInvDataPopulator bmpInvDataPopulator = new BMPInvDataPopulator();
				// Must be set before getInvCompatibleJSONObject, which copies this object into
				// each section so all populators fill the same DataObject.
				jsonObject.put("populatorObj", bmpInvDataPopulator);
				try {
					txMgr.begin();
					scanStatus = (Integer) DBUtil.getValueFromDB("BSPInvClientScanStatus", "RESOURCE_ID",
							jsonObject.getLong("RESOURCE_ID"), "SCAN_STATUS");
					// No row, or a stored status below 512, starts from 0. Higher values keep
					// earlier bits: a stored 512 followed by an Inetcpl-only scan gives 512 + 1024
					// = 1536.
					if (scanStatus == null || scanStatus < 512) {
						scanStatus = 0;
					}
					boolean status = true;
					bmpInvDataPopulator.initializeDO(jsonObject);
					bmpInvDataPopulator.addOrUpdateUserDetails(jsonObject);
					if (jsonObject.has("BrowserInventory")) {
						status = bmpInventoryDataPopulator(getInvCompatibleJSONObject(jsonObject, "BrowserInventory"));
						// The bit test prevents adding 512 twice when it was already kept from the
						// database.
						if ((scanStatus & 512) == 0) {
							scanStatus += 512;
						}
					}
					// If the browsers section failed, status stays false, so the check after
					// Inetcpl also zeroes the status even when Inetcpl is absent. state stays
					// false either way.
					if (!status) {
						scanStatus = 0;
						state = status && state;
					}
					if (jsonObject.has("Inetcpl")) {
						status = bmpInventoryDataPopulator(getInvCompatibleJSONObject(jsonObject, "Inetcpl"));
						if ((scanStatus & 1024) == 0) {
							scanStatus += 1024;
						}
					}
					if (!status) {
						scanStatus = 0;
						state = status && state;
					}
					// An empty DataObject means nothing was produced, so it is treated as a
					// failure and rolled back.
					updatedInvData = bmpInvDataPopulator.finalizedo();
					if (!updatedInvData.isEmpty()) {
						BSPUtil.getPersistence().update(updatedInvData);
						// Merges the written ids into jsonObject first, because the summary
						// handler reads them from it.
						this.getInvAddonSummaryList(jsonObject, updatedInvData);
						new InventorySummaryHandler().invokeSummaryUpdate(jsonObject);
						new InventorySummaryHandler().invokeResourceSummaryUpdate(jsonObject.getLong("RESOURCE_ID"));
					}
					else{
						scanStatus = 0;
						state = false;
					}
				} catch (Exception e) {
					state = false;
					logger.log(Level.INFO,
							"Inventory Scan failed while updating the data for resource id  :{0} {1} \n\n error ",
							new Object[]{jsonObject.get("RESOURCE_ID"), e.getMessage()});
					logger.log(Level.INFO, "Json Data received from the agent :\n\n\n\n{0}", jsonObject);
				} finally {
					// Any exception above has set state to false, so a failed scan always rolls
					// back and records status 0.
					if (state) {
						txMgr.commit();
						logger.log(Level.INFO, "Inventory Scan Successful for resourceId --> {0}",new Object[]{jsonObject.getLong("RESOURCE_ID")});
					} else {
						scanStatus = 0;
						txMgr.rollback();
					}
				}
				// Runs after the transaction has ended, so the status is written even when the
				// inventory was rolled back.
				bmpInvDataPopulator.updateInvStatus(jsonObject.getLong("RESOURCE_ID"), scanStatus, getBMPInventoryRemarks(scanStatus));
				return null;
			};
			try {
				FairLockInvocationHandler.execute(BSP_INVENTORY_LOCK, fairLockImp);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Exception occured while executing the inventory update");
			}
		}

		/**
		 * 1536 means both sections succeeded, 512 only browsers, and 1024 only Inetcpl. Any other
		 * code, including 0, gives the failure message.
		 */
		public String getBMPInventoryRemarks(int statusCode) throws Exception {
		String remarks;
			switch (statusCode) {
			case 1536:
			remarks = I18N.getMsg("bmp.inventory.ScanSuccessful", new Object[0]);
			break;
			case 512:
			remarks = I18N.getMsg("bmp.inventory.BrowsersScanSuccess", new Object[0]);
			break;
			case 1024:
			remarks = I18N.getMsg("bmp.inventory.InetcplScanSuccess", new Object[0]);
			break;
			default:
			remarks = I18N.getMsg("bmp.inventory.ScanFailed", new Object[0]);
			break;
			}
			return remarks;
		}

		/**
		 * With a key, the nested object is changed in place and returned, so the parent JSON sees
		 * the added fields too. getJSONObject throws if the key is missing, which is why callers
		 * check has() first. RESOURCE_ID goes through String.valueOf, so either a string or a
		 * number parses. UserName defaults to "SYSTEM".
		 */
		public JSONObject getInvCompatibleJSONObject(final JSONObject jsonObject, final String key) throws JSONException {
			final JSONObject browserInventory = (key == null) ? jsonObject : jsonObject.getJSONObject(key);
			browserInventory.put("RESOURCE_ID", Long.parseLong(String.valueOf(jsonObject.get("RESOURCE_ID"))));
			browserInventory.put("UserName", jsonObject.optString("UserName", "SYSTEM"));
			browserInventory.put("populatorObj", jsonObject.get("populatorObj"));
			return browserInventory;
		}
		 
		/**
		 * Replaces each of extnList, pluginList and browserList with a HashSet: the union of the
		 * incoming list and the matching column of the written rows, with duplicates dropped. An
		 * exception is logged, and the lists built up to that point are kept.
		 */
		public JSONObject getInvAddonSummaryList(JSONObject jsonObject,DataObject dataObject) {
			
			try {
				Iterator itr;
				
				/*Extension List*/
				HashSet<Long> hashSet = new HashSet<Long>();
				if (jsonObject.has("extnList")) {
					List extnArr = jsonObject.getJSONArray("extnList").toList();
					hashSet.addAll(extnArr); 
				}
				itr = (Iterator<Long>)dataObject.getRows("ResourceToExtensions");
				hashSet.addAll(DBUtil.getColumnValuesAsList(itr, "EXTENSION_ID"));
				jsonObject.put("extnList", hashSet);
				
				/*Plugin list*/
				HashSet<Long> hashSet1 = new HashSet<Long>();
				if (jsonObject.has("pluginList")) {
					List pluginArr = jsonObject.getJSONArray("pluginList").toList();
					hashSet1.addAll(pluginArr); 
				}
				itr = (Iterator<Long>)dataObject.getRows("ResourceToPluginRel");
				hashSet1.addAll(DBUtil.getColumnValuesAsList(itr, "INSTALLED_PLUGIN_ID"));
				jsonObject.put("pluginList", hashSet1);
				
				/*Browser list*/
				HashSet<Long> hashSet2 = new HashSet<Long>();
				if (jsonObject.has("browserList")) {
					List browArr = jsonObject.getJSONArray("browserList").toList();
					hashSet2.addAll(browArr); 
				}
				itr = (Iterator<Long>)dataObject.getRows("ResourceToBrowserRel");
				hashSet2.addAll(DBUtil.getColumnValuesAsList(itr, "APPLICATION_ID"));
				jsonObject.put("browserList", hashSet2);
				
			}
			catch (Exception e) {
				logger.log(Level.WARNING,"Exception while gettting InvAddonSummaryList",e);
			}
			return jsonObject;
		}	
		
}
