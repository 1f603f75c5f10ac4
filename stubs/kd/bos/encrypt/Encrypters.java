// Stand-in for the host platform's encoding of stored secrets: a marker prefix plus Base64.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reversible, not secret: {@code encode("x")} gives the marker followed by the Base64 of the
 * UTF-8 text. Only texts that start with the marker count as encrypted.
 */
public class Encrypters {

    private static final String MARKER = "{gai-enc}";

    private Encrypters() {
    }

    public static String encode(String text) {
        return MARKER + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes a marked text.
     */
    public static String decode(String text) {
        byte[] data = Base64.getDecoder().decode(text.substring(MARKER.length()));
        return new String(data, StandardCharsets.UTF_8);
    }

    public static boolean isEncrypted(String text) {
        return text != null && text.startsWith(MARKER);
    }
}
