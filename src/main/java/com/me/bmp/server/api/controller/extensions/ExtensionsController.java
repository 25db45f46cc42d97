/*
 * Exposes extension endpoints that turn body, path or query input into a request object and pass
 * it to the extension handler, the distribution facade or a permission facade. Add and list calls
 * go to ExtensionHandler, while profile edit, publish and association calls go to
 * ExtensionDistributionFacade. Profile requests and responses pass through
 * ExtensionProfileWrapper, which converts between the API and install-request shapes. The handler
 * and facade fields are created once per controller instance and shared across its methods.
 */
package com.me.bmp.server.api.controller.extensions;

import com.me.bmp.server.api.controller.BSPBaseController;
import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.server.extension.Distribution.ExtensionDistributionFacade;
import com.me.bmp.server.extension.ExtensionHandler;
import com.me.bmp.server.extension.ExtensionProfileWrapper;
import com.me.bmp.server.permissions.PermissionFacade;
import com.me.bmp.util.JSONUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;

import java.util.HashMap;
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

import org.json.JSONArray;
import org.json.JSONObject;

@CustomerSegmented
@Path("extensions")
public class ExtensionsController extends BSPBaseController
{
    ExtensionHandler extensionHandler = new ExtensionHandler();
    ExtensionDistributionFacade extensionDistributionFacade = new ExtensionDistributionFacade();
    
    @Path("")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject addExtension(Map<String, Object> request) throws Exception
    {
        JSONObject requestJSON = JSONUtil.mapToJSON(request);
        // The mapped body goes to the handler without the user-to-server wrapping, and the
        // handler's JSON is returned directly.
        return extensionHandler.addExtension(requestJSON);
    }
    
    @Path("")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getExtensions( @Context UriInfo uriInfo) throws Exception
    {
        JSONObject requestJSON = BSPAPIUtil.getNewInstance().getQueryParams(uriInfo.getQueryParameters());
        // Adds the full request URI next to the copied query parameters, matching how the device
        // list endpoint builds its request.
        requestJSON.put("request_url", uriInfo.getRequestUri());
        return extensionHandler.getManagedExtensionList(requestJSON);
    } 
    
    @Path("{extension_id}")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response modifyProfile(Map<String, Object> request,@PathParam("extension_id") Long extensionId) throws Exception
    {
        JSONObject requestJSON = JSONUtil.mapToJSON(request);
        // The body is first wrapped for the server and then reshaped by the profile wrapper; the
        // path id is added afterwards so it is not affected by either step.
        requestJSON = ExtensionProfileWrapper.toJSONFromInstallExtensionRequest(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON));
        requestJSON.put("profile_id", extensionId);
        extensionDistributionFacade.modifyProfile(requestJSON);
        return Response.noContent().build();
    }
    
    @Path("{extension_id}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getProfile(Map<String, Object> request,@PathParam("extension_id") Long extensionId) throws Exception
    {
        JSONObject requestJSON = JSONUtil.mapToJSON(request);
        ExtensionProfileWrapper.toJSONFromInstallExtensionRequest(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON));
        requestJSON.put("profile_id", extensionId);
        // The facade's profile is converted back into the API shape before it is returned.
        return ExtensionProfileWrapper.toJSONFromInstallExtensionResponse(extensionDistributionFacade.getProfile(requestJSON));
    }
    
    @Path("{extension_id}/publish")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response publishExtension(@PathParam("extension_id") Long extensionId) throws Exception
    {
        JSONObject requestJSON = new JSONObject();
        // Publishing keys the id as "extension_id", not "profile_id" as the modify and get calls
        // do.
        requestJSON.put("extension_id", extensionId);
        extensionDistributionFacade.publishProfile(requestJSON);
        return Response.noContent().build();
    }
    
    @Path("devices")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response associateToDevice(Map<String, Object> request,@PathParam("extension_id") Long extensionId) throws Exception
    {
        JSONObject requestJSON = JSONUtil.mapToJSON(request);
        requestJSON = BSPAPIUtil.getNewInstance().wrapUserJSONToServerJSON(requestJSON);
        requestJSON.put("profile_id", extensionId);
        // Sends the wrapped body plus a "profile_id" entry to the facade and replies 204 once it
        // returns.
        extensionDistributionFacade.associateProfilesToDevices(requestJSON);
        return Response.noContent().build();
    } 
    
    @Path("groups")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response associateToGroups(Map<String, Object> request,@PathParam("extension_id") Long extensionId) throws Exception
    {
        JSONObject requestJSON = JSONUtil.mapToJSON(request);
        requestJSON = BSPAPIUtil.getNewInstance().wrapUserJSONToServerJSON(requestJSON);
        requestJSON.put("profile_id", extensionId);
        // Same flow as the device association, but the facade links the profiles to groups.
        extensionDistributionFacade.associateProfilesToGroups(requestJSON);
        return Response.noContent().build();
    }
    
    @Path("{extension_id}/details")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getExtensionDetails(Map<String, Object> request, @PathParam("extension_id") Long extensionId) throws Exception
    {
        JSONObject requestJSON = new JSONObject();
        // The path id is sent under "binary_id", the key the handler uses to look up extension
        // details; the request body is ignored.
        requestJSON.put("binary_id", extensionId);
        return extensionHandler.getExtensionDetails(requestJSON);
    }

    @Path("permissions")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getExtensionPermissions(@QueryParam("ids") JSONArray ids)throws Exception
    {
        // The permission facade takes a plain map instead of a JSONObject, so the ids array is
        // stored in a HashMap.
        HashMap<String,Object> requestJSON = new HashMap<String,Object>();
        requestJSON.put("ids", ids);
        PermissionFacade facade = new PermissionFacade();
        JSONObject response = new JSONObject();
        response.put("extensions", facade.getExtensionPermissions(requestJSON));
        return response ;
    }

    @Path("{extension_id}/extension_logo")
    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getCustomLogo(@PathParam("extension_id") Long extension_id) throws Exception
    {
        JSONObject requestJSON = new JSONObject();
        requestJSON.put("extension_id", extension_id);
        // The handler builds the whole Response, so status, headers and the octet-stream body all
        // come from getExtensionLogo.
        return extensionHandler.getExtensionLogo(requestJSON);
    }
}
