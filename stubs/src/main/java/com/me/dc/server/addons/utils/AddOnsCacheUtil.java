// Stands in for the host's cache of add-on parameters: each add-on's AddOns row, by name, in the host cache.
package com.me.dc.server.addons.utils;

import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AddOnsCacheUtil {

    private static final Logger LOGGER = Logger.getLogger("SecurityAddonLogger");
    private static final String CACHE_NAME = "ADDONS_PARAMS";

    public static synchronized void addOrUpdateAddOnsParamsCache(String addOnName) {
        try {
            Row row = new SecurityAddonHandlerUtil().getAddonsDObyAddonName(addOnName).getRow("AddOns");
            HashMap cache = getCache();
            if (row == null) {
                cache.remove(addOnName);
            } else {
                HashMap params = new HashMap();
                for (String col : row.getColumns()) {
                    if (row.get(col) != null) {
                        params.put(col, row.get(col));
                    }
                }
                cache.put(addOnName, params);
            }
            ApiFactoryProvider.getCacheAccessAPI().putCache(CACHE_NAME, cache);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot cache the parameters of add-on " + addOnName, e);
        }
    }

    public static synchronized void removeAddOnInCache(String addOnName) {
        HashMap cache = getCache();
        cache.remove(addOnName);
        ApiFactoryProvider.getCacheAccessAPI().putCache(CACHE_NAME, cache);
    }

    private static HashMap getCache() {
        HashMap cache = (HashMap) ApiFactoryProvider.getCacheAccessAPI().getCache(CACHE_NAME);
        return cache == null ? new HashMap() : cache;
    }
}
