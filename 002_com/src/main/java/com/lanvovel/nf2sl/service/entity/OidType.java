package com.lanvovel.nf2sl.service.entity;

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

    INDEX
}
