/*
 * Parses and holds a flow label. The constructor is private and called only from valueOf, so every
 * instance holds a value that passed the range check.
 */
package com.lanvovel.nf2sl.service.entity;

/**
 * A 20-bit IPv6 flow label, written in decimal (0 to 1048575).
 */
public final class IPv6FlowLabel {

    private static final int MAX_VALUE = 0xfffff;

    private final int value;

    private IPv6FlowLabel(int value) {
        this.value = value;
    }

    public static IPv6FlowLabel valueOf(String value) {
        int v;
        try {
            // Surrounding whitespace is trimmed before parsing. A null string fails in trim with a
            // NullPointerException rather than an IllegalArgumentException.
            v = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid IPv6 flow label: " + value, e);
        }
        // MAX_VALUE is 0xfffff, or 1048575, so "1048576" parses as a number but is rejected here.
        if (v < 0 || v > MAX_VALUE) {
            throw new IllegalArgumentException("IPv6 flow label out of range 0 -- " + MAX_VALUE + ": " + value);
        }
        return new IPv6FlowLabel(v);
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
