/*
 * Turns a JSON request from the current login into per-user getting-started flag updates, and
 * returns the resulting flag state as JSON. setGettingStarted resolves the user id and hands each
 * key present in the request to GettingStartedUtil. It then calls getGettingStarted, so the reply
 * reflects the writes just made. getGettingStarted reads each flag back through the same helper.
 * Some of those reads also write, so every fetch can advance the deprecated-policy popup counter
 * or clear the deprecated-permission flag.
 */
package com.me.bmp.server.gettingstarted;

import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class GettingStartedFacade
{
    /**
     * These keys name the request and response JSON fields. GettingStartedUtil stores the first
     * two under different parameter names, and profileASSOCIATED has no stored counterpart.
     */
    public static String gettingSTARTED = "getting_started_close";
    public static String complianceVISITED = "compliance_visited";
    public static String  profileASSOCIATED ="profile_associated";
    public static String demoHELPER = "bsp_demo_helper_close";
    public static String demoHELPERCOUNT = "bsp_demo_helper_count";
    public static String agentINSTALLHELPER = "show_install_agent_help";
    public static String isdeprecatedpolicypopup ="is_deprecated_policy_popup";
    public static String isdeprecatedpermissionpopup ="is_deprecated_permission_popup";
    GettingStartedUtil gettingStartedUtil = new GettingStartedUtil();
    
    public JSONObject setGettingStarted(JSONObject json) throws Exception
    {
        Long userId = null;
        try
        {
            // If the lookup fails, userId stays null and the updates below still run with it.
            userId = DMUserHandler.getDCUserID(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
        }
        catch (Exception e)
        {
            Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, "UserId not available in WebDomainsUtil", e);
        }
        if (json.optBoolean(gettingSTARTED))
        {
            gettingStartedUtil.closeGettingStarted(userId);
        }
        if (json.optBoolean(complianceVISITED))
        {
                    gettingStartedUtil.setComplianceVisited(userId);
        }
        if(json.optBoolean(demoHELPER))
        {
            gettingStartedUtil.closeDemoHelper(userId);
        }
        // Only the key's presence matters; its value is ignored, and each such request bumps the
        // stored visit count by one.
        if(json.has(demoHELPERCOUNT))
        {
            gettingStartedUtil.vistedDemoHelper(userId);
        }
        if(json.has(agentINSTALLHELPER))
        {
            // getBoolean throws on a value that is neither a boolean nor a "true"/"false" string.
            // That exception leaves the method after any earlier updates in this request have
            // already been written.
            gettingStartedUtil.setShowInstallAgent(userId,json.getBoolean(agentINSTALLHELPER));
        }
        return getGettingStarted();
    }
    public JSONObject getGettingStarted() throws Exception
    {
        Long userID = null;
        // Unlike in setGettingStarted, a failed user lookup here is not caught and propagates to
        // the caller.
        userID = DMUserHandler.getDCUserID(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID());
        JSONObject response = new JSONObject();
        response.put(gettingSTARTED, gettingStartedUtil.isGettingStartedClosed(userID));
        response.put(complianceVISITED, gettingStartedUtil.isComplianceVisited(userID));
        response.put(demoHELPER, gettingStartedUtil.isDemoHelperClosed(userID));
        response.put(demoHELPERCOUNT, gettingStartedUtil.getVistedDemoHelper(userID));
        response.put(agentINSTALLHELPER, gettingStartedUtil.showAgentHelper(userID));
        response.put(isdeprecatedpolicypopup, gettingStartedUtil.isDeprecatedPolicyPopUp(userID));
        response.put(isdeprecatedpermissionpopup, gettingStartedUtil.isDeprecatedPermissionPopUp(userID));
        try
        {
            // When no login count is stored, putting the null value leaves User_login_Count out of
            // the response instead of failing.
            response.put("User_login_Count", SyMUtil.getUserParameter(userID, "User_Login_Count"));
        }
        catch (SyMException e)
        {
            Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, "Exception in getting user login count", e);
        }
        // Answered for all profiles, not just this user's.
        response.put(profileASSOCIATED, gettingStartedUtil.isProfileAssociated());
        return response;
    }
}
