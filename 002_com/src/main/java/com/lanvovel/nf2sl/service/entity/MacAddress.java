/*
 * Converts between MAC text and six bytes. valueOf checks its input strictly, while the public
 * constructor stores any byte array as given, so toString prints however many bytes were passed.
 */
package com.lanvovel.nf2sl.service.entity;

/**
 * A 6-byte MAC address, written as six upper-case hex pairs separated by colons, e.g.
 * "1A:FF:01:00:91:BC".
 */
public final class MacAddress {

    private static final int LENGTH = 6;

    private final byte[] address;

    public MacAddress(byte[] address) {
        this.address = address;
    }

    /**
     * Accepts colon or hyphen separators, e.g. "1a:ff:01:00:91:bc" or "1A-FF-01-00-91-BC".
     */
    public static MacAddress valueOf(String value) {
        // The -1 limit keeps trailing empty parts, so "1A:FF:01:00:91:" splits into six parts, the
        // last one empty, and is rejected by the two-digit check.
        String[] parts = value.trim().split("[:-]", -1);
        if (parts.length != LENGTH) {
            throw new IllegalArgumentException("Invalid MAC address: " + value);
        }
        byte[] addr = new byte[LENGTH];
        for (int i = 0; i < LENGTH; i++) {
            // Each part must have exactly two characters, so "1:2:3:4:5:6" is rejected.
            if (parts[i].length() != 2) {
                throw new IllegalArgumentException("Invalid MAC address: " + value);
            }
            try {
                // The cast keeps the low eight bits, so "FF" (255) is stored as byte -1.
                addr[i] = (byte) Integer.parseInt(parts[i], 16);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid MAC address: " + value, e);
            }
        }
        return new MacAddress(addr);
    }

    public byte[] getAddress() {
        return address;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(address.length * 3);
        for (byte b : address) {
            if (buf.length() > 0) {
                buf.append(':');
            }
            // Masking with 0xff turns byte -1 back into 255, so it prints as "FF" and not as a
            // sign-extended value.
            buf.append(String.format("%02X", b & 0xff));
        }
        return buf.toString();
    }
}
