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
     * The row's key: fid of a main row, fentryid of an entry row (as Long).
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
        return value == null ? 0L : ((Number) value).longValue();
    }

    /**
     * False for null.
     */
    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && (Boolean) value;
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
