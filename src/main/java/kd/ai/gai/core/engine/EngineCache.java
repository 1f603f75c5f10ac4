/*
 * Maps a chat session id to a shared platform app cache named "gai-" plus the id's first four
 * characters. A null id raises KDBizException with Errors.APPCACHE_KEY_ISNULL.
 */
package kd.ai.gai.core.engine;

import java.util.Objects;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;

/**
 * 交互引擎相关的缓存数据
 */
public class EngineCache {
    static private final int MAX_KEY_LENGTH = 4;
    /**
     * 阻止构造函数
     */
    private EngineCache() {

    }

    /**
     * Get App Cache gai-${chatSessionId前4位}
     * @param chatSessionId 聊天的会话ID
     * @return 对应的缓存实例
     */
    public static IAppCache getAppCache(String chatSessionId) {
        String cacheKey;
        if(Objects.nonNull(chatSessionId)) {
            // 取4位，若是小于4位，那么就全取
            int sessionIdLen = chatSessionId.length();
            // E.g. "9f3ab27c" gives "gai-9f3a" and "ab" gives "gai-ab"; sessions sharing a
            // four-character prefix share one cache instance.
            if(sessionIdLen>MAX_KEY_LENGTH) {
                cacheKey = chatSessionId.substring(0,MAX_KEY_LENGTH);
            } else {
                cacheKey =  chatSessionId;
            }

            return AppCache.get("gai-"+cacheKey);
        } else {
            throw new KDBizException(Errors.APPCACHE_KEY_ISNULL);
        }
    }

}
