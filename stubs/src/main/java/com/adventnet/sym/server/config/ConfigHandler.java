// Stands in for the host's configuration handler: a collection's rows and the target filters saved for it.
package com.adventnet.sym.server.config;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;

public class ConfigHandler {

    private static ConfigHandler instance;

    public static ConfigHandler getInstance() {
        if (instance == null) {
            instance = new ConfigHandler();
        }
        return instance;
    }

    public DataObject getCollectionDO(Long collectionId) throws DataAccessException {
        return CollectionUtil.getCollection(collectionId);
    }

    /**
     * Saves each new filter (the first element of each entry, as PersistFilter builds them) as a target filter of
     * the collection, and answers the saved filters.
     */
    public List saveFilterData(Long collectionId, List newTargetDOList) throws DataAccessException {
        List saved = new ArrayList();
        for (Object entry : newTargetDOList) {
            DataObject filterDO = (DataObject) ((Object[]) entry)[0];
            Row collectionRow = new Row("FilterToCollection");
            collectionRow.set("FILTER_ID", filterDO.getRow("Filter").get("FILTER_ID"));
            collectionRow.set("COLLECTION_ID", collectionId);
            filterDO.addRow(collectionRow);
            DataAccess.add(filterDO);
            saved.add(filterDO);
        }
        return saved;
    }
}
