// Stands in for the host's object cache: values by name held in memory.
package com.me.devicemanagement.framework.server.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheAccessAPI {

    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    public Object getCache(String name) {
        return cache.get(name);
    }

    public Object getCache(String name, int cacheType) {
        return getCache(name);
    }

    public void putCache(String name, Object value) {
        if (value == null) {
            cache.remove(name);
        } else {
            cache.put(name, value);
        }
    }

    public void putCache(String name, Object value, int cacheType) {
        putCache(name, value);
    }

    public void removeCache(String name) {
        cache.remove(name);
    }
}
