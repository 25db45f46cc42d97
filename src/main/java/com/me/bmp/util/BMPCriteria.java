/*
 * Static factories for the Criteria used to filter managed-computer, browser-extension and rule
 * queries. Each call builds a new Criteria object from table and column names and fixed values.
 */
package com.me.bmp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

public class BMPCriteria {
	/**
	 * These rule IDs are passed as one array value to getExcludeRuleIdCriteria.
	 */
	public static final int[] EXCLUDE_RULE_ID =new int[] { 19, 49, 53, 63, 67, 71, 81, 99, 103 };
	public static Criteria getManagedCriteria(){
		// All three conditions are joined with and, so a row must match both ManagedComputer and
		// ManagedResourceBsp.
		return new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"),61, 0).and(new Criteria(new Column("ManagedResourceBsp", "MANAGED_STATUS"),61, 0).and(new Criteria(new Column("ManagedResourceBsp","INSTALLATION_STATUS"), 22,0)));	     
	}
	public static Criteria getDCEnabledCriteria(){
		return new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"),61, 0).and(new Criteria(new Column("ManagedResourceBsp","INSTALLATION_STATUS"), 23,1));	     
	}
	public static Criteria getUnManagedCriteria(){
		return new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), 62, 0);
	}
	public static Criteria getBSPExtensionExcludeCriteria(){
		return new Criteria(new Column("ExtensionGroups", "ID"),"mhkgegcmcapcgmnnloigolapjkajgfmd", 1);
	}
	/**
	 * A row must match both ManagedComputer conditions, and then either have a null BSP
	 * MANAGED_RESOURCE_ID or pass the INSTALLATION_STATUS condition.
	 */
	public static Criteria getYetToEnableCriteria(){
		Criteria dcManagedCri = new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), 61, 0).and(new Criteria(new Column("ManagedComputer", "INSTALLATION_STATUS") , 22, 0));
		Criteria bspNullCri = new Criteria(new Column("ManagedResourceBsp","MANAGED_RESOURCE_ID"),null,0);
		Criteria bspNotManagedCri = new Criteria(new Column("ManagedResourceBsp","INSTALLATION_STATUS"),22,1);
		return dcManagedCri.and(bspNullCri.or(bspNotManagedCri));
	}
	/**
	 * The table name is a parameter, so the same rule filter can be applied to any table that has
	 * a RULE_ID column.
	 */
	public static Criteria getExcludeRuleIdCriteria(String tableName){
		return new Criteria(new Column(tableName, "RULE_ID"), EXCLUDE_RULE_ID, 9).and(new Criteria(new Column(tableName, "RULE_ID"), 482, 6));
	}
	
	
}
