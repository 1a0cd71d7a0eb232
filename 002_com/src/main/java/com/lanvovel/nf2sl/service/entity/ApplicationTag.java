package com.lanvovel.nf2sl.service.entity;

/**
 * An application tag: a one-byte classification engine (selector) id followed by a classifier
 * (selector) id of length - 1 bytes, written as "engine/classifier", e.g. "3/80".
 */
public final class ApplicationTag {

    private final byte selectorId;
    private final long classifierId;
    private final int length;

    private ApplicationTag(byte selectorId, long classifierId, int length) {
        this.selectorId = selectorId;
        this.classifierId = classifierId;
        this.length = length;
    }

    /**
     * Parses "engine/classifier" for a tag of the given byte length (2 to 9). The engine id must
     * fit one unsigned byte and the classifier id the remaining bytes.
     */
    public static ApplicationTag valueOf(String value, int length) {
        if (length < 2 || length > 9) {
            throw new IllegalArgumentException("Invalid application tag length: " + length);
        }
        String[] parts = value.trim().split("/", -1);
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid application tag, expected engine/classifier: " + value);
        }
        int engine;
        long classifier;
        try {
            engine = Integer.parseInt(parts[0].trim());
            classifier = Long.parseUnsignedLong(parts[1].trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid application tag, expected engine/classifier: " + value, e);
        }
        int classifierBits = 8 * (length - 1);
        if (engine < 0 || engine > 0xff
                || (classifierBits < Long.SIZE && Long.compareUnsigned(classifier, 1L << classifierBits) >= 0)) {
            throw new IllegalArgumentException("Application tag out of range for length " + length + ": " + value);
        }
        return new ApplicationTag((byte) engine, classifier, length);
    }

    public byte getSelectorId() {
        return selectorId;
    }

    public long getClassifierId() {
        return classifierId;
    }

    /**
     * Bytes on the wire: the selector byte and the classifier id bytes.
     */
    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        return (selectorId & 0xff) + "/" + Long.toUnsignedString(classifierId);
    }
}
