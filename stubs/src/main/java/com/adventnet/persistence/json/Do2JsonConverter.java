// Stands in for the host's data-object-to-JSON writer: each table as an array of its rows' non-null values
// (integers as numbers, every other value as text).
package com.adventnet.persistence.json;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Do2JsonConverter {

    public static JSONObject getJsonObject(DataObject data) throws DataAccessException {
        return getJsonObject(data, true);
    }

    private static JSONObject getJsonObject(DataObject data, boolean lowerCaseNames) throws DataAccessException {
        JSONObject json = new JSONObject();
        for (Object table : data.getTableNames()) {
            JSONArray rows = new JSONArray();
            Iterator it = data.getRows((String) table);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                JSONObject r = new JSONObject();
                for (String col : row.getColumns()) {
                    Object v = row.get(col);
                    if (v != null) {
                        r.put(lowerCaseNames ? col.toLowerCase() : col, v instanceof Integer ? v : String.valueOf(v));
                    }
                }
                rows.put(r);
            }
            json.put(lowerCaseNames ? ((String) table).toLowerCase() : (String) table, rows);
        }
        return json;
    }

    public static String getJsonString(DataObject data, boolean lowerCaseNames) throws DataAccessException {
        return getJsonObject(data, lowerCaseNames).toString();
    }

    public static String getSerializedJsonString(DataObject data) throws DataAccessException {
        return getJsonObject(data, false).toString();
    }
}
