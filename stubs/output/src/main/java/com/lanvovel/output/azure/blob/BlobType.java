package com.lanvovel.output.azure.blob;

/**
 * Stand-in for the output library's Azure blob types, by id.
 */
public enum BlobType {
    BLOCK(0),
    APPEND(1);

    private final int id;

    BlobType(int id) {
        this.id = id;
    }

    public static BlobType getById(int id) {
        for (BlobType t : values()) {
            if (t.id == id) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown blob type: " + id);
    }
}
