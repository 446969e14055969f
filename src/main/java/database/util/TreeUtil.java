/*
 * Helpers for tree code: an invariant check that throws IllegalStateException, and a text hash.
 */
package database.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.util.Base64;

public class TreeUtil {

    public static void require(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("tree invariant broken");
        }
    }

    /**
     * The SHA-1 digest of the text's UTF-8 bytes, in Base64.
     */
    public static String hashText(String text) {
        try {
            // SHA-1 always yields 20 bytes, so the Base64 text is always 28 characters ending in
            // one '='; NO_WRAP keeps it on a single line.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
