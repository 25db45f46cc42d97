/*
 * Resolves placeholder variables of an SQL-backed view into SQL fragments, choosing the fragment
 * by variable name inside one method. Score, health and domain filters are concatenated from
 * request parameters. Compliance and browser variables first query the rule tables for the active
 * compliance profile and then turn the returned rule ids into an IN criterion. Customer and user
 * variables come from the current customer and role helpers. Any exception is logged and yields a
 * fixed marker string instead of a fragment.
 */
package com.me.bmp.webclient.bmp.inv;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.bmp.server.compliance.profile.ComplianceProfileHandler;
import com.me.bmp.server.constants.BMPConstants;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.util.BMPCriteria;
import com.me.bmp.webclient.viewcontroller.BSPEmberSqlViewController;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends the Ember SQL view controller and overrides only variable resolution, so every template
 * placeholder of the view is routed through getVariableValue.
 */
@Deprecated
public class InvComputerTableRetriverAction extends BSPEmberSqlViewController
{

    /**
     * Shared by the error paths of both methods; logs go to the inventory logger name.
     */
    Logger logger = Logger.getLogger("BMPInventoryLogger");

    
	@Override
	public String getVariableValue(ViewContext viewCtx, String variableName){

		try{
			// The parent's value is fetched first and kept as the result for any name not handled
			// below, for COMPLIANCERULECRITERIA when browser_id is present, and for
			// BROWSERCRITERIA when it is absent.
			String scrit = super.getVariableValue(viewCtx, variableName);
			if(variableName.equals("YCRITERIA")){
				 // Each request parameter goes through IAMEncoder.encodeSQL before it is
				 // concatenated into the fragment; a null result skips that filter.
				 String computerHealth = IAMEncoder.encodeSQL(viewCtx.getRequest().getParameter("computerhealth"));
				 String computerScore = IAMEncoder.encodeSQL(viewCtx.getRequest().getParameter("computerscore"));
				 String domain = IAMEncoder.encodeSQL(viewCtx.getRequest().getParameter("Domain"));
				 
				 // The fragment starts as a tautology so that every later filter can be appended
				 // with a leading "and". With no filters it stays "(1=1)".
				 scrit="(1=1)";
	      
				 // Any health value other than "all" or "compliant" is treated as non-compliant,
				 // i.e. score below 100.
				 if (computerHealth != null  && !computerHealth.equalsIgnoreCase("all")) {
					 if(computerHealth.equalsIgnoreCase("compliant")){
					     scrit+=" and squery.\"score\" = 100.00 ";
					 }
					 else{
						 scrit+=" and squery.\"score\" < 100.00 ";
					 }
				 }
				 // Bands on the precomputed score: highvul up to 25, vulnerable 25.01–50, lowrisk
				 // 50.01–95, and any other value above 95. For example,
				 // computerhealth=noncompliant and computerscore=highvul give "(1=1) and score <
				 // 100.00 and score <= 25.00".
				 if (computerScore != null  && !computerScore.equalsIgnoreCase("all")) {
					 if(computerScore.equalsIgnoreCase("highvul")){
						 scrit+=" and squery.\"score\" <= 25.00 ";
					 }
					 else if(computerScore.equalsIgnoreCase("vulnerable")){
						 scrit+=" and squery.\"score\" between 25.01 and 50.00 ";
					 }
					 else if(computerScore.equalsIgnoreCase("lowrisk")){
						 scrit+=" and squery.\"score\" between 50.01 and 95.00 ";
					 }
					 else{
						 scrit+=" and squery.\"score\" >95.00 ";
					 }
				 }
				 if(domain != null && !domain.equals("all")){
					 // The domain filter is built as a Criteria on Resource.DOMAIN_NETBIOS_NAME
					 // and rendered to text, so its quoting comes from the Criteria class. It is
					 // compared case-sensitively against "all", unlike the other parameters.
					 scrit+="and "+(new Criteria(new Column("Resource", "DOMAIN_NETBIOS_NAME"),domain, QueryConstants.EQUAL)).toString();
				 }
			} else if(variableName.equals("compliance_criteria")) {
			 	// The -1 default is always overwritten: an explicit policy_id is mapped to its
			 	// compliance id, otherwise the default profile's is used. A non-numeric policy_id
			 	// makes Long.valueOf throw, which ends in the error marker.
			 	Long policyId = -1L;
			 	String policy_id = viewCtx.getRequest().getParameter("policy_id");
			 	if((policy_id != null) && (!policy_id.isEmpty())) {
				 	policyId = new ComplianceProfileHandler().getComplianceIdForProfileID(Long.valueOf(policy_id));
			 	}
			 	else {
				 	policyId = new ComplianceProfileHandler().getComplianceIdForProfileID(new ComplianceProfileHandler().getDefaultComplianceProfile());
			 	}
			 	SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable("ComplianceRuleRelationship"));
			 	// The first join links each rule relationship to its policy mapping. The second
			 	// adds another ComplianceRuleRelationship under the alias subcp, matched on its
			 	// SUB_RULE_ID, which the category filter below restricts through subcp.RULE_ID.
			 	ruleQuery.addJoin(new Join("ComplianceRuleRelationship","CompliancePolicyRuleMapping",new String[] {"RULE_ID"},new String[] {"RULE_ID"},Join.INNER_JOIN));	
			 	ruleQuery.addJoin(new Join("CompliancePolicyRuleMapping","ComplianceRuleRelationship",new String[]{"RULE_ID"},new String[]{"SUB_RULE_ID"},"CompliancePolicyRuleMapping","subcp",Join.INNER_JOIN));
			 	ruleQuery.addSelectColumn(new Column("ComplianceRuleRelationship","*"));
			 	Criteria ruleCri = new Criteria(Column.getColumn("CompliancePolicyRuleMapping","COMPLIANCE_ID"),policyId,QueryConstants.EQUAL);
			 	String nonComplianceCategory = IAMEncoder.encodeSQL(viewCtx.getRequest().getParameter("nonComplianceCategory"));
			 	// Only "dlp", "threatprevention" and "vulnerable" add a condition, pinning
			 	// subcp.RULE_ID to 1, 2 or 3. Any other value, like a missing parameter, leaves
			 	// the rules unfiltered by category.
			 	if((nonComplianceCategory != null) && (!nonComplianceCategory.equalsIgnoreCase("all"))){
				 	if(nonComplianceCategory.equalsIgnoreCase("dlp")){
						 ruleCri = ruleCri.and(new Criteria(new Column("subcp","RULE_ID"),Integer.valueOf(1), QueryConstants.EQUAL));
		     	}
			 	else if(nonComplianceCategory.equalsIgnoreCase("threatprevention")){
						 ruleCri = ruleCri.and(new Criteria(new Column("subcp","RULE_ID"),Integer.valueOf(2), QueryConstants.EQUAL));
				}
			 	else if(nonComplianceCategory.equalsIgnoreCase("vulnerable")){
						 ruleCri = ruleCri.and(new Criteria(new Column("subcp","RULE_ID"),Integer.valueOf(3), QueryConstants.EQUAL));
				}
			 	}	        
			 	ruleQuery.setCriteria(ruleCri);
			 	DataObject dataObject = DataAccess.get(ruleQuery);
			 	// The SUB_RULE_ID values of the fetched rows become the IN list on
			 	// RulesWeightage.RULE_ID. The helper's exclusion criterion is ANDed on for the
			 	// same table.
			 	List ruleList = DBUtil.getColumnValuesAsList(dataObject.getRows("ComplianceRuleRelationship"),"SUB_RULE_ID");
			 	scrit = new Criteria(new Column("RulesWeightage", "RULE_ID"), ruleList.toArray(), QueryConstants.IN).toString()+" and "+BMPCriteria.getExcludeRuleIdCriteria("RulesWeightage").toString();
	    } else if(variableName.equals("COMPLIANCERULECRITERIA")){
			 // This branch only runs when no browser_id is sent; browser-specific rule filtering
			 // is done by BROWSERCRITERIA instead.
			 String brId = viewCtx.getRequest().getParameter("browser_id");

			 if ((brId == null) || brId.isEmpty()) {
				 Long policyId = -1L;
				 String policy_id = viewCtx.getRequest().getParameter("policy_id");
				 if((policy_id != null) && (!policy_id.isEmpty())) {
				 	policyId = new ComplianceProfileHandler().getComplianceIdForProfileID(Long.valueOf(policy_id));
				 }
				 else {
				 	policyId = new ComplianceProfileHandler().getComplianceIdForProfileID(new ComplianceProfileHandler().getDefaultComplianceProfile());
				 }
				 SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable("ComplianceRuleRelationship"));
				 ruleQuery.addJoin(new Join("ComplianceRuleRelationship","CompliancePolicyRuleMapping",new String[] {"RULE_ID"},new String[] {"RULE_ID"},Join.INNER_JOIN));
				 ruleQuery.addJoin(new Join("CompliancePolicyRuleMapping","ComplianceRuleRelationship",new String[]{"RULE_ID"},new String[]{"SUB_RULE_ID"},"CompliancePolicyRuleMapping","subcp",Join.INNER_JOIN));
		        
				 ruleQuery.addSelectColumn(new Column("ComplianceRuleRelationship","*"));
				 
				 Criteria ruleCri = new Criteria(Column.getColumn("CompliancePolicyRuleMapping","COMPLIANCE_ID"),policyId,QueryConstants.EQUAL);
				 String nonComplianceCategory = IAMEncoder.encodeSQL(viewCtx.getRequest().getParameter("nonComplianceCategory"));
				 if((nonComplianceCategory != null) && (!nonComplianceCategory.equalsIgnoreCase("all"))){
		     if(nonComplianceCategory.equalsIgnoreCase("dlp")){
						 ruleCri = ruleCri.and(new Criteria(new Column("subcp","RULE_ID"),Integer.valueOf(1), QueryConstants.EQUAL));
		     }
		     else if(nonComplianceCategory.equalsIgnoreCase("threatprevention")){
						 ruleCri = ruleCri.and(new Criteria(new Column("subcp","RULE_ID"),Integer.valueOf(2), QueryConstants.EQUAL));
		     }
		     else if(nonComplianceCategory.equalsIgnoreCase("vulnerable")){
						 ruleCri = ruleCri.and(new Criteria(new Column("subcp","RULE_ID"),Integer.valueOf(3), QueryConstants.EQUAL));
		     }
				 }
	        
				 ruleQuery.setCriteria(ruleCri);
	        DataObject dataObject = DataAccess.get(ruleQuery);
				 // Unlike compliance_criteria, this takes the parent RULE_ID column and filters
				 // ComplianceRuleRelationship.RULE_ID, with the exclusion built for the "sub"
				 // prefix.
				 List ruleList = DBUtil.getColumnValuesAsList(dataObject.getRows("ComplianceRuleRelationship"),"RULE_ID");
				 scrit = new Criteria(new Column("ComplianceRuleRelationship", "RULE_ID"), ruleList.toArray(), QueryConstants.IN).toString()+" and "+BMPCriteria.getExcludeRuleIdCriteria("sub").toString();
			 }
		}
		else if(variableName.equals("ACRITERIA")){
				 String computerHealth = IAMEncoder.encodeSQL(viewCtx.getRequest().getParameter("computerhealth"));
				 String computerScore = IAMEncoder.encodeSQL(viewCtx.getRequest().getParameter("computerscore"));
				 String domain = IAMEncoder.encodeSQL(viewCtx.getRequest().getParameter("Domain"));
				 
				 
				 // Same tautology seed as YCRITERIA, but health and score here are derived per row
				 // instead of read from a stored score column.
				 scrit="(1=1)";
	      
				 if (computerHealth != null  && !computerHealth.equalsIgnoreCase("all")) {
					 if(computerHealth.equalsIgnoreCase("compliant")){
					     // Compliance is decided by the non-compliant count: zero means compliant,
					     // any positive count means not.
					     scrit+=" and squery.non_compliant_count = 0 ";
					 }
					 else{
						 scrit+=" and squery.non_compliant_count > 0 ";
					 }
				 }
				 if (computerScore != null  && !computerScore.equalsIgnoreCase("all")) {
					 if(computerScore.equalsIgnoreCase("highvul")){
						 // The score is ceiling(calweight / weight * 100), with both casts to
						 // decimal so the division is not truncated as integers. For example,
						 // calweight 3 and weight 8 give 37.5, ceiling 38, which falls in the
						 // vulnerable band.
						 scrit+=" and ceiling((cast(squery.\"calweight\" as decimal)/cast(squery.\"weight\" as decimal))*100) <= 25.00 ";
					 }
					 else if(computerScore.equalsIgnoreCase("vulnerable")){
						 scrit+=" and ceiling((cast(squery.\"calweight\" as decimal)/cast(squery.\"weight\" as decimal))*100) between 25.01 and 50.00 ";
					 }
					 else if(computerScore.equalsIgnoreCase("lowrisk")){
						 scrit+=" and ceiling((cast(squery.\"calweight\" as decimal)/cast(squery.\"weight\" as decimal))*100) between 50.01 and 95.00 ";
					 }
					 else{
						 scrit+=" and ceiling((cast(squery.\"calweight\" as decimal)/cast(squery.\"weight\" as decimal))*100) >95.00 ";
					 }
				 }
				 if(domain != null && !domain.equals("all")){
					 scrit+="and "+(new Criteria(new Column("Resource", "DOMAIN_NETBIOS_NAME"),domain, QueryConstants.EQUAL)).toString();
				 }
				}
		else if(variableName.equals("BROWSERCRITERIA")) {
				 String brId = viewCtx.getRequest().getParameter("browser_id");

				 if (brId != null  && !brId.isEmpty()) {
					 // A non-numeric browser_id throws NumberFormatException here, which ends in
					 // the error marker.
					 int browser_id = Integer.parseInt(brId);
					 int type = -1;

					 // Map the browser id to its compliance rule type
					 if(browser_id == 1){
						 type = 1;
					 }
					 else if(browser_id == 3){
						 type = 2;
					 }
					 else if(browser_id == 4){
						 type = 4;
					 }
					 else if(browser_id == 5){
						 type = 16;
					 }
					 else if(browser_id == 2){
						 type = 8;
					 }
					 else if((browser_id == 1024) || (BMPConstants.CHROMIUM_BASED_BROWSERS.contains(browser_id))){
						 type = 32;
					 }
					 else if(browser_id == 31){
						 type = 64;
					 }
					 Long policyId = -1L;
				 String policy_id = viewCtx.getRequest().getParameter("policy_id");
				 if((policy_id != null) && (!policy_id.isEmpty())) {
				 	policyId = new ComplianceProfileHandler().getComplianceIdForProfileID(Long.valueOf(policy_id));
				 }
				 else {
				 	policyId = new ComplianceProfileHandler().getComplianceIdForProfileID(new ComplianceProfileHandler().getDefaultComplianceProfile());
				 }
				 SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable("ComplianceRules"));
				 // Compared with the other rule queries, this one also joins ComplianceRules on
				 // RULE_ID = SUB_RULE_ID so it can filter sub-rules by RULE_TYPE.
				 ruleQuery.addJoin(new Join("ComplianceRules","ComplianceRuleRelationship", new String[] {"RULE_ID"},new String[] {"SUB_RULE_ID"},Join.INNER_JOIN));
				 ruleQuery.addJoin(new Join("ComplianceRuleRelationship","CompliancePolicyRuleMapping",new String[] {"RULE_ID"},new String[] {"RULE_ID"},Join.INNER_JOIN));
				 ruleQuery.addJoin(new Join("CompliancePolicyRuleMapping","ComplianceRuleRelationship",new String[]{"RULE_ID"},new String[]{"SUB_RULE_ID"},"CompliancePolicyRuleMapping","subcp",Join.INNER_JOIN));
				 ruleQuery.addSelectColumn(new Column("ComplianceRuleRelationship","*"));
				 Criteria ruleCri = new Criteria(Column.getColumn("CompliancePolicyRuleMapping","COMPLIANCE_ID"),policyId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ComplianceRules","RULE_TYPE"),Integer.valueOf(type), QueryConstants.EQUAL));
				 String nonComplianceCategory = IAMEncoder.encodeSQL(viewCtx.getRequest().getParameter("nonComplianceCategory"));
				 if((nonComplianceCategory != null) && (!nonComplianceCategory.equalsIgnoreCase("all"))){
		     if(nonComplianceCategory.equalsIgnoreCase("dlp")){
						 ruleCri = ruleCri.and(new Criteria(new Column("subcp","RULE_ID"),Integer.valueOf(1), QueryConstants.EQUAL));
		     }
		     else if(nonComplianceCategory.equalsIgnoreCase("threatprevention")){
						 ruleCri = ruleCri.and(new Criteria(new Column("subcp","RULE_ID"),Integer.valueOf(2), QueryConstants.EQUAL));
		     }
		     else if(nonComplianceCategory.equalsIgnoreCase("vulnerable")){
						 ruleCri = ruleCri.and(new Criteria(new Column("subcp","RULE_ID"),Integer.valueOf(3), QueryConstants.EQUAL));
		     }
				 }        
				 ruleQuery.setCriteria(ruleCri);
				 DataObject dataObject = DataAccess.get(ruleQuery);
				 List ruleList = DBUtil.getColumnValuesAsList(dataObject.getRows("ComplianceRuleRelationship"),"SUB_RULE_ID");
				 // The matching sub-rule ids restrict RuleStatusForResource rows, plus the
				 // helper's exclusion for that table.
				 scrit = new Criteria(new Column("RuleStatusForResource", "RULE_ID"), ruleList.toArray(), QueryConstants.IN).toString()+" and "+BMPCriteria.getExcludeRuleIdCriteria("RuleStatusForResource").toString();
				 }
			}
		else if(variableName.equals("CUSTOMERCRITERIA")){
				// The customer id comes from CustomerInfoUtil, not from the request, so it cannot
				// be chosen by a parameter.
				Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
				Criteria customerInfoCriteria = new Criteria(Column.getColumn("CustomerInfo","CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
				scrit=customerInfoCriteria.toString();
			}
		else if(variableName.equals("RESOURCE_CUSTOMER_CRITERIA")){
				Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
				Criteria customerInfoCriteria = new Criteria(Column.getColumn("Resource","CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
				scrit=customerInfoCriteria.toString();
				// Beyond the customer match, resources must have MANAGED_STATUS 61 and
				// INSTALLATION_STATUS 22.
				scrit += " and "+(new Criteria(new Column("ManagedResourceBsp", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL).and(new Criteria(new Column("ManagedResourceBsp", "INSTALLATION_STATUS"), Integer.valueOf(22), QueryConstants.EQUAL))).toString();
			}
		else if(variableName.equals("MSPJOIN")){
				// Returned directly, bypassing the "(1=1)" fallback, so for non-MSP setups the
				// placeholder is replaced by an empty string rather than a condition.
				String mspJoin = "";
				if(CustomerInfoUtil.getInstance().isMSP()){
					mspJoin = " INNER JOIN LoginUserCustomerMapping on LoginUserCustomerMapping.CUSTOMER_ID = CustomerInfo.CUSTOMER_ID ";
				}
				return mspJoin;
			}
		else if(variableName.equals("USERJOIN")){
				// This and USERCRITERIA return the role helper's text as is, without the
				// empty-value fallback below.
				return RBCAUtil.getInstance().getResourceJoin("ManagedResourceBsp","MANAGED_RESOURCE_ID");
			}
		else if(variableName.equals("USERCRITERIA")){
				return RBCAUtil.getInstance().getResourceCriteria();
			}

			// A null or empty fragment becomes "(1=1)" so it can stand in a WHERE clause or an
			// "and" chain.
			if ((scrit == null)  || scrit.isEmpty()) {
				scrit = "(1=1)";
			}
			return scrit;
		}
		catch (Exception ex) {
			// Parse errors, encoder failures and database errors from any branch land here.
			logger.log(Level.SEVERE,"PARAM NAME FAILED - ",ex);
		}

		// Reached only after an exception; this literal text is substituted into the query in
		// place of a criterion.
		return "UNKNOWN QUERY RETURNED::";
	}
	/**
	 * Rejects a value containing a backslash, a semicolon or "create table" in any letter case by
	 * logging it and throwing. Otherwise it returns the value unchanged. A null param throws
	 * NullPointerException at the first contains call.
	 */
	@Deprecated
	private String validateDomainParameter(String param) throws Exception {
		if(param.contains("\\") || param.contains(";") || param.toLowerCase().contains("create table")) {
			logger.log(Level.SEVERE,"PARAM NAME FAILED - {0}",new Object[] {param});
			throw new Exception("Invalid parameter");
		}
		return param;
	}
}
