package com.me.bmp.server.binaries;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every add-on the server knows is a binary: an extension group (type 7) and each of its versions
 * (type 8), a plug-in group (type 100), a plug-in version group (type 101) and each plug-in (type
 * 10). The binary's id is the key of its row in the add-on's own table.
 */
public class BSPBinaryUtil {

    /**
     * Adds a Binaries row of type binary_type for customer_id (else the current customer) and
     * writes its new id into the JSON as binary_id.
     */
    public Long addNewBinaries(JSONObject json) throws JSONException, DataAccessException {
        Row binaryRow = new Row("Binaries");
        binaryRow.set("BINARY_TYPE", json.getInt("binary_type"));
        binaryRow.set("CUSTOMER_ID", json.has("customer_id") ? json.get("customer_id") : CustomerInfoUtil.getInstance().getCustomerId());
        binaryRow.set("ADDED_TIME", System.currentTimeMillis());
        DataObject binaryDO = DataAccess.constructDataObject();
        binaryDO.addRow(binaryRow);
        DataAccess.add(binaryDO);
        Long binaryId = (Long) binaryRow.get("BINARY_ID");
        json.put("binary_id", binaryId);
        return binaryId;
    }
}
