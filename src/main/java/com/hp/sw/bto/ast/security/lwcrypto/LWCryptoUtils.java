/*
 * Wraps the Bouncy Castle Base64, URL-safe Base64 and hex codecs as byte-to-byte calls, and adds
 * helpers for error messages and for turning char arrays into bytes. The char/byte pair is a
 * big-endian round trip with two bytes per char: feeding the output of convertCharArrayToByteArray
 * to convertByteArrayToCharArray gives back the original chars.
 */
package com.hp.sw.bto.ast.security.lwcrypto;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.encoders.UrlBase64;

public class LWCryptoUtils {
    public static byte[] base64Encode(byte[] bytes) {
        return Base64.encode(bytes);
    }

    public static byte[] base64Decode(byte[] bytes) {
        return Base64.decode(bytes);
    }

    public static byte[] base64UrlEncode(byte[] bytes) {
        return UrlBase64.encode(bytes);
    }

    public static byte[] base64UrlDecode(byte[] bytes) {
        return UrlBase64.decode(bytes);
    }

    public static byte[] hexEncode(byte[] bytes) {
        return Hex.encode(bytes);
    }

    public static byte[] hexDecode(byte[] bytes) {
        return Hex.decode(bytes);
    }

    /**
     * Renders each byte as a signed decimal, e.g. {1, -1} becomes "[ 1, -1,  ]"; the buffer's
     * initial capacity is only a sizing hint and grows as needed.
     */
    public static String arrayOfBytesToString(byte[] bytes) {
        StringBuffer buf = new StringBuffer(bytes.length);
        buf.append("[ ");
        for (int i = 0; i < bytes.length; i++) {
            buf.append(bytes[i]).append(", ");
        }
        buf.append(" ]");
        return buf.toString();
    }

    /**
     * Captures the full printed stack trace, including causes, by writing it into an in-memory
     * buffer; the bytes are turned back into text with the platform default charset.
     */
    public static String throwableToString(Throwable e) {

        ByteArrayOutputStream throwableByteArrayOutputStream = new ByteArrayOutputStream();
        e.printStackTrace(new PrintStream(throwableByteArrayOutputStream));

        return new String(throwableByteArrayOutputStream.toByteArray());
    }

    public static void deleteAllNullAndEmptyElements(Properties p) {
        // collect keys with null or empty values
        Set keysToDelete = new HashSet();

        Set keys = p.keySet();
        for (Iterator keyIt = keys.iterator(); keyIt.hasNext();) {
            String key = (String) keyIt.next();
            // getProperty yields null when the value is not a String, so such entries are
            // collected for removal as well; a key that is not a String makes the cast above
            // throw.
            String s = p.getProperty(key);

            if (s == null || s.equals("")) {
                keysToDelete.add(key);
            }
        }

        // Removal runs as a second pass because removing entries while walking keySet would break
        // its fail-fast iterator.
        for (Iterator keyIt = keysToDelete.iterator(); keyIt.hasNext();) {
            String key = (String) keyIt.next();
            p.remove(key);
        }
    }

    public static byte[] convertCharArrayToByteArray(char[] charArray) {
        byte[] bytes = new byte[charArray.length * 2];

        for (int i = 0; i < charArray.length; i++) {
            bytes[i * 2] = (byte) (charArray[i] >> 8);
            bytes[(i * 2) + 1] = (byte) charArray[i];
        }

        return bytes;
    }

    public static char[] convertByteArrayToCharArray(byte[] byteArray) throws LWCryptoException {
        // Each char needs exactly two bytes, so an odd length cannot be converted.
        if (byteArray.length % 2 != 0) {
            throw new LWCryptoException("Unable to convert given byte array to char array,  because the length of array is not even. Length: " + byteArray.length);
        }

        char[] charArray = new char[byteArray.length / 2];

        for (int i = 0; i < charArray.length; i++) {
            // The & 0xFF masks stop sign extension: the low byte 0xAC is -84 as a Java byte and,
            // unmasked, would set every high bit of the int and overwrite the high byte.
            charArray[i] = (char) (((byteArray[i * 2] & 0xFF) << 8) | (byteArray[(i * 2) + 1] & 0xFF));
        }

        return charArray;
    }
}
