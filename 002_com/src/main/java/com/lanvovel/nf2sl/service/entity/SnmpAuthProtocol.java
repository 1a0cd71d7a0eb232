package com.lanvovel.nf2sl.service.entity;

/**
 * SNMPv3 authentication protocol of stored credentials; SnmpUtils maps the names to snmp4j.
 */
public enum SnmpAuthProtocol {
    UNDEFINED(0),
    MD5(1),
    SHA(2),
    SHA224(3),
    SHA256(4),
    SHA384(5),
    SHA512(6);

    private final byte id;

    SnmpAuthProtocol(int id) {
        this.id = (byte) id;
    }

    public static SnmpAuthProtocol getById(byte id) {
        for (SnmpAuthProtocol v : values()) {
            if (v.id == id) {
                return v;
            }
        }
        throw new IllegalArgumentException("Unknown SNMP authentication protocol id: " + id);
    }

    /**
     * The stored value.
     */
    public byte getId() {
        return id;
    }
}
