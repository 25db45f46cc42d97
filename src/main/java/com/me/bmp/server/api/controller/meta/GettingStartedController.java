/*
 * Reads and stores getting-started state through GettingStartedFacade at the gettingstarted path.
 * POST converts the body map to JSON and passes it straight to setGettingStarted, with no user
 * wrapping. GET takes no input and returns the facade's JSON.
 */
package com.me.bmp.server.api.controller.meta;

import com.me.bmp.server.api.controller.BSPBaseController;
import com.me.bmp.server.gettingstarted.GettingStartedFacade;
import com.me.bmp.util.JSONUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.json.JSONObject;

@Path("gettingstarted")
@CustomerSegmented
public class GettingStartedController extends BSPBaseController
{

	 GettingStartedFacade facade = new GettingStartedFacade();
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("")
	public JSONObject updateGettingStarted(Map request) throws Exception
	{
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		return facade.setGettingStarted(requestJSON);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("")
	public JSONObject getGettingStarted() throws Exception
	{
		return facade.getGettingStarted();
	}
}
