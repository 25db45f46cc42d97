// Stands in for the host's integration services: the named services API keys are issued for, in IntegrationService.
package com.me.devicemanagement.onpremise.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

public class IntegrationServiceUtil {

    /** True when a service has the id and is active (STATUS 1). */
    public boolean isValidIntegrationServiceId(Long serviceId) throws DataAccessException {
        return !DataAccess.get("IntegrationService", new Criteria(Column.getColumn("IntegrationService", "SERVICE_ID"), serviceId, 0)
                .and(new Criteria(Column.getColumn("IntegrationService", "STATUS"), 1, 0))).isEmpty();
    }
}
