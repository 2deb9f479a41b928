/*
 * Hex MD5 of a string's UTF-8 bytes, available under two method names that return exactly the same
 * value, so keys built with either name match.
 */
package com.dratara.app.xgapp.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashHelper {

    /**
     * MD5 of the UTF-8 bytes as lower-case hex. Used for cache file names and the request sign.
     */
    public static String hash(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The encoding is fixed to UTF-8 so the hash does not depend on the platform default;
            // a null str throws NullPointerException here.
            byte[] digest = md.digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each of the 16 digest bytes becomes two lower-case hex digits, giving a
                // 32-character result.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The same value as hash(): preloaded images are saved under one and looked up under the other.
     */
    public static String hashString(String str) {
        return hash(str);
    }
}
