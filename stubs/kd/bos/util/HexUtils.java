// Stand-in for the host platform's hex helpers, on Guava's base16.
package kd.bos.util;

import com.google.common.io.BaseEncoding;

public class HexUtils {

    private static final BaseEncoding HEX = BaseEncoding.base16().lowerCase();

    private HexUtils() {
    }

    /**
     * Lower-case hex, two digits per byte.
     */
    public static String toHex(byte[] data) {
        return HEX.encode(data);
    }

    /**
     * Reads lower-case hex; an odd length or a non-hex character throws IllegalArgumentException.
     */
    public static byte[] fromHex(String hex) {
        return HEX.decode(hex);
    }
}
