package com.me.bmp.server.command.device;

import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.command.BMPInvCommandHandler;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device commands asked for from the console.
 */
public class CommandFacade {

    private Logger logger = Logger.getLogger("BMPInventoryLogger");

    /**
     * Scans the computers of DEVICE_IDS now: the scan command is queued for them and their agents
     * are woken. A missing or empty list, or an id that is not a number, is refused; computers
     * unknown to the current customer are not found. As with notifications, nothing is queued when
     * any computer is outside the user's scope.
     */
    public void scanDevices(JSONObject request) throws Exception {
        List<Long> resourceList;
        try {
            resourceList = new ArrayList<>(BSPUtil.getInstance().parseDevicesFromJSON(request));
        } catch (SyMException | JSONException | NumberFormatException ex) {
            throw new APIException(Response.Status.BAD_REQUEST, null, "device_ids must list the ids of the devices to scan");
        }
        BSPUtil.getInstance().validateDeviceCustomerMapping(resourceList);
        if (!RBCAUtil.getInstance().deviceIdsInScope(resourceList)) {
            logger.log(Level.INFO, "Scan not queued, devices outside the user's scope: {0}", resourceList);
            return;
        }
        BMPInvCommandHandler.getInstance().scanDevice(resourceList);
    }
}
