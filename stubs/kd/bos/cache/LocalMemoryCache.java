// Stand-in for the host platform's local in-memory cache.
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Holds objects as they are (no serialization). Putting null removes the key.
 */
public class LocalMemoryCache {

    private final ConcurrentMap<String, Object> values = new ConcurrentHashMap<>();

    LocalMemoryCache() {
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
