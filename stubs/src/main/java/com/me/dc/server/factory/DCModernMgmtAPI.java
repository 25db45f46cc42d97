// Stands in for the host's modern management side, which keeps Mac configuration profiles of its own: profiles and
// their collections are kept in memory, each create or modify gives a new collection, a publish marks the profile.
package com.me.dc.server.factory;

import com.me.dc.integration.mdm.mdmactions.ConfigurationAction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DCModernMgmtAPI {

    private static final Logger LOGGER = Logger.getLogger("ModernMgmtLogger");
    private final AtomicLong ids = new AtomicLong(900000000L);
    /** Modern collection id to the profile it belongs to. */
    private final Map<Long, Long> collectionProfiles = new ConcurrentHashMap<>();
    /** Modern profile id to its request body (name, platform, payloads) and published flag. */
    private final Map<Long, JSONObject> profiles = new ConcurrentHashMap<>();

    /**
     * Create: a new profile with a first collection. Modify (msg_body.collection_id): a new collection of that
     * collection's profile. Publish (msg_header.resource_identifier.profile_id): marks the profile published.
     * Answers profile_id, collection_id and isSuccessfull; an unknown collection or profile is not successful.
     */
    public JSONObject configurationListener(int action, JSONObject request) {
        JSONObject response = new JSONObject();
        Long profileId;
        if (action == ConfigurationAction.PUBLISH_MODERN_COLLECTION) {
            profileId = request.getJSONObject("msg_header").getJSONObject("resource_identifier").getLong("profile_id");
            JSONObject profile = profiles.get(profileId);
            if (profile != null) {
                profile.put("published", true);
            }
            response.put("profile_id", profileId);
            response.put("isSuccessfull", profile != null);
        } else {
            JSONObject body = request.getJSONObject("msg_body");
            if (action == ConfigurationAction.MODIFY_MODERN_COLLECTION) {
                profileId = collectionProfiles.get(body.optLong("collection_id"));
            } else {
                profileId = ids.incrementAndGet();
            }
            if (profileId != null) {
                Long collectionId = ids.incrementAndGet();
                collectionProfiles.put(collectionId, profileId);
                body.put("published", false);
                profiles.put(profileId, body);
                response.put("profile_id", profileId);
                response.put("collection_id", collectionId);
            }
            response.put("isSuccessfull", profileId != null);
        }
        LOGGER.log(Level.INFO, "Modern configuration action {0}: {1}", new Object[] { action, response });
        return response;
    }
}
