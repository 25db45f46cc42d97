/*
 * Builds compliance reports for managed devices from rule status rows, rule weightages and the
 * rule hierarchy of categories, parent rules and sub rules. Per-device reports start at
 * getCompllianceDetailsForDevice. It resolves the device's compliance policies, then calls
 * getSecurityPercentageForCompliancePolicy for per-rule status and a weighted percentage, and
 * getComplianceRulesSecurityPercentage for per-category figures. Fleet-wide summaries stack the
 * private query builders as derived tables: per-sub-rule or per-device aggregates are wrapped,
 * rolled up to parent rules and then to categories or risk bands, and sent to the database in one
 * RelationalAPI call. Rule-type filtering runs getAvailableRuleTypes, then getApplicableRuleTypes,
 * then getApplicableRuleIdsForRuleTypes, which leaves sub_rule_ids on the request object for the
 * summary methods to read.
 */
package com.me.bmp.server.compliance;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.BMPCriteria;
import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state besides its logger, and every query is built as a local object inside the method
 * that runs it, so calls do not affect each other through this instance.
 */
public class ComplianceDataRetriever {

	/**
	 * Shared by all methods; the methods that wrap their work in try blocks report failures here
	 * at SEVERE instead of throwing them to the caller.
	 */
	Logger complianceLogger = Logger.getLogger("ComplianceEngineLogger");

	/**
	 * Returns a one-element array holding device_id and compliance_details for the device in
	 * deviceDetails. device_id is required; compliance_ids and sub_rules are optional. Each policy
	 * yields one object that merges security_percentage, rule_status and compliance_id from
	 * getSecurityPercentageForCompliancePolicy with category_details from
	 * getComplianceRulesSecurityPercentage. Any exception in the try block, such as a missing
	 * device_id, is logged and leaves the array empty, because the device entry is only added
	 * after every policy has been processed.
	 */
	public JSONArray getCompllianceDetailsForDevice(JSONObject deviceDetails) throws JSONException {

		JSONArray compliance_ids = deviceDetails.optJSONArray("compliance_ids");

		SelectQuery resourceOverAllStatus = new SelectQueryImpl(Table.getTable("RuleStatusForResource"));
		resourceOverAllStatus.addJoin(new Join("RuleStatusForResource", "CompliancePolicyRuleMapping", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 2));
		Column ruleCount = new Column("RuleStatusForResource", "RULE_ID").count();
		ruleCount.setColumnAlias("COUNT");
		Column resourceColumn = new Column("RuleStatusForResource", "MANAGED_RESOURCE_ID");
		Column statusColumn = new Column("RuleStatusForResource", "STATUS");
		resourceOverAllStatus.addSelectColumn(ruleCount);
		resourceOverAllStatus.addSelectColumn(resourceColumn);
		resourceOverAllStatus.addSelectColumn(statusColumn);
		List gpcColumns = new ArrayList();
		gpcColumns.add(statusColumn);
		gpcColumns.add(resourceColumn);
		GroupByClause gpc = new GroupByClause(gpcColumns);
		resourceOverAllStatus.setGroupByClause(gpc);

		SelectQuery ruleCriticalityCount = new SelectQueryImpl(Table.getTable("RuleStatusForResource"));
		ruleCriticalityCount.addJoin(new Join("RuleStatusForResource", "RulesWeightage", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 2));
		ruleCriticalityCount.addJoin(new Join("RuleStatusForResource", "CompliancePolicyRuleMapping", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 2));
		Column criticality = new Column("RulesWeightage", "WEIGHTAGE");
		ruleCriticalityCount.addSelectColumn(ruleCount);
		ruleCriticalityCount.addSelectColumn(resourceColumn);
		ruleCriticalityCount.addSelectColumn(criticality);
		List gpcColumnsWeightage = new ArrayList();
		gpcColumnsWeightage.add(criticality);
		gpcColumnsWeightage.add(resourceColumn);
		GroupByClause gpcWeight = new GroupByClause(gpcColumnsWeightage);
		ruleCriticalityCount.setGroupByClause(gpcWeight);
		RelationalAPI rapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		JSONArray DeviceArray = new JSONArray();
		JSONArray complianceArray = new JSONArray();
		try {
			Long device_id = deviceDetails.getLong("device_id");
			conn = rapi.getConnection();
			// Both a missing array and an explicit empty array trigger the lookup, so an empty
			// list from the caller behaves like no list at all.
			if (compliance_ids == null || compliance_ids.length() <= 0) {
				//If the compliance is not present then find the applied compliances from the DB
				SelectQuery complianceIDSQ = new SelectQueryImpl(Table.getTable("RecentProfileForResource"));
				complianceIDSQ.addJoin(new Join("RecentProfileForResource", "CollectionToCompliance", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
				complianceIDSQ.addJoin(new Join("RecentProfileForResource", "Profile", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, 2));
				// The lookup reads RecentProfileForResource rows for this resource whose profile
				// has the given PROFILE_TYPE, and maps their collections to compliance ids through
				// CollectionToCompliance.
				Criteria deviceCriteria = new Criteria(new Column("RecentProfileForResource", "RESOURCE_ID"), device_id, 0);
				Criteria cr = new Criteria(new Column("Profile", "PROFILE_TYPE"), 64500, 0);
				complianceIDSQ.setCriteria(deviceCriteria.and(cr));
				complianceIDSQ.addSelectColumn(new Column(null, "*"));
				DataObject complianceAppliedDO = DataAccess.get(complianceIDSQ);
				// The ids are read from the CollectionToCompliance rows of the fetched object, so
				// only policies reachable through both joins are included.
				compliance_ids = JSONUtil.getInstance().convertListToJSONArray(DBUtil.getColumnValuesAsList(complianceAppliedDO.getRows("CollectionToCompliance"), "COMPLIANCE_ID"));
			}

			// Each policy is handled on its own; temp is the request object passed to both helpers
			// and carries rule_ids, device_id, compliance_id and, further down, sub_rules.
			for (int j = 0; j < compliance_ids.length(); j++) {
				JSONObject temp = new JSONObject();
				// rule_ids holds every rule mapped to this policy.
				// getSecurityPercentageForCompliancePolicy reads it with getJSONArray, so it must
				// be present before that call.
				temp.put("rule_ids", JSONUtil.getInstance().convertListToJSONArray(DBUtil.getDistinctColumnValue("CompliancePolicyRuleMapping", "RULE_ID", new Criteria(new Column("CompliancePolicyRuleMapping", "COMPLIANCE_ID"), compliance_ids.get(j), 0))));
				temp.put("device_id", device_id);
				// The cast needs Long elements, as produced by the lookup above; any other numeric
				// type throws ClassCastException, which aborts the whole device and returns an
				// empty array.
				temp.put("compliance_id", (Long) compliance_ids.get(j));

				Criteria cr = new Criteria(new Column("RuleStatusForResource", "MANAGED_RESOURCE_ID"), device_id, 0);
				cr = cr.and(new Criteria(new Column("RuleStatusForResource", "STATUS"), 0, 0));
				cr = cr.and(new Criteria(new Column("CompliancePolicyRuleMapping", "COMPLIANCE_ID"), temp.get("compliance_id"), 0));
				ruleCriticalityCount.setCriteria(cr.and(BMPCriteria.getExcludeRuleIdCriteria("RuleStatusForResource")));

				resourceOverAllStatus.setCriteria(new Criteria(new Column("RuleStatusForResource", "MANAGED_RESOURCE_ID"), device_id, 0).and(new Criteria(new Column("CompliancePolicyRuleMapping", "COMPLIANCE_ID"), temp.get("compliance_id"), 0)).and(new Criteria(new Column("RuleStatusForResource", "RULE_ID"), JSONUtil.getInstance().convertJSONArrayTOList(temp.getJSONArray("rule_ids")).toArray(), 8)).and(BMPCriteria.getExcludeRuleIdCriteria("RuleStatusForResource")));

				JSONObject json = new JSONObject();
				// Passing sub_rules through narrows both helpers to those sub-rule ids. When the
				// caller sent none, optJSONArray gives null, and the helpers then apply no
				// sub-rule filter.
				temp.put("sub_rules", deviceDetails.optJSONArray("sub_rules"));
				JSONUtil.getInstance();
				// putAll copies the helper's keys onto json, so the policy entry carries
				// security_percentage, rule_status and compliance_id at its top level; when the
				// helper found no data, only security_percentage (-1.0) is copied.
				JSONUtil.putAll(json, getSecurityPercentageForCompliancePolicy(temp));
				JSONObject tempCat = new JSONObject();
				tempCat.put("resource_id", device_id);
				tempCat.put("compliance_id", temp.get("compliance_id"));
				// category_details is built from the same temp, so both halves of the entry
				// describe the same device, policy and sub-rule filter.
				json.put("category_details", getComplianceRulesSecurityPercentage(temp));
				complianceArray.put(json);
			}
			JSONObject deviceJSON = new JSONObject();
			deviceJSON.put("device_id",device_id);
			deviceJSON.put("compliance_details",complianceArray);
			DeviceArray.put(deviceJSON);
		} catch (Exception e) {
			complianceLogger.log(Level.SEVERE, null, e);
		}
		finally {
			// Releases the connection opened at the start of the try, whether the loop finished or
			// failed.
			new BSPUtil().closeDataSetAndConnection(ds, conn);
		}
		return DeviceArray ;
	}

	/**
	 * Computes, for one device and one policy, each parent rule's combined status and criticality,
	 * plus a policy-wide weighted security_percentage. json must carry device_id, compliance_id
	 * and rule_ids; a missing rule_ids throws JSONException before any query runs. The result
	 * holds security_percentage -1.0 when the fetch is empty, and otherwise security_percentage,
	 * rule_status and compliance_id. An exception inside the try is logged, and the response is
	 * returned as far as it was filled.
	 */
	public JSONObject getSecurityPercentageForCompliancePolicy(JSONObject json) throws JSONException {

		JSONObject response = new JSONObject();
		JSONArray subRules = json.optJSONArray("sub_rules");
		SelectQuery sq = new SelectQueryImpl(Table.getTable("CompliancePolicyRuleMapping"));
		// The joins walk from the policy mapping to its parent rules, through
		// ComplianceRuleRelationship to their sub rules, and on to each sub rule's status,
		// weightage and owning managed resource, so one fetch brings back every table the loop
		// reads.
		sq.addJoin(new Join("CompliancePolicyRuleMapping", "ComplianceRules", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 2));
		sq.addJoin(new Join("ComplianceRules", "ComplianceRuleRelationship", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 2));
		sq.addJoin(new Join("ComplianceRuleRelationship", "RuleStatusForResource", new String[] { "SUB_RULE_ID" }, new String[] { "RULE_ID" }, 2));
		sq.addJoin(new Join("RuleStatusForResource", "RulesWeightage", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 2));
		sq.addJoin(new Join("RuleStatusForResource", "ManagedComputer", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
		sq.addJoin(new Join("ManagedComputer", "ManagedResourceBsp", new String[] { "RESOURCE_ID" }, new String[] { "MANAGED_RESOURCE_ID" }, 2));
		sq.addJoin(new Join("ManagedResourceBsp", "Resource", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));

		Column statusColumn = new Column("RuleStatusForResource", "STATUS");
		Column ruleIdColumn = new Column("RuleStatusForResource", "RULE_ID");
		Column ruleNameColumn = new Column("ComplianceRules", "RULE_NAME");
		Column ruleWeightage = new Column("RulesWeightage", "WEIGHTAGE");
		// Selecting all columns fills the DataObject with rows of every joined table, which the
		// loop later pulls back out by table name without running more queries.
		sq.addSelectColumn(new Column(null, "*"));
		List groupByColumns = new ArrayList();
		groupByColumns.add(statusColumn);
		groupByColumns.add(ruleNameColumn);
		groupByColumns.add(ruleWeightage);
		groupByColumns.add(ruleIdColumn);
		GroupByClause groupByClause = new GroupByClause(groupByColumns);
		sq.addSortColumn(new SortColumn(ruleNameColumn, true));

		// rule_ids limits the parent rules. sub_rules, when given, further limits which sub-rule
		// status rows are joined in, so a parent rule then appears only with the listed sub rules.
		Criteria ruleCriteria = new Criteria(new Column("ComplianceRules", "RULE_ID"), JSONUtil.getInstance().convertJSONArrayTOList(json.getJSONArray("rule_ids")).toArray(), 8);

		if(subRules != null){
			Criteria subRulesCriteria = new Criteria(new Column("RuleStatusForResource", "RULE_ID"), JSONUtil.getInstance().convertJSONArrayTOList(subRules).toArray(), 8);
			ruleCriteria = ruleCriteria.and(subRulesCriteria);
		}

		// Besides device and policy, the filter adds BMPCriteria's managed-resource and
		// excluded-rule conditions. Because the device is fixed here, the loop can look up a sub
		// rule's status row by RULE_ID alone.
		sq.setCriteria(new Criteria(new Column("RuleStatusForResource", "MANAGED_RESOURCE_ID"), json.get("device_id"), 0).and(new Criteria(new Column("CompliancePolicyRuleMapping", "COMPLIANCE_ID"), json.get("compliance_id"), 0)).and(ruleCriteria).and(BMPCriteria.getManagedCriteria()).and(BMPCriteria.getExcludeRuleIdCriteria("RuleStatusForResource")));

		// The customer condition is added only when a customer id is set; without one, rows of any
		// customer that pass the other filters are read.
		Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
		if (customerId != null) {
			sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, 0)));
		}
		JSONArray statusArray = new JSONArray();
		Connection conn = null;
		DataSet ds = null;
		RelationalAPI rapi = RelationalAPI.getInstance();
		try {
			// Declared outside the rule loop, so it sums the weightage of compliant sub rules
			// across every parent rule of the policy, not per rule.
			float weightagePercent = 0;
			conn = rapi.getConnection();
			DataObject complianceDO = DataAccess.get(sq);
			// -1.0 marks "no data", which keeps it apart from 0; 0 means data exists but no
			// evaluated sub rule is compliant.
			if (complianceDO == null || complianceDO.isEmpty()) {
				response.put("security_percentage", -1.0);
				return response;
			}
			List subrulesList = new ArrayList();
			Iterator parentRules = complianceDO.getRows("ComplianceRules");
			ArrayList subRuleArray = new ArrayList();
			ArrayList parentRuleArray = new ArrayList();
			int criticalCount = 0, mediumCount = 0, lowCount = 0;
			// One pass per parent rule row. Its sub rules are the ComplianceRuleRelationship rows
			// whose RULE_ID matches, found inside the already fetched DataObject.
			while (parentRules.hasNext()) {
				Row parentRow = (Row) parentRules.next();
				Long subRuleID = (Long) parentRow.get("RULE_ID");
				String ruleName = (String) parentRow.get("RULE_NAME");
				Long rule_id = (Long) parentRow.get("RULE_ID");
				Iterator subRulesItr =complianceDO.getRows("ComplianceRuleRelationship", new Criteria(new Column("ComplianceRuleRelationship", "RULE_ID"), subRuleID, 0)); 

				int weightavg = 0;
				int status = 1;
				weightavg = 0;
				int count = 0;
				// tempStatus starts as compliant (1) and is lowered by the sub rules. Any 0 makes
				// it 0 for good, while -1 is taken only while it is still 1. Sub-rule statuses 1,
				// -1, 0 give 0, and 1, -1, 1 give -1.
				int tempStatus = 1;
				while (subRulesItr.hasNext()){
					Row subRuleRow = (Row) subRulesItr.next();
					Row weightageRow = complianceDO.getRow("RulesWeightage", new Criteria(new Column("RulesWeightage", "RULE_ID"), subRuleRow.get("SUB_RULE_ID"), 0));
					weightavg += (Integer) weightageRow.get("WEIGHTAGE");
					status = (Integer) complianceDO.getRow("RuleStatusForResource", new Criteria(new Column("RuleStatusForResource", "RULE_ID"), subRuleRow.get("SUB_RULE_ID"), 0)).get("STATUS");

					if(status == 1){
						// status is 1 in this branch, so the product is just the sub rule's
						// weightage, and it is added to the policy-wide numerator.
						weightagePercent += (float) ((Integer) weightageRow.get("WEIGHTAGE") * status);
					}
					else if (status == 0){
						tempStatus = 0;
					}
					else if (status == -1 && tempStatus == 1){
						tempStatus = -1;
					}
					// Sub-rule ids are collected across all parent rules; they form the IN list
					// that the denominator queries below count against.
					subRuleArray.add(subRuleRow.get("SUB_RULE_ID"));
					count++;
				}
				
				// Integer division of the summed weightage by the number of sub rules. Weights 15,
				// 10 and 10 give 35 / 3 = 11, which falls in band 3. The bands map values above 10
				// up to 15 to 3, above 5 up to 10 to 2, and at most 5 to 1; an average above 15
				// keeps 0.
				int weight = weightavg / count;
				int ctiticaltiy = 0;
				if (weight > 10 && weight <= 15) {
					ctiticaltiy = 3;
				} else if (weight > 5 && weight <= 10) {
					ctiticaltiy = 2;
				} else if (weight <= 5) {
					ctiticaltiy = 1;
				}
				JSONObject tempJSON = new JSONObject();
				// compliant_status carries the combined 1, 0 or -1 from the sub-rule loop above.
				tempJSON.put("compliant_status",tempStatus);
				tempJSON.put("rule_name", ruleName);
				tempJSON.put("criticality", ctiticaltiy);
				tempJSON.put("rule_id", rule_id);
				statusArray.put(tempJSON); 
				subrulesList.add(rule_id);
				parentRuleArray.add(subRuleID);
			}

			// Percentage of the compliant weightage against the total weightage of the evaluated sub rules
			Criteria rulesCriteria = new Criteria(new Column("RulesWeightage", "RULE_ID"),subRuleArray.toArray(),8);
			// The denominator only counts weightage rows equal to 15, 10 or 5, each multiplied by
			// that weight, so any other weight value among the evaluated sub rules is left out of
			// the total.
			Criteria high = new Criteria(new Column("RulesWeightage", "WEIGHTAGE"),15,0);
			Criteria medium = new Criteria(new Column("RulesWeightage", "WEIGHTAGE"),10,0);
			Criteria low = new Criteria(new Column("RulesWeightage", "WEIGHTAGE"),5,0);
			// Skipping the division when nothing is compliant avoids three count queries and
			// leaves the percentage at 0. Example: evaluated sub rules weighted 15 (compliant), 10
			// (non-compliant) and 5 (compliant) give 20 / (10 + 15 + 5) * 100 = 66.67.
			if (weightagePercent != 0) {
				weightagePercent = weightagePercent/ (( (DBUtil.getRecordCount("RulesWeightage", "RULE_ID",medium.and(rulesCriteria)))*10) + 
					( (DBUtil.getRecordCount("RulesWeightage", "RULE_ID",high.and(rulesCriteria)))*15) + 
					( (DBUtil.getRecordCount("RulesWeightage", "RULE_ID",low.and(rulesCriteria)))*5));
					weightagePercent = weightagePercent*100;
			}

			response.put("security_percentage", weightagePercent);
			response.put("rule_status", statusArray);
			// compliance_id is echoed so that the merged entry in getCompllianceDetailsForDevice
			// names its policy.
			response.put("compliance_id",json.get("compliance_id"));

		} catch (Exception e) {
			complianceLogger.log(Level.SEVERE, "exception occured while getting the percentage details of the compliance data" + e);
		} finally {
			new BSPUtil().closeDataSetAndConnection(ds, conn);
		}
		return response;
	}

	/**
	 * Lists the rules of the RULE_TYPE used below, each with its display name, description and the
	 * name of the category it sits under. With no rule_ids, or an empty array, every such rule is
	 * listed. A rule linked under several parents yields one entry per link, because the join
	 * repeats it. Failures are logged, and the entries read so far are returned.
	 */
	public JSONArray getAllRulesDetails(JSONObject details) throws JSONException {

		JSONArray ruleIds = details.optJSONArray("rule_ids");

		SelectQuery RulesSq = new SelectQueryImpl(Table.getTable("ComplianceRules"));
		RulesSq.addJoin(new Join("ComplianceRules","RulesDetailsExtn",new String[]{"RULE_ID"},new String[]{"RULE_ID"},2));
		RulesSq.addJoin(new Join("ComplianceRules","ComplianceRuleRelationship",new String[]{"RULE_ID"},new String[]{"SUB_RULE_ID"},2));
		// ComplianceRules is joined a second time, so this occurrence is aliased
		// ComplianceCategory, and its RULE_NAME is selected as CATEGORY_NAME further down.
		RulesSq.addJoin(new Join("ComplianceRuleRelationship","ComplianceRules",new String[]{"RULE_ID"},new String[]{"RULE_ID"},"ComplianceRuleRelationship","ComplianceCategory",2));
		Criteria cr = new Criteria(new Column("ComplianceRules", "RULE_TYPE"), 200, 0);

		if (ruleIds != null && ruleIds.length() > 0) {
			List ruleIdList = JSONUtil.getInstance().convertJSONArrayTOList(ruleIds);
			cr = cr.and(new Criteria(new Column("ComplianceRules", "RULE_ID"), ruleIdList.toArray(), 8));
		}

		RulesSq.setCriteria(cr.and(BMPCriteria.getExcludeRuleIdCriteria("ComplianceRules")));

		Column rule_id = new Column("ComplianceRules", "RULE_ID");
		Column rule_display_name = new Column("RulesDetailsExtn", "RULE_DISPLAY_NAME");
		Column rule_name = new Column("ComplianceRules", "RULE_NAME");
		Column rule_description = new Column("RulesDetailsExtn","RULE_DESCRIPTION");
		// For the specif composite rules Using the category as a rule
		Column category_name= new Column("ComplianceCategory","RULE_NAME","CATEGORY_NAME");
		RulesSq.addSelectColumn(rule_id);
		RulesSq.addSelectColumn(rule_display_name);
		RulesSq.addSelectColumn(rule_name);
		RulesSq.addSelectColumn(rule_description);
		RulesSq.addSelectColumn(category_name);

		RelationalAPI rapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		JSONArray rulesArray = new JSONArray();
		try {
			conn = rapi.getConnection();
			// Values are read by column name; the CATEGORY_NAME alias is what keeps the category's
			// RULE_NAME apart from the rule's own RULE_NAME.
			ds = rapi.executeQuery(RulesSq, conn);
			while (ds.next()) {
				JSONObject tempJSON = new JSONObject();
				String ruleName = (String) ds.getValue("RULE_NAME");
				String ruleDescription = (String) ds.getValue("RULE_DESCRIPTION");
				String ruleDisplayname = (String) ds.getValue("RULE_DISPLAY_NAME");
				Long ruleID = (Long) ds.getValue("RULE_ID");
				tempJSON.put("rule_name",ruleName);
				tempJSON.put("rule_display_name",ruleDisplayname);
				tempJSON.put("rule_description",ruleDescription);
				tempJSON.put("rule_id",ruleID);
				tempJSON.put("categories",(String)ds.getValue("CATEGORY_NAME"));
				rulesArray.put(tempJSON);
			}
		} catch (Exception e) {
			complianceLogger.log(Level.SEVERE, "exception occured while getting the rules details for the compliance" + e.getCause());
		} finally {
			new BSPUtil().closeDataSetAndConnection(ds, conn);
		}
		return rulesArray;
	}

	/**
	 * Builds one entry per category row for one device: a weighted security_percentage, the parent
	 * rules sorted into compliant, non-compliant and yet-to-scan sets, and the category's name and
	 * id. json needs device_id; rule_ids and sub_rules narrow the result. There is no try block,
	 * so exceptions reach the caller; in getCompllianceDetailsForDevice that aborts the device's
	 * whole report. An empty fetch returns an empty array.
	 */
	public JSONArray getComplianceRulesSecurityPercentage(JSONObject json) throws JSONException, DataAccessException, Exception {
		Long device_id = json.getLong("device_id");
		JSONArray rule_ids = json.optJSONArray("rule_ids");
		JSONArray sub_rule_ids = json.optJSONArray("sub_rules");
		// The same category rows are fetched twice because an iterator can be walked only once:
		// the first is drained into an id list here, and the second drives the loop at the end.
		Iterator categories = DBUtil.getRowsFromDB("ComplianceRules", "RULE_TYPE", 5000);
		Iterator categoryItr = DBUtil.getRowsFromDB("ComplianceRules", "RULE_TYPE", 5000);
		List rulesIDList = DBUtil.getColumnValuesAsList(categories, "RULE_ID");
		// Category ids plus the requested rule ids are the values allowed as SUB_RULE_ID on the
		// first relationship level whenever rule_ids is non-empty, so a category keeps only its
		// links to requested rules.
		rulesIDList.addAll(JSONUtil.getInstance().convertJSONArrayTOList(rule_ids));
		JSONArray responseArray = new JSONArray();

		SelectQuery applicableRules = new SelectQueryImpl(Table.getTable("ComplianceRules"));
		// ComplianceRuleRelationship is used twice. The first level goes from a category to its
		// parent rules, and the aliased copy subRule goes from those parent rules to their sub
		// rules, which are then matched to their status rows.
		applicableRules.addJoin(new Join("ComplianceRules","ComplianceRuleRelationship",new String[]{"RULE_ID"},new String[]{"RULE_ID"},"ComplianceRules","ComplianceRuleRelationship",1));
		applicableRules.addJoin(new Join("ComplianceRuleRelationship","ComplianceRuleRelationship",new String[]{"SUB_RULE_ID"},new String[]{"RULE_ID"},"ComplianceRuleRelationship","subRule",1));
		applicableRules.addJoin(new Join("ComplianceRuleRelationship","RuleStatusForResource",new String[]{"SUB_RULE_ID"},new String[]{"RULE_ID"},"subRule","RuleStatusForResource",1));
		applicableRules.addJoin(new Join("RuleStatusForResource","RulesWeightage",new String[]{"RULE_ID"},new String[]{"RULE_ID"},1));
		applicableRules.addJoin(new Join("RuleStatusForResource","ManagedComputer",new String[]{"MANAGED_RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
		applicableRules.addJoin(new Join("ManagedComputer","ManagedResourceBsp",new String[]{"RESOURCE_ID"},new String[]{"MANAGED_RESOURCE_ID"},2));
		applicableRules.addSelectColumn(new Column(null, "*"));
		Criteria complianceRuleCriteria = new Criteria(new Column("ComplianceRuleRelationship","SUB_RULE_ID"),rulesIDList.toArray(),8);
		Criteria deviceCriteria = new Criteria(new Column("RuleStatusForResource","MANAGED_RESOURCE_ID"), device_id, 0).and(BMPCriteria.getManagedCriteria());
		Criteria subRuleCriteria = new Criteria(new Column("RuleStatusForResource","RULE_ID"), JSONUtil.getInstance().convertJSONArrayTOList(sub_rule_ids).toArray(), 8);

		// The sub-rule filter is added only when sub_rules was supplied; it then restricts which
		// status rows, and so which sub rules, take part.
		if(sub_rule_ids != null){
			deviceCriteria = deviceCriteria.and(subRuleCriteria);
		}

		// Without rule_ids the relationship filter is left out, so every category link that
		// reaches a status row of this device is considered.
		if (rule_ids != null && rule_ids.length() > 0) {
			applicableRules.setCriteria(complianceRuleCriteria.and(deviceCriteria).and(BMPCriteria.getExcludeRuleIdCriteria("RuleStatusForResource")));
		} else {
			applicableRules.setCriteria(deviceCriteria.and(BMPCriteria.getExcludeRuleIdCriteria("RuleStatusForResource")));	
		}
		DataObject complianceDO = DataAccess.get(applicableRules);
		if (complianceDO == null || complianceDO.isEmpty()) {
			return responseArray;
		}

		// Each qualifying category row from the second iterator yields one entry in responseArray.
		while(categoryItr.hasNext()){
			JSONObject percentJSON = new JSONObject();
			Row currentRuleRow = (Row) categoryItr.next();
			float weightagePercent = 0;
			// Only rows whose RULE_TYPE is above 200 produce an entry; other rows add nothing.
			int type = (Integer) currentRuleRow.get("RULE_TYPE");
			//For getting the category details
			if(type > 200){
				// The category's parent rules are the first-level relationship rows whose RULE_ID
				// is the category id, read from the fetched DataObject.
				Iterator parentRules = complianceDO.getRows("ComplianceRuleRelationship", new Criteria(new Column("ComplianceRuleRelationship","RULE_ID"),currentRuleRow.get("RULE_ID"),0));
				ArrayList subRuleArray = new ArrayList();
				ArrayList parentRuleArray = new ArrayList();
				int criticalCount = 0, mediumCount = 0, lowCount = 0;
				HashSet compliantRules = new HashSet();
				HashSet nonCompliantRules = new HashSet();
				HashSet yetToScanRules = new HashSet();
				while (parentRules.hasNext()) {
					Long subRuleID = (Long) ((Row) parentRules.next()).get("SUB_RULE_ID");
					// A parent's sub rules are the rows of the aliased subRule table keyed by the
					// parent id. Status and weightage are then looked up by sub-rule id, which
					// works because the fetch covers only this device.
					Iterator subRulesItr =complianceDO.getRows("subRule", new Criteria(new Column("subRule", "RULE_ID"), subRuleID, 0)); 
					int weightavg = 0;
					int status = 1;
					// Status is combined as in getSecurityPercentageForCompliancePolicy: 0 wins
					// over -1, and -1 wins over 1.
					int tempStatus = 1;
					while (subRulesItr.hasNext()){
						Row subRuleRow = (Row) subRulesItr.next();
						Row weightageRow = complianceDO.getRow("RulesWeightage", new Criteria(new Column("RulesWeightage", "RULE_ID"), subRuleRow.get("SUB_RULE_ID"), 0));
						weightavg += (Integer) weightageRow.get("WEIGHTAGE");
						status = (Integer) complianceDO.getRow("RuleStatusForResource", new Criteria(new Column("RuleStatusForResource", "RULE_ID"), subRuleRow.get("SUB_RULE_ID"), 0)).get("STATUS");
						if(status == 1){
							// The second lookup returns the same status, 1, so this adds the
							// weightage itself to the category's numerator.
							weightagePercent += (float) ((Integer) weightageRow.get("WEIGHTAGE") * ((Integer)complianceDO.getRow("RuleStatusForResource", new Criteria(new Column("RuleStatusForResource", "RULE_ID"), subRuleRow.get("SUB_RULE_ID"), 0)).get("STATUS")));
						}
						else if (status == 0){
							tempStatus = 0;
						}
						else if (status == -1 && tempStatus == 1){
							tempStatus = -1;
						}
						subRuleArray.add(subRuleRow.get("SUB_RULE_ID"));
					}
					// The combined status places the parent rule in exactly one of the three sets.
					// A parent with no sub-rule rows stays at 1 and is counted as compliant.
					if (tempStatus == 1) {
						compliantRules.add(subRuleID);
					}
					else if(tempStatus == 0){
						nonCompliantRules.add(subRuleID);
					}
					else if (tempStatus == -1){
						yetToScanRules.add(subRuleID);
					}
					int weight = weightavg / 3;

					if (weight > 10 && weight <= 15) {
						criticalCount ++;
					} else if (weight > 5 && weight <= 10) {
						mediumCount ++;
					} else if (weight <= 5) {
						lowCount ++;
					}
					parentRuleArray.add(subRuleID);
				}
				// weightagePercent is reset for each category row, so each category's percentage
				// covers only its own evaluated sub rules.
				Criteria subRulesApplicableForWeightage = new Criteria(new Column("RulesWeightage", "RULE_ID"),subRuleArray.toArray(),8);
				Criteria high = new Criteria(new Column("RulesWeightage", "WEIGHTAGE"),15,0);
				Criteria medium = new Criteria(new Column("RulesWeightage", "WEIGHTAGE"),10,0);
				Criteria low = new Criteria(new Column("RulesWeightage", "WEIGHTAGE"),5,0);
				// Uses the same weighting as the policy-level percentage; a category in which no
				// sub rule is compliant reports 0 without running the count queries.
				if (weightagePercent != 0) {
					weightagePercent = weightagePercent/ (( (DBUtil.getRecordCount("RulesWeightage", "RULE_ID",medium.and(subRulesApplicableForWeightage)))*10) + 
							( (DBUtil.getRecordCount("RulesWeightage", "RULE_ID",high.and(subRulesApplicableForWeightage)))*15) + 
							( (DBUtil.getRecordCount("RulesWeightage", "RULE_ID",low.and(subRulesApplicableForWeightage)))*5));
					weightagePercent = weightagePercent*100;
				}
				percentJSON.put("security_percentage", weightagePercent);
				// The sets drop repeats, so a parent rule reached twice under one category is
				// listed once.
				percentJSON.put("yet_to_scan", yetToScanRules);
				percentJSON.put("non_compliant_rules", nonCompliantRules);
				percentJSON.put("compliant_rules", compliantRules);
				percentJSON.put("rule_name", (String)currentRuleRow.get("RULE_NAME"));
				percentJSON.put("rule_id", (Long)currentRuleRow.get("RULE_ID"));

				responseArray.put(percentJSON);
			}
		}
		return responseArray;
	}

	/**
	 * Returns {rule_types: [...]}, holding each distinct RULE_TYPE of ComplianceRules that passes
	 * the comparison against 200 and the excluded-rule criteria. On failure the error is logged
	 * and the object comes back without rule_types, which makes the getJSONArray call in
	 * getApplicableRuleTypes throw.
	 */
	public JSONObject getAvailableRuleTypes(){

		JSONObject response = new JSONObject();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ComplianceRules"));
		Column distinctRuleType = new Column("ComplianceRules", "RULE_TYPE").distinct();
		// The alias lets the loop read each distinct value back by name.
		distinctRuleType.setColumnAlias("distinct_rule_type");
		sq.addSelectColumn(distinctRuleType);
		sq.setCriteria(new Criteria(new Column("ComplianceRules", "RULE_TYPE"), 200,7).and(BMPCriteria.getExcludeRuleIdCriteria("ComplianceRules")));		
		Connection conn = null;
		DataSet ds = null;
		RelationalAPI rapi = RelationalAPI.getInstance();
		JSONArray ruleTypes = new JSONArray(); 
		try{
			conn = rapi.getConnection();
			ds = rapi.executeQuery(sq, conn);
			while (ds.next()) {
				ruleTypes.put(ds.getValue("distinct_rule_type"));
			}
			response.put("rule_types", ruleTypes);
		}
		catch(Exception ex){
			complianceLogger.log(Level.SEVERE, "exception occured while getting the available rule types for the compliance"+ex.getCause());
		}
		finally{
			new BSPUtil().closeDataSetAndConnection(ds, conn);
		}
		return response;
	}

	/**
	 * Adds applicable_rule_types to the caller's object and returns that same object; rule_type is
	 * required. Each call runs the distinct-type query again.
	 */
	public JSONObject getApplicableRuleTypes(JSONObject jsonObject) throws JSONException{
		int type = jsonObject.getInt("rule_type");
		JSONArray ruleTypes = getAvailableRuleTypes().getJSONArray("rule_types");
		JSONArray applicableRuleTypes = new JSONArray();
		for(int i=0;i<ruleTypes.length();i++){
			// A rule type applies when all of its bits are contained in the requested type
			int checktype = (Integer)ruleTypes.get(i);
			// (type ^ stored) & type keeps the requested bits that the stored type lacks. With
			// type 3 and stored 7: 3 ^ 7 = 4 and 4 & 3 = 0, so 7 is kept. With stored 1: 3 ^ 1 = 2
			// and 2 & 3 = 2, so 1 is dropped. A requested type of 0 keeps every stored type.
			checktype = type^checktype;
			if((checktype&type) == 0){
				applicableRuleTypes.put(ruleTypes.get(i));
			}
		}
		jsonObject.put("applicable_rule_types", applicableRuleTypes);

		return jsonObject; 
	}

	/**
	 * Runs getApplicableRuleTypes on the same object. It then stores in sub_rule_ids every
	 * non-excluded ComplianceRules id whose RULE_TYPE is among the applicable types.
	 * getRulesSummaryDetails and getBrowserComplianceRulesDetails look for sub_rule_ids on their
	 * input object. Exceptions propagate to the caller.
	 */
	public JSONObject getApplicableRuleIdsForRuleTypes(JSONObject jsonObject) throws Exception{
		getApplicableRuleTypes(jsonObject);
		JSONArray applicableTypes = jsonObject.getJSONArray("applicable_rule_types");
		DataObject ruleDo = DataAccess.get("ComplianceRules",new Criteria(new Column("ComplianceRules", "RULE_TYPE"),JSONUtil.getInstance().convertJSONArrayTOList(applicableTypes).toArray(),8).and(BMPCriteria.getExcludeRuleIdCriteria("ComplianceRules")));
		Iterator itr = ruleDo.getRows("ComplianceRules");
		List ruleList = DBUtil.getColumnValuesAsList(itr, "RULE_ID");
		JSONArray ruleIds = new JSONArray();
		// When the id list is null, the key still gets an empty array, so after a successful call
		// sub_rule_ids is present.
		if(ruleList != null){
		ruleIds = JSONUtil.getInstance().convertListToJSONArray(ruleList);
		}
		jsonObject.put("sub_rule_ids", ruleIds);
		return jsonObject;
	}

	/**
	 * Shared FROM clause for the summary queries: status rows joined to their weightage and,
	 * through ManagedResourceBsp and ManagedComputer, to Resource, whose CUSTOMER_ID the callers
	 * filter on. It selects nothing; callers add columns, criteria and grouping.
	 */
	private static SelectQuery getInnerComplianceSummaryQuery(){

		SelectQuery sq = new SelectQueryImpl(Table.getTable("RuleStatusForResource"));
		sq.addJoin(new Join("RuleStatusForResource","RulesWeightage",new String[]{"RULE_ID"},new String[]{"RULE_ID"},2));
		sq.addJoin(new Join("RuleStatusForResource",
				"ManagedResourceBsp",
				new String[] { "MANAGED_RESOURCE_ID" },
				new String[]{"MANAGED_RESOURCE_ID"},2));
		sq.addJoin(new Join("ManagedResourceBsp",
				"ManagedComputer",
				new String[] { "MANAGED_RESOURCE_ID" },
				new String[]{"RESOURCE_ID"},2));
		sq.addJoin(new Join("ManagedComputer",
				"Resource",
				new String[] { "RESOURCE_ID" },
				new String[]{"RESOURCE_ID"},2));
		return sq;
	}

	/**
	 * Wraps selectQuery as a derived table named selectQuery and joins it on SUB_RULE_ID. Rows
	 * keyed by a child rule id are thereby lifted to the ComplianceRules row of their parent; fed
	 * per-parent-rule rows, it yields the category each parent sits under. Callers select and
	 * group the columns they need under the selectQuery alias.
	 */
	private static SelectQuery getInnerComplianceCategorySummaryQuery(SelectQuery selectQuery){

		DerivedTable subTable = new DerivedTable("selectQuery",selectQuery);
		SelectQuery mainQuery = new SelectQueryImpl(Table.getTable("ComplianceRules"));
		mainQuery.addJoin(new Join("ComplianceRules","ComplianceRuleRelationship",new String[]{"RULE_ID"},new String[]{"RULE_ID"},2));
		mainQuery.addJoin(new Join(Table.getTable("ComplianceRuleRelationship"),subTable,new String[]{"SUB_RULE_ID"},new String[]{"RULE_ID"},2));
		mainQuery.setCriteria(BMPCriteria.getExcludeRuleIdCriteria("ComplianceRules"));
		return mainQuery;

	}

	/**
	 * Turns per-resource sums into an integer percentage per resource: percentceil =
	 * FLOOR(calweight * 1.0 / (weight * 1.0) * 100). Multiplying both operands by 1.0 keeps the
	 * division from running on integers. Example: calweight 20 and weight 30 give 66.67, stored as
	 * 66. The inner query must expose calweight, weight and resource_id under those aliases, as
	 * getPercentageInnerSummaryQuery does.
	 */
	private  static SelectQuery getComplianceSummaryQuery(SelectQuery sq){

		DerivedTable ruleStatusTable = new DerivedTable("ruleStatusQuery",
				sq);
		SelectQuery percentQuery = new SelectQueryImpl(ruleStatusTable);
		Column calWeightCol = new Column("ruleStatusQuery",
				"calweight");
		Column calWeightCol1 = Column.createOperation(
				Operation.operationType.MULTIPLY,
				calWeightCol,
				1.0);
		Column totalWeightCol = new Column(
				"ruleStatusQuery",
				"weight");
		Column totalWeightCol1 = Column.createOperation(
				Operation.operationType.MULTIPLY,
				totalWeightCol,
				1.0);
		Column totalVal = Column.createOperation(Operation.operationType.DIVIDE,
				calWeightCol1,
				totalWeightCol1);
		Column percent = Column.createOperation(Operation.operationType.MULTIPLY,
				totalVal,
				100);
		percent.setType(Types.DOUBLE);
		percent.setColumnAlias("percent");
		Column percentCeil = Column.createFunction("FLOOR",
				percent);
		percentCeil.setType(Types.INTEGER);
		percentCeil.setColumnAlias("percentceil");
		percentQuery.addSelectColumn(percentCeil);
		percentQuery.addSelectColumn(new Column(
				"ruleStatusQuery", "resource_id"));
		return percentQuery;
	}

	/**
	 * Rolls per-sub-rule device counts up to parent rules. The inner rows are joined on
	 * SUB_RULE_ID and grouped by the parent RULE_ID. compliantcount is the smallest compliant
	 * count among the parent's sub rules, and noncompliantcount is the largest non-compliant
	 * count. Example: sub rules with 8 and 5 compliant and 1 and 4 non-compliant devices give 5
	 * and 4. The inner query must expose RULE_ID, compliant and noncompliant.
	 */
	private static SelectQuery getRulesSummaryQuery(SelectQuery sq){

		DerivedTable ruleStatusTable = new DerivedTable("ruleStatusQuery",sq);
		SelectQuery selectQuery= new SelectQueryImpl(Table.getTable("ComplianceRuleRelationship"));
		selectQuery.addJoin(new Join(Table.getTable("ComplianceRuleRelationship"),ruleStatusTable,new String[]{"SUB_RULE_ID"},new String[]{"RULE_ID"},2));
		selectQuery.addSelectColumn(Column.getColumn("ComplianceRuleRelationship", "RULE_ID"));
		selectQuery.setCriteria(BMPCriteria.getExcludeRuleIdCriteria("ComplianceRuleRelationship"));
		Column compCol1 = new Column("ruleStatusQuery","compliant").minimum();
		compCol1.setColumnAlias("compliantcount");
		Column nonCompCol1 = new Column("ruleStatusQuery","noncompliant").maximum();
		nonCompCol1.setColumnAlias("noncompliantcount");
		selectQuery.addSelectColumn(compCol1);
		selectQuery.addSelectColumn(nonCompCol1);

		List groupBy = new ArrayList();
		groupBy.add(new Column("ComplianceRuleRelationship","RULE_ID"));
		GroupByClause groupByClause1 = new GroupByClause(groupBy);
		selectQuery.setGroupByClause(groupByClause1);

		return selectQuery;
	}

	/**
	 * Adds three columns per managed resource to the shared FROM clause: resource_id; calweight,
	 * the sum of weightage over status-1 rows (the dummy column for other rows); and weight, the
	 * sum of all weightage. Rows are grouped by resource. The query is then passed to
	 * RBCAUtil.getRBCAQuery before being returned for getComplianceSummaryQuery to wrap.
	 */
	private static SelectQuery getPercentageInnerSummaryQuery(SelectQuery sq){
		sq.addSelectColumn(Column.getColumn(
				"RuleStatusForResource",
				"MANAGED_RESOURCE_ID", "resource_id"));
		// DUMMY_COL is the ELSE value of the calweight CASE, covering rows whose status is not 1,
		// and it takes the type of WEIGHTAGE.
		Column col = Column.createFunction("DUMMY_COL",
				0);
		col.setType(new Column("RulesWeightage",
				"WEIGHTAGE").getType());
		col.setColumnAlias("dummy");
		CaseExpression calWeight = new CaseExpression(
				"calweight");
		calWeight.addWhen(
				new Criteria(new Column(
						"RuleStatusForResource", "STATUS"), 1,
						0), new Column(
								"RulesWeightage", "WEIGHTAGE"));
		calWeight.elseVal(col);
		col.setType(4);
		Column calWeight1 = calWeight.summation();
		calWeight1.setColumnAlias("calweight");
		Column weight = new Column("RulesWeightage",
				"WEIGHTAGE").summation();
		weight.setColumnAlias("weight");
		sq.addSelectColumn(calWeight1);
		sq.addSelectColumn(weight);
		List subGroupBy = new ArrayList();
		subGroupBy.add(Column.getColumn("RuleStatusForResource",
				"MANAGED_RESOURCE_ID"));
		GroupByClause groupByClause = new GroupByClause(
				subGroupBy);
		sq.setGroupByClause(groupByClause);
		RBCAUtil.getInstance().getRBCAQuery(sq);
		return sq;
	}
	/**
	 * Collapses the per-resource percentages into a single row of counts. Four bands (VeryHighVul,
	 * HighVul, LowRisk, Secure) are split by comparing percentceil against 25, 50 and 95. Two
	 * counts (compliantcount, noncompliantcount) are split by comparing it against 100. Each
	 * column is a SUM over a CASE that yields 1 or 0, so each resource adds at most one to any
	 * column.
	 */
	private static SelectQuery getPercentageComplianceSummaryQuery(SelectQuery percentQuery){

		DerivedTable derivedTable = new DerivedTable(
				"percentQuery",
				percentQuery);
		SelectQuery complianceSummaryQuery = new SelectQueryImpl(
				derivedTable);
		Column percentCol = new Column("percentQuery",
				"percentceil");
		CaseExpression ce1 = new CaseExpression("VeryHighVul");
		ce1.addWhen(new Criteria(percentCol, 25,
				6), 1);
		ce1.elseVal(0);
		Column veryHigh = ce1.summation();
		veryHigh.setColumnAlias("VeryHighVul");
		CaseExpression ce2 = new CaseExpression("HighVul");
		ce2.addWhen(new Criteria(percentCol, 25,
				5).and(new Criteria(
						percentCol, 50, 6)), 1);
		ce2.elseVal(0);
		Column highVul = ce2.summation();
		highVul.setColumnAlias("HighVul");
		CaseExpression ce3 = new CaseExpression("LowRisk");
		ce3.addWhen(new Criteria(
				percentCol, 50, 5)
		.and(new Criteria(percentCol, 95,
				6)), 1);
		ce3.elseVal(0);
		Column lowRisk = ce3.summation();
		lowRisk.setColumnAlias("LowRisk");
		CaseExpression ce4 = new CaseExpression("Secure");
		ce4.addWhen(new Criteria(percentCol, 95,
				5), 1);
		ce4.elseVal(0);
		Column secure = ce4.summation();
		secure.setColumnAlias("Secure");
		CaseExpression ce5 = new CaseExpression(
				"compliantcount");
		ce5.addWhen(new Criteria(new Column("percentQuery",
				"percentceil"), 100,
				4), 1);
		ce5.elseVal(0);
		Column compliantCountCol = ce5.summation();
		compliantCountCol.setColumnAlias("compliantcount");
		CaseExpression ce6 = new CaseExpression(
				"noncompliantcount");
		ce6.addWhen(new Criteria(new Column("percentQuery",
				"percentceil"), 100,
				7), 1);
		ce6.elseVal(0);
		Column nonCompliantCountCol = ce6.summation();
		nonCompliantCountCol.setColumnAlias("noncompliantcount");
		complianceSummaryQuery.addSelectColumn(veryHigh);
		complianceSummaryQuery.addSelectColumn(highVul);
		complianceSummaryQuery.addSelectColumn(lowRisk);
		complianceSummaryQuery.addSelectColumn(secure);
		complianceSummaryQuery.addSelectColumn(compliantCountCol);
		complianceSummaryQuery.addSelectColumn(nonCompliantCountCol);

		return complianceSummaryQuery;
	}

	/**
	 * Returns, keyed by category name, how many devices of the current customer are compliant and
	 * non-compliant for a policy; compliance_id is required. Three levels are stacked: device
	 * counts per sub rule (ruleStatusQuery), the minimum compliant and maximum non-compliant count
	 * per parent rule (getRulesSummaryQuery), and the same minimum and maximum again per category
	 * over its parent rules.
	 */
	public JSONObject getComplianceCategoryDetails(JSONObject jsonObject) throws Exception{
		Long complianceId = jsonObject.getLong("compliance_id");
		JSONObject complianceSummary = new JSONObject();
		DataObject dataObject = DataAccess.get("CompliancePolicyRuleMapping", (new Criteria(Column.getColumn("CompliancePolicyRuleMapping", "COMPLIANCE_ID"), complianceId, 0)).and(BMPCriteria.getExcludeRuleIdCriteria("CompliancePolicyRuleMapping")));
		// The rule ids mapped to the policy filter the parent-rule level. When the list is empty
		// that filter is not added, so the categories of every parent rule are counted.
		List ruleList = DBUtil.getColumnValuesAsList(dataObject.getRows("CompliancePolicyRuleMapping"), "RULE_ID");
		SelectQuery ruleStatusQuery = new SelectQueryImpl(
				Table.getTable("ManagedResourceBsp"));
		ruleStatusQuery.addJoin(new Join("ManagedResourceBsp",
				"ManagedComputer",
				new String[] { "MANAGED_RESOURCE_ID" },
				new String[]{"RESOURCE_ID"},2));
		ruleStatusQuery.addJoin(new Join("ManagedComputer",
				"Resource",
				new String[] { "RESOURCE_ID" },
				new String[]{"RESOURCE_ID"},2));
		ruleStatusQuery.addJoin(new Join("ManagedResourceBsp",
				"RuleStatusForResource", new String[] { "MANAGED_RESOURCE_ID" },
				new String[] { "MANAGED_RESOURCE_ID" },
				2));
		ruleStatusQuery.addSelectColumn(Column
				.getColumn("RuleStatusForResource", "RULE_ID"));
		// Per sub rule, compliant counts the devices with status 1 and noncompliant those with
		// status 0; rows with any other status count in neither.
		CaseExpression compliant = new CaseExpression("compliant");
		compliant.addWhen(
				new Criteria(
						new Column("RuleStatusForResource", "STATUS"), 1,
						0), 1);
		compliant.elseVal(0);
		CaseExpression noncompliant = new CaseExpression(
				"noncompliant");
		noncompliant.addWhen(
				new Criteria(
						new Column("RuleStatusForResource", "STATUS"), 0,
						0), 1);
		noncompliant.elseVal(0);
		Column compCol = compliant.summation();
		compCol.setColumnAlias("compliant");
		Column nonCompCol = noncompliant.summation();
		nonCompCol.setColumnAlias("noncompliant");
		ruleStatusQuery.addSelectColumn(compCol);
		ruleStatusQuery.addSelectColumn(nonCompCol);
		// Customer, managed-resource and excluded-rule conditions are applied at the lowest level,
		// before grouping, so every count above it includes only matching devices.
		Criteria resCri = new Criteria(new Column("Resource",
				"CUSTOMER_ID"), CustomerInfoUtil.getInstance()
				.getCustomerId(), 0).and(
						BMPCriteria.getManagedCriteria()).and(BMPCriteria.getExcludeRuleIdCriteria("RuleStatusForResource"));
		ruleStatusQuery.setCriteria(resCri);
		List subGroupBy = new ArrayList();
		subGroupBy.add(Column.getColumn("RuleStatusForResource",
				"RULE_ID"));
		GroupByClause groupByClause = new GroupByClause(
				subGroupBy);
		ruleStatusQuery.setGroupByClause(groupByClause);
		RBCAUtil.getInstance().getRBCAQuery(ruleStatusQuery);
		SelectQuery mainQuery = getInnerComplianceCategorySummaryQuery(getRulesSummaryQuery(ruleStatusQuery));
		// Min and max again at category level: parent rules with 5 and 3 compliant devices and 4
		// and 6 non-compliant devices give the category 3 and 6.
		Column compCol2 = new Column("selectQuery","compliantcount").minimum();
		compCol2.setColumnAlias("compliantcount");
		compCol2.setDataType("INTEGER");
		Column nonCompCol3 = new Column("selectQuery","noncompliantcount").maximum();
		nonCompCol3.setColumnAlias("noncompliantcount");
		nonCompCol3.setDataType("INTEGER");
		mainQuery.addSelectColumn(compCol2);
		mainQuery.addSelectColumn(nonCompCol3);
		mainQuery.addSelectColumn(Column.getColumn("ComplianceRules", "RULE_NAME"));
		if(ruleList != null && ruleList.size() > 0){
			// The filter applies to the parent-rule ids coming out of getRulesSummaryQuery.
			mainQuery.setCriteria(new Criteria(new Column("selectQuery","RULE_ID"),ruleList.toArray(),8));
		}
		List groupBy1 = new ArrayList();
		groupBy1.add(new Column("ComplianceRules","RULE_NAME"));
		GroupByClause groupByClause2 = new GroupByClause(groupBy1);
		mainQuery.setGroupByClause(groupByClause2);
		Connection conn = null;
		RelationalAPI rapi = null;
		DataSet ds = null;
		try {
			JSONObject temp = null;
			rapi = RelationalAPI.getInstance();
			conn = rapi.getConnection();
			ds = rapi.executeQuery(mainQuery, conn);
			while(ds.next()){
				temp = new JSONObject();
				// A null aggregate is reported as 0, so both keys are always numbers.
				temp.put("compliant", ds.getValue("compliantcount") == null ?(Object)Integer.valueOf(0):ds.getValue("compliantcount"));
				temp.put("noncompliant", ds.getValue("noncompliantcount") == null ?(Object)Integer.valueOf(0):ds.getValue("noncompliantcount"));
				// Grouping by category name makes each name a single key in the result map.
				complianceSummary.put(String.valueOf(ds.getValue("RULE_NAME")),temp);
			}
		}
		catch (Exception ex) {
			// Failures are logged, and the caller gets whatever categories were added before the
			// failure, possibly none.
			complianceLogger.log(Level.SEVERE, null, ex);
		} finally {
			new BSPUtil().closeDataSetAndConnection(ds, conn);
		}
		return complianceSummary;
	}

	/**
	 * Returns rule_status, one entry per parent rule with compliant and non-compliant device
	 * counts and a criticality, and category_details, listing parent rule ids under two fixed
	 * category names. compliance_id is required. Sub rules come from sub_rule_ids when present,
	 * for example as left by getApplicableRuleIdsForRuleTypes, and otherwise from the relationship
	 * rows of that policy.
	 */
	public JSONObject getRulesSummaryDetails(JSONObject jsonObject) throws Exception{
		Long complianceId = jsonObject.getLong("compliance_id");
		JSONObject complianceSummary = new JSONObject();
		JSONArray summary = new JSONArray();
		JSONArray category = new JSONArray();
		JSONArray threatRules = new JSONArray();
		JSONArray dataRules = new JSONArray();
		JSONObject jsonObject1 = new JSONObject();
		List ruleList = new ArrayList();
		if(jsonObject.has("sub_rule_ids")){
			ruleList = JSONUtil.getInstance().convertJSONArrayTOList(jsonObject.getJSONArray("sub_rule_ids"));
		}
		else{
			SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable("ComplianceRuleRelationship"));
			ruleQuery.addJoin(new Join("ComplianceRuleRelationship","CompliancePolicyRuleMapping",new String[]{"RULE_ID"},new String[]{"RULE_ID"},2));
			ruleQuery.addSelectColumn(new Column("ComplianceRuleRelationship","*"));
			ruleQuery.setCriteria(new Criteria(Column.getColumn("CompliancePolicyRuleMapping", "COMPLIANCE_ID"), complianceId, 0).and(BMPCriteria.getExcludeRuleIdCriteria("CompliancePolicyRuleMapping")));
			DataObject dataObject = DataAccess.get(ruleQuery);
			ruleList = DBUtil.getColumnValuesAsList(dataObject.getRows("ComplianceRuleRelationship"), "SUB_RULE_ID");
		}
		SelectQuery ruleStatusQuery = getInnerComplianceSummaryQuery();
		ruleStatusQuery.addSelectColumn(Column.getColumn("RulesWeightage", "RULE_ID"));
		// Per sub rule, weight is the average WEIGHTAGE over its status rows; weightCol below
		// averages these again across a parent's sub rules.
		Column weight = new Column("RulesWeightage","WEIGHTAGE").average();
		weight.setColumnAlias("weight");
		weight.setType(8);
		ruleStatusQuery.addSelectColumn(weight);
		CaseExpression compliant = new CaseExpression("compliant");
		compliant.addWhen(
				new Criteria(
						new Column("RuleStatusForResource", "STATUS"), 1,
						0), 1);
		compliant.elseVal(0);
		CaseExpression noncompliant = new CaseExpression("noncompliant");
		noncompliant.addWhen(
				new Criteria(
						new Column("RuleStatusForResource", "STATUS"), 0,
						0), 1);
		noncompliant.elseVal(0);
		Column compCol = compliant.summation();
		compCol.setColumnAlias("compliant");
		Column nonCompCol = noncompliant.summation();
		nonCompCol.setColumnAlias("noncompliant");
		ruleStatusQuery.addSelectColumn(compCol);
		ruleStatusQuery.addSelectColumn(nonCompCol);
		Criteria resCri = new Criteria(new Column("Resource",
				"CUSTOMER_ID"), CustomerInfoUtil.getInstance()
				.getCustomerId(), 0).and(
						BMPCriteria.getManagedCriteria()).and(BMPCriteria.getExcludeRuleIdCriteria("RulesWeightage"));
		// A null or empty list leaves out the sub-rule filter, so every sub rule on the customer's
		// managed devices is summarised.
		if(ruleList != null && ruleList.size() > 0){
			resCri = resCri.and(new Criteria(new Column("RulesWeightage", "RULE_ID"),ruleList.toArray(),8));
		}
		ruleStatusQuery.setCriteria(resCri);
		List subGroupBy = new ArrayList();
		subGroupBy.add(Column.getColumn("RulesWeightage",
				"RULE_ID"));
		GroupByClause groupByClause = new GroupByClause(
				subGroupBy);
		ruleStatusQuery.setGroupByClause(groupByClause);
		RBCAUtil.getInstance().getRBCAQuery(ruleStatusQuery);
		SelectQuery selectQuery= getRulesSummaryQuery(ruleStatusQuery);
		Column weightCol = new Column("ruleStatusQuery","weight").average();
		weightCol.setColumnAlias("weight");
		weightCol.setType(8);
		selectQuery.addSelectColumn(weightCol);
		// Wrapping once more joins each parent rule to its category, whose RULE_NAME sorts the
		// rules into the two category lists below. A parent rule under several categories appears
		// once per category.
		SelectQuery mainQuery = getInnerComplianceCategorySummaryQuery(selectQuery);
		mainQuery.addSelectColumn(new Column("selectQuery","RULE_ID"));
		mainQuery.addSelectColumn(new Column("selectQuery","weight"));
		mainQuery.addSelectColumn(new Column("selectQuery","compliantcount"));
		mainQuery.addSelectColumn(new Column("selectQuery","noncompliantcount"));
		mainQuery.addSelectColumn(new Column("ComplianceRules", "RULE_NAME"));
		Connection conn = null;
		RelationalAPI rapi = null;
		DataSet ds = null;
		try {
			JSONObject temp = null;
			rapi = RelationalAPI.getInstance();
			conn = rapi.getConnection();
			ds = rapi.executeQuery(mainQuery, conn);
			while(ds.next()){
				int ctiticaltiy =0;
				temp = new JSONObject();
				temp.put("rule_id", ds.getValue("RULE_ID"));
				temp.put("compliant_devices", ds.getValue("compliantcount"));
				temp.put("non_compliant_devices", ds.getValue("noncompliantcount"));
				// The average is read as a Double and banded as elsewhere: 12.5 gives 3, 7.5 gives
				// 2 and 5 gives 1, while anything above 15 stays 0.
				double weightage = (Double)ds.getValue("weight");
				if(weightage > 10 && weightage <= 15){
					ctiticaltiy = 3;
				}
				else if(weightage > 5 && weightage <= 10){
					ctiticaltiy = 2;
				}
				else if(weightage <= 5){
					ctiticaltiy = 1;
				}
				temp.put("criticality", ctiticaltiy);
				summary.put(temp);
				// Category names are matched case-insensitively; rules under any other category
				// appear in rule_status only.
				if(String.valueOf(ds.getValue("RULE_NAME")).equalsIgnoreCase("Threat Prevention")){
					threatRules.put(ds.getValue("RULE_ID"));
				}
				else if(String.valueOf(ds.getValue("RULE_NAME")).equalsIgnoreCase("Data Leakage Prevention")){
					dataRules.put(ds.getValue("RULE_ID"));
				}
			}
			complianceSummary.put("rule_status", summary);
			// Both category entries are added whenever the query ran without error, even when
			// their rules arrays are empty.
			jsonObject1.put("rule_name","Threat Prevention");
			jsonObject1.put("rules",threatRules);
			category.put(jsonObject1);
			jsonObject1 = new JSONObject();
			jsonObject1.put("rule_name","Data Leakage Prevention");
			jsonObject1.put("rules",dataRules);
			category.put(jsonObject1);
			complianceSummary.put("category_details",category);
		}
		catch (Exception ex) {
			complianceLogger.log(Level.SEVERE, null, ex);
		} finally {
			new BSPUtil().closeDataSetAndConnection(ds, conn);
		}
		return complianceSummary;
	}

	/**
	 * Returns one row of device counts for a policy: how many of the current customer's devices
	 * fall in each risk band, and how many are compliant or not. The figures are based on each
	 * device's weighted percentage over the policy's sub rules. The stages are per-device sums,
	 * then a floored per-device percentage, then counts per band.
	 */
	public JSONObject getComplianceRulesDetails(JSONObject jsonObject) throws Exception{
		// optLong falls back to 1 when compliance_id is absent or not numeric.
		Long complianceId = jsonObject.optLong("compliance_id",1);
		JSONObject complianceSummary = new JSONObject();
		SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable("ComplianceRuleRelationship"));
		ruleQuery.addJoin(new Join("ComplianceRuleRelationship","CompliancePolicyRuleMapping",new String[]{"RULE_ID"},new String[]{"RULE_ID"},2));
		ruleQuery.addSelectColumn(new Column("ComplianceRuleRelationship","*"));
		ruleQuery.setCriteria(new Criteria(Column.getColumn("CompliancePolicyRuleMapping", "COMPLIANCE_ID"), complianceId, 0).and(BMPCriteria.getExcludeRuleIdCriteria("CompliancePolicyRuleMapping")));
		DataObject dataObject = DataAccess.get(ruleQuery);
		// The policy's sub-rule ids. An empty list leaves the query unfiltered by rule, so the
		// bands then cover every sub rule of the customer's managed devices.
		List ruleList = DBUtil.getColumnValuesAsList(dataObject.getRows("ComplianceRuleRelationship"), "SUB_RULE_ID");
		SelectQuery ruleStatusQuery = getPercentageInnerSummaryQuery(getInnerComplianceSummaryQuery());
		Criteria resCri = new Criteria(new Column("Resource",
				"CUSTOMER_ID"), CustomerInfoUtil.getInstance()
				.getCustomerId(), 0).and(
						BMPCriteria.getManagedCriteria()).and(BMPCriteria.getExcludeRuleIdCriteria("RulesWeightage"));
		if(ruleList != null && ruleList.size() > 0){
			resCri = resCri.and(new Criteria(new Column("RulesWeightage", "RULE_ID"),ruleList.toArray(),8));
		}
		ruleStatusQuery.setCriteria(resCri);
		SelectQuery complianceSummaryQuery = getPercentageComplianceSummaryQuery(getComplianceSummaryQuery(ruleStatusQuery));
		Connection conn = null;
		RelationalAPI rapi = null;
		DataSet ds = null;
		try {
			rapi = RelationalAPI.getInstance();
			conn = rapi.getConnection();
			ds = rapi.executeQuery(complianceSummaryQuery, conn);
			// The band query aggregates without grouping, so one row is expected; if none comes
			// back, the object stays empty.
			if (ds.next()) {
				complianceSummary.put("VeryHighVul",
						ds.getValue("VeryHighVul"));
				complianceSummary.put("HighVul",
						ds.getValue("HighVul"));
				complianceSummary.put("LowRisk",
						ds.getValue("LowRisk"));
				complianceSummary.put("Secure",
						ds.getValue("Secure"));
				complianceSummary.put("compliant",
						ds.getValue("compliantcount"));
				complianceSummary.put("noncompliant",
						ds.getValue("noncompliantcount"));
			}
		} catch (Exception ex) {
			complianceLogger.log(Level.SEVERE, null, ex);
		} finally {
			new BSPUtil().closeDataSetAndConnection(ds, conn);
		}

		return complianceSummary;
	}
	/**
	 * Gives the same band counts as getComplianceRulesDetails, but not tied to a policy:
	 * sub_rule_ids, when present, limits the sub rules, and otherwise all are used. It also
	 * returns secure_avg, the mean of the per-device floored percentages.
	 */
	public JSONObject getBrowserComplianceRulesDetails(JSONObject jsonObject) throws Exception{
		JSONObject complianceSummary = new JSONObject();
		SelectQuery ruleStatusQuery = getPercentageInnerSummaryQuery(getInnerComplianceSummaryQuery());
		Criteria resCri = new Criteria(new Column("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0).and(BMPCriteria.getManagedCriteria());
		if (jsonObject.has("sub_rule_ids")) {
			resCri = resCri.and(new Criteria(new Column("RuleStatusForResource", "RULE_ID"), JSONUtil.getInstance().convertJSONArrayTOList(jsonObject.getJSONArray("sub_rule_ids")).toArray(), 8));
		}
		ruleStatusQuery.setCriteria(resCri);
		SelectQuery complianceSummaryQuery = getPercentageComplianceSummaryQuery(getComplianceSummaryQuery(ruleStatusQuery));
		// Averaging percentceil over the derived table gives the mean device percentage; devices
		// at 66, 100 and 40 give about 68.67.
		Column secureAvgCol = new Column("percentQuery", "percentceil").average();
		secureAvgCol.setColumnAlias("secure_avg");
		secureAvgCol.setType(3);
		complianceSummaryQuery.addSelectColumn(secureAvgCol);
		Connection conn = null;
		RelationalAPI rapi = null;
		DataSet ds = null;
		try {
			rapi = RelationalAPI.getInstance();
			conn = rapi.getConnection();
			ds = rapi.executeQuery(complianceSummaryQuery, conn);
			if (ds.next()) {
				complianceSummary.put("VeryHighVul",
						ds.getValue("VeryHighVul"));
				complianceSummary.put("HighVul",
						ds.getValue("HighVul"));
				complianceSummary.put("LowRisk",
						ds.getValue("LowRisk"));
				complianceSummary.put("Secure",
						ds.getValue("Secure"));
				complianceSummary.put("compliant",
						ds.getValue("compliantcount"));
				complianceSummary.put("noncompliant",
						ds.getValue("noncompliantcount"));
				complianceSummary.put("secure_avg", ds.getValue("secure_avg"));
			}
		} catch (Exception ex) {
			complianceLogger.log(Level.SEVERE, null, ex);
		} finally {
			new BSPUtil().closeDataSetAndConnection(ds, conn);
		}
		return complianceSummary;
	}


}
