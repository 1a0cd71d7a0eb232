package com.lanvovel.nf2sl.service.entity;

/**
 * SNMPv3 privacy (encryption) protocol of stored credentials; SnmpUtils maps the names to
 * snmp4j.
 */
public enum SnmpPrivacyProtocol {
    UNDEFINED(0),
    DES(1),
    DES3(2),
    AES128(3),
    AES192(4),
    AES256(5);

    private final byte id;

    SnmpPrivacyProtocol(int id) {
        this.id = (byte) id;
    }

    public static SnmpPrivacyProtocol getById(byte id) {
        for (SnmpPrivacyProtocol v : values()) {
            if (v.id == id) {
                return v;
            }
        }
        throw new IllegalArgumentException("Unknown SNMP privacy protocol id: " + id);
    }

    /**
     * The stored value.
     */
    public byte getId() {
        return id;
    }
}
