package com.me.bmp.server.api.controller.webdomains;

import com.me.bmp.server.api.controller.BSPBaseController;
import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.server.inv.webdomains.WebDomainsFacade;
import com.me.bmp.server.webdomain.BulkWebDomainImport;
import com.me.bmp.util.JSONUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.json.JSONObject;

@Path("webdomains")
@CustomerSegmented
public class WebDomainsController extends BSPBaseController{
	
	/**
	 * One facade instance per controller instance, shared by every request that instance serves.
	 */
	WebDomainsFacade facade = new WebDomainsFacade();
	
	@Path("")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
	/**
	 * Adds the web domain
	 * @param request
	 * @return
	 * @throws Exception
	 */
    public JSONObject addWebDomain(Map request) throws Exception {
		
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		// The body map is turned into JSON and wrapped into the server form before the facade sees
		// it.
		return facade.addWebDomain(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON));
		
    }
	
	@Path("")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
	/**
	 * Returns the web domains matching the query parameters
	 * @param request
	 * @param uriInfo
	 * @return
	 * @throws Exception
	 */
    public Object getDomains(Map request, @Context UriInfo uriInfo) throws Exception {
		
		JSONObject params = BSPAPIUtil.getNewInstance().getQueryParams(uriInfo.getQueryParameters());
		// The full request URI goes along with the query parameters under request_url.
		params.put("request_url", uriInfo.getRequestUri());
		return facade.getWebDomains(params);
    }
	
	@Path("{webdomain_group_id}/csvimport")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
	/**
	 * Imports webdomains from csv into the given web domain group
	 * @param request
	 * @param webdomain_group_id
	 * @return
	 * @throws Exception
	 */
    public JSONObject modifyCSVImport(Map request,@PathParam("webdomain_group_id") Long webdomain_group_id) throws Exception {
        JSONObject requestJSON = JSONUtil.mapToJSON(request);
		requestJSON = BSPAPIUtil.getNewInstance().wrapUserJSONToServerJSON(requestJSON);
		// The path id is set after wrapping, so it replaces any webdomain-group_id the body
		// carried.
		requestJSON.put("webdomain-group_id", webdomain_group_id);
		return new BulkWebDomainImport().processWebDomainImport(requestJSON);
    }
	
	/**
	 * The optional pattern also matches an empty segment, so a request to csvimport/summary/
	 * reaches this method too.
	 */
	@Path("csvimport/summary/{summary_id : (\\d+)?}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
	/**
	 * gets the status of the csv import task
	 * @param summary_id
	 * @return
	 * @throws Exception
	 */
    public JSONObject getCSVImportStatus(@PathParam("summary_id") Long summary_id) throws Exception {
       
        JSONObject requestJSON = new JSONObject();
        // The key is passed exactly as summar_id. Renaming it changes what getCsvImportStatus
        // receives.
        requestJSON.put("summar_id", summary_id);
        return new BulkWebDomainImport().getCsvImportStatus(requestJSON);
		
    }
	
	@Path("csvimport")
	@POST
    @Produces(MediaType.APPLICATION_JSON)
	/**
	 * Imports web domains from the csv file details
	 * @param request
	 * @return
	 * @throws Exception
	 */
    public JSONObject importWebdomains(Map request) throws Exception {
        JSONObject requestJSON = JSONUtil.mapToJSON(request);
        requestJSON = BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON);
        // Same import call as the PUT under a group, but no group id is added here.
        return new BulkWebDomainImport().processWebDomainImport(requestJSON);
    }
}
