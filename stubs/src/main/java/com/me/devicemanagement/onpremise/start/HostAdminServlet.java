// Stands in for the host's admin screens, for the events the host raises in the add-on: POST /host/addon
// {"status":1|0} records the add-on's status in AddOns and enables or disables it for the current customer (enabled, it
// writes the add-on's meta file), POST /host/addon/computers
// {"add":[ids],"remove":[ids]} adds it to or removes it from computers, POST /host/customgroups/<id>/members
// {"add":[ids],"remove":[ids]} changes a custom group's members.
package com.me.devicemanagement.onpremise.start;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class HostAdminServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger("HostServer");

    private static List<Long> ids(JSONArray array) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.getLong(i));
        }
        return ids;
    }

    private static AddOnsApplicationHandler addOnHandler() throws Exception {
        return (AddOnsApplicationHandler) Class.forName(HostRegistrations.value("addon.handler")).getDeclaredConstructor().newInstance();
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo() == null ? "" : request.getPathInfo();
        try {
            JSONObject body = new JSONObject(new String(request.getInputStream().readAllBytes(), "UTF-8"));
            if (path.equals("/addon")) {
                int status = body.getInt("status");
                UpdateQuery addOn = new UpdateQueryImpl("AddOns");
                addOn.setUpdateColumn("ADDON_STATUS", status);
                addOn.setUpdateColumn("STATUS_UPDATED_TIME", System.currentTimeMillis());
                addOn.setCriteria(new Criteria(Column.getColumn("AddOns", "ADD_ON_NAME"), "BrowserSecurity", 0));
                DataAccess.update(addOn);
                JSONObject props = new JSONObject().put("customer_id", CustomerInfoUtil.getInstance().getCustomerId()).put("add_on_name", "BrowserSecurity");
                AddOnsApplicationHandler handler = addOnHandler();
                handler.addOnStatusUpdated(status, props);
                handler.addOnPostHandlingForSetup(props.put("status", status));
                handler.addOnPostHandlingForCustomer(status, props);
                if (status == 1) {
                    // The host writes the add-on's meta file for agents once the add-on is enabled.
                    handler.getClass().getMethod("regenerateBSPMetaJSON").invoke(null);
                }
            } else if (path.equals("/addon/computers")) {
                AddOnsApplicationHandler handler = addOnHandler();
                for (Long id : ids(body.optJSONArray("add"))) {
                    handler.addAddonForResource(id);
                }
                for (Long id : ids(body.optJSONArray("remove"))) {
                    handler.removeAddonForResource(id);
                }
            } else if (path.matches("/customgroups/[0-9]+/members")) {
                CustomGroupUtil.updateMembers(Long.valueOf(path.split("/")[2]), ids(body.optJSONArray("add")), ids(body.optJSONArray("remove")));
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Host event " + path + " failed", e);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }
}
