/*
 * Exposes REST endpoints under "browser_router" that turn a request body map, path ids and query
 * values into a JSONObject and hand it to one BrowserRouterFacade held by the controller instance.
 * Create, add payload, modify payload and modify profile first pass the body through BSPAPIUtil's
 * wrapUserJSONToServerJSON and then BrowserRouterWrapper.toJSONFromRouterRequest. Only create and
 * add payload map the facade's result back through toJSONFromRouterResponse. Publish, delete
 * payload and modify profile discard the facade result and answer 204 No Content.
 */
package com.me.bmp.server.api.controller.browserrouter;

import com.me.bmp.server.api.controller.BSPBaseController;
import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.server.browserrouter.BrowserRouterFacade;
import com.me.bmp.server.browserrouter.BrowserRouterWrapper;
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
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("browser_router")
@CustomerSegmented
public class BrowserRouterController extends BSPBaseController {

	/**
	 * One facade per controller instance, so every request this instance serves goes through the
	 * same object.
	 */
	BrowserRouterFacade facade = new BrowserRouterFacade();
	
	@Path("")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createManageAddons(Map request) throws Exception {
    	// The body map is converted before wrapping so that the server-side wrapping and router
    	// translation work on JSON.
    	JSONObject requestJSON = JSONUtil.mapToJSON(request);
    	requestJSON = BrowserRouterWrapper.toJSONFromRouterRequest(BSPAPIUtil.getInstance()
                .wrapUserJSONToServerJSON(requestJSON));
    	// The facade's raw result is translated back through the wrapper, so callers get the
    	// router response form and not the facade's shape.
    	return BrowserRouterWrapper.toJSONFromRouterResponse(facade.createProfile(requestJSON));
    }

	@Path("")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getProfileList(Map request, @QueryParam("search") String search, @QueryParam("published") boolean published, @QueryParam("criteria") String criteria) throws Exception {
    	JSONObject requestJSON = JSONUtil.mapToJSON(request);
    	BrowserRouterWrapper.toJSONFromRouterRequest(BSPAPIUtil.getInstance()
                .wrapUserJSONToServerJSON(requestJSON));
    	// Only non-empty search and criteria strings are added, and "published" is added only when
    	// true: with ?published=false the key is absent rather than false.
    	if (search != null && !search.isEmpty()) {
            requestJSON.put("search", search);
        }
    	if (published) {
            requestJSON.put("published", published);
        }
    	if (criteria != null && !criteria.isEmpty()) {
            requestJSON.put("criteria", criteria);
        }
    	return facade.getProfilesList(requestJSON);
    }
	
	@Path("{browser_router_id}/clone")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject cloneProfile(@PathParam("browser_router_id") Long profileID) throws Exception {
    	JSONObject requestJSON = new JSONObject();
    	BrowserRouterWrapper.toJSONFromRouterRequest(BSPAPIUtil.getInstance()
                .wrapUserJSONToServerJSON(requestJSON));
    	// The path id is put after wrapping, so it replaces any "profile_id" that came from the
    	// request.
    	requestJSON.put("profile_id", profileID);
    	return facade.cloneProfile(requestJSON);
    }
	
	@Path("{browser_router_id}/router_payloads")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createPayload(Map request, @PathParam("browser_router_id") Long profileID) throws Exception {
    	JSONObject requestJSON = JSONUtil.mapToJSON(request);
    	requestJSON = BrowserRouterWrapper.toJSONFromRouterRequest(BSPAPIUtil.getInstance()
                .wrapUserJSONToServerJSON(requestJSON));
    	// The id from the path is set after translation, so a body value under the same key cannot
    	// redirect the payload to another profile.
    	requestJSON.put("profile_id", profileID);
    	return BrowserRouterWrapper.toJSONFromRouterResponse(facade.addPayload(requestJSON));
    }
	
	@Path("{browser_router_id}/publish")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response publishAddons(@PathParam("browser_router_id") Long profileID) throws Exception {
		JSONObject requestJSON = new JSONObject();
		// Publish reads no body and skips wrapping; the facade gets only the id, under
		// "browser_router_id" rather than "profile_id".
		requestJSON.put("browser_router_id", profileID);
		facade.publishProfile(requestJSON);
		return Response.noContent().build();
    }
	
	@Path("{browser_router_id}/router_payloads/{payload_id}")
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject individualPayloadModify(Map request, @PathParam("browser_router_id") Long profileID, @PathParam("payload_id") Long payloadID) throws Exception {
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		requestJSON = BrowserRouterWrapper.toJSONFromRouterRequest(BSPAPIUtil.getInstance()
	            .wrapUserJSONToServerJSON(requestJSON));
		requestJSON.put("profile_id", profileID);
		requestJSON.put("payload_id", payloadID);
		return facade.modifyPayload(requestJSON);
	}
	
	@Path("{browser_router_id}/router_payloads/{router_payload_id}")
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteIndividualPayload(@PathParam("browser_router_id") Long profileID, @PathParam("router_payload_id") Long payloadID) {
		JSONObject requestJSON = new JSONObject();
		// Deletion keys the ids as "browser_router_id" and "router_payload_id", unlike the PUT on
		// the same path, which uses "profile_id" and "payload_id".
		requestJSON.put("browser_router_id", profileID);
		requestJSON.put("router_payload_id", payloadID);
		facade.deletePayload(requestJSON);
		return Response.noContent().build();
	}
	
	@Path("{browser_router_id}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getIndividualProfile(@PathParam("browser_router_id") Long profileID) {
		JSONObject requestJSON = new JSONObject();
		requestJSON.put("profile_id", profileID);
		// The facade result is returned as is, with no response translation.
		return facade.getProfile(requestJSON);
	}
	
	@Path("{browser_router_id}")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response modifyIndividualProfile(Map request, @PathParam("browser_router_id") Long profileID) throws Exception {
    	JSONObject requestJSON = JSONUtil.mapToJSON(request);
    	requestJSON = BrowserRouterWrapper.toJSONFromRouterRequest(BSPAPIUtil.getInstance()
                .wrapUserJSONToServerJSON(requestJSON));
    	requestJSON.put("profile_id", profileID);
    	// The modify result is not returned, so a client must GET the profile to see its new
    	// state.
    	facade.modifyProfile(requestJSON);
    	return Response.noContent().build();
    }
}
