/*
 * Parses "label/exp/s" text into an immutable label stack entry, checks each field's range, and
 * prints it back in the same form. The constructor is private, so valueOf is the only way to
 * create an instance.
 */
package com.lanvovel.nf2sl.service.entity;

/**
 * An MPLS label stack entry without TTL: a 20-bit label, 3 experimental bits and the
 * bottom-of-stack bit, written as "label/exp/s", e.g. "16/0/1".
 */
public final class MplsLabel {

    private static final int MAX_LABEL = 0xfffff;
    private static final int MAX_EXP = 7;
    private static final int MAX_S = 1;

    private final int labelValue;
    private final int expValue;
    private final int sValue;

    private MplsLabel(int labelValue, int expValue, int sValue) {
        this.labelValue = labelValue;
        this.expValue = expValue;
        this.sValue = sValue;
    }

    public static MplsLabel valueOf(String value) {
        // The -1 limit keeps empty trailing parts, so "16/0/" gives three parts and then fails in
        // parseInt rather than at the count check.
        String[] parts = value.trim().split("/", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid MPLS label, expected label/exp/s: " + value);
        }
        try {
            // Each part is trimmed, so spaces around the slashes are allowed: " 16 / 0 / 1 "
            // parses as 16/0/1.
            int label = Integer.parseInt(parts[0].trim());
            int exp = Integer.parseInt(parts[1].trim());
            int s = Integer.parseInt(parts[2].trim());
            // The allowed ranges are 0 to 1048575 for the label, 0 to 7 for exp, and 0 or 1 for s,
            // so "16/8/1" fails on exp.
            if (label < 0 || label > MAX_LABEL || exp < 0 || exp > MAX_EXP || s < 0 || s > MAX_S) {
                // This exception is thrown inside the try, but it is not a NumberFormatException,
                // so it passes the catch below with its own message.
                throw new IllegalArgumentException("MPLS label out of range: " + value);
            }
            return new MplsLabel(label, exp, s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid MPLS label, expected label/exp/s: " + value, e);
        }
    }

    public int getLabelValue() {
        return labelValue;
    }

    public int getExpValue() {
        return expValue;
    }

    public int getSValue() {
        return sValue;
    }

    @Override
    public String toString() {
        return labelValue + "/" + expValue + "/" + sValue;
    }
}
