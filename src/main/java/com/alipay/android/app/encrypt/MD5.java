/*
 * Hashes text with MD5 and writes each of the 16 digest bytes as two hex digits.
 */
package com.alipay.android.app.encrypt;

import java.security.MessageDigest;

public class MD5 {

    /**
     * The MD5 of the UTF-8 text as 32 lower-case hex digits.
     */
    public static String encryptMd5_32(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // The 0xff mask turns a negative byte such as -1 into 255, giving "ff" rather than a
            // sign-extended value.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
