// Stand-in for the host platform's per-tenant configuration: reads Java system properties.
package kd.bos.session;

public class SystemPropertyUtils {

    private SystemPropertyUtils() {
    }

    /**
     * The system property of that key (the same for every tenant), or null.
     */
    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }

    /**
     * The system property of that key as an int; defaultValue when it is unset.
     */
    public static int getInteger(String tenantId, String key, int defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
