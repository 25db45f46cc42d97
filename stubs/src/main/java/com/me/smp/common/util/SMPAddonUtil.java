// Stands in for the host's add-on utilities: the add-on's status time and the distribution servers' meta-data.
package com.me.smp.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SMPAddonUtil {

    private static final Logger LOGGER = Logger.getLogger("SecurityAddonLogger");

    /** Stamps the add-on's STATUS_UPDATED_TIME with now. */
    public void updateAddonStatusTime(String addOnName) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("AddOns");
        query.setUpdateColumn("STATUS_UPDATED_TIME", System.currentTimeMillis());
        query.setCriteria(new Criteria(Column.getColumn("AddOns", "ADD_ON_NAME"), addOnName, 0));
        DataAccess.update(query);
    }

    /** Rewrites the customer's master meta-data file, which distribution servers sync from. False when that fails. */
    public boolean updatedDSMetaDataFiles(Long customerId) {
        try {
            DCMetaDataUtil.getInstance().generateMasterMetaData(customerId);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot update the distribution server meta-data of customer " + customerId, e);
            return false;
        }
    }
}
