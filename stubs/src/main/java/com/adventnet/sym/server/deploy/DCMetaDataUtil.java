// Stands in for the host's agent meta-data repository: per domain and customer, the meta-data files agents sync
// (table MasterRepository with a version each), the domain's meta-data file and the customer's master file.
package com.adventnet.sym.server.deploy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.File;

public class DCMetaDataUtil extends com.me.devicemanagement.framework.server.util.DCMetaDataUtil {

    private static DCMetaDataUtil instance;

    public static DCMetaDataUtil getInstance() {
        if (instance == null) {
            instance = new DCMetaDataUtil();
        }
        return instance;
    }

    public String getMetaDataFileNameForKey(String key) {
        return key + ".xml";
    }

    /** Records (or bumps the version of) the meta-data file a domain's agents sync, with their sync interval. */
    public void addOrUpdateMasterRepository(String domainName, String dir, String fileName, Integer syncInterval, Long customerId) throws SyMException {
        try {
            Criteria c = new Criteria(Column.getColumn("MasterRepository", "DOMAIN_NETBIOS_NAME"), domainName, 0, false)
                    .and(new Criteria(Column.getColumn("MasterRepository", "CUSTOMER_ID"), customerId, 0))
                    .and(new Criteria(Column.getColumn("MasterRepository", "META_DATA_FILE_NAME"), fileName, 0));
            DataObject dobj = DataAccess.get("MasterRepository", c);
            Row row = dobj.getRow("MasterRepository");
            if (row == null) {
                row = new Row("MasterRepository");
                row.set("DOMAIN_NETBIOS_NAME", domainName);
                row.set("CUSTOMER_ID", customerId);
                row.set("META_DATA_FILE_NAME", fileName);
                row.set("META_DATA_FILE_PATH", dir);
                row.set("SYNC_INTERVAL", syncInterval);
                row.set("VERSION", 1L);
                dobj.addRow(row);
            } else {
                row.set("META_DATA_FILE_PATH", dir);
                row.set("SYNC_INTERVAL", syncInterval);
                row.set("VERSION", (Long) row.get("VERSION") + 1);
                dobj.updateRow(row);
            }
            DataAccess.update(dobj);
        } catch (Exception e) {
            throw new SyMException(1002, e.getMessage(), e);
        }
    }

    /** Writes the domain's meta-data file: the ClientMetaData rows of the domain and customer. */
    public void generateMetaData(Long customerId, String domainName, boolean updateRepository) throws SyMException {
        try {
            Criteria c = new Criteria(Column.getColumn("ClientMetaData", "DOMAIN_NETBIOS_NAME"), domainName, 0, false)
                    .and(new Criteria(Column.getColumn("ClientMetaData", "CUSTOMER_ID"), customerId, 0));
            String dir = getClientDataDir(customerId) + File.separator + "domains" + File.separator + domainName.toLowerCase();
            generateXML(DataAccess.get("ClientMetaData", c), dir + File.separator + getMetaDataFileNameForKey("metaData"));
            if (updateRepository) {
                addOrUpdateMasterRepository(domainName, "domains" + File.separator + domainName.toLowerCase(), getMetaDataFileNameForKey("metaData"), 300, customerId);
            }
        } catch (SyMException e) {
            throw e;
        } catch (Exception e) {
            throw new SyMException(1002, e.getMessage(), e);
        }
    }

    /** Writes the customer's master meta-data file (its MasterRepository rows) and answers the highest version in it. */
    public long generateMasterMetaData(Long customerId) throws SyMException {
        try {
            DataObject dobj = DataAccess.get("MasterRepository", new Criteria(Column.getColumn("MasterRepository", "CUSTOMER_ID"), customerId, 0));
            generateXML(dobj, getClientDataDir(customerId) + File.separator + getMetaDataFileNameForKey("masterMetaData"));
            long version = 0;
            java.util.Iterator rows = dobj.getRows("MasterRepository");
            while (rows.hasNext()) {
                version = Math.max(version, (Long) ((Row) rows.next()).get("VERSION"));
            }
            return version;
        } catch (SyMException e) {
            throw e;
        } catch (Exception e) {
            throw new SyMException(1002, e.getMessage(), e);
        }
    }
}
