package com.lanvovel.nf2sl.coss;

/**
 * Value kinds of TLV objects, as named in the meta info files.
 */
public enum TlvType {

    BYTE(1),
    UBYTE(1),
    INT16(2),
    UINT16(2),
    INT32(4),
    INT64(8),
    SEVERITY(4),
    STRING,
    PASSWORD,
    IPV4,
    IPV6,
    ADDRESS_V4,
    ADDRESS_V6,
    LOG_SERVER(282),
    LIST_UINT16,
    BYTE_ARRAY,
    MAC_ADDR(6),
    APP_TAG,
    IPV6_FLOW_LABEL(3),
    MPLS_LABEL(3),
    FIELD_FMT(2),
    VOID(0);

    /**
     * Value length in bytes, or -1 when the length depends on the value.
     */
    private final int length;

    TlvType() {
        this(-1);
    }

    TlvType(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }
}
