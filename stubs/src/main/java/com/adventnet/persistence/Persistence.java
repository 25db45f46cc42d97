// Stands in for the host's persistence service: the same reads and writes as DataAccess, as an object.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

public class Persistence {

    private static final Persistence INSTANCE = new Persistence();

    public static Persistence getInstance() {
        return INSTANCE;
    }

    public DataObject constructDataObject() {
        return DataAccess.constructDataObject();
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    public DataObject get(String tableName, Row row) throws DataAccessException {
        return DataAccess.get(tableName, row);
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }

    public int delete(DeleteQuery query) throws DataAccessException {
        return DataAccess.delete(query);
    }

    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }
}
