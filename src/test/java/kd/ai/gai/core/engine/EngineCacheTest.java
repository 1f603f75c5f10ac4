/*
 * Checks that EngineCache.getAppCache picks its region by the first four characters of the key,
 * and that a null key raises APPCACHE_KEY_ISNULL.
 */
package kd.ai.gai.core.engine;

import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EngineCacheTest {

    @Test
    void sessionsSharingTheirFirstFourCharsShareARegion() {
        // A base-36 nanoTime prefix keeps this region apart from regions used by earlier runs.
        String prefix = Long.toString(System.nanoTime(), 36).substring(0, 4);
        IAppCache region = EngineCache.getAppCache(prefix + "1111");
        region.put("k", "v");
        assertEquals("v", EngineCache.getAppCache(prefix + "2222").get("k", String.class));
        assertSame(region, EngineCache.getAppCache(prefix));

        KDBizException e = assertThrows(KDBizException.class, () -> EngineCache.getAppCache(null));
        assertEquals(Errors.APPCACHE_KEY_ISNULL.getCode(), e.getErrorCode().getCode());
    }
}
