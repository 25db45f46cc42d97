/*
 * Limits what the logged-in user may see by adding per-login scope rules to database queries and
 * checking lists of device or group ids. Each public entry point first reads the current login id
 * and asks whether it holds the "All_Managed_Computer" role; holders of that role get no
 * restriction, everyone else is limited. Devices are scoped through UserResourceMapping rows for
 * the login. Groups are scoped through CustomGroupExtn creator or owner columns, OR-ed with a
 * technician share criteria. Scope can come back as a Criteria for SelectQuery objects, as raw SQL
 * join and WHERE strings, or as id lists and id-to-name maps.
 */
package com.me.bmp.server.rbca;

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
import com.me.dc.customgroup.core.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RBCAUtil {
    Logger logger = Logger.getLogger("BMPServiceLogger");
    /**
     * Lazily created shared instance; getInstance builds it on its first call and hands back that
     * same object afterwards.
     */
    private static RBCAUtil rbcaUtil = null;

    private RBCAUtil() {

    }

    public static RBCAUtil getInstance() {
        if (rbcaUtil == null) {
            rbcaUtil = new RBCAUtil();
        }
        return rbcaUtil;
    }

    /**
     * Returns true only when every id is mapped to the current login, or the login holds the
     * all-computers role; a null login id gives false. It works on a copy, so the caller's list is
     * left untouched.
     */
    public boolean deviceIdsInScope(List deviceIds) throws Exception {
        List resourceList = new ArrayList(deviceIds);
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (loginID != null) {
            Boolean isSOMAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            if (!isSOMAdmin) {
                // Only resources mapped to this login count as in scope
                Iterator iterator = DataAccess.get("UserResourceMapping", new Criteria(new Column("UserResourceMapping",
                        "RESOURCE_ID"), resourceList.toArray(), 8)
                        .and(new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), loginID, 0))).getRows("UserResourceMapping");
                while (iterator.hasNext()) {
                    Row mapRow = (Row) iterator.next();
                    Long resId = (Long) mapRow.get("RESOURCE_ID");
                    // Removes one occurrence per matching row, so any id left at the end is
                    // unmapped. For example, with input [10, 11] and only 10 mapped, [11] remains
                    // and the method returns false.
                    resourceList.remove(resId);
                }

            }
            if ((isSOMAdmin) || (resourceList.isEmpty())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike deviceIdsInScope, this removes the in-scope group ids from the caller's own list, so
     * the caller sees that list changed after the call.
     */
    public boolean groupIdsInScope(List deviceIds) throws Exception {
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (loginID != null) {
            Boolean isSOMAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            if (!isSOMAdmin) {
                // If the group lookup fails, getGroupsIdsInScope returns an empty list, nothing is
                // removed, and any non-empty input then yields false.
                deviceIds.removeAll(getGroupsIdsInScope(loginID));
            }
            if ((isSOMAdmin) || (deviceIds.isEmpty())) {
                return true;
            }
        }
        return false;
    }

    public Criteria getUserComputerMappingCriteria(Long loginId) {
        Criteria userComputerMappingCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, 0);
        return userComputerMappingCriteria;
    }

    /**
     * Matches groups that the user either created or owns, so a group counts if the user holds
     * either role.
     */
    private Criteria getUserCustomGroupExtnCreatedByCriteria(Long userId) {
        Criteria userCustomGroupExtnCreatedByCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), userId, 0)
                .or(new Criteria(Column.getColumn("CustomGroupExtn", "OWNED_BY"), userId, 0));
        return userCustomGroupExtnCreatedByCriteria;
    }

    private Criteria getUserCustomGroupCriteriaWithStaticGroups(Long loginId) {
        // The CustomGroupExtn columns store a user id, not a login id, so the login id is
        // converted first.
        Long userId = DMUserHandler.getUserIdForLoginId(loginId);
        Criteria customGroupExtnCreatedByCriteria = getUserCustomGroupExtnCreatedByCriteria(userId);
    	Criteria finalCriteria = customGroupExtnCreatedByCriteria;
        return finalCriteria;
    }

    private Join getCustomGroupExtnJoin(String baseTableName, String baseTableColumn) {
        Join customGroupExtnJoin = new Join(baseTableName, "CustomGroupExtn", new String[] { baseTableColumn },
                new String[] { "RESOURCE_ID" }, 1);
        return customGroupExtnJoin;
    }

    /**
     * Must be used together with getUserComputerMappingJoinString, since this refers to the
     * UserResourceMapping table that only that join brings in. For login 7 it yields
     * "UserResourceMapping.LOGIN_ID=7 ".
     */
    public String getUserComputerMappingCriteriaString(Long loginId) {
        return "UserResourceMapping"+"."+"LOGIN_ID"+"="+loginId+" ";
    }

    public Join getUserComputersMappingJoin(String baseTableName, String baseTableColumn) {
        Join userComputerMappingJoin = new Join(baseTableName, "UserResourceMapping", new String[] { baseTableColumn },
                new String[] {"RESOURCE_ID" }, 2);
        return userComputerMappingJoin;
    }

    /**
     * For base "ManagedResourceBsp" and column "MANAGED_RESOURCE_ID" this yields " LEFT JOIN
     * UserResourceMapping ON
     * ManagedResourceBsp.MANAGED_RESOURCE_ID=UserResourceMapping.RESOURCE_ID ".
     */
    public String getUserComputerMappingJoinString(String baseTableName, String baseTableColumn) {
        return " LEFT JOIN " + "UserResourceMapping" + " ON "
                + baseTableName +"."+baseTableColumn+ "="
                + "UserResourceMapping" +"." + "RESOURCE_ID" + " ";
    }

    /**
     * Chains two left joins: first the base table to CustomGroup, then CustomGroup to
     * CustomGroupExtn, so that the creator and owner columns used by getGroupCriteria can be
     * resolved.
     */
    public String getCustomGroupExtnJoinString(String baseTableName, String baseTableColumn) {
        String query = " LEFT JOIN " + "CustomGroup" + " ON "
                + baseTableName +"."+baseTableColumn+ "="
                + "CustomGroup" +"." + "RESOURCE_ID" + " ";
        return query +
        		" LEFT JOIN " + "CustomGroupExtn" + " ON "
                + "CustomGroup" +"." + "RESOURCE_ID"
                +"="
                + "CustomGroupExtn" +"." + "RESOURCE_ID" + " ";
    }

    /**
     * Returns an empty string for a null login or a role holder, so callers can append the result
     * unconditionally; for others it returns the UserResourceMapping join string.
     */
    public String getResourceJoin(String baseTable, String baseColumn) throws Exception {
        String returnJoin = "";
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (loginID != null) {
            Boolean isSOMAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            if (!isSOMAdmin) {
                returnJoin = RBCAUtil.getInstance().getUserComputerMappingJoinString(baseTable, baseColumn);
            }
        }
        return returnJoin;
    }

    /**
     * Same pattern as getResourceJoin, but adds the CustomGroup and CustomGroupExtn joins needed
     * by getGroupCriteria.
     */
    public String getGroupJoin(String baseTable, String baseColumn) throws Exception {
        String returnJoin = "";
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (loginID != null) {
            Boolean isSOMAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            if (!isSOMAdmin) {
                returnJoin = RBCAUtil.getInstance().getCustomGroupExtnJoinString(baseTable, baseColumn);
            }
        }
        return returnJoin;
    }

    public String getResourceCriteria() throws Exception {
        // The always-true placeholder lets the caller place the result after WHERE or AND without
        // changing what rows come back when no restriction applies.
        String returnCrit = " (1=1)";
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (loginID != null) {
            Boolean isSOMAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            if (!isSOMAdmin) {
                returnCrit = RBCAUtil.getInstance().getUserComputerMappingCriteriaString(loginID);
            }
        }
        return returnCrit;
    }

    public String getGroupCriteria() throws Exception {
        // Unrestricted default for role holders and for a null login, matching getGroupJoin
        // returning an empty join in the same cases.
        String returnCrit = "(1=1)";
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (loginID != null) {
            Boolean isSOMAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            if (!isSOMAdmin) {
                Criteria otherTechCGCriteria = null;
                Criteria cgCriteria = RBCAUtil.getInstance().getUserCustomGroupCriteriaWithStaticGroups(loginID);
                otherTechCGCriteria = getTechnicianScopeGroupCriteria(loginID);
                if (otherTechCGCriteria != null) {
                    cgCriteria = cgCriteria.or(otherTechCGCriteria);
                }
                // The Criteria is turned into SQL text here so it can be combined with the raw
                // join string from getGroupJoin.
                returnCrit = cgCriteria.toString();
            }
        }
        return returnCrit;
    }

    public SelectQuery getRBCAQuery(SelectQuery selectQuery) {
        try {
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            if (loginID != null) {
                Boolean isSOMAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
                if (!isSOMAdmin) {//No need to add criteria for All Managed Computer Administrator
                    // The query's table list decides which scope applies. When both tables are
                    // present, the else-if means only the device scope is added.
                    boolean managedDeviceTableCheck = selectQuery.getTableList().contains(new Table("ManagedResourceBsp"));
                    boolean managedGroupTableCheck = selectQuery.getTableList().contains(new Table("CustomGroup"));

                    Criteria cgCriteria = null;

                    if (managedDeviceTableCheck) {
                        // The join is added only when the mapping table is not already in the
                        // query, so an existing join on it is reused.
                        if (!selectQuery.getTableList().contains(new Table("UserResourceMapping"))) {
                            selectQuery.addJoin(RBCAUtil.getInstance().getUserComputersMappingJoin("ManagedResourceBsp", "MANAGED_RESOURCE_ID"));
                        }
                        cgCriteria = RBCAUtil.getInstance().getUserComputerMappingCriteria(loginID);

                    } else if (managedGroupTableCheck) {
                        if (!selectQuery.getTableList().contains(new Table("CustomGroupExtn"))) {
                            selectQuery.addJoin(getCustomGroupExtnJoin("CustomGroup", "RESOURCE_ID"));
                        }

                        Criteria otherTechCGCriteria = null;
                        cgCriteria = RBCAUtil.getInstance().getUserCustomGroupCriteriaWithStaticGroups(loginID);

                        //Other Technicians Mapped Computer groups
                        otherTechCGCriteria = getTechnicianScopeGroupCriteria(loginID);
                        if(otherTechCGCriteria != null){
                        	cgCriteria = cgCriteria.or(otherTechCGCriteria);
                        }

                    }
                    // cgCriteria stays null when neither table is present, in which case the query
                    // is returned as it came in. Otherwise the scope is AND-ed onto any existing
                    // criteria.
                    if (cgCriteria != null) {
                        Criteria baseCriteria = selectQuery.getCriteria();
                        if (baseCriteria != null) {
                            baseCriteria = baseCriteria.and(cgCriteria);
                        } else {
                            baseCriteria = cgCriteria;
                        }
                        selectQuery.setCriteria(baseCriteria);
                    }
                }
            }
           
        } catch (Exception e) {
            // The exception is logged and rethrown, so the query is never returned without its scope.
            logger.log(Level.WARNING, "Exception while getting LoginIDs for userID : ",e);
            throw new RuntimeException(e);
        }
        return selectQuery;
    }

    /**
     * Runs its own query for the ids of the groups the login created or owns, plus groups shared
     * by other technicians. A DataAccessException is logged and an empty list is returned in its
     * place.
     */
    public List getGroupsIdsInScope(Long loginID) {
        List groupList = new ArrayList();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
            selectQuery.addJoin(RBCAUtil.getInstance().getCustomGroupExtnJoin("CustomGroup", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));

            Criteria otherTechCGCriteria = null;
            Criteria cgCriteria = null;
            cgCriteria = RBCAUtil.getInstance().getUserCustomGroupCriteriaWithStaticGroups(loginID);
            
          //Other Technicians Mapped Computer groups
            otherTechCGCriteria = getTechnicianScopeGroupCriteria(loginID);
            if(otherTechCGCriteria != null){
            	cgCriteria = cgCriteria.or(otherTechCGCriteria);
            }

            selectQuery.setCriteria(cgCriteria);
            DataObject dO = DataAccess.get(selectQuery);
            // Rows are read only when the result is non-empty, so an empty result leaves groupList
            // as the new empty list.
            if (!dO.isEmpty()) {
                Iterator iter = dO.getRows("CustomGroup");
                groupList = com.me.devicemanagement.framework.server.util.DBUtil.getColumnValuesAsList(iter, "RESOURCE_ID");
            }
        } catch (DataAccessException e) {
            logger.log(Level.WARNING, "Exception while getting scope grouplist",e);
        }

        return groupList;

    }

    /**
     * Unlike deviceIdsInScope, this returns the subset of ids mapped to the login rather than a
     * yes or no. Role holders get the passed list itself back, and a null login gives an empty
     * list.
     */
    public List getEligibleDeviceIdsInScope(List resourceList) throws Exception {
        List targetResourceList = new ArrayList();
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (loginID != null) {
            Boolean isSOMAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            if (isSOMAdmin) {
                return resourceList;
            } else {
                // Combines both conditions in one query. For example, input [10, 11, 12] with only
                // 10 and 12 mapped to the login returns [10, 12].
                Criteria cri = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, 0)
                        .and(new Criteria(Column.getColumn("UserResourceMapping", "RESOURCE_ID"), resourceList
                                .toArray(), 8));

                DataObject dO = DataAccess.get("UserResourceMapping", cri);
                Iterator iterator = dO.getRows("UserResourceMapping");

                targetResourceList = com.me.devicemanagement.framework.server.util.DBUtil.getColumnValuesAsList(iterator, "RESOURCE_ID");
            }
        }
        return targetResourceList;
    }

    /**
     * Returns Criteria for fetching other Technician Share groups
     */
    public Criteria getTechnicianScopeGroupCriteria(Long loginID){
    	// The share criteria is built from the current customer id. Callers OR it onto the creator
    	// and owner criteria only when it is not null.
    	Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
    	//Other Technicians Mapped Computer groups
    	return CustomGroupCoreUtil.getTechnicianCGShareCriteria(customerId,null,null,false,false);    
    }
    
    /**
     * Builds a map from group resource id to name for the groups linked to the login through
     * UserCustomGroupMapping, limited to category values 1 and 5. Because the keys are ids, a
     * group reached by more than one row appears once.
     */
    public HashMap getGroupScopeMap(Long loginID) throws DataAccessException{
    	HashMap<Long,String> scopeMap = new HashMap<Long,String>();
    	SelectQuery sq = new SelectQueryImpl(Table.getTable("Resource"));

    	sq.addJoin(new Join("Resource", "CustomGroup", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
    	sq.addJoin(new Join("CustomGroup", "UserCustomGroupMapping", new String[] { "RESOURCE_ID" }, new String[] { "GROUP_RESOURCE_ID" }, 2));
        // Filters on both the login and the group category inside one criteria; the joins restrict
        // rows to resources that have a CustomGroup row and a mapping row.
        sq.setCriteria(new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), loginID, 0).and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new int[] { 1, 5 }, 8)));
        sq.addSelectColumn(Column.getColumn("Resource", "*"));
        DataObject dO = DataAccess.get(sq);
        if(!dO.isEmpty()){
        	Iterator itr = dO.getRows("Resource");
        	while(itr.hasNext()){
        		Row row = (Row)itr.next();
        		scopeMap.put(row.getLong("RESOURCE_ID"),row.getString("NAME"));
        	}
        }
    	return scopeMap;
    }
    /**
     * Builds a map from branch office id to branch office name for the offices linked to the login
     * through UserRemoteOfficeMapping. It returns an empty map when no office is linked.
     */
    public HashMap getBranchOfficeScopeMap(Long loginID) throws DataAccessException{
    	HashMap<Long,String> scopeMap = new HashMap<Long,String> ();
    	SelectQuery sq = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
    	sq.addJoin(new Join("BranchOfficeDetails", "UserRemoteOfficeMapping", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, 2));
        sq.setCriteria(new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, 0));
        sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "*"));
        DataObject dO = DataAccess.get(sq);
        if(!dO.isEmpty()){
        	Iterator itr = dO.getRows("BranchOfficeDetails");
        	while(itr.hasNext()){
        		Row row = (Row)itr.next();
        		scopeMap.put(row.getLong("BRANCH_OFFICE_ID"),row.getString("BRANCH_OFFICE_NAME"));
        	}
        }
    	return scopeMap;
    }
}
