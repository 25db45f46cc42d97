// Stands in for the host's cache access: named map caches held in memory.
package com.me.devicemanagement.framework.server.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheAccess {

    private static final MapImpl MAP_IMPL = new MapImpl();

    public static MapImpl getMapImpl() {
        return MAP_IMPL;
    }

    public static class MapImpl {
        public final Scope OrgCache = new Scope();
    }

    public static class Scope {
        private final Map<String, MapCacheInterface> caches = new ConcurrentHashMap<>();

        public Object key(String name) {
            return caches.computeIfAbsent(name, k -> new MemoryMapCache());
        }
    }

    static class MemoryMapCache implements MapCacheInterface {
        private final Map<String, String> map = new ConcurrentHashMap<>();

        public Object get(String key) {
            return key == null ? null : map.get(key);
        }

        public void put(String key, String value) {
            if (value == null) {
                map.remove(key);
            } else {
                map.put(key, value);
            }
        }

        public void removeCache(String key) {
            map.remove(key);
        }

        public void remove() {
            map.clear();
        }
    }
}
