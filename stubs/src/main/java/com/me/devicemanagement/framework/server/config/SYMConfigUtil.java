// Stands in for the host's configuration helpers: the collection meta data row of each domain.
package com.me.devicemanagement.framework.server.config;

import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class SYMConfigUtil {

    /** Records where the domain's agents find the collection's files (table CollectionMetaData). */
    public static void addorUpdateCollectionMetaData(Long collectionId, String collectionPath, String domainNBName) throws SyMException {
        try {
            Map<String, Object> key = new LinkedHashMap<>();
            key.put("COLLECTION_ID", collectionId);
            key.put("DOMAIN_NETBIOS_NAME", domainNBName);
            SyMUtil.addOrUpdateRow("CollectionMetaData", key, "COLLECTION_FILE_PATH", collectionPath);
        } catch (Exception e) {
            throw new SyMException(1002, e.getMessage(), e);
        }
    }
}
