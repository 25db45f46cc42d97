// Stands in for the host's collection helpers: a collection's rows.
package com.adventnet.sym.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

public class CollectionUtil {

    /** The Collection row with its customer (CollnToCustomerRel), status and version rows; empty for an unknown id. */
    public static DataObject getCollection(Long collectionId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
        String[] related = { "CollnToCustomerRel", "CollectionStatus", "CollectionVersion" };
        query.addSelectColumn(Column.getColumn("Collection", "*"));
        for (String table : related) {
            query.addJoin(new Join("Collection", table, new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, 0));
        return DataAccess.get(query);
    }
}
