/*
 * Serves REST endpoints under addons for add-on binaries: add one, import a list, list with query
 * filters and fetch a summary by id. Request bodies arrive as Maps, become JSON and get server
 * keys through BSPAPIUtil before they reach the AddOnManagementFacade. The response filter then
 * reshapes the returned JSONObject.
 */
package com.me.bmp.server.api.controller.addons;

import com.me.bmp.server.addonmanagement.AddOnManagementFacade;
import com.me.bmp.server.addonmanagement.AddOnManagementWrapper;
import com.me.bmp.server.api.controller.BSPBaseController;
import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.util.JSONUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.json.JSONObject;

@Path("addons")
@CustomerSegmented
public class AddOnsController extends BSPBaseController {

    /**
     * Created with this controller and used by every handler below.
     */
    AddOnManagementFacade facade = new AddOnManagementFacade();

    @Path("")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject addAddons(Map request) throws Exception {
        JSONObject response = JSONUtil.mapToJSON(request);
        // A single add applies both conversions, server keys and then the add-on request mapping;
        // the import handler applies only the first.
        return facade.addAddOns(AddOnManagementWrapper.toJSONFromAddonRequest(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(response)));
    }

    @Path("")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getAddOns(@Context ContainerRequestContext context) throws Exception {
        // Query parameters are read from the injected request context rather than declared one by
        // one, so whatever parameters arrive are passed to getQueryParams. This handler uses
        // getNewInstance in place of getInstance.
        JSONObject requestJSON = BSPAPIUtil.getNewInstance().getQueryParams(context.getUriInfo().getQueryParameters());
        requestJSON.put("request_url",context.getUriInfo().getRequestUri());
        return facade.getBinaryDetails(requestJSON);
    }

    @Path("import")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject addAddonsImport(Map request) throws Exception {
        JSONObject requestJSON = JSONUtil.mapToJSON(request);
        requestJSON = BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON);
        JSONObject response = new JSONObject();
        // JSONObject.put returns the same object, so the response is {"addons": <facade result>}.
        return response.put("addons", facade.addAddOnsList(requestJSON));
    }

    @Path("{addon_id}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getAddonSummary(@PathParam("addon_id") Long addonId) throws Exception {
        // The JSON named response is the facade's input, and the path id is its only field.
        JSONObject response = new JSONObject();
        response.put("addon_id", addonId);
        return facade.getAddOnSummaryDetails(response);
    }
}
