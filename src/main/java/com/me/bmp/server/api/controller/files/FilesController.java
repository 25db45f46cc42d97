/*
 * Serves the file-type catalogue at the filetypes path through FileTypeUtil. GET turns the query
 * string into a JSON request and adds the request URI before asking for the list. POST converts
 * the body map to JSON and hands it over to add types. Both endpoints return the helper's JSON
 * unchanged.
 */
package com.me.bmp.server.api.controller.files;

import com.me.bmp.server.api.controller.BSPBaseController;
import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.util.JSONUtil;
import com.me.bmp.webclient.inv.FileTypes.FileTypeUtil;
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

@Path("")
@CustomerSegmented
public class FilesController extends BSPBaseController
{

	FileTypeUtil fileTypeUtil = new FileTypeUtil();

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("filetypes")
	public JSONObject getAvailableFileTypes(@Context UriInfo uriInfo) throws Exception
	{
		JSONObject requestJSON = BSPAPIUtil.getInstance().getQueryParams(uriInfo.getQueryParameters());
		// request_url carries the full request URI, query string included, next to the parsed
		// parameters.
		requestJSON.put("request_url", uriInfo.getRequestUri());
		return fileTypeUtil.getAvailableFileTypes(requestJSON);
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("filetypes")
	public JSONObject createFileType(Map request) throws Exception
	{
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		return fileTypeUtil.addFileTypes(requestJSON);
	}
}
