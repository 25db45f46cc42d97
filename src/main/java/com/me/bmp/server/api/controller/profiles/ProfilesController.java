/*
 * Maps the profiles REST paths, mostly onto BSPProfileFacade, for profile create, list, clone,
 * modify, publish, trash, permanent delete, payload edits, and device or group association.
 * Body-carrying handlers convert the map to JSON and wrap it through BSPAPIUtil before the facade
 * call, while id-only handlers build a fresh JSON holding just the path ids. Path ids are put
 * after wrapping, so they override same-named body keys. Most state changes answer 204 No Content,
 * while reads, creates and payload modification return the facade's JSON. Permanent deletion alone
 * reads the database first and refuses certain profile types.
 */
package com.me.bmp.server.api.controller.profiles;

import com.me.bmp.server.api.controller.BSPBaseController;
import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.server.config.BMPProfileAssociateHandler;
import com.me.bmp.server.profiles.BSPProfileFacade;
import com.me.bmp.util.JSONUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.ems.framework.common.api.utils.APIException;

import java.sql.SQLException;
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

@Path("profiles")
@CustomerSegmented
public class ProfilesController extends BSPBaseController
{
	BSPProfileFacade facade = new BSPProfileFacade();
	
	/**
	 * Device and group association and removal share one pattern: the wrapped body goes unchanged
	 * to the facade, POST associates, DELETE disassociates, and the client gets 204 No Content.
	 */
	@POST
	@Path("/devices")
	@Produces(MediaType.APPLICATION_JSON)
	public Response associateToDevices(Map request) throws Exception
	{
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		requestJSON = BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON);
		facade.associateProfilesToDevices(requestJSON);
		return Response.noContent().build();
	}
	
	@DELETE
	@Path("/devices")
	@Produces(MediaType.APPLICATION_JSON)
	public Response disassociateToDevices(Map request) throws Exception
	{
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		requestJSON = BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON);
		facade.disassociateProfilesToDevices(requestJSON);
		return Response.noContent().build();
	}

	@POST
	@Path("/groups")
	@Produces(MediaType.APPLICATION_JSON)
	public Response associateToGroups(Map request) throws Exception
	{
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		requestJSON = BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON);
		facade.associateProfilesToGroups(requestJSON);
		return Response.noContent().build();
	}  

	@DELETE
	@Path("/groups")
	@Produces(MediaType.APPLICATION_JSON)
	public Response disassociateToGroups(Map request) throws Exception
	{
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		requestJSON = BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON);
		facade.disassociateProfilesToGroups(requestJSON);
		return Response.noContent().build();
	}
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("")
	public JSONObject createProfile(Map request) throws Exception
	{
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		return facade.createProfile(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON));
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("")
	public JSONObject getProfileList(Map request, @Context UriInfo uriInfo) throws Exception
	{
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		requestJSON = BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON);
		// The list request is built from the query string and the request URI using a BSPAPIUtil
		// from getNewInstance, and params is what getProfilesList receives.
		JSONObject params = BSPAPIUtil.getNewInstance().getQueryParams(uriInfo.getQueryParameters());
		params.put("request_url", uriInfo.getRequestUri());
		return facade.getProfilesList(params);
	}
	

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{profile_id}/clone")
	public JSONObject cloneProfile(@PathParam("profile_id") Long profileID) throws Exception
	{
		JSONObject requestJSON = new JSONObject();
		// Cloning needs only the source id, so no body is read.
		requestJSON.put("profile_id",profileID);
		return facade.cloneProfile(requestJSON);
	}
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{profile_id}/payloads")
	public JSONObject createPayload(Map request,@PathParam("profile_id")Long profileID) throws Exception 
	{
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		requestJSON = BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON);
		// The path id is added after wrapping, so a profile_id in the body is replaced by the one
		// from the URL.
		requestJSON.put("profile_id",profileID);
		return facade.addPayload(requestJSON);
	}
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{profile_id}/publish")
	public Response publishAddons(@PathParam("profile_id") Long profileID) throws Exception
	{
		JSONObject requestJSON = new JSONObject();
	    requestJSON.put("profile_id", profileID);
		facade.publishProfile(requestJSON);
		return Response.noContent().build();
	}
	
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{profile_id}/payloads/{payload_id}")
	public JSONObject individualPayloadModify(Map request,@PathParam("profile_id")Long profileID,@PathParam("payload_id")Long payloadID) throws Exception
	{
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		requestJSON = BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON);
		requestJSON.put("profile_id",profileID);
		// Both ids come from the URL and overwrite any same-named keys in the body.
		requestJSON.put("payload_id",payloadID);
		return facade.modifyPayload(requestJSON);
	}
	
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{profile_id}/payloads/{payload_id}")
	public Response deleteIndividualPayload(@PathParam("profile_id") Long profileID,@PathParam("payload_id")Long payloadID)
	{
		JSONObject requestJSON = new JSONObject();
		requestJSON.put("profile_id", profileID);
		requestJSON.put("payload_id",payloadID);
		facade.deletePayload(requestJSON);
		return Response.noContent().build();
	}
	
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{profile_id}")
	public Response deleteIndividualProfile(@PathParam("profile_id") Long profileID) throws Exception
	{
		JSONObject requestJSON = new JSONObject();
		requestJSON.put("profile_id", profileID);
		// Reads PROFILE_TYPE from the Profile row whose PROFILE_ID matches, then unboxes the
		// Integer result to an int for the check.
		int profileType = (Integer)DBUtil.getValueFromDB("Profile", "PROFILE_ID", profileID, "PROFILE_TYPE");
		// A profile whose type is either of these two values is refused with APIException code
		// IAM0003 and nothing is deleted. For example, a type of 64501 throws, while any other
		// value goes on to deletePermenantly.
		if(profileType==64502 || profileType==64501)
		{
			throw new APIException("IAM0003");
		}
		else
		{
			facade.deletePermenantly(requestJSON);
			return Response.noContent().build();
		}
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{profile_id}")
	public JSONObject getIndividualProfile(@PathParam("profile_id") Long profileID)
	{
		JSONObject requestJSON = new JSONObject();
		requestJSON.put("profile_id", profileID);
		return facade.getProfile(requestJSON);
	}
	
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{profile_id}")
	public Response modifyIndividualProfile(Map request,@PathParam("profile_id") Long profileID) throws Exception
	{
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		// Unlike most handlers here, modification wraps with an instance from getNewInstance.
		requestJSON = BSPAPIUtil.getNewInstance().wrapUserJSONToServerJSON(requestJSON);
		requestJSON.put("profile_id",profileID);
		facade.modifyProfile(requestJSON);
		return Response.noContent().build();		
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{profile_id}/summary")
	public JSONObject getIndividualProfileSummary(@PathParam("profile_id") final Long profileID) throws SQLException
	{
		JSONObject requestJSON = new JSONObject();
		requestJSON.put("profile_id",profileID);
		// The summary, like the plain GET, is looked up by profile id alone, and the declared
		// SQLException passes to the caller unhandled.
		return facade.getProfileSummary(requestJSON);
	}	
	
	/**
	 * DELETE on the trash path takes the profile back out of the trash through
	 * restoreProfileFromTrash, while POST on the same path moves it in.
	 */
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{profile_id}/trash")
	public Response getProfilesInTrash(@PathParam("profile_id") Long profileID) throws Exception
	{
		JSONObject requestJSON = new JSONObject();
		requestJSON.put("profile_id",profileID);
		facade.restoreProfileFromTrash(requestJSON);
		return Response.noContent().build();			
	}
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{profile_id}/trash")
	public Response moveToTrash(@PathParam("profile_id") Long profileID) throws Exception
	{
		JSONObject requestJSON = new JSONObject();
		requestJSON.put("profile_id",profileID);
		facade.moveProfileToTrash(requestJSON);
		return Response.noContent().build();			
	}
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{profile_id}/upgrade")
	public Response associateUpgradedProfile(@PathParam("profile_id") Long profileID) throws Exception
	{
		// Upgrade association bypasses the facade and passes the raw path id to the handler from
		// BMPProfileAssociateHandler.getInstance().
		BMPProfileAssociateHandler.getInstance().associateUpgradedProfile(profileID);
		return Response.noContent().build();			
	}
	
	/**
	 * Serves a PNG at profiles/{file_id}/custom_logo, keyed by a file id rather than a profile id.
	 * The facade builds the whole Response, so the status and the entity come from it.
	 */
	@GET
	@Produces("image/png")
	@Path("{file_id}/custom_logo")
	public Response getCustomLogo(@PathParam("file_id") Long file_id) throws Exception
	{
		JSONObject requestJSON = new JSONObject();
		requestJSON.put("file_id",file_id);
		return facade.getCustomLogo(requestJSON);
	}
}
