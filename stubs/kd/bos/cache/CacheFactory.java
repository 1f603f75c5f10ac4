// Stand-in for the host platform's cache factory: in-memory local caches per region and type.
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final ConcurrentMap<String, LocalMemoryCache> caches = new ConcurrentHashMap<>();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /**
     * The same region and type always give the same cache. The config (time to live, timeout,
     * size) is not enforced.
     */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo info) {
        return caches.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache());
    }
}
