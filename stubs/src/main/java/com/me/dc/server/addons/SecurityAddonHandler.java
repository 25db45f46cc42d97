// Stands in for the host's security add-on handler: the licence is not rebuilt, so no computer is ever licensed.
package com.me.dc.server.addons;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityAddonHandler {

    private static final Logger LOGGER = Logger.getLogger("SecurityAddonLogger");

    /** The licence server is not rebuilt: it always refuses, so 0 computers are licensed. */
    public int getLicensedResourceCountForAddon() {
        return 0;
    }

    /** Marks the add-ons of the data object disabled (ADDON_STATUS 0). */
    public void disableAddon(DataObject addonsDO) throws DataAccessException {
        Iterator rows = addonsDO.getRows("AddOns");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            row.set("ADDON_STATUS", 0);
            row.set("STATUS_UPDATED_TIME", System.currentTimeMillis());
            addonsDO.updateRow(row);
            LOGGER.log(Level.INFO, "Add-on {0} disabled", row.get("ADD_ON_NAME"));
        }
        DataAccess.update(addonsDO);
    }
}
