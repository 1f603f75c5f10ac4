/*
 * Provides per-session string caching on a tenant-wide app cache, plus one shared local memory
 * cache for messages, both reached through a lazily initialised holder class.
 */
package kd.ai.gai.core.util;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class GaiCacheManager {

    private GaiCacheManager() {
    }

    public static GaiCacheManager get() {
        return GaiCacheManager.Holder.instance;
    }

    public static LocalMemoryCache getMessageCache(){
        return GaiCacheManager.Holder.localMemoryCache;
    }

    /**
     * 读取当前session下key对应的缓存值
     */
    public String get(String key) {

        IAppCache cache = getAppCache();
        return cache.get(addSessionKeyPrefix(key),
                String.class);
    }


    public void put(String key, String value) {
        IAppCache cache = getAppCache();
        cache.put(addSessionKeyPrefix(key), value);
    }

    public void remove(String key) {
        IAppCache cache = getAppCache();
        cache.remove(addSessionKeyPrefix(key));
    }


    /**
     * key前面拼接globalSessionId的值,确保每个session里面key都是唯一的
     */
    private String addSessionKeyPrefix(String key) {
        // Keys become "<globalSessionId>.<key>", so session s1 with key draft stores "s1.draft",
        // and sessions in the same tenant do not share entries.
        return RequestContext.get().getGlobalSessionId() + "." + key;
    }

    public IAppCache getAppCache() {
        // One app cache region per tenant, named "ai-gai." plus the tenant id of the current
        // request.
        return AppCache.get(String.format("ai-gai.%s", RequestContext.get().getTenantId()));
    }

    public LocalMemoryCache getLocalMemoryCache(String region, String type, boolean timeToLive, int timeout, int maxMemSize) {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeToLive(timeToLive);
        info.setTimeout(timeout);
        info.setMaxMemSize(maxMemSize);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(region, type, info);
    }

    /**
     * Holder is initialised on the first call to get() or getMessageCache(), and both fields are
     * built at that moment.
     */
    private static class Holder{
        private static GaiCacheManager instance = new GaiCacheManager();
        /**
         * The region is the account id of the request current at that first use, and the static
         * field keeps that cache for all later callers.
         */
        private static LocalMemoryCache localMemoryCache = new GaiCacheManager().getLocalMemoryCache(RequestContext.get().getAccountId(),"gai",true,180,200);
    }

}
