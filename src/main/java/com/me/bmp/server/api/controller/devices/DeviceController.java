/*
 * Exposes device endpoints over REST, each of which turns path, query or body input into a
 * JSONObject and hands it to a facade. Compliance, scan and zone handlers first map the body with
 * JSONUtil.mapToJSON, then apply BSPAPIUtil's user-to-server wrapping before adding path ids.
 * Summary, settings and list handlers build their request from path or query values alone. The
 * three facade fields are created once per controller instance and shared by every handler.
 * Responses are either the facade's JSON, sometimes nested under a "devices" key, or an empty 204
 * for commands that return nothing.
 */
package com.me.bmp.server.api.controller.devices;

import com.me.bmp.server.agent.notificationserver.NotificationHandler;
import com.me.bmp.server.api.controller.BSPBaseController;
import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.server.command.device.CommandFacade;
import com.me.bmp.server.compliance.ComplianceFacade;
import com.me.bmp.server.device.BSPDeviceFacade;
import com.me.bmp.server.inv.BrowserSettingsFacade;
import com.me.bmp.server.inv.iezones.ZoneFacade;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.server.scheduler.task.SchedulerFacade;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.JSONUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.ems.framework.common.api.annotations.ValidResource;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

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
@Path("devices")
public class DeviceController extends BSPBaseController{

    /**
     * Created with the controller and reused by all compliance handlers, so any state the facade
     * keeps lives as long as this controller instance.
     */
    ComplianceFacade complianceFacade = new ComplianceFacade();
    SchedulerFacade schedulerFacade = new SchedulerFacade();
    BSPDeviceFacade deviceFacade = new BSPDeviceFacade();


    @Path("{device_id}/browsers/{browser_id}/compliance")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ValidResource
    public JSONObject getDeviceBrowserCompliance(final Map<String, Object> request,
                                         @PathParam("device_id") Long deviceId,
                                         @PathParam("browser_id") Long browserId) throws Exception{
        JSONObject requestJSON = JSONUtil.mapToJSON(request);
        // Wrapping comes before the path ids are added, so the ids below are not subject to the
        // wrapping and replace any same-named keys sent in the body.
        requestJSON = BSPAPIUtil.getNewInstance().wrapUserJSONToServerJSON(requestJSON);
        requestJSON.put("browser_id",browserId);
        requestJSON.put("device_id",deviceId);
        JSONObject response = new JSONObject();
        // Nests the compliance result under "devices", unlike the variant with a compliance id,
        // which returns the facade's array unwrapped.
        response.put("devices", complianceFacade.getComplianceDetails(requestJSON));
        return response;

    }    
        
    @Path("{device_id}/browsers/{browser_id}/compliance/{compliance_id}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ValidResource
    public JSONArray getDeviceBrowserCompliance(final Map<String, Object> request,
                                         @PathParam("device_id") Long deviceId,
                                         @PathParam("browser_id") Long browserId,
                                         @PathParam("compliance_id") Long complianceId) throws Exception{
        // Same flow as the browser-level handler, but also passes the compliance id and returns
        // the facade result as a bare JSONArray.
        JSONObject requestJSON = JSONUtil.mapToJSON(request);
        requestJSON = BSPAPIUtil.getNewInstance().wrapUserJSONToServerJSON(requestJSON);
        requestJSON.put("browser_id",browserId);
        requestJSON.put("complianc_id",complianceId);
        requestJSON.put("device_id",deviceId);
        return complianceFacade.getComplianceDetails(requestJSON);
    }

    @Path("{device_id}/compliance/{compliance_id}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ValidResource
    public JSONObject getDeviceCompliance(final Map<String, Object> request,
                                         @PathParam("device_id") Long deviceId,
                                         @PathParam("compliance_id") Long complianceId) throws Exception{
        JSONObject requestJSON = JSONUtil.mapToJSON(request);
        requestJSON = BSPAPIUtil.getNewInstance().wrapUserJSONToServerJSON(requestJSON);
        requestJSON.put("complianc_id",complianceId);
        requestJSON.put("device_id",deviceId);
        JSONObject response = new JSONObject();
        // JSONObject.put returns the object it was called on, so this returns the response holding
        // the "devices" entry.
        return response.put("devices", complianceFacade.getComplianceDetails(requestJSON));
    }



    @Path("{device_id}/compliance")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ValidResource
    public JSONObject getDeviceCompliance(final Map<String, Object> request,
                                         @PathParam("device_id") Long deviceId) throws Exception{
        // Passes only the device id, so the facade receives no browser or compliance filter for
        // this route.
        JSONObject requestJSON = JSONUtil.mapToJSON(request);
        requestJSON = BSPAPIUtil.getNewInstance().wrapUserJSONToServerJSON(requestJSON);
        requestJSON.put("device_id",deviceId);
        JSONObject response = new JSONObject();
        return response.put("devices", complianceFacade.getComplianceDetails(requestJSON));
    }

    @Path("scan")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @ValidResource
    public Response scanDevices(Map<String, Object> request) throws Exception
    {
        JSONObject requestJSON = JSONUtil.mapToJSON(request);
        requestJSON = BSPAPIUtil.getNewInstance().wrapUserJSONToServerJSON(requestJSON);
        // A new CommandFacade is built for each scan request rather than kept as a field.
        CommandFacade commandFacade = new CommandFacade();
        commandFacade.scanDevices(requestJSON);
        // Replies 204 with no body once scanDevices returns; an exception from the facade
        // propagates instead.
        return Response.noContent().build();
    }

    @Path("scan/schedule")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response scheduleScan(Map<String, Object> request) throws Exception{

        // The body goes to the scheduler as mapped, without the user-to-server wrapping that the
        // scan endpoint applies.
        JSONObject requestJSON = JSONUtil.mapToJSON(request);
        schedulerFacade.scheduleScan(requestJSON);
        return Response.noContent().build();

   }

   @Path("scan/schedule")
   @PUT
   @Produces(MediaType.APPLICATION_JSON)
   public JSONObject modifyScheduleScan(Map<String, Object> request) {

       JSONObject requestJSON = JSONUtil.mapToJSON(request);
       // Returns the scheduler's JSON as is, and unlike the other handlers declares no checked
       // exception.
       return schedulerFacade.modifyScheduleScan(requestJSON);

    }

    @Path("scan/schedule")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getScheduleScan(Map<String, Object> request) throws Exception{

        JSONObject json = new JSONObject();
        // Scheduler name, suffixed with the customer id for MSP
        String schedulerName ="scanSceduler";
        // With MSP on, each customer gets its own scheduler name; for customer id 5 the name
        // becomes "scanSceduler_5", otherwise it stays "scanSceduler".
        if(CustomerInfoUtil.getInstance().isMSP()){
            schedulerName += "_"+CustomerInfoUtil.getInstance().getCustomerId();
        }

        json.put("scheduler_name", schedulerName);

        // Only the scheduler name is sent, so the request body this method receives is never read.
        return schedulerFacade.getSchedulerDetails(json);

   }


    @Path("{device_id}/browsers")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ValidResource
    public Object getDeviceBrowserSummary(@PathParam("device_id") Long deviceId) throws Exception{
        JSONObject requestJSON = new JSONObject();
        requestJSON.put("device_id", deviceId);
        // Makes the same facade call with the same single key as the device summary endpoint, so
        // both routes return the same data for a given device.
        return deviceFacade.getDeviceSummary(requestJSON);

    }

    @Path("")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Object getDevices(@Context UriInfo uriInfo) throws Exception{
        // Every query parameter is copied into the request, and the full request URI is added
        // below for use by the facade.
        JSONObject params = BSPAPIUtil.getNewInstance().getQueryParams(uriInfo.getQueryParameters());
        params.put("request_url", uriInfo.getRequestUri());
        return deviceFacade.getDevices(params);
    }


    /**
     * The regex limits status to "contacts" or "scans"; any other value does not match this route.
     */
    @Path("/summary/{status : (contacts|scans)}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getDeviceScanContactSummary(@PathParam("status")String status ) throws Exception{

        JSONObject requestJSON = new JSONObject();
        // The chosen status is passed under the generic key "param", and the result is nested
        // under "devices".
        requestJSON.put("param", status);
        JSONObject response = new JSONObject();
        return response.put("devices", deviceFacade.getDevicesSummaryDetails(requestJSON));

    }

    @Path("{device_id}/summary")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ValidResource
    public Object getDeviceSummary(@PathParam("device_id") Long deviceId) throws Exception{

        JSONObject requestJSON = new JSONObject();
        requestJSON.put("device_id", deviceId);
        return deviceFacade.getDeviceSummary(requestJSON);
    }

    @Path("{device_id}/browsers/{browser_id}/settings")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ValidResource
    public Object getDeviceBrowserSettings(@PathParam("device_id") Long deviceId,
                                           @PathParam("browser_id") Long browserId) throws Exception{
        JSONObject requestJSON = new JSONObject();
        requestJSON.put("device_id",deviceId);
        requestJSON.put("browser_id",browserId);
        // A new settings facade is created for each call, and its result is returned unchanged.
        BrowserSettingsFacade browserSettings = new BrowserSettingsFacade();
        return browserSettings.getSettingsData(requestJSON);

    }

    @Path("{device_id}/iezonesettings")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ValidResource
    public Object getDeviceZoneSettings(@PathParam("device_id") Long deviceId,
                                       @QueryParam("zone") Long zoneId) throws Exception{
        // The zone comes from the optional query parameter and may be null when it is absent, in
        // which case the null is placed in the request as is.
        JSONObject requestJSON = new JSONObject();
        requestJSON.put("device_id",deviceId);
        requestJSON.put("zone",zoneId);
        ZoneFacade zoneFacade = new ZoneFacade();
        return zoneFacade.getZoneData(requestJSON);

    }

    @POST
    @Path("notify")
    @Produces(MediaType.APPLICATION_JSON)
    @ValidResource
    public Response notifyDevices(Map<String, Object> request) throws Exception{

        JSONObject requestJSON = JSONUtil.mapToJSON(request);
        Properties prop = new Properties();
        // Defaults the command to "scan" when the body has no COMMAND key.
        prop.put("command", requestJSON.optString("COMMAND", "scan"));
        // getJSONArray throws if "resource_ids" is missing or is not an array, so the request
        // fails before any validation.
        List resourceList = JSONUtil.getInstance().convertJSONArrayTOList(requestJSON.getJSONArray("resource_ids"));
        // Validation runs on the raw list elements, before they are converted to Long below.
        BSPUtil.getInstance().validateDeviceCustomerMapping(resourceList);
        // When any device is out of the caller's scope, no notification is sent, yet the reply is
        // still 204.
        if (RBCAUtil.getInstance().deviceIdsInScope(resourceList))
          {
        // Each id goes through String.valueOf and then Long.parseLong, so 12 and "12" both become
        // 12L; a non-numeric id throws NumberFormatException.
        resourceList = resourceList.stream().mapToLong(num -> Long.parseLong(String.valueOf(num))).boxed().collect(Collectors.toList());
        prop.put("resource_id", resourceList);
        NotificationHandler handler = NotificationHandler.getInstance();
        handler.sendNotification(prop);
        return Response.noContent().build();
        }
         return Response.noContent().build();

    }

}
