package com.lanvovel.nf2sl.service.exception;

/**
 * A text holds a character that can't be encoded (e.g. a non-ASCII character of a TLV string).
 * The text is only put in the message, so callers can pass a mask instead of a secret.
 */
public class EncodingException extends NfiException {

    private final char invalidChar;

    public EncodingException(char invalidChar, String text) {
        super("Invalid character '" + invalidChar + "' (0x" + Integer.toHexString(invalidChar) + ") in: " + text);
        this.invalidChar = invalidChar;
    }

    public char getInvalidChar() {
        return invalidChar;
    }
}
