// Stands in for the host's add-on hook type: what the host calls in an add-on when it is enabled or disabled, per customer and per computer.
package com.me.devicemanagement.framework.addons;

import java.util.Set;

import org.json.JSONObject;

public interface AddOnsApplicationHandler {

    boolean addOnStatusUpdated(int addOnStatus, JSONObject additionalProperties);

    void addOnPostHandlingForSetup(JSONObject addOnProps);

    boolean addOnPostHandlingForCustomer(int addOnStatus, JSONObject additionProperties);

    void addAddonForResource(Long resourceId);

    void removeAddonForResource(Long resourceId);

    String getAddonApplicationName();

    String[] getListOfApplicationRolesToBeHandled();

    void rolesUpdated();

    void generateAddonMetaFile();

    Set<Long> getViewIdListToBeHandled();
}
