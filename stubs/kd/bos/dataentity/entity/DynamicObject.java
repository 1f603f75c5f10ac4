// Stand-in for the host platform's data row: property values by name, filled by the stand-in ORM.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Values are looked up by the name they were stored under; failing that, by the name without
 * underscores and letter case, so a row loaded from column {@code findexmethod} (stored as
 * {@code indexmethod}) answers {@code getString("index_method")}. An unknown name throws
 * IllegalArgumentException, as an unknown property would.
 */
public class DynamicObject {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, String> names = new LinkedHashMap<>();
    private Object pkValue;

    /**
     * Stores a value (an entry's rows as a DynamicObjectCollection); used by the stand-in ORM.
     */
    public void set(String name, Object value) {
        values.put(name, value);
        names.put(normalize(name), name);
    }

    /**
     * Sets the primary key value; used by the stand-in ORM.
     */
    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    /**
     * The row's key: fid of a main row, fentryid of an entry row (as Long), or the selected "id".
     */
    public Object getPkValue() {
        return pkValue;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        String stored = names.get(normalize(name));
        if (stored == null) {
            throw new IllegalArgumentException("no property '" + name + "' in " + values.keySet());
        }
        return values.get(stored);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    /**
     * 0 for null.
     */
    public long getLong(String name) {
        Object value = get(name);
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    /**
     * False for null; a number is true when not 0; a text when it reads "true" or "1".
     */
    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /**
     * The entry's rows (empty when the entry has none).
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            return new DynamicObjectCollection();
        }
        if (!(value instanceof DynamicObjectCollection)) {
            throw new IllegalArgumentException("property '" + name + "' is not an entry");
        }
        return (DynamicObjectCollection) value;
    }

    @Override
    public String toString() {
        return "DynamicObject" + values;
    }

    private static String normalize(String name) {
        return name == null ? "" : name.replace("_", "").toLowerCase(Locale.ROOT);
    }
}
