package com.lanvovel.nf2sl.data.dto;

/**
 * Message severity, most severe first; the code is the syslog severity, which is also the value
 * of SEVERITY TLVs. Stored by name (LogLevelUserType).
 */
public enum LogLevel {
    EMERGENCY(0),
    ALERT(1),
    CRITICAL(2),
    ERROR(3),
    WARNING(4),
    NOTICE(5),
    INFO(6);

    private final int code;

    LogLevel(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Null for an unknown code.
     */
    public static LogLevel getByCode(int code) {
        for (LogLevel l : values()) {
            if (l.code == code) {
                return l;
            }
        }
        return null;
    }
}
