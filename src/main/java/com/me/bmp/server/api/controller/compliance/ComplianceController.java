/*
 * Exposes REST endpoints under "compliance" for compliance profiles, rules, details and
 * categories. Profile create, list, read, modify and delete each build a fresh
 * ComplianceProfileHandler per call. Rule, detail, category and summary lookups go through one
 * ComplianceFacade held by the controller instance. Create and modify wrap the body with
 * BSPAPIUtil.getNewInstance(). Modify and delete first read the profile's PROFILE_TYPE from the
 * Profile table and throw APIException "IAM0003" for two type values before any change is made.
 */
package com.me.bmp.server.api.controller.compliance;

import com.me.bmp.server.api.common.controller.BaseController;
import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.server.compliance.ComplianceFacade;
import com.me.bmp.server.compliance.profile.ComplianceProfileHandler;
import com.me.bmp.util.JSONUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("compliance")
@CustomerSegmented
public class ComplianceController extends BaseController {
	
	/**
	 * Shared by every lookup endpoint this instance serves; the profile endpoints do not use it.
	 */
	ComplianceFacade facade = new ComplianceFacade();
	
	@Path("profiles")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject createComplianceProfiles(Map request, @PathParam("browser_id") Long browserId, @PathParam("compliance_id") Long complianceId) throws Exception {
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		requestJSON = BSPAPIUtil.getNewInstance().wrapUserJSONToServerJSON(requestJSON);
		// Creator and last modifier are both set to the DC user id of the current login, so a new
		// profile starts with the two equal.
		requestJSON.put("CREATED_BY", DMUserHandler.getDCUserID(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
        requestJSON.put("LAST_MODIFIED_BY", DMUserHandler.getDCUserID(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));

		return new ComplianceProfileHandler().createComplianceProfile(requestJSON);
	}
	
	@Path("profiles")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getComplianceProfiles(@QueryParam("search") String search, @QueryParam("type") int type, @QueryParam("published") boolean published) throws Exception {
		JSONObject requestJSON = new JSONObject();
		// "search" is put unconditionally; org.json's put with a null value removes the key, so a
		// missing search leaves no entry.
		requestJSON.put("search", search);
		// A primitive int query parameter is 0 when absent, so both an omitted type and type=0
		// mean no type filter.
		if (type != 0) {
            requestJSON.put("type", type);
        }
		// "published" is always sent, as false when the query omits it.
		requestJSON.put("published", published);
		return new ComplianceProfileHandler().getProfilesList(requestJSON);
	}
	
	@Path("{compliance_id}/profiles")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getPluginsInBrowser(@PathParam("compliance_id") Long complianceId, @QueryParam("type") String type) throws Exception {
		JSONObject requestJSON = new JSONObject();
		// The "type" query string is passed through unparsed.
		requestJSON.put("profile_id", complianceId);
		requestJSON.put("type", type);
		return new ComplianceProfileHandler().getProfile(requestJSON);
	}
	
	@Path("{compliance_id}/profiles")
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject modifyComplianceProfile(Map request, @PathParam("compliance_id") Long complianceId) throws Exception {
		JSONObject json = JSONUtil.mapToJSON(request);
		json = BSPAPIUtil.getNewInstance().wrapUserJSONToServerJSON(json);
        json.put("profile_id", complianceId);
        // The uppercase "RULE_IDS" array from the body is copied to "rule_ids" for the handler; if
        // the body has no such array, put with null leaves "rule_ids" absent.
        json.put("rule_ids", json.optJSONArray("RULE_IDS"));
        
        int profileType = (int) DBUtil.getValueFromDB("Profile", "PROFILE_ID", complianceId, "PROFILE_TYPE");
        // These two profile types cannot be modified or deleted through this controller.
        if(profileType == 64502 || profileType == 64501){
        	throw new APIException("IAM0003");
        }else{
	        // The general profile update runs before the compliance-specific one, and the same
	        // json, carrying "profile_id", is then reused to read back the stored profile as the
	        // response.
	        ComplianceProfileHandler complianceProfileHandler = new ComplianceProfileHandler();
	        complianceProfileHandler.modifyProfile(json);
	        complianceProfileHandler.modifyComplianceProfile(json);
	        return complianceProfileHandler.getProfile(json);
        }
	}
	
	@Path("{compliance_id}/profiles")
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteComplianceProfiles(Map request, @PathParam("compliance_id") Long complianceId) throws Exception {
		// Unlike create and modify, the delete body is not wrapped; only the path id is added
		// before the profile goes to moveProfileToTrash.
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		
		requestJSON.put("profile_id", complianceId);
		int profileType = (int) DBUtil.getValueFromDB("Profile", "PROFILE_ID", complianceId, "PROFILE_TYPE");
		
		 if(profileType == 64502 || profileType == 64501){
			 throw new APIException("IAM0003");
		 }else{
			 new ComplianceProfileHandler().moveProfileToTrash(requestJSON); 
			 return Response.noContent().build(); 
		 }
	}
	
	/**
	 * The regex limits this template to a digit-only id segment; the rules come back nested under
	 * the key "compliance".
	 */
	@Path("{compliance_id : (\\d+)?}/rules")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getComplianceRules(@PathParam("compliance_id") Long complianceId) throws Exception {
		JSONObject requestJSON = new JSONObject();
		requestJSON.put("compliance_id", complianceId);
		JSONObject response = new JSONObject();
		return response.put("compliance", facade.getAllRulesForCompliance(requestJSON));
	}
	
	@Path("/rules")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getComplianceRules(@QueryParam("isCreate") boolean isCreate) throws Exception {
		JSONObject requestJSON = new JSONObject();
		JSONObject response = new JSONObject();
		requestJSON.put("isCreate", isCreate);
		return response.put("compliance", facade.getAllRulesForCompliance(requestJSON));
	}
  
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getDefaultComplianceDetails() throws Exception {
		JSONObject requestJSON = new JSONObject();
		return facade.getNetworkDetails(requestJSON);
	}
 
	/**
	 * Same facade call as the root GET, but with the compliance id set.
	 */
	@Path("{compliance_id : (\\d+)?}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getComplianceDetails(@PathParam("compliance_id") Long complianceId) throws Exception {
		JSONObject requestJSON = new JSONObject();
		requestJSON.put("compliance_id", complianceId);
		return facade.getNetworkDetails(requestJSON);
	}
 
	@Path("{compliance_id : (\\d+)?}/category")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getComplianceCategoryDetails(@PathParam("compliance_id") Long complianceId) throws Exception {
		JSONObject requestJSON = new JSONObject();
		requestJSON.put("compliance_id", complianceId);
		return facade.getNetworkCategDetails(requestJSON);
	}
	 
	@Path("category")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getComplianceCategoryDetails() throws Exception {
		JSONObject requestJSON = new JSONObject();
		return facade.getNetworkCategDetails(requestJSON);
	}
	 
	@Path("{compliance_id : (\\d+)?}/rules/summary")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getComplianceRulesSummary(@PathParam("compliance_id") Long complianceId, @QueryParam("browser_id") Long browserId) throws Exception {
		JSONObject requestJSON = new JSONObject();
		requestJSON.put("compliance_id", complianceId);
		// browser_id comes from the query string; when it is omitted, put with null leaves the key
		// out of the request.
		requestJSON.put("browser_id", browserId);
		return facade.getRulesDetails(requestJSON);
	}

}
