// Stands in for the host's custom group listener type: told when a group's members change.
package com.adventnet.sym.server.admin;

import org.json.JSONObject;

public interface CustomGroupListener {

    /** The event: customGroupID, and cgProperties with the newlyAddedResources and removedResources id arrays. */
    void customGroupMembersChanged(JSONObject groupEvent);
}
