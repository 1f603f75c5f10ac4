// Stand-in for the host platform's string helpers (kd.bos.dataentity.utils).
package kd.bos.dataentity.utils;

import java.util.Locale;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null and for "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * False when either text is null.
     */
    public static boolean containsIgnoreCase(String str, String searchStr) {
        if (str == null || searchStr == null) {
            return false;
        }
        return str.toLowerCase(Locale.ROOT).contains(searchStr.toLowerCase(Locale.ROOT));
    }

    /**
     * Replaces every literal occurrence of searchString. A null text is returned as null; an empty
     * or null search string or a null replacement leaves the text unchanged.
     */
    public static String replace(String text, String searchString, String replacement) {
        if (text == null || searchString == null || searchString.isEmpty() || replacement == null) {
            return text;
        }
        return text.replace(searchString, replacement);
    }
}
