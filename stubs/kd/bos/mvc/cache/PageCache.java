// Stand-in for the host platform's page cache: strings kept per page id, in memory.
package kd.bos.mvc.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Every PageCache of the same page id sees the same entries. Putting null removes the key.
 */
public class PageCache {

    private static final ConcurrentMap<String, ConcurrentMap<String, String>> PAGES = new ConcurrentHashMap<>();

    private final ConcurrentMap<String, String> values;

    public PageCache(String pageId) {
        this.values = PAGES.computeIfAbsent(String.valueOf(pageId), p -> new ConcurrentHashMap<String, String>());
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
