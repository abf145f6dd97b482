/*
 * Two string helpers: a lowercase hex MD5 digest and a truncation that lets null through.
 */
package com.pellavio.notificationbridge.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringUtils {

    /**
     * MD5 of the UTF-8 bytes as lowercase hex.
     */
    public static String toMd5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0 to 255, and %02x pads it, so each
                // byte gives exactly two digits: byte -1 gives ff and byte 10 gives 0a.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked, because every Java platform is required to provide MD5.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keeps at most maxLength characters.
     */
    public static String truncate(String s, int maxLength) {
        // null comes back as null, and a string that is already short enough comes back unchanged.
        if (s == null || s.length() <= maxLength) return s;
        return s.substring(0, maxLength);
    }
}
