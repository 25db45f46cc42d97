/*
 * Maps content restriction settings between JSON form data and persistence DataObjects, and clones
 * them for a new configuration. Saving turns each form into a ConfigDataItem plus a
 * ContentRestriction row and recomputes rule filters through RuleCalculator. It then stores
 * excluded sites and site groups as a separate item with EXECUTION_ORDER 1 and WHITELISTED 2,
 * linked through ConfigSiteRel rows. Loading reverses this: rows with WHITELISTED 0 or 1 are
 * flattened into the response with their rule JSON, while the WHITELISTED 2 item is split back
 * into sites and site groups by SITE_TYPE 64. Cloning copies items, restriction rows, rule
 * filters, their relations and per-rule data rows, pointing the copied keys at the new rows.
 */
package com.me.bmp.webclient.formbean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.rules.RuleCalculator;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.JSONUtil;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.server.config.PayloadProperty;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form bean for the content restriction payload. Its methods stage changes in the DataObject they
 * are given through addRow, updateRow and merge, while addExcludeSites also deletes stale
 * ConfigSiteRel rows straight through DataAccess.
 */
public class BSPContentRestrictionFormBeam extends BMPDefaultFormBean {

	/**
	 * Logger used by each catching method to record the cause at SEVERE before the exception is
	 * wrapped and rethrown.
	 */
	Logger logger = Logger.getLogger("BMPConfigurationLogger");
        /**
         * Writes each form in dynaActionForm into the DataObject, using the form's array index as
         * EXECUTION_ORDER when a new ConfigDataItem is needed. A positive existing
         * CONFIG_DATA_ITEM_ID reuses the first ContentRestriction row; otherwise a new item and
         * restriction row are created. Each pass then clears rule filters, recalculates rules from
         * RULES_JSON and rewrites the excluded sites from EXCLUDE_RULES_JSON.
         */
        @Override
	public void dynaFormToDO(final JSONObject multipleConfigForm,
		final JSONObject[] dynaActionForm, final DataObject dataObject)
		throws SyMException {
		// The array length is the number of passes; k doubles as EXECUTION_ORDER for newly created
		// items, so the first form gets order 0.
		final int executionOrder = dynaActionForm.length;
		try {
			for (int k = 0; k < executionOrder; k++) {
				final JSONObject dynaForm = dynaActionForm[k];
				Long configDataItemID = null;
				{
					// With no ConfigDataItem table in the data object the id stays null, which
					// sends control to the branch that creates a new item.
					if (dataObject.containsTable("ConfigDataItem")) {
						configDataItemID = (Long) dataObject.getRow(
							"ConfigDataItem").get("CONFIG_DATA_ITEM_ID");
					}
				}
				final Row configData = dataObject.getRow("ConfigData");
				// The ConfigData id links any new ConfigDataItem to its parent configuration.
				final Object configDataID = configData.get("CONFIG_DATA_ID");

				boolean isAdded = false;
				Row payloadRow = null;

				// Example: an item id of 5 reuses the first ContentRestriction row already in the
				// data object; null or 0 falls through to creating new rows.
				if ((configDataItemID != null) && (configDataItemID > 0)) {
					payloadRow = dataObject
						.getFirstRow("ContentRestriction");
				} else {
					// ConfigDataItem table value insertion
					final Row dataItemRow = new Row("ConfigDataItem");
					dataItemRow.set("CONFIG_DATA_ID", configDataID);
					dataItemRow.set("EXECUTION_ORDER", k);
					dataObject.addRow(dataItemRow);
					// Insert or Update ContentRestriction DO manually.
					payloadRow = new Row("ContentRestriction");
					// The new restriction row takes the item row's CONFIG_DATA_ITEM_ID, read after
					// addRow, so both rows refer to the same item key.
					payloadRow.set("CONFIG_DATA_ITEM_ID", dataItemRow
						.get("CONFIG_DATA_ITEM_ID"));

					isAdded = true;
				}
				// Records on the form itself whether this pass created new rows.
				dynaForm.put("_IS_CONF_ADDED", isAdded);
				// Only the payload row's own columns are read from the form: form keys without a
				// matching column are ignored, and a column whose key is absent or null in the
				// form is left unchanged.
				final List columns = payloadRow.getColumns();
				for (int i = 0; i < columns.size(); i++) {
					final PayloadProperty payloadProperty = new PayloadProperty();
					payloadProperty.name = (String) columns.get(i);

					final String columnName = payloadProperty.name;
					payloadProperty.value = dynaForm.opt(columnName);
					if ((columnName != null)
						&& (payloadProperty.value != null)) {
						// The form's CONFIG_DATA_ITEM_ID value is never copied; an existing row is
						// set to the known item id, and a new row keeps the id taken from its
						// ConfigDataItem.
						if (columnName.equals("CONFIG_DATA_ITEM_ID")) {
							if ((configDataItemID != null)
								&& (configDataItemID > 0)) {
								payloadRow.set(columnName, configDataItemID);
							}
						} else {
							// getTransformedFormPropertyValue, from the parent bean, may change
							// payloadProperty.value; the column is set only when it returns true.
							final boolean checkState = getTransformedFormPropertyValue(
								multipleConfigForm, dynaForm,
								payloadProperty);
							if (checkState) {
								payloadRow.set(columnName, payloadProperty.value);
							}
						}
					}
				}
				// New rows are added and existing ones updated, matching how the row was obtained
				// above.
				if (isAdded) {
					dataObject.addRow(payloadRow);
				} else {
					dataObject.updateRow(payloadRow);
				}
				// Removes BSPRuleFilters rows matching RULE_FILTER_ID not equal to null from the
				// data object before RuleCalculator runs; this happens on every pass, even when no
				// RULES_JSON is sent.
				dataObject.deleteRows("BSPRuleFilters",new Criteria(new Column("BSPRuleFilters", "RULE_FILTER_ID"), null, QueryConstants.NOT_EQUAL));
				if(dynaForm.has("RULES_JSON") && dynaForm.getJSONObject("RULES_JSON").length() != 0){
					final JSONObject ruleJSON = dynaForm.getJSONObject("RULES_JSON");
					// RuleCalculator receives the data object inside the JSON under data_object,
					// so it can work on the same DataObject.
					ruleJSON.put("data_object",dataObject);
					RuleCalculator calc = new RuleCalculator();
					calc.calculate(ruleJSON);
				}
				// Ids from SITES and SITE_GROUPS go into one set, so an id listed twice is kept
				// once; getExcludeSites later separates groups again by SITE_TYPE 64.
				final HashSet siteList = new HashSet();
				if(dynaForm.has("EXCLUDE_RULES_JSON") && dynaForm.getJSONObject("EXCLUDE_RULES_JSON").length() != 0){
					final JSONObject excludeJson = dynaForm.getJSONObject("EXCLUDE_RULES_JSON");
					if(excludeJson.has("SITES")){
						siteList.addAll(JSONUtil.getInstance().convertJSONArrayTOList(excludeJson.getJSONArray("SITES")));
					}
					if(excludeJson.has("SITE_GROUPS")){
						siteList.addAll(JSONUtil.getInstance().convertJSONArrayTOList(excludeJson.getJSONArray("SITE_GROUPS")));
					}
				}
				// Called even when the set is empty, so the WHITELISTED 2 item is created or
				// updated on every pass.
				addExcludeSites(dataObject,siteList);
			}
		} catch (final APIException ex) {
			logger
				.log(Level.SEVERE,
					" *** APIHTTPException occurred in Content Restriction Form Bean *** ",
					ex);
			// The original APIException is logged and replaced by a new one with code IAM0003, not
			// carried as its cause.
			throw new APIException("IAM0003");
		} catch (final Exception ex) {
			logger
				.log(Level.SEVERE,
					" *** Exception occurred in Content Restriction Form Bean *** ",
					ex);
			// Any other failure, including those from RuleCalculator and addExcludeSites, becomes
			// SyMException 1002 wrapping the cause.
			throw new SyMException(1002, ex);
		}
	}
        /**
         * Keeps one exclusion item, the ConfigDataItem with EXECUTION_ORDER 1 whose
         * ContentRestriction has WHITELISTED 2, and makes its ConfigSiteRel links match sites.
         * Stored rows are merged in first, the item is found or created, stale links are deleted
         * in the database, missing links are added to the data object, and site types are then
         * updated through WebDomainsUtil.
         */
        public void addExcludeSites(final DataObject dataObject, final HashSet sites)
		throws SyMException {
		Long configDataItemID = null;
		try {
			final Row configData = dataObject.getRow("ConfigData");
			final Object configDataID = configData.get("CONFIG_DATA_ID");
			// Stored rows are loaded only when CONFIG_DATA_ID is not a UniqueValueHolder; the
			// query is limited to this ConfigData and to restriction rows with WHITELISTED 2, and
			// its result is merged so the lookups below can find the existing exclusion item and
			// its links.
			if (!(configDataID instanceof UniqueValueHolder)) {
				final SelectQuery query = new SelectQueryImpl(Table
					.getTable("ConfigData"));
				query.addJoin(new Join("ConfigData", "ConfigDataItem",
					new String[] { "CONFIG_DATA_ID" },
					new String[] { "CONFIG_DATA_ID" }, 1));
				query.addJoin(new Join("ConfigDataItem",
					"ContentRestriction", new String[] { "CONFIG_DATA_ITEM_ID" },
					new String[] { "CONFIG_DATA_ITEM_ID" }, 1));
                                query.addJoin(new Join("ContentRestriction",
					"ConfigSiteRel", new String[] { "CONFIG_DATA_ITEM_ID" },
					new String[] { "CONFIG_DATA_ITEM_ID" }, 1));
				query.addJoin(new Join("ConfigSiteRel","Sites",new String[]{"SITE_ID"},new String[]{"SITE_ID"},1));
                                // WebDomainGroup joins on Sites.SITE_ID equal to GROUP_ID, so a
                                // site group is a Sites row whose SITE_ID is the group id.
                                query.addJoin(new Join("Sites","WebDomainGroup",new String[]{"SITE_ID"},new String[]{"GROUP_ID"},1));
				query.setCriteria(new Criteria(new Column("ContentRestriction",
					"WHITELISTED"), 2, QueryConstants.EQUAL).and(new Criteria(new Column("ConfigData","CONFIG_DATA_ID"),configDataID,QueryConstants.EQUAL)));
				query.addSelectColumn(new Column("ConfigData", "CONFIG_DATA_ID"));
				query.addSelectColumn(new Column("ContentRestriction", "*"));
                                query.addSelectColumn(new Column("ConfigDataItem", "*"));
				query.addSelectColumn(new Column("ConfigSiteRel", "*"));
				dataObject.merge(BSPUtil.getPersistence().get(query));
			}
			if (dataObject.containsTable("ConfigDataItem")) {
				// The exclusion item is recognised by EXECUTION_ORDER 1 alone; with no such row
				// configDataItemID stays null and a new item with order 1 is created below.
				final Row row = dataObject.getRow("ConfigDataItem",new Criteria(Column.getColumn("ConfigDataItem", "EXECUTION_ORDER"), 1, QueryConstants.EQUAL));
				if (row != null) {
					configDataItemID = (Long) row.get("CONFIG_DATA_ITEM_ID");
				}
			}

			boolean isAdded = false;
			Row payloadRow = null;

			if ((configDataItemID != null) && (configDataItemID > 0)) {
				payloadRow = dataObject
						.getRow(
								"ContentRestriction",
								new Criteria(
										new Column(
												"ContentRestriction",
												"CONFIG_DATA_ITEM_ID"),
										configDataItemID,
										QueryConstants.EQUAL));
			} else {
				// ConfigDataItem table value insertion
				final Row dataItemRow = new Row("ConfigDataItem");
				dataItemRow.set("CONFIG_DATA_ID", configDataID);
				dataItemRow.set("EXECUTION_ORDER", 1);
				dataObject.addRow(dataItemRow);
				// Insert or Update ContentRestriction DO manually.
				payloadRow = new Row("ContentRestriction");
				payloadRow.set("CONFIG_DATA_ITEM_ID", dataItemRow
					.get("CONFIG_DATA_ITEM_ID"));
				isAdded = true;
			}
			// WHITELISTED 2 marks this restriction row as the exclusion list, the value the load
			// queries here and in DOToJSONObject filter on.
			payloadRow.set("WHITELISTED",2);
			if (isAdded) {
				dataObject.addRow(payloadRow);
			} else {
				dataObject.updateRow(payloadRow);
			}
			// Only an existing item can have stored links. Example: stored sites 10 and 30 with
			// the new set {10, 20}: the delete removes 30 directly in the database, not in
			// dataObject, 10 is kept, and the loop below adds 20.
			if(!isAdded){
				final Criteria cr = new Criteria(new Column("ConfigSiteRel","CONFIG_DATA_ITEM_ID"),payloadRow.get("CONFIG_DATA_ITEM_ID"),QueryConstants.EQUAL).and(new Criteria(new Column("ConfigSiteRel","SITE_ID"),sites.toArray(),QueryConstants.NOT_IN));
				DataAccess.delete("ConfigSiteRel", cr);
			}
			for(final Object site : sites){
				// The lookup matches SITE_ID alone across all ConfigSiteRel rows in the data
				// object; a link is added only when no row has that site.
				Row rr = dataObject.getRow("ConfigSiteRel",new Criteria(new Column("ConfigSiteRel","SITE_ID"),site,QueryConstants.EQUAL));
				if(rr == null){
					rr = new Row("ConfigSiteRel");
					rr.set("CONFIG_DATA_ITEM_ID", payloadRow.get("CONFIG_DATA_ITEM_ID"));
					// Long.valueOf(site.toString()) accepts numbers or numeric strings from the
					// JSON; anything else throws NumberFormatException, which ends as SyMException
					// 1002.
					rr.set("SITE_ID",Long.valueOf(site.toString()));
					dataObject.addRow(rr);
				}
			}
                        // updateSiteType gets the whole set, group ids included, after the links
                        // are staged.
                        final WebDomainsUtil obj = new WebDomainsUtil();
                        obj.updateSiteType(sites);
		}
		catch (final Exception e) {
			logger
				.log(Level.SEVERE,
					" *** Exception occurred in Content Restriction Form Bean- addExcludeSites *** ",
					e);
			throw new SyMException(1002, e);
		}
	}	
        /**
	 * Gives the details Clone Table List details to excecute the
	 * cloneConfigDO().
	 * 
	 * @param configID
	 *            the configuration id
	 * @return the Map of Clone Table List Details when the config_id == 64800
	 */
	public Map getTableListDetails(final Integer configID) {
		final Map<String, String> tableDetails = new HashMap<String, String>();
		// Any other or null id gives an empty map, never null, so cloneConfigDO then copies no
		// per-rule data tables.
		if ((configID != null) && (configID.intValue()==64800)) {
			// Each value names the column left uncopied for that table. For BSPRuleTimeData and
			// BSPRuleFileSizeData it is RULE_FILTER_ID, which cloneConfigDO remaps before this
			// check, so only the BSP_RULE_FILTER_ID entries actually skip a column.
			tableDetails.put("BSPRuleTimeData", "RULE_FILTER_ID");
			tableDetails.put("BSPUrlRuleData", "BSP_RULE_FILTER_ID");
			tableDetails.put("BSPRuleFileSizeData", "RULE_FILTER_ID");
			tableDetails.put("BSPFileTypeRuleData", "BSP_RULE_FILTER_ID");
		}

		return tableDetails;
	}

	/**
	 * Adds the entries or cloned rows of the old config DataObject to the new
	 * config DataObject which would be used during Cloning.
	 * 
	 * @param configID
	 *            the config id
	 * @param configDOFromDB
	 *            the old config data object
	 * @param cloneConfigDO
	 *            the new config data object
	 * @throws DataAccessException
	 *             if reading or adding rows fails.
	 */
	@Override
	public void cloneConfigDO(final Integer configID,
		final DataObject configDOFromDB, final DataObject cloneConfigDO)
		throws DataAccessException {
		/**
		 * Gets the Tables/Rows details to be cloned
		 */
		final Map tableDetails = getTableListDetails(configID);
		// tableDetails is never null, so the clone runs whenever both data objects have rows; the
		// clone must already hold the ConfigData row for configID, whose CONFIG_DATA_ID the copied
		// items point to.
		if ((!configDOFromDB.isEmpty()) && (!cloneConfigDO.isEmpty()) && (tableDetails != null)) {
			final Criteria criteria = new Criteria(Column.getColumn(
				"ConfigData", "CONFIG_ID"), new Integer(configID.intValue()),
				QueryConstants.EQUAL);
			final Object clonedConfigDataID = cloneConfigDO.getValue(
				"ConfigData", "CONFIG_DATA_ID", criteria);
			// copy the ConfigDataItem table rows to the new do
			Row configDataItemRow;
			// Each source ConfigDataItem gets a new item row and a copy of its ContentRestriction
			// row, then either its rule filters or the excluded sites, depending on WHITELISTED.
			Iterator dataItemIterator = configDOFromDB.getRows("ConfigDataItem");
			while (dataItemIterator.hasNext()) {
				configDataItemRow = (Row) dataItemIterator.next();
				if (configDataItemRow != null) {
					final Row clonedConfigDataItemRow = new Row(
						"ConfigDataItem");
					List columns = configDataItemRow.getColumns();
					for (int i = 0; i < columns.size(); i++) {
						String columnName = (String) columns.get(i);
						// CONFIG_DATA_ITEM_ID is not copied, since this assignment has no effect,
						// so the new item does not reuse the source id.
						if (columnName.equals("CONFIG_DATA_ITEM_ID")) {
							columnName = columnName + "";
						} else if (columnName.equals("CONFIG_DATA_ID")) {
							clonedConfigDataItemRow.set(columnName,
								clonedConfigDataID);
						} else {
							clonedConfigDataItemRow.set(columnName,
								configDataItemRow.get(columnName));
						}
					}
					cloneConfigDO.addRow(clonedConfigDataItemRow);
                                        Row row = configDOFromDB.getRow("ContentRestriction",new Criteria(new Column("ContentRestriction","CONFIG_DATA_ITEM_ID"),configDataItemRow.get("CONFIG_DATA_ITEM_ID"),QueryConstants.EQUAL));
                                        // The clone keeps every restriction column; only the item
                                        // id is repointed to the new item.
                                        final Row clonedRow = (Row)row.clone();
				clonedRow.set("CONFIG_DATA_ITEM_ID",clonedConfigDataItemRow.get("CONFIG_DATA_ITEM_ID"));
				cloneConfigDO.addRow(clonedRow);
                                // Rows with WHITELISTED 0 or 1 have their rule filters copied;
                                // WHITELISTED 2 has its site links copied in the else branch.
                                if(clonedRow.getInt("WHITELISTED") == 1 || clonedRow.getInt("WHITELISTED") == 0){
                                    // BSPRuleConfigRelation stores the item's CONFIG_DATA_ITEM_ID
                                    // in its CONFIG_DATA_ID column, so relations are matched and
                                    // written with item ids.
                                    final Iterator bspRulesIter = configDOFromDB.getRows("BSPRuleConfigRelation",new Criteria(new Column("BSPRuleConfigRelation","CONFIG_DATA_ID"),configDataItemRow.get("CONFIG_DATA_ITEM_ID"),QueryConstants.EQUAL));
                                    while(bspRulesIter.hasNext()){
                                        final Row bspConfigDB = (Row)bspRulesIter.next();
                                        final Row bspDBRow =  configDOFromDB.getRow("BSPRuleFilters", new Criteria(new Column("BSPRuleFilters", "RULE_FILTER_ID"), bspConfigDB.get("RULE_FILTER_ID"), QueryConstants.EQUAL));
                                        // The new filter copies only RULE_TYPE and
                                        // RULE_TYPE_DETAILS; its RULE_FILTER_ID is read back from
                                        // the new row for the relation and the data rows.
                                        final Row bspFilterClone = new Row("BSPRuleFilters");
                                        bspFilterClone.set("RULE_TYPE",bspDBRow.get("RULE_TYPE"));
                                        bspFilterClone.set("RULE_TYPE_DETAILS",bspDBRow.get("RULE_TYPE_DETAILS"));
                                        cloneConfigDO.addRow(bspFilterClone);
                                        
                                        final Row bspConfigClone = new Row("BSPRuleConfigRelation");
                                        bspConfigClone.set("CONFIG_DATA_ID",clonedConfigDataItemRow.get("CONFIG_DATA_ITEM_ID"));
                                        bspConfigClone.set("RULE_FILTER_ID",bspFilterClone.get("RULE_FILTER_ID"));
                                        bspConfigClone.set("ORDER_OF_RULE",bspConfigDB.get("ORDER_OF_RULE"));
                                        cloneConfigDO.addRow(bspConfigClone);
                                        
                                        // These criteria pick the data rows of the source filter
                                        // being cloned; only tables listed in tableDetails are
                                        // looked up.
                                        final Map<String,Criteria> tableDetailsCriteria = new HashMap<String,Criteria>();
                                        tableDetailsCriteria.put("ContentRestriction", new Criteria(new Column("ContentRestriction", "CONFIG_DATA_ITEM_ID"), (Long) bspConfigDB.get("CONFIG_DATA_ID"), QueryConstants.EQUAL));
                                        tableDetailsCriteria.put("BSPRuleTimeData", new Criteria(new Column("BSPRuleTimeData", "RULE_FILTER_ID"), (Long) bspDBRow.get("RULE_FILTER_ID"), QueryConstants.EQUAL));
                                        tableDetailsCriteria.put("BSPUrlRuleData", new Criteria(new Column("BSPUrlRuleData", "RULE_FILTER_ID"), (Long) bspDBRow.get("RULE_FILTER_ID"), QueryConstants.EQUAL));
                                        tableDetailsCriteria.put("BSPFileTypeRuleData", new Criteria(new Column("BSPFileTypeRuleData", "RULE_FILTER_ID"), (Long) bspDBRow.get("RULE_FILTER_ID"), QueryConstants.EQUAL));
                                        tableDetailsCriteria.put("BSPRuleFileSizeData", new Criteria(new Column("BSPRuleFileSizeData", "RULE_FILTER_ID"), (Long) bspDBRow.get("RULE_FILTER_ID"), QueryConstants.EQUAL));
                                        final Iterator tableNameIterator = tableDetails.keySet().iterator();
                                        while (tableNameIterator.hasNext()) {
                                            final String tableName = (String) tableNameIterator.next();
                                            final String notToBeclonedColumn = (String) tableDetails.get(tableName);
                                            Row payloadRow;
                                            // Tables absent from the source data object are
                                            // skipped.
                                            if (configDOFromDB.containsTable(tableName)) {
                                        final Iterator payloadRowIteraot = configDOFromDB
                                                .getRows(tableName,tableDetailsCriteria.get(tableName));
                                        while (payloadRowIteraot.hasNext()) {
                                            payloadRow = (Row) payloadRowIteraot
                                                    .next();
                                            if (payloadRow != null) {
                                                final Row clonedPayloadRow = new Row(tableName);
                                                columns = payloadRow.getColumns();
                                                for (int i = 0; i < columns.size(); i++) {
                                                    String columnName = (String) columns.get(i);
                                                    // Ids are remapped before the excluded column is
                                                    // checked, so RULE_FILTER_ID is always set to the
                                                    // new filter, and null values are left unset.
                                                    // Example: for BSPUrlRuleData, RULE_FILTER_ID takes
                                                    // the new filter's id and BSP_RULE_FILTER_ID is not
                                                    // copied.
                                                    if (columnName.equalsIgnoreCase("CONFIG_DATA_ID")) {
                                                        clonedPayloadRow.set(columnName,clonedConfigDataID);
                                                    } else if (columnName.equalsIgnoreCase("CONFIG_DATA_ITEM_ID")) {
                                                        clonedPayloadRow.set(
                                                                "CONFIG_DATA_ITEM_ID",clonedConfigDataItemRow.get(columnName));
                                                    } else if (columnName.equals("RULE_FILTER_ID")){
                                                        clonedPayloadRow.set("RULE_FILTER_ID",bspFilterClone.get(columnName));
                                                    } else if (columnName.equals(notToBeclonedColumn)) {
                                                        columnName = columnName + "";
                                                    } else if (payloadRow.get(columnName) != null) {
                                                        clonedPayloadRow.set(columnName,
                                                                payloadRow.get(columnName));
                                                    }
                                                }
                                                cloneConfigDO.addRow(clonedPayloadRow);
                                            }
                                        }
                                    }
                            }
                                    }
                                } else if (clonedRow.getInt("WHITELISTED") == 2) {
                                    // copy the excluded sites to the cloned item
                                    final Iterator excludeSitesItr = configDOFromDB.getRows("ConfigSiteRel");
                                    // Every ConfigSiteRel row in the source data object is copied
                                    // to this item, not only those of the source item, and each
                                    // copy is repointed to the new item id.
                                    while (excludeSitesItr.hasNext()) {
                                        final Row excludeSitesRow = (Row) excludeSitesItr.next();
                                        final Row clonedExcludeSitesRow = (Row) excludeSitesRow.clone();
                                        clonedExcludeSitesRow.set("CONFIG_DATA_ITEM_ID", clonedConfigDataItemRow.get("CONFIG_DATA_ITEM_ID"));
                                        cloneConfigDO.addRow(clonedExcludeSitesRow);
                                    }
                                }
                            }
                        }
		}
	}
        /**
	 * To get the JSONObject from the DO for Specified Config Id
	 *  @return JSONObject 
	 */
        @Override
	public JSONObject DOToJSONObject(final DataObject dataObject,final int configId) throws SyMException {
		// Loads this ConfigData's WHITELISTED 2 rows with their sites and groups into the data
		// object, then walks every ContentRestriction row to build the response.
		final JSONObject response = new JSONObject();
		final JSONArray dynaFormArray = new JSONArray();
		
		try {
			final Row configData = dataObject.getRow("ConfigData");
                        final Object configDataID = configData.get("CONFIG_DATA_ID");
                        final SelectQuery query = new SelectQueryImpl(Table
                                .getTable("ConfigData"));
                        query.addJoin(new Join("ConfigData", "ConfigDataItem",
                                new String[] { "CONFIG_DATA_ID" },
                                new String[] { "CONFIG_DATA_ID" }, 1));
                        query.addJoin(new Join("ConfigDataItem",
                                "ContentRestriction", new String[] { "CONFIG_DATA_ITEM_ID" },
                                new String[] { "CONFIG_DATA_ITEM_ID" }, 1));
                        query.addJoin(new Join("ContentRestriction",
                                "ConfigSiteRel", new String[] { "CONFIG_DATA_ITEM_ID" },
                                new String[] { "CONFIG_DATA_ITEM_ID" }, 1));
                        query.addJoin(new Join("ConfigSiteRel","Sites",new String[]{"SITE_ID"},new String[]{"SITE_ID"},1));
                        query.addJoin(new Join("Sites","WebDomainGroup",new String[]{"SITE_ID"},new String[]{"GROUP_ID"},1));
                        // The query fetches only exclusion rows; rows with WHITELISTED 0 or 1 are
                        // read only if the data object passed in already holds them.
                        query.setCriteria(new Criteria(new Column("ContentRestriction",
                                "WHITELISTED"), 2, QueryConstants.EQUAL).and(new Criteria(new Column("ConfigData","CONFIG_DATA_ID"),configDataID,QueryConstants.EQUAL)));
                        query.addSelectColumn(new Column("ContentRestriction", "*"));
                        query.addSelectColumn(new Column("ConfigSiteRel", "*"));
                        query.addSelectColumn(new Column("Sites", "*"));
                        query.addSelectColumn(new Column("WebDomainGroup", "*"));
                        dataObject.merge(BSPUtil.getPersistence().get(query));
                        if(!dataObject.isEmpty()){
                            // payload_id comes from the first ContentRestriction row, whatever its
                            // WHITELISTED value.
                            response.put("payload_id", dataObject.getFirstRow("ContentRestriction").getLong("CONFIG_DATA_ITEM_ID"));
                        final Iterator iterator = dataObject.getRows("ContentRestriction");
			while (iterator.hasNext()) {
				final Row payloadRow = (Row) iterator.next();
				final List columns = payloadRow.getColumns();
				for (int i = 0; i < columns.size(); i++) {
					final String columnName = (String) columns.get(i);
					final Object columnValue = payloadRow.get(columnName);
					if ((columnName != null) && (columnValue != null)) {
                                            // Rows with WHITELISTED 0 or 1 copy every non-null
                                            // column to the top level, and their item id also
                                            // fetches rules_json; put overwrites, so with several
                                            // such rows the last one's values remain.
                                            if(payloadRow.getInt("WHITELISTED") == 1 || payloadRow.getInt("WHITELISTED") == 0){
						response.put(columnName, columnValue);
                                            if(columnName.equalsIgnoreCase("CONFIG_DATA_ITEM_ID")){
                                                response.put("rules_json", new RuleCalculator().getRuleJSONForConfigData((Long)payloadRow.get("CONFIG_DATA_ITEM_ID")));
                                            }
					}else if((columnName.equalsIgnoreCase("CONFIG_DATA_ITEM_ID")) && (payloadRow.getInt("WHITELISTED") == 2)) {
                                                // The WHITELISTED 2 row adds only
                                                // exclude_rules_json, built from the site links
                                                // merged above.
                                                response.put("exclude_rules_json", getExcludeSites(dataObject,(Long)columnValue));
                                        }
                                    }
				    }
			    }
                        }
			return response;
		} catch (final Exception ex) {
			logger
				.log(Level.SEVERE,
					" *** Exception occurred in Content Restriction Form Bean *** ",
					ex);
			throw new SyMException(1002, ex);
		}
	}
        /**
         * Splits the item's linked site ids into groups and plain sites. Ids whose Sites row has
         * SITE_TYPE 64 become site_groups entries named from WebDomainGroup; the rest become sites
         * entries of type 4 named by their url. Example: links 10, 11 and 12 where only 11 has
         * type 64 give one group, 11, and sites 10 and 12. Only DataAccessException is caught and
         * wrapped.
         */
        public JSONObject getExcludeSites(DataObject dataObject,Long configDataItemId) throws SyMException{
            JSONObject sitesJson = new JSONObject();
            try{
            final Iterator domains = dataObject.getRows("ConfigSiteRel", new Criteria(new Column("ConfigSiteRel", "CONFIG_DATA_ITEM_ID"), configDataItemId, QueryConstants.EQUAL));
            JSONArray json = new JSONArray();
            List siteList = DBUtil.getColumnValuesAsList(domains, "SITE_ID");
            Iterator itr = dataObject.getRows("Sites",
					new Criteria(Column.getColumn("Sites", "SITE_ID"), siteList.toArray(), QueryConstants.IN)
                                                        .and(new Criteria(Column.getColumn("Sites", "SITE_TYPE"), 64, QueryConstants.EQUAL)));
            List groupList = DBUtil.getColumnValuesAsList(itr,"SITE_ID");
            // removeAll leaves only the plain sites, which are the ids sent for url lookup.
            siteList.removeAll(groupList);
            HashMap urls = new WebDomainsUtil().getWebDomains(siteList);
            for(Object group:groupList){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", 64);
                jsonObject.put("name", dataObject.getValue("WebDomainGroup", "GROUP_NAME", new Criteria(Column.getColumn("WebDomainGroup", "GROUP_ID"),((Long)group),QueryConstants.EQUAL)));
                jsonObject.put("id", (Long)group);
                json.put(jsonObject);
            }
            sitesJson.put("site_groups", json);
            json = new JSONArray();
            for(Object sites:siteList){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", 4);
                // urls maps each site id to a JSON object whose url field supplies the name.
                jsonObject.put("name",((JSONObject)urls.get((Long)sites)).getString("url"));
                jsonObject.put("id", (Long)sites);
                json.put(jsonObject);
            }
            sitesJson.put("sites", json);
            return sitesJson;
            }catch(DataAccessException e){
                    logger.log(Level.SEVERE,
					" *** Exception occurred in Content Restriction Form Bean - getExcludeSites *** ",
					e);
			throw new SyMException(1002, e);
            }
        }
}
