// Stands in for the host's checksum helper: SHA-256 of a file, kept in ChecksumValues by download URL.
package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.InputStream;
import java.security.MessageDigest;

public class ChecksumUtil {

    private static ChecksumUtil instance;

    public static ChecksumUtil getInstance() {
        if (instance == null) {
            instance = new ChecksumUtil();
        }
        return instance;
    }

    /**
     * Computes the SHA-256 of the file and stores it for the download URL: in the row with the given
     * CHECKSUM_ID, or in a new row when the id is null. Answers the data object holding the row.
     */
    public DataObject addOrUpdateSHA256CheckSumValues(Long checksumId, String filePath, String downloadURL) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = ApiFactoryProvider.getFileAccessAPI().readFile(filePath)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        DataObject dobj = checksumId == null ? DataAccess.constructDataObject()
                : DataAccess.get("ChecksumValues", new Criteria(Column.getColumn("ChecksumValues", "CHECKSUM_ID"), checksumId, 0));
        Row row = dobj.getRow("ChecksumValues");
        if (row == null) {
            row = new Row("ChecksumValues");
            dobj.addRow(row);
        }
        row.set("DOWNLOAD_URL", downloadURL);
        row.set("FILE_PATH", filePath);
        row.set("CHECKSUM_TYPE", "SHA256");
        row.set("CHECKSUM_VAL", hex.toString());
        row.set("UPDATED_TIME", System.currentTimeMillis());
        dobj.updateRow(row);
        return DataAccess.update(dobj);
    }
}
