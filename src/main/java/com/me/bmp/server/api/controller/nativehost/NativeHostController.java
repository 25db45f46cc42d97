/*
 * Registers and lists native messaging hosts at the nativehost path through NativeHostsHandler.
 * POST converts the body map to JSON and wraps it with a BSPAPIUtil obtained from getNewInstance
 * before adding a host. GET builds its request from the query parameters plus the request URI
 * under request_url and returns the handler's list.
 */
package com.me.bmp.server.api.controller.nativehost;

import com.me.bmp.server.api.controller.BSPBaseController;
import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.server.nativehosts.NativeHostsHandler;
import com.me.bmp.util.JSONUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.json.JSONObject;

@Path("nativehost")
@CustomerSegmented 
public class NativeHostController extends BSPBaseController
{
	NativeHostsHandler nativeHostsHandler= new NativeHostsHandler();

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("")
	public JSONObject setNativeHosts(Map request) throws Exception
	{
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		requestJSON = BSPAPIUtil.getNewInstance().wrapUserJSONToServerJSON(requestJSON);
		return nativeHostsHandler.addNativeHost(requestJSON);
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("")
	public JSONObject getNativeHosts(@Context UriInfo uriInfo) throws Exception
	{
		JSONObject requestJSON = BSPAPIUtil.getNewInstance().getQueryParams(uriInfo.getQueryParameters());
		// The handler receives the full request URI alongside the parsed filters.
		requestJSON.put("request_url",uriInfo.getRequestUri());
		return nativeHostsHandler.getNativeMessagingHosts(requestJSON);
	}
}
