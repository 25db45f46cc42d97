package com.me.bmp.server.profiles;

import com.me.bmp.server.config.BMPProfileAssociateHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Associates profiles with custom groups and removes them again, through
 * BMPProfileAssociateHandler; the groups' members follow through the collection's targets.
 */
public class BSPProfileToGroupsDistributionHandler extends BSPProfileDistributionHandler {

    @Override
    protected void associateCollectionForResource(Properties properties) {
        BMPProfileAssociateHandler.getInstance().associateCollectionForGroup(properties);
    }

    @Override
    protected void disassociateCollectionForResource(Properties properties) {
        BMPProfileAssociateHandler.getInstance().disAssociateCollectionForGroup(properties);
    }

    /** The groups holding the profile and not being removed, each with the collection it holds. */
    @Override
    protected Map getManagedResourcesAssignedForProfile(Long profileID) {
        Map groupMap = (Map) BMPProfileAssociateHandler.getInstance().getAssociatedResourceList(profileID, null, false).get("groupMap");
        return groupMap == null ? new HashMap() : groupMap;
    }
}
