// Stands in for the host's configuration helpers.
package com.adventnet.sym.server.config;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

public class ConfigUtil {

    /** The collections' MODIFIED_TIME in seconds instead of milliseconds, as agents read it. */
    public static DataObject updateCollectionModifiedTimeToSeconds(DataObject dataObject) throws Exception {
        Iterator rows = dataObject.getRows("Collection");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object time = row.get("MODIFIED_TIME");
            if (time instanceof Long && (Long) time > 100000000000L) {
                row.set("MODIFIED_TIME", (Long) time / 1000L);
            }
        }
        return dataObject;
    }
}
