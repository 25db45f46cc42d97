/*
 * Accepts tracker evaluation updates as POST metracker/evaluvations and converts the body map to
 * JSON for METrackerFacade.updateModule.
 */
package com.me.bmp.server.api.controller.metrack;

import com.me.bmp.server.api.controller.BSPBaseController;
import com.me.bmp.server.metracker.METrackerFacade;
import com.me.bmp.util.JSONUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;

import java.util.Map;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("metracker")
@CustomerSegmented
public class METrackController extends BSPBaseController {
    METrackerFacade meTrackerFacade = new METrackerFacade();

    @POST
    @Path("evaluvations")
    public Response updateMETrackerEvaluations(Map request) throws Exception {
        JSONObject requestJSON = JSONUtil.mapToJSON(request);
        // The facade's outcome is not returned. On success the client gets 204 No Content, and
        // exceptions from updateModule propagate out of the handler.
        meTrackerFacade.updateModule(requestJSON);
        return Response.noContent().build();
    }
}
