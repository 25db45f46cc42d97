/*
 * Reads and writes per-user getting-started flags, stored as string user parameters through
 * SyMUtil, and runs database checks that decide whether the deprecation popups and the
 * profile-association hint apply. Setters write "true"/"false" or a count string. Readers parse
 * the value back and fall back to a default (false, true for the agent helper, 0 for the count)
 * when it is absent or blank. Most methods catch SyMException, log it and return that default; a
 * non-numeric stored count can still escape as NumberFormatException from the two count methods.
 */
package com.me.bmp.server.gettingstarted;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.bmp.server.constants.BMPProfileConstant;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GettingStartedUtil
{
    /**
     * Stored user-parameter names. isdeprecatedpermissionpopup is also rewritten for every user
     * once a deprecated permission is found.
     */
    public static String gettingSTARTED = "bsp_getting_started_closed";
    public static String complianceVISITED = "bsp_visited_compliance";
    public static String demoHELPER = "bsp_demo_helper_close";
    public static String demoHELPERCOUNT = "bsp_demo_helper_count";
    public static String agentINSTALLHELPER = "show_install_agent_help";
    public static String isdeprecatedpolicypopup ="is_deprecated_policy_popup";
    public static String isdeprecatedpermissionpopup ="is_deprecated_permission_popup";
    Logger logger = Logger.getLogger("BMPConfigurationLogger");
    
    public void closeGettingStarted(Long userId)
    {
        try
        {
            // Stored as the string "true", which isGettingStartedClosed parses back with
            // Boolean.valueOf.
            SyMUtil.updateUserParameter(userId, gettingSTARTED,Boolean.toString(Boolean.TRUE));
        }
        catch (SyMException e)
        {
            logger.log(Level.SEVERE, "Exception while updating getting started close", e);
        }
    }
    
    public void closeDemoHelper(Long userId)
    {
        try
        {
            SyMUtil.updateUserParameter(userId, demoHELPER,Boolean.toString(Boolean.TRUE));
        }
        catch (SyMException e)
        {
            logger.log(Level.SEVERE, "Exception while updating getting started close", e);
        }
    }

    public void vistedDemoHelper(Long userId)
    {
        try
        {
            String visited = SyMUtil.getUserParameter(userId, demoHELPERCOUNT);
            // A missing count is initialised to "0" rather than 1, so successive calls store 0,
            // then 1, then 2. A non-numeric stored value makes parseInt throw
            // NumberFormatException, which is not a SyMException and so reaches the caller.
            SyMUtil.updateUserParameter(userId, demoHELPERCOUNT,visited == null ? "0"  : String.valueOf((Integer.parseInt(visited) + 1)));
        }
        catch (SyMException e)
        {
            logger.log(Level.SEVERE, "Exception while updating getting started close", e);
        }
    }
    
    public boolean isGettingStartedClosed(Long userId)
    {
        boolean isClosed = false;
        try
        {
            String value = SyMUtil.getUserParameter(userId,gettingSTARTED);
            if (value != null && !value.isEmpty())
            {
                // Boolean.valueOf ignores case and yields false for anything other than "true", so
                // an unexpected stored value reads as not closed.
                isClosed = Boolean.valueOf(value);
            }
        }
        catch (SyMException e)
        {
            logger.log(Level.SEVERE, "Exception while updating getting started close", e);
        }
        return isClosed;
    }
    
    public boolean isDemoHelperClosed(Long userId)
    {
        boolean isClosed = false;
        try
        {
            String value = SyMUtil.getUserParameter(userId,demoHELPER);
            if (value != null && !value.isEmpty())
            {
                isClosed = Boolean.valueOf(value);
            }
        }
        catch (SyMException e)
        {
            logger.log(Level.SEVERE, "Exception while updating getting started close", e);
        }
        return isClosed;
    }
    
    public int getVistedDemoHelper(Long userId)
    {
        int returnvalue = 0;
        try
        {
            String visited = SyMUtil.getUserParameter(userId, demoHELPERCOUNT);
            // An absent count reads as 0. An empty or non-numeric value makes parseInt throw
            // NumberFormatException, which escapes because only SyMException is caught.
            if(visited != null)
            {
                returnvalue = Integer.parseInt(visited);
            }
        }
        catch (SyMException e)
        {
            logger.log(Level.SEVERE, "Exception while updating getting started close", e);
        }
        return returnvalue;    
    }
    
    public void setComplianceVisited(Long userId)
    {
        try
        {
            SyMUtil.updateUserParameter(userId, complianceVISITED,Boolean.toString(Boolean.TRUE));
        }
        catch (SyMException e)
        {
            logger.log(Level.SEVERE, "Exception while updating compliance visited", e);
        }
    }
    
    public void setShowInstallAgent(Long userId,boolean value)
    {
        try
        {
            // Unlike the other setters, this one can store false, which showAgentHelper then
            // honours over its true default.
            SyMUtil.updateUserParameter(userId, agentINSTALLHELPER,String.valueOf(value));
        }
        catch (SyMException e)
        {
            logger.log(Level.SEVERE, "Exception while updating compliance visited", e);
        }
    }
    
    /**
     * Returns true only when all three hold: the user's is_deprecated_policy_popup parameter
     * equals "true" ignoring case; the stored popup_login_count is absent or at most 3; and the
     * current customer has a profile whose recent collection carries one of the listed config IDs.
     * Each true result raises the count by one. Starting from no count while matches persist,
     * calls see null, 1, 2 and 3 and return true, then 4 fails the check.
     */
    public boolean isDeprecatedPolicyPopUp(Long userId)
    {
        try
        {
            String ppmUpdated = SyMUtil.getUserParameter(userId, GettingStartedUtil.isdeprecatedpolicypopup);
            if (ppmUpdated != null && ppmUpdated.equalsIgnoreCase("true"))
            {
                String loginCount = SyMUtil.getUserParameter(userId, "popup_login_count");
                if (loginCount == null)
                {
                    // Seeds the counter so a later call finds "0". When the query below matches,
                    // the increment overwrites it with 1 anyway.
                    SyMUtil.updateUserParameter(userId, "popup_login_count", String.valueOf(0));
                }
                if (loginCount == null || Integer.parseInt(loginCount) <= 3)
                {
                    // Popup is shown at most a few times per user
                    int[] deprecatedPolicyList = { 64003, 64004, 64001, 64002, 64008, 64200, 64201, 64075,
                            64076, 64901, 64902 };
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("Profile"));
                    sq.addSelectColumn(new Column("Profile", "PROFILE_ID"));
                    sq.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, 2));
                    sq.addJoin(new Join("ProfileToCustomerRel", "CustomerInfo", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 2));
                    sq.addJoin(new Join("Profile", "RecentProfileToColln", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, 2));
                    sq.addJoin(new Join("RecentProfileToColln", "CollectionStatus", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
                    sq.addJoin(new Join("RecentProfileToColln", "CfgDataToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
                    sq.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 1));
                    Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                    // The config ID list filters ConfigData.CONFIG_ID and the customer id filters
                    // CustomerInfo.CUSTOMER_ID; the two are combined with and, so both must hold.
                    Criteria configdataCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), deprecatedPolicyList, 8);
                    Criteria customerIdCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, 0);
                    sq.setCriteria(customerIdCriteria.and(configdataCriteria));
                    // Any non-empty result is enough; the selected profile IDs are never read.
                    DataObject dataObject = DataAccess.get(sq);
                    if(dataObject != null && !dataObject.isEmpty())
                    {
                        int currentCount = loginCount == null ? 0 : Integer.parseInt(loginCount);
                        SyMUtil.updateUserParameter(userId, "popup_login_count", String.valueOf(currentCount+1));
                        return true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including a non-numeric stored count, is logged and treated as no
            // popup.
            logger.log(Level.SEVERE, "Exception while updating deprecated policy pop up", e);
            return false;
        }
        return false;
    }
    
    /**
     * Runs the same customer-scoped profile lookup as the policy check, extended through config
     * data items and add-on management to the configured add-on permissions. Those permissions are
     * matched against BMPProfileConstant.DEPRECATED_PERMISSION_IDS. There is no per-user counter:
     * the flag itself limits how often this returns true.
     */
    public boolean isDeprecatedPermissionPopUp(Long userId)
    {
        try
        {
            String ppmUpdated = SyMUtil.getUserParameter(userId, GettingStartedUtil.isdeprecatedpermissionpopup);
            if (ppmUpdated != null && ppmUpdated.equalsIgnoreCase("true"))
            {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("Profile"));
                sq.addSelectColumn(new Column("Profile", "PROFILE_ID"));
                sq.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, 2));
                sq.addJoin(new Join("ProfileToCustomerRel", "CustomerInfo", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 2));
                sq.addJoin(new Join("Profile", "RecentProfileToColln", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, 2));
                sq.addJoin(new Join("RecentProfileToColln", "CollectionStatus", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
                sq.addJoin(new Join("RecentProfileToColln", "CfgDataToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
                sq.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
                sq.addJoin(new Join("ConfigData", "ConfigDataItem", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
                sq.addJoin(new Join("ConfigDataItem", "AddOnConfigDataItemRel", new String[] { "CONFIG_DATA_ITEM_ID" }, new String[] { "CONFIG_DATA_ITEM_ID" }, 2));
                sq.addJoin(new Join("AddOnConfigDataItemRel", "AddOnManagement", new String[] { "ADD_ON_MANAGEMENT_ID" }, new String[] { "ADD_ON_MANAGEMENT_ID" }, 2));
                sq.addJoin(new Join("AddOnManagement", "ConfiguredAddOnPermissions", new String[] { "ADD_ON_MANAGEMENT_ID" }, new String[] { "ADD_ON_MANAGEMENT_ID" }, 2));
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                Criteria permissionCriteria = new Criteria(new Column("ConfiguredAddOnPermissions", "PERMISSIONS_ID"), BMPProfileConstant.DEPRECATED_PERMISSION_IDS, 8);
                Criteria customerIdCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerId, 0);
                sq.setCriteria(customerIdCriteria.and(permissionCriteria));
                DataObject dataObject = DataAccess.get(sq);
                if (dataObject != null && !dataObject.isEmpty())
                {
                    // The flag is cleared for all users, so the first user whose fetch finds a
                    // match gets true. Later calls for anyone stop at the flag check and return
                    // false.
                    SyMUtil.updateUserParamForAllUsers(isdeprecatedpermissionpopup, String.valueOf(false));
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while updating deprecated permission pop up", e);
            return false;
        }
        return false;
    }
    
    public boolean showAgentHelper(Long userId)
    {
        // Defaults to true, so the install-agent help shows until setShowInstallAgent stores
        // false.
        boolean show = true;
        try
        {
            String value = SyMUtil.getUserParameter(userId,agentINSTALLHELPER);
            if (value != null && !value.isEmpty())
            {
                show = Boolean.valueOf(value);
            }
        }
        catch (SyMException e)
        {
            logger.log(Level.SEVERE, "Exception while updating getting started close", e);
        }
        return show;
    }
    
    public boolean isComplianceVisited(Long userId)
    {
        boolean isVisited = false;
        try
        {
            String value = SyMUtil.getUserParameter(userId,complianceVISITED);
            if (value != null && !value.isEmpty())
            {
                isVisited = Boolean.valueOf(value);
            }
        }
        catch (SyMException e)
        {
            logger.log(Level.SEVERE, "Exception while getting  compliance visited status", e);
        }
        return isVisited;
    }
    
    /**
     * Not scoped to a user or customer: it counts history rows over all profiles.
     */
    public boolean isProfileAssociated()
    {
        boolean associated = false;
        SelectQuery profileQuery = null;
        profileQuery = new SelectQueryImpl(Table.getTable("Profile"));
        profileQuery.addJoin(new Join("Profile", "ResourceToProfileHistory", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, 1));
        profileQuery.addJoin(new Join("Profile", "GroupToProfileHistory", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, 1));
        // COUNT on a column skips nulls, so a profile with no history row adds nothing to that
        // count.
        Column resourceCount = new Column("ResourceToProfileHistory", "RESOURCE_ID").count();
        resourceCount.setColumnAlias("resource_count");
        Column groupCount = new Column("GroupToProfileHistory", "PROFILE_ID").count();
        groupCount.setColumnAlias("group_count");
        profileQuery.addSelectColumn(resourceCount);
        profileQuery.addSelectColumn(groupCount);
        RelationalAPI rapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try
        {
            conn = rapi.getConnection();
            ds = rapi.executeQuery(profileQuery, conn);
            // The aggregate query has no grouping and yields one row; either count above zero
            // marks profiles as associated.
            if (ds.next())
            {
                // The cast expects Integer. Any other numeric type throws ClassCastException,
                // which the catch below logs, leaving the result false.
                int resourceCountValue = (Integer)ds.getValue("resource_count");
                int groupCountValue = (Integer)ds.getValue("group_count");
                if (resourceCountValue > 0)
                {
                    associated =true;
                }
                if (groupCountValue > 0)
                {
                    associated =true;
                } 
            }

        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE,
                    "exception occured while getting the profile associated status \n\n",
                    ex);
        }
        finally
        {
            // The dataset is closed before the connection it was read from. Each close is guarded
            // separately, so a failure on one still lets the other run.
            if (ds != null)
            {
                try
                {
                    ds.close();
                }
                catch (SQLException e)
                {
                    logger.log(Level.SEVERE,
                            "exception occured while closing the dataset \n\n", e);
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException e)
                {
                    logger.log(Level.SEVERE,
                            "exception occured while closing the connection \n\n", e);
                }
            }
        }
        return associated;
    }
}
