// Stands in for the host's named map cache.
package com.me.devicemanagement.framework.server.cache;

public interface MapCacheInterface {

    Object get(String key);

    void put(String key, String value);

    void removeCache(String key);

    /** Empties the cache. */
    void remove();
}
