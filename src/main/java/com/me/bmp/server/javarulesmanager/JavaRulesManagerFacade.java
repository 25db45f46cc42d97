package com.me.bmp.server.javarulesmanager;

import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.profiles.BSPProfileFacade;
import com.me.bmp.server.profiles.BSPProfileHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.Arrays;
import java.util.HashSet;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Java rules manager profiles (type 64012): the profile and payload operations of
 * BSPProfileFacade, with the rule set's own listing, publishing and payload ids.
 */
public class JavaRulesManagerFacade extends BSPProfileFacade {

    public static final int JRM_PROFILE_TYPE = 64012;

    @Override
    public JSONObject createProfile(JSONObject message) {
        message.put("PROFILE_TYPE", JRM_PROFILE_TYPE);
        return super.createProfile(message);
    }

    /**
     * The Java rules profiles of the current customer, filtered and paged as BSPProfileFacade
     * lists profiles, under "jrm".
     */
    @Override
    public JSONObject getProfilesList(JSONObject parameter) throws Exception {
        parameter.put("type", String.valueOf(JRM_PROFILE_TYPE));
        JSONObject response = super.getProfilesList(parameter);
        JSONArray profiles = (JSONArray) response.remove("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.getJSONObject(i);
            profile.put("jr_id", profile.remove("profileid"));
            profile.put("jr_name", profile.remove("profilename"));
        }
        response.put("jrm", profiles);
        return response;
    }

    /**
     * Publishes the profile's most recent collection: the signed DeploymentRuleSet.jar and the
     * install and remove commands. A collection already published is refused.
     */
    @Override
    public void publishProfile(JSONObject message) throws Exception {
        Long profileID = message.getLong("jr_id");
        validateIfProfileFound(new HashSet<Long>(Arrays.asList(profileID)));
        Long collectionID = BSPProfileHandler.getRecentProfileCollectionID(profileID);
        int currentCollectionStatus = (int) DBUtil.getValueFromDB("CollectionStatus", "COLLECTION_ID", collectionID, "PROFILE_COLLECTION_STATUS");
        if (currentCollectionStatus == 110) {
            throw new APIException(Response.Status.CONFLICT, null, "Profile already published.");
        }
        JSONObject jrmDetails = new JSONObject();
        jrmDetails.put("COLLECTION_ID", collectionID);
        jrmDetails.put("PROFILE_ID", profileID);
        jrmDetails.put("LAST_MODIFIED_BY", DMUserHandler.getDCUserID(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
        JavaRulesManagerHandler.getInstance().publishBMPRouter(jrmDetails);
    }

    /**
     * Takes the ids under the route's names, jr_id and jrm_payload_id.
     */
    @Override
    public void deletePayload(JSONObject message) {
        JSONObject payloadJSON = new JSONObject();
        payloadJSON.put("profile_id", message.get("jr_id"));
        payloadJSON.put("payload_id", message.get("jrm_payload_id"));
        super.deletePayload(payloadJSON);
    }
}
