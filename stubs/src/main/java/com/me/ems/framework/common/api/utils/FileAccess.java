// Stands in for the host's uploaded-file access: a file id of an upload (table EMSFileDetails) to its path.
package com.me.ems.framework.common.api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

public class FileAccess {

    /** The path of the upload, when it belongs to the customer and the module; else a 404 error. */
    public String getFilePath(Long fileId, Long customerId, String moduleName) throws APIException {
        try {
            Criteria c = new Criteria(Column.getColumn("EMSFileDetails", "FILE_ID"), fileId, 0)
                    .and(new Criteria(Column.getColumn("EMSFileDetails", "CUSTOMER_ID"), customerId, 0))
                    .and(new Criteria(Column.getColumn("EMSFileDetails", "MODULE"), moduleName, 0, false));
            Row row = DataAccess.get("EMSFileDetails", c).getRow("EMSFileDetails");
            if (row != null) {
                return (String) row.get("FILE_PATH");
            }
        } catch (Exception e) {
            throw new APIException("GENERIC0005");
        }
        throw new APIException("FILE0001");
    }
}
