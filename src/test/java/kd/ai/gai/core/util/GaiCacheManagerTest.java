/*
 * Checks that GaiCacheManager keeps each value apart per tenant and per global session id,
 * switching both in the RequestContext between calls.
 */
package kd.ai.gai.core.util;

import kd.ai.gai.core.GaiTestBase;
import kd.bos.context.RequestContext;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class GaiCacheManagerTest extends GaiTestBase {

    private static void as(String tenant, String session) {
        RequestContext.get().setTenantId(tenant);
        RequestContext.get().setGlobalSessionId(session);
    }

    @Test
    void valuesAreKeptPerSessionAndTenant() {
        // The nanoTime suffix keeps the key unused by earlier runs sharing the cache.
        String key = "answer-" + System.nanoTime();
        GaiCacheManager cache = GaiCacheManager.get();
        as("t1", "s1");
        cache.put(key, "one");
        assertEquals("one", cache.get(key));
        as("t1", "s2");
        assertNull(cache.get(key));
        cache.put(key, "two");
        as("t2", "s1");
        assertNull(cache.get(key));
        as("t1", "s1");
        assertEquals("one", cache.get(key));
        // Removing under t1/s1 must leave the value stored under t1/s2.
        cache.remove(key);
        assertNull(cache.get(key));
        as("t1", "s2");
        assertEquals("two", cache.get(key));
    }
}
