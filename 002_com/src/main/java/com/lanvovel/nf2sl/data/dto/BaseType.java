package com.lanvovel.nf2sl.data.dto;

/**
 * Value kind of custom parameters and output properties; stored by name (BaseTypeUserType).
 */
public enum BaseType {
    NUMBER,
    UINT64,
    DURATION,
    STRING,
    PASSWORD,
    BYTE_ARRAY,
    UINT32_ARRAY,
    IPV4,
    IPV6,
    IPV6_FLOW_LABEL,
    DATE,
    MAC,
    MPLS_LABEL,
    APP_TAG,
    FIELD_FMT,
    /**
     * Id of another output whose messages an output takes; empty or 0 for none.
     */
    OUTPUT_FILTER
}
