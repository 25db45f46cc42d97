/*
 * Creates, modifies and reads back the scan schedule through a SchedulerHandler, and turns every
 * failure into a BAD_REQUEST APIException carrying the original message. Each method builds the
 * same scheduler name, so the schedule that scheduleScan adds, which runs InvScanScheduler, is the
 * one later modified and queried.
 */
package com.me.bmp.server.scheduler.task;

import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.inv.scan.ScanHandler;
import com.me.bmp.server.scheduler.SchedulerHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class SchedulerFacade {
    
    public SchedulerFacade() {
        // Field initializers run before the constructor body, so the null on the field declaration
        // is overwritten here and the handler is always set once construction completes.
        schedulerHandler = new SchedulerHandler();
    }
    private SchedulerHandler schedulerHandler = null;

    public void scheduleScan(JSONObject json) throws APIException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("task_name", "scan");
            // For an MSP setup with customer id 5 the name becomes scanSceduler_5, while other
            // setups share the bare name; modifyScheduleScan and getSchedulerDetails rebuild it
            // the same way, so a change here must be mirrored there.
            String schedulerName = "scanSceduler";
            if (CustomerInfoUtil.getInstance().isMSP()) {
                schedulerName = schedulerName + "_" + CustomerInfoUtil.getInstance().getCustomerId();
            }
            jsonObject.put("scheduler_name", schedulerName);
            jsonObject.put("work_flow_name", "scanDevices");
            jsonObject.put("class_name", "com.me.bmp.server.scheduler.task.inv.scan.InvScanScheduler");
            // The caller's json is modified in place: a missing taskTimeZone is filled with the
            // current user's time zone before the object is nested as scheduler_json.
            if (!json.has("taskTimeZone")) {
                json.put("taskTimeZone", ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZoneID());
            }
            jsonObject.put("scheduler_json", json);
            schedulerHandler.addScheduler(jsonObject);
        }
        catch (Exception exp) {
            throw new APIException(Response.Status.BAD_REQUEST, null, exp.getMessage());
        }
    }

    public JSONObject modifyScheduleScan(JSONObject json) throws APIException {
        try {
            String schedulerName = "scanSceduler";
            if (CustomerInfoUtil.getInstance().isMSP()) {
                schedulerName = schedulerName + "_" + CustomerInfoUtil.getInstance().getCustomerId();
            }
            // Overwrites any scheduler_name the caller sent, and the same object then drives the
            // details lookup that forms the return value.
            json.put("scheduler_name", schedulerName);
            schedulerHandler.modifyScheduler(json);
            return getSchedulerDetails(json);
        }
        catch (Exception ex) {
            throw new APIException(Response.Status.BAD_REQUEST, null, ex.getMessage());
        }
    }

    public JSONObject getSchedulerDetails(JSONObject json) throws APIException {
        try {
            JSONObject response = schedulerHandler.getSchedulerDetails(json);
            JSONObject req = new JSONObject();
            String schedulerName = "scanSceduler";
            if (CustomerInfoUtil.getInstance().isMSP()) {
                schedulerName = schedulerName + "_" + CustomerInfoUtil.getInstance().getCustomerId();
            }
            req.put("scheduler_name", schedulerName);
            // The last-status lookup is keyed only by the scheduler name and ignores the caller's
            // json; ScanHandler's summary of it is attached as last_schedule_details.
            JSONObject dummyRequest = schedulerHandler.getLastScheduleStatus(req);
            response.put("last_schedule_details", new ScanHandler().getLastScanSummary(dummyRequest));
            return response;
        }
        catch (Exception ex) {
            throw new APIException(Response.Status.BAD_REQUEST, null, ex.getMessage());
        }
    }
        
}
