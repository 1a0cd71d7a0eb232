package com.lanvovel.nf2sl.service.util;

import com.lanvovel.nf2sl.service.exception.EncodingException;

import java.nio.charset.StandardCharsets;

/**
 * Strict US-ASCII conversions: the COSS protocol carries strings as 7-bit ASCII.
 */
public final class ASCIIUtils {

    private ASCIIUtils() {
    }

    /**
     * @throws EncodingException for the first character above 127
     */
    public static byte[] encode(String text) {
        byte[] arr = new byte[text.length()];
        for (int i = 0; i < arr.length; i++) {
            char c = text.charAt(i);
            if (c > 127) {
                throw new EncodingException(c, text);
            }
            arr[i] = (byte) c;
        }
        return arr;
    }

    public static String decode(byte[] arr) {
        return decode(arr, 0, arr.length);
    }

    public static String decode(byte[] arr, int offset, int length) {
        return new String(arr, offset, length, StandardCharsets.US_ASCII);
    }

    /**
     * Replaces every character that may not appear in a portable file name, non-ASCII ones
     * included, by '_'.
     */
    public static CharSequence escapeFileName(String name) {
        return IOUtils.escapeFileName(name);
    }
}
