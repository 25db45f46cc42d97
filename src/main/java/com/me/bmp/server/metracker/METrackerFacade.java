package com.me.bmp.server.metracker;

import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.constants.MEBMPTrackerConstants;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Keeps the usage evaluations sent by the web console: each module has one JSON of counts, which the
 * evaluator reports when the host asks.
 */
public class METrackerFacade {

    private Logger logger = Logger.getLogger("BSPMETrackLog");

    /**
     * Adds each count of "evaluations" to the one stored under the same key for "module". For
     * example {"module": "Insights_Module", "evaluations": {"Browsers_Viewed": 1}} raises
     * Browsers_Viewed of Insights_Module by 1. An unknown module or a count that is not a positive
     * whole number is refused, and nothing is stored.
     */
    public void updateModule(JSONObject request) throws APIException {
        String module = request.optString("module");
        JSONObject evaluations = request.optJSONObject("evaluations");
        if (!MEBMPTrackerConstants.TRACKED_MODULES.contains(module) || evaluations == null || evaluations.isEmpty()) {
            throw new APIException(Response.Status.BAD_REQUEST, null, "A known module and its evaluations are required");
        }
        Iterator keys = evaluations.keys();
        while (keys.hasNext()) {
            Object count = evaluations.get((String) keys.next());
            if (!(count instanceof Integer || count instanceof Long) || ((Number) count).longValue() < 1) {
                throw new APIException(Response.Status.BAD_REQUEST, null, "Evaluation counts must be positive whole numbers");
            }
        }
        synchronized (METrackerFacade.class) {
            JSONObject stored = ApiFactoryProvider.getEvaluatorAPI().getJSONFromFileForModule(module);
            keys = evaluations.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                stored.put(key, stored.optLong(key, 0L) + evaluations.getLong(key));
            }
            ApiFactoryProvider.getEvaluatorAPI().updateJSONToFileForModule(module, stored);
            logger.log(Level.FINE, "Evaluations of {0} updated: {1}", new Object[]{module, stored});
        }
    }
}
