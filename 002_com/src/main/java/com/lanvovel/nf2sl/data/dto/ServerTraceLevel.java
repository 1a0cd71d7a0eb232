package com.lanvovel.nf2sl.data.dto;

/**
 * Tracing verbosity of the flow engine, from ERROR (least) to FLOOD (most). The name is the key
 * of the level's entry in the engine's static configuration.
 */
public enum ServerTraceLevel {
    UNKNOWN(-1, null),
    ERROR(0, "TRACE_ERROR"),
    WARNING(1, "TRACE_WARNING"),
    INFO(2, "TRACE_INFO"),
    DEBUG(3, "TRACE_DEBUG"),
    FLOOD(4, "TRACE_FLOOD");

    private final byte code;
    private final String name;

    ServerTraceLevel(int code, String name) {
        this.code = (byte) code;
        this.name = name;
    }

    public byte getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static ServerTraceLevel getByCode(byte code) {
        for (ServerTraceLevel l : values()) {
            if (l.code == code) {
                return l;
            }
        }
        return UNKNOWN;
    }

    public static ServerTraceLevel getByName(String name) {
        for (ServerTraceLevel l : values()) {
            if (l.name != null && l.name.equals(name)) {
                return l;
            }
        }
        return UNKNOWN;
    }
}
