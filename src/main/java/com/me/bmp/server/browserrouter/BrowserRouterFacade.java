package com.me.bmp.server.browserrouter;

import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.profiles.BSPProfileFacade;
import com.me.bmp.server.profiles.BSPProfileHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.Arrays;
import java.util.HashSet;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Browser router profiles (type 64011): the profile and payload operations of BSPProfileFacade,
 * with the router's own listing, publishing and payload ids.
 */
public class BrowserRouterFacade extends BSPProfileFacade {

    public static final int BROWSER_ROUTER_PROFILE_TYPE = 64011;

    @Override
    public JSONObject createProfile(JSONObject message) {
        message.put("PROFILE_TYPE", BROWSER_ROUTER_PROFILE_TYPE);
        return super.createProfile(message);
    }

    /**
     * The router profiles of the current customer, filtered and paged as BSPProfileFacade lists
     * profiles, under "browser_router".
     */
    @Override
    public JSONObject getProfilesList(JSONObject parameter) throws Exception {
        parameter.put("type", String.valueOf(BROWSER_ROUTER_PROFILE_TYPE));
        JSONObject response = super.getProfilesList(parameter);
        JSONArray profiles = (JSONArray) response.remove("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.getJSONObject(i);
            profile.put("browser_router_id", profile.remove("profileid"));
            profile.put("browser_router_name", profile.remove("profilename"));
        }
        response.put("browser_router", profiles);
        return response;
    }

    /**
     * Publishes the profile's most recent collection: the router files and the install and remove
     * commands. A collection already published is refused.
     */
    @Override
    public void publishProfile(JSONObject message) throws Exception {
        Long profileID = message.getLong("browser_router_id");
        validateIfProfileFound(new HashSet<Long>(Arrays.asList(profileID)));
        Long collectionID = BSPProfileHandler.getRecentProfileCollectionID(profileID);
        int currentCollectionStatus = (int) DBUtil.getValueFromDB("CollectionStatus", "COLLECTION_ID", collectionID, "PROFILE_COLLECTION_STATUS");
        if (currentCollectionStatus == 110) {
            throw new APIException(Response.Status.CONFLICT, null, "Profile already published.");
        }
        JSONObject routerDetails = new JSONObject();
        routerDetails.put("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
        routerDetails.put("COLLECTION_ID", collectionID);
        routerDetails.put("PROFILE_ID", profileID);
        routerDetails.put("LAST_MODIFIED_BY", DMUserHandler.getDCUserID(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
        BrowserRouterHandler.getInstance().publishBMPRouter(routerDetails);
    }

    /**
     * Takes the ids under the route's names, browser_router_id and router_payload_id.
     */
    @Override
    public void deletePayload(JSONObject message) {
        JSONObject payloadJSON = new JSONObject();
        payloadJSON.put("profile_id", message.get("browser_router_id"));
        payloadJSON.put("payload_id", message.get("router_payload_id"));
        super.deletePayload(payloadJSON);
    }
}
