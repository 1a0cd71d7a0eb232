package com.lanvovel.nf2sl.data.dto;

/**
 * Transport of an output; the id goes to the flow engine.
 */
public enum IPType {
    UDP(0),
    TCP(1),
    TCP_KEEP_ALIVE(2),
    HTTP(3),
    HTTPS(4);

    private final int id;

    IPType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Null for an unknown id.
     */
    public static IPType getById(int id) {
        for (IPType t : values()) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }
}
