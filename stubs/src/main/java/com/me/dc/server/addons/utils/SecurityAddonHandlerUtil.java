// Stands in for the host's add-on lookups over the AddOns table.
package com.me.dc.server.addons.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class SecurityAddonHandlerUtil {

    public DataObject getAddonsDObyAddonName(String addOnName) throws DataAccessException {
        return DataAccess.get("AddOns", new Criteria(Column.getColumn("AddOns", "ADD_ON_NAME"), addOnName, 0));
    }

    /** An add-on with no row, or with ADDON_STATUS 0, is disabled. */
    public boolean isAddonDisabled(String addOnName) throws DataAccessException {
        Row row = getAddonsDObyAddonName(addOnName).getRow("AddOns");
        return row == null || row.get("ADDON_STATUS") == null || (Integer) row.get("ADDON_STATUS") == 0;
    }
}
