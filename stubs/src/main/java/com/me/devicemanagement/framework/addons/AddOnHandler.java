// Stands in for the host's add-on handler: writes the add-on status file agents read from the customer's client data.
package com.me.devicemanagement.framework.addons;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;

import java.io.File;
import java.util.Iterator;

import org.json.JSONObject;

public class AddOnHandler {

    private static AddOnHandler instance;

    public static AddOnHandler getInstance() {
        if (instance == null) {
            instance = new AddOnHandler();
        }
        return instance;
    }

    /** Writes addon-status.json: each add-on's name with its ADDON_STATUS. */
    public void generateAddonsMeta(Long customerId) throws Exception {
        JSONObject status = new JSONObject();
        Iterator rows = DataAccess.get("AddOns", (Criteria) null).getRows("AddOns");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            status.put((String) row.get("ADD_ON_NAME"), row.get("ADDON_STATUS"));
        }
        String file = DCMetaDataUtil.getInstance().getClientDataDir(customerId) + File.separator + "addon-status.json";
        ApiFactoryProvider.getFileAccessAPI().writeFile(file, status.toString().getBytes());
    }
}
