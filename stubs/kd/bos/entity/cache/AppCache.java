// Stand-in for the host platform's distributed application cache: in memory, one map per region,
// values stored serialized as the distributed cache would hold them.
package kd.bos.entity.cache;

import com.alibaba.fastjson.JSON;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A String is stored as it is, any other value as its fastjson JSON text. Reading back as
 * String.class gives the stored text; any other class is parsed from it. Putting null removes
 * the key.
 */
public class AppCache {

    private static final ConcurrentMap<String, IAppCache> REGIONS = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, r -> new RegionCache());
    }

    private static final class RegionCache implements IAppCache {

        private final ConcurrentMap<String, String> values = new ConcurrentHashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(String key, Class<T> type) {
            String text = values.get(key);
            if (text == null) {
                return null;
            }
            if (type == String.class) {
                return (T) text;
            }
            return JSON.parseObject(text, type);
        }

        @Override
        public void put(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else if (value instanceof String) {
                values.put(key, (String) value);
            } else {
                values.put(key, JSON.toJSONString(value));
            }
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
