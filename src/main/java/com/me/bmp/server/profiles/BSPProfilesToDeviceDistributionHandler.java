package com.me.bmp.server.profiles;

import com.me.bmp.server.config.BMPProfileAssociateHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Associates profiles with devices directly and removes them again, through
 * BMPProfileAssociateHandler.
 */
public class BSPProfilesToDeviceDistributionHandler extends BSPProfileDistributionHandler {

    @Override
    protected void associateCollectionForResource(Properties properties) {
        BMPProfileAssociateHandler.getInstance().associateCollectionForResource(properties);
    }

    @Override
    protected void disassociateCollectionForResource(Properties properties) {
        BMPProfileAssociateHandler.getInstance().disAssociateCollectionForResource(properties);
    }

    /**
     * The devices holding the profile directly (not through one of its groups) and not being
     * removed, each with the collection it holds.
     */
    @Override
    protected Map getManagedResourcesAssignedForProfile(Long profileID) {
        Map resourceMap = (Map) BMPProfileAssociateHandler.getInstance().getAssociatedResourceList(profileID, null, false).get("resourceMap");
        return resourceMap == null ? new HashMap() : resourceMap;
    }
}
