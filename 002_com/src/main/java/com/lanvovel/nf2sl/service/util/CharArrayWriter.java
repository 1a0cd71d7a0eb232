package com.lanvovel.nf2sl.service.util;

/**
 * A java.io.CharArrayWriter whose buffer can also be read in place and trimmed at its start.
 */
public class CharArrayWriter extends java.io.CharArrayWriter {

    public int length() {
        return count;
    }

    public char charAt(int index) {
        return buf[index];
    }

    /**
     * The internal buffer; only its first length() characters are valid.
     */
    public char[] getBuffer() {
        return buf;
    }

    /**
     * Removes the characters from start (inclusive) to end (exclusive).
     */
    public void delete(int start, int end) {
        System.arraycopy(buf, end, buf, start, count - end);
        count -= end - start;
    }
}
