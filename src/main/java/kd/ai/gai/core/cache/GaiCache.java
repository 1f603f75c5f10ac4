/*
 * Numbers the results of each task and names their cache entries. counter returns 1, 2, 3 and so
 * on per task, buildOpenApiKey turns a task and counter into a key, and put stores a value under
 * that key.
 */
package kd.ai.gai.core.cache;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.util.GaiCacheManager;
import kd.bos.entity.cache.IAppCache;

/**
 * OpenAPI 调用结果的缓存：每个任务的每次回调按计数器存一条，读取方按任务ID和计数器取回。
 * 存放在租户的应用缓存中。
 */
public class GaiCache {

    private static final String COUNTER_PRE = "counter_";

    private GaiCache() {
    }

    /**
     * 任务的下一个计数值，从 1 开始
     */
    public static synchronized long counter(String taskId) {
        // The method is synchronized on the class, so the read-increment-write cannot interleave
        // between threads of this JVM.
        IAppCache cache = GaiCacheManager.get().getAppCache();
        String key = Constant.CACHE_SEND_PRE + COUNTER_PRE + taskId;
        Long last = cache.get(key, Long.class);
        // A missing counter starts at 1; after three calls for task "42" the stored value is 3.
        long next = last == null ? 1L : last + 1;
        cache.put(key, next);
        return next;
    }

    /**
     * 例如任务 42 的第 3 条结果为 "ai_gai_send_cache_42_3"
     */
    public static String buildOpenApiKey(String taskId, long counter) {
        return Constant.CACHE_SEND_PRE + taskId + "_" + counter;
    }

    public static void put(String key, String value) {
        GaiCacheManager.get().getAppCache().put(key, value);
    }
}
