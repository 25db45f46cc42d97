/*
 * Maps the jrm REST paths for profiles and their payloads onto JavaRulesManagerFacade. Most
 * handlers turn the body map into JSON, pass it through BSPAPIUtil's user-to-server wrapping and
 * then JavaRulesManagerWrapper's request conversion, and call one facade method. Path identifiers
 * are put last, so they replace any same-named keys from the body. Both create calls run the
 * facade result back through the wrapper's response conversion. Profile modification, payload
 * deletion and publishing answer 204 No Content.
 */
package com.me.bmp.server.api.controller.javarulesmanager;

import com.me.bmp.server.api.controller.BSPBaseController;
import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.server.javarulesmanager.JavaRulesManagerFacade;
import com.me.bmp.server.javarulesmanager.JavaRulesManagerWrapper;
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

@Path("jrm")
@CustomerSegmented
public class JavaRulesManagerController extends BSPBaseController
{
	/**
	 * One facade instance serves every handler of this controller instance.
	 */
	JavaRulesManagerFacade facade = new JavaRulesManagerFacade();

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("")
	public JSONObject createJRMProfile(Map request) throws Exception
	{
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		// The result is reassigned so that createProfile receives the converted JSON rather than
		// the merely mapped body.
		requestJSON = JavaRulesManagerWrapper.toJSONFromJRMRequest(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON));
		return JavaRulesManagerWrapper.toJSONFromJRMResponse(facade.createProfile(requestJSON));
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("")
	public JSONObject getProfileList(Map request, @QueryParam("search") String search, @QueryParam("published") boolean published, @QueryParam("criteria") String criteria) throws Exception
	{
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		JavaRulesManagerWrapper.toJSONFromJRMRequest(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON));
		// Optional filters are copied onto the request only when present, so null or empty search
		// and criteria strings add no key at all.
		if (search != null && !search.isEmpty())
		{
			requestJSON.put("search", search);
		}
		// Under JAX-RS a missing published query parameter binds to false, so the key is only ever
		// added as true. For ?published=true the request gains published:true, and otherwise it
		// has no published key.
		if (published)
		{
			requestJSON.put("published", published);
		}
		if (criteria != null && !criteria.isEmpty())
		{
			requestJSON.put("criteria", criteria);
		}
		return facade.getProfilesList(requestJSON);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{jr_id}")
	public JSONObject getIndividualProfile(@PathParam("jr_id") Long profileID)
	{
		JSONObject requestJSON = new JSONObject();
		// A lookup needs only the profile id, so the request starts as an empty JSON object
		// instead of a body.
		requestJSON.put("profile_id", profileID);
		return facade.getProfile(requestJSON);
	}

	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{jr_id}")
	public Response modifyIndividualProfile(Map request, @PathParam("jr_id") Long profileID) throws Exception
	{
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		requestJSON = JavaRulesManagerWrapper.toJSONFromJRMRequest(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON));
		// The path id is put after conversion, so it overrides any profile_id that the body
		// carried.
		requestJSON.put("profile_id", profileID);
		facade.modifyProfile(requestJSON);
		return Response.noContent().build();
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{jr_id}/jrm_payloads")
	public JSONObject createPayload(Map request, @PathParam("jr_id") Long profileID) throws Exception
	{
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		requestJSON = JavaRulesManagerWrapper.toJSONFromJRMRequest(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON));
		requestJSON.put("profile_id", profileID);
		return JavaRulesManagerWrapper.toJSONFromJRMResponse(facade.addPayload(requestJSON));
	}

	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{jr_id}/jrm_payloads/{jrm_payload_id}")
	public JSONObject individualPayloadModify(Map request, @PathParam("jr_id") Long profileID, @PathParam("jrm_payload_id") Long payloadID) throws Exception
	{
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		requestJSON = JavaRulesManagerWrapper.toJSONFromJRMRequest(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON));
		requestJSON.put("profile_id", profileID);
		// Both path ids go in after conversion, so profile_id and payload_id come from the URL.
		requestJSON.put("payload_id", payloadID);
		return facade.modifyPayload(requestJSON);
	}

	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{jr_id}/jrm_payloads/{jrm_payload_id}")
	public Response deleteIndividualPayload(@PathParam("jr_id") Long profileID, @PathParam("jrm_payload_id") Long payloadID)
	{
		JSONObject requestJSON = new JSONObject();
		// Deletion keys the request by jr_id and jrm_payload_id, the path parameter names, not by
		// the profile_id and payload_id keys that modify uses.
		requestJSON.put("jr_id", profileID);
		requestJSON.put("jrm_payload_id", payloadID);
		facade.deletePayload(requestJSON);
		return Response.noContent().build();
	}
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{jr_id}/publish")
	public Response publishAddons(@PathParam("jr_id") Long profileID) throws Exception
	{
		JSONObject requestJSON = new JSONObject();
	    // Publishing also sends the id under the jr_id key.
	    requestJSON.put("jr_id", profileID);
		facade.publishProfile(requestJSON);
		return Response.noContent().build();
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{jr_id}/clone")
	public JSONObject cloneProfile(@PathParam("jr_id") Long profileID) throws Exception
	{
		JSONObject requestJSON = new JSONObject();
		JavaRulesManagerWrapper.toJSONFromJRMRequest(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON));
		// Cloning sends the source profile id under profile_id, and the facade's JSON is returned
		// without response conversion.
		requestJSON.put("profile_id", profileID);
		return facade.cloneProfile(requestJSON);
	}
}
