package com.lanvovel.nf2sl.data.dto;

/**
 * Which data an output receives. The engine takes it as flags: one bit per data kind, ALL being
 * all of them.
 */
public enum LogServerOutputProducer {
    NONE(0, 0, "None"),
    MODULES(1, 1, "Modules"),
    DEF_CVT(2, 2, "Default Converter"),
    ALL(3, 7, "All"),
    SFLOW(4, 4, "sFlow");

    private final int id;
    private final int flags;
    private final String name;

    LogServerOutputProducer(int id, int flags, String name) {
        this.id = id;
        this.flags = flags;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Null for an unknown id.
     */
    public static LogServerOutputProducer getById(long id) {
        for (LogServerOutputProducer p : values()) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    /**
     * 0 (no data) for an unknown id.
     */
    public static int getFlagsById(long id) {
        LogServerOutputProducer p = getById(id);
        return p != null ? p.flags : NONE.flags;
    }

    /**
     * The NONE id for flags that match no producer.
     */
    public static int getIdByFlags(int flags) {
        for (LogServerOutputProducer p : values()) {
            if (p.flags == flags) {
                return p.id;
            }
        }
        return NONE.id;
    }

    @Override
    public String toString() {
        return name;
    }
}
