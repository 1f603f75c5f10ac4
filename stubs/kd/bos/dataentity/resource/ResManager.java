// Stand-in for the host platform's multi-language resources: always the given text.
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    /**
     * Returns the text itself; the resource id and project are not looked up.
     */
    public static String loadKDString(String text, String resourceId, String project) {
        return text;
    }
}
