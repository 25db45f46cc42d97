package com.me.bmp.server.transform;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Base of the builders whose payload is one settings table read column by column: each column of
 * the builder's table of columns and keys is sent under its key, in its text form (-1 for a
 * setting that is not configured), and a null column is left out. The payload type is the
 * configuration's label and its identifier the builder's class.
 */
public abstract class DO2TablePayload {

    /**
     * Returns null when the table has no row or an exception is thrown; otherwise the payload of
     * the last row, with the row's CONFIG_DATA_ITEM_ID as its UUID.
     */
    protected CommonPayload createPayload(DataObject dataobject, String tableName, String[][] policies, String version, String displayName) {
        CommonPayload payload = null;
        try {
            Iterator iterator = dataobject.getRows(tableName);
            Row configRow = dataobject.getRow("ConfigData");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                payload = new CommonPayload(version, (String) configRow.get("LABEL"), getClass().getName(), displayName) { };
                JSONObject content = new JSONObject();
                putColumns(row, policies, content);
                addContent(dataobject, row, content);
                payload.setPayloadContent(content);
                payload.setPayloadUUID((Long) row.get("CONFIG_DATA_ITEM_ID"));
            }
        } catch (Exception e) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing " + getClass().getSimpleName(), e);
            payload = null;
        }
        return payload;
    }

    /** Puts each column of the row that is not null under its key, in its text form. */
    protected static void putColumns(Row row, String[][] policies, JSONObject content) {
        for (String[] policy : policies) {
            if (row.get(policy[0]) != null) {
                content.put(policy[1], String.valueOf(row.get(policy[0])));
            }
        }
    }

    /** Adds the settings of the row that are not plain columns; none by default. */
    protected void addContent(DataObject dataobject, Row row, JSONObject content) throws Exception {
    }
}
