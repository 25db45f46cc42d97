// Stands in for the host's resource data: a resource's name.
package com.me.devicemanagement.framework.server.resource;

import com.me.devicemanagement.framework.server.util.DBUtil;

public interface ResourceDataProvider {

    static String getResourceName(Long resourceId) throws Exception {
        return (String) DBUtil.getValueFromDB("Resource", "RESOURCE_ID", resourceId, "NAME");
    }
}
