// Stand-in for the host platform's string helpers (kd.bos.dataentity.utils), on commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null and for "".
     */
    public static boolean isEmpty(String str) {
        return org.apache.commons.lang3.StringUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(str);
    }

    /**
     * False when either text is null.
     */
    public static boolean containsIgnoreCase(String str, String searchStr) {
        return org.apache.commons.lang3.StringUtils.containsIgnoreCase(str, searchStr);
    }

    /**
     * Replaces every literal occurrence of searchString. A null text is returned as null; an empty
     * or null search string or a null replacement leaves the text unchanged.
     */
    public static String replace(String text, String searchString, String replacement) {
        return org.apache.commons.lang3.StringUtils.replace(text, searchString, replacement);
    }
}
