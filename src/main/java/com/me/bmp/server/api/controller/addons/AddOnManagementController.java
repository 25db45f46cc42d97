/*
 * Serves REST endpoints under manage_addons for add-on profiles: create, list, fetch, modify,
 * clone and publish profiles, and add or modify payloads inside a profile. Most handlers turn the
 * request Map into a JSONObject and convert user keys to server form through BSPAPIUtil and
 * AddOnManagementWrapper.toJSONFromAddonRequest. They then add path or query values and call the
 * shared AddOnManagementFacade. Several results pass back through toJSONFromAddonResponse before
 * the response filter lower-cases and serialises them.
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
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.json.JSONObject;

@Path("manage_addons")
@CustomerSegmented
public class AddOnManagementController extends BSPBaseController {

	/**
	 * Created with the controller and used by every handler below.
	 */
	AddOnManagementFacade facade = new AddOnManagementFacade();

	@Path("")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject createManageAddons(Map request) throws Exception {
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		// The user-to-server key conversion runs first, and the add-on request mapping is applied
		// to its output; the reassigned result is what createProfile receives.
		requestJSON = AddOnManagementWrapper.toJSONFromAddonRequest(
				BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON));
		return AddOnManagementWrapper.toJSONFromAddonResponse(facade.createProfile(requestJSON));
	}

	/**
	 * The query filters are optional. search and criteria are copied only when non-empty, while
	 * published and trash are copied only when true, so an absent or false flag leaves its key
	 * out.
	 */
	@Path("")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getProfileList(final Map request, @QueryParam("search") final String search, @QueryParam("published") final boolean published, @QueryParam("criteria") final String criteria, @QueryParam("trash") final boolean trash, @Context UriInfo uriInfo) throws Exception {
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		AddOnManagementWrapper.toJSONFromAddonRequest(
				BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON));
		if(search != null && !search.isEmpty()) {
			requestJSON.put("search", search);
		}
		if(published) {
			requestJSON.put("published", published);
		}
		if(criteria != null && !criteria.isEmpty()) {
			requestJSON.put("criteria", criteria);
		}
		if(trash) {
			requestJSON.put("trash", trash);
		}
		// Stores the request URI object under request_url so the facade receives the full URI,
		// including its query string.
		requestJSON.put("request_url", uriInfo.getRequestUri());
		return facade.getProfilesList(requestJSON);
	}

	@Path("{profile_id}/clone")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject cloneProfile(@PathParam("profile_id") final Long profileID) throws Exception {
		JSONObject requestJSON = new JSONObject();
		AddOnManagementWrapper.toJSONFromAddonRequest(
				BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON));
		// Cloning identifies the profile by profile_id, set from the path after the body handling.
		requestJSON.put("profile_id", profileID);
		return AddOnManagementWrapper.toJSONFromAddonResponse(facade.cloneProfile(requestJSON));
	}

	@Path("{profile_id}/publish")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response publishAddons(@PathParam("profile_id") final Long profileID) throws Exception {
		JSONObject requestJSON = new JSONObject();
		// Publishing sends the path id under manage_addon_id rather than profile_id.
		requestJSON.put("manage_addon_id", profileID);
		facade.publishProfile(requestJSON);
		// Returns 204 with no body, so the response filter has no entity to rewrite.
		return Response.noContent().build();
	}

	@Path("{profile_id}/addon_payloads")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject addPayload(Map request, @PathParam("profile_id") final Long profileID) throws Exception {
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		requestJSON = BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON);
		AddOnManagementWrapper.toJSONFromAddonRequest(requestJSON);
		// The path id is put after conversion, so it overrides any profile_id in the body.
		requestJSON.put("profile_id", profileID);
		return AddOnManagementWrapper.toJSONFromAddonResponse(facade.addPayload(requestJSON));
	}

	@Path("{profile_id}/addon_payloads/{payload_id}")
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject individualPayloadModify(final Map request, @PathParam("profile_id") final Long profileID, @PathParam("payload_id") final Long payloadID) throws Exception {
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		requestJSON = AddOnManagementWrapper.toJSONFromAddonRequest(
				BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON));
		// Both path ids are set after conversion and override any profile_id or payload_id from
		// the body.
		requestJSON.put("profile_id", profileID);
		requestJSON.put("payload_id", payloadID);
		// The facade result is returned directly, without toJSONFromAddonResponse.
		return facade.modifyPayload(requestJSON);
	}

	@Path("{profile_id}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getIndividualProfile(@PathParam("profile_id") final Long profileID) {
		// Built from the path id alone; this handler declares no checked exception.
		JSONObject requestJSON = new JSONObject();
		requestJSON.put("profile_id", profileID);
		return AddOnManagementWrapper.toJSONFromAddonResponse(facade.getProfile(requestJSON));
	}

	@Path("{profile_id}")
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject modifyIndividualProfile(Map request, @PathParam("profile_id") final Long profileID) throws Exception {
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		requestJSON = BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON);
		AddOnManagementWrapper.toJSONFromAddonRequest(requestJSON);
		// The path id overrides any profile_id in the converted body.
		requestJSON.put("profile_id", profileID);
		facade.modifyProfile(requestJSON);
		// Returns the server-form request JSON with profile_id added, not a value from
		// modifyProfile; the response filter then lower-cases its keys.
		return requestJSON;
	}
}
