/*
 * Hashes strings with MD5 and returns the digest as hex text.
 */
package com.quaviza.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * MD5 of the UTF-8 bytes of s as 32 lowercase hex characters.
     */
    public static String getMD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte gives two characters, high nibble first; the 0x0f mask removes sign
                // extension, so byte -1 (0xff) gives "ff" and 0x0a gives "0a".
                sb.append(HEX_DIGITS[(b >> 4) & 0x0f]);
                sb.append(HEX_DIGITS[b & 0x0f]);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Both checked exceptions are wrapped as unchecked ones, since the Java platform
            // requires MD5 and UTF-8 support.
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
