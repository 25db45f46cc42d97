// Stands in for the host's configuration helpers: the collection meta data row of each domain.
package com.me.devicemanagement.framework.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;

public class SYMConfigUtil {

    /** Records where the domain's agents find the collection's files (table CollectionMetaData). */
    public static void addorUpdateCollectionMetaData(Long collectionId, String collectionPath, String domainNBName) throws SyMException {
        try {
            Criteria criteria = new Criteria(Column.getColumn("CollectionMetaData", "COLLECTION_ID"), collectionId, 0)
                    .and(new Criteria(Column.getColumn("CollectionMetaData", "DOMAIN_NETBIOS_NAME"), domainNBName, 0, false));
            DataObject dataObject = DataAccess.get("CollectionMetaData", criteria);
            Row row = dataObject.getRow("CollectionMetaData");
            if (row == null) {
                row = new Row("CollectionMetaData");
                row.set("COLLECTION_ID", collectionId);
                row.set("DOMAIN_NETBIOS_NAME", domainNBName);
                row.set("COLLECTION_FILE_PATH", collectionPath);
                dataObject.addRow(row);
            } else {
                row.set("COLLECTION_FILE_PATH", collectionPath);
                dataObject.updateRow(row);
            }
            DataAccess.update(dataObject);
        } catch (Exception e) {
            throw new SyMException(1002, e.getMessage(), e);
        }
    }
}
