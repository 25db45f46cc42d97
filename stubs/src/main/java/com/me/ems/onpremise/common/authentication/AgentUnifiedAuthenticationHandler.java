// Stands in for the host's sign-in of agent requests: the agent names its computer by RESOURCE_ID in the JSON body it
// posts, and that resource must be a computer the host manages (ManagedComputer, MANAGED_STATUS 61).
package com.me.ems.onpremise.common.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.me.ems.framework.common.factory.UnifiedAuthenticationService;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AgentUnifiedAuthenticationHandler implements UnifiedAuthenticationService {

    private static final Logger LOGGER = Logger.getLogger("SecurityLogger");
    public static final String AGENT_RESOURCE = "host.agentResourceId";

    public void init() {
    }

    public boolean authentication(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String body = request.getParameter("zoho-inputstream");
        String resourceId = body == null || body.trim().isEmpty() ? "" : new JSONObject(body).optString("RESOURCE_ID");
        if (!resourceId.matches("[0-9]{1,18}")) {
            LOGGER.log(Level.WARNING, "Agent request without a resource id refused");
            return false;
        }
        Long id = Long.valueOf(resourceId);
        boolean managed = !DataAccess.get("ManagedComputer", new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), id, 0)
                .and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0))).isEmpty();
        if (!managed) {
            LOGGER.log(Level.WARNING, "Agent request of resource {0} refused: not a managed computer", id);
            return false;
        }
        request.setAttribute(AGENT_RESOURCE, id);
        return true;
    }

    /** Only a request whose agent was authenticated above is let through. */
    public boolean authorization(HttpServletRequest request, HttpServletResponse response) {
        return request.getAttribute(AGENT_RESOURCE) != null;
    }
}
