// Stand-in for the host platform's application metadata cache: apps are registered by whoever plays
// the deployment (the example, the tests).
package kd.bos.entity;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class AppMetadataCache {

    private static final ConcurrentMap<String, AppInfo> APPS = new ConcurrentHashMap<>();

    private AppMetadataCache() {
    }

    /**
     * Registers (or replaces) an app under its number.
     */
    public static void register(AppInfo appInfo) {
        APPS.put(appInfo.getNumber(), appInfo);
    }

    /**
     * The registered app of that number, or null.
     */
    public static AppInfo getAppInfo(String appNumber) {
        return appNumber == null ? null : APPS.get(appNumber);
    }
}
