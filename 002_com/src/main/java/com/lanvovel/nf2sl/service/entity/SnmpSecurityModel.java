package com.lanvovel.nf2sl.service.entity;

/**
 * SNMPv3 security model of stored credentials; the ids are the snmp4j SecurityModel values.
 */
public enum SnmpSecurityModel {
    UNDEFINED(0),
    USM(3);

    private final byte id;

    SnmpSecurityModel(int id) {
        this.id = (byte) id;
    }

    public static SnmpSecurityModel getById(byte id) {
        for (SnmpSecurityModel v : values()) {
            if (v.id == id) {
                return v;
            }
        }
        throw new IllegalArgumentException("Unknown SNMP security model id: " + id);
    }

    /**
     * The stored value.
     */
    public byte getId() {
        return id;
    }
}
