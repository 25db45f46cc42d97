package com.me.bmp.server.api.controller.webdomains.group;

import com.me.bmp.server.api.controller.BSPBaseController;
import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.server.inv.webdomains.WebDomainsFacade;
import com.me.bmp.util.JSONUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;

import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.json.JSONObject;

@Path("webdomain-groups")
@CustomerSegmented
public class WebDomainGroupsController extends BSPBaseController {
	
	/**
	 * One facade instance per controller instance, shared by every request that instance serves.
	 */
	WebDomainsFacade facade = new WebDomainsFacade();
	
	@Path("")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
	/**
	 * Adds a new web domain group
	 * @param request
	 * @return
	 * @throws Exception
	 */
    public JSONObject addWebDomainGroup(Map request) throws Exception {
        JSONObject requestJSON = JSONUtil.mapToJSON(request);
		return facade.addGroup(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON));
    }
	
	@Path("")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
	/**
	 * Returns a list of web domain groups
	 * @param request
	 * @param uriInfo
	 * @return
	 * @throws Exception
	 */
    public JSONObject getWebdomainGroup(Map request, @Context UriInfo uriInfo) throws Exception {
		
        // Unlike the other handlers here, the body is not wrapped into the server form.
        JSONObject requestJSON = JSONUtil.mapToJSON(request);
        JSONObject params = BSPAPIUtil.getNewInstance().getQueryParams(uriInfo.getQueryParameters());
		params.put("request_url", uriInfo.getRequestUri());
		// Body fields and query parameters, including request_url, are combined into one JSON for
		// getGroups.
		JSONUtil.putAll(requestJSON, params);
		return facade.getGroups(requestJSON);
    }
	
	@Path("{webdomain-group_id}")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
	/**
	 * Saves the request details to the given web domain group
	 * @param request
	 * @param groupId
	 * @return
	 * @throws Exception
	 */
    public JSONObject cloneProfile(Map request,@PathParam("webdomain-group_id") Long groupId) throws Exception {
        JSONObject requestJSON = JSONUtil.mapToJSON(request);
		requestJSON = BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON);
		// Same facade call as the POST. Only this path id, set after wrapping so it overrides the
		// body, differs.
		requestJSON.put("webdomain-group_id", groupId);
		return facade.addGroup(requestJSON);
    }
	
	@Path("{webdomain-group_id}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
	/**
	 * Returns the web domains in the group
	 * @param request
	 * @param groupId
	 * @return
	 * @throws Exception
	 */
    public JSONObject createPayload(Map request,@PathParam("webdomain-group_id") Long groupId) throws Exception {
        JSONObject requestJSON = JSONUtil.mapToJSON(request);
		requestJSON = BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON);
		// The path id replaces any group id sent in the body.
		requestJSON.put("webdomain-group_id", groupId);
		return facade.getWebDomainsInGroup(requestJSON);
    }
	
	@Path("{webdomain-group_id}")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
	/**
	 * Deletes the web domain group
	 * @param groupId
	 * @return
	 * @throws Exception
	 */
    public Response getPayload(@PathParam("webdomain-group_id") Long groupId) throws Exception {
        // Only the group id is sent. Nothing from a request body is read.
        JSONObject requestJSON = new JSONObject();
		requestJSON.put("webdomain-group_id", groupId);
		facade.deleteGroup(requestJSON);
        // Answers 204 with no body whenever deleteGroup returns. Exceptions propagate to the
        // caller instead.
        return Response.noContent().build();
    }
	
	@Path("{webdomain-group_id}/webdomains")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
	/**
	 * Adds web domains to the group
	 * @param request
	 * @param groupId
	 * @return
	 * @throws Exception
	 */
    public Response addWebDomainsToGroup(Map request,@PathParam("webdomain-group_id") Long groupId) throws Exception {
        JSONObject requestJSON = JSONUtil.mapToJSON(request);
		requestJSON = BSPAPIUtil.getNewInstance().wrapUserJSONToServerJSON(requestJSON);
		requestJSON.put("webdomain-group_id", groupId);
		facade.addWebDomainsToGroup(requestJSON);
		// Answers 204 with no body. Whatever addWebDomainsToGroup returns is not passed back.
		return Response.noContent().build();
    }
}
