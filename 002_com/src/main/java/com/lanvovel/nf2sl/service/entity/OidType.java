package com.lanvovel.nf2sl.service.entity;

import java.util.Locale;

/**
 * Enumeration of OID types
 *
 */
public enum OidType {
    /**
     * Scalar
     */
    SCALAR,

    /**
     * Table of values
     */
    TABLE,

    INDEX;

    /**
     * Case-insensitive; null gives null, an unknown name throws IllegalArgumentException.
     */
    public static OidType getByName(String name) {
        return name != null ? valueOf(name.toUpperCase(Locale.ROOT)) : null;
    }
}
