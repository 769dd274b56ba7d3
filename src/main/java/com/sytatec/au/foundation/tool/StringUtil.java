/*
 * Hashes a string with MD5 into 32 lowercase hex digits, falling back to the decimal
 * String.hashCode when MD5 is unavailable.
 */
package com.sytatec.au.foundation.tool;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil {
    public static String md5Hex (String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // across platforms.
            md.update(message.getBytes());
            byte[] b = md.digest();

            StringBuilder sbHash = new StringBuilder();
            for (byte byteValue : b) {
                // Masking with 0xff turns a negative byte into 0-255, and the loop pads to two
                // digits: byte -1 gives ff, and byte 10 gives a, padded to 0a.
                String s = Integer.toHexString(byteValue & 0xff);
                while (s.length() < 2) {
                    s = "0" + s;
                }
                sbHash.append(s);
            }
            return sbHash.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return String.valueOf(message.hashCode());
    }

}
