package com.lanvovel.nf2sl.service.entity;

/**
 * SNMPv3 security level of stored credentials; the ids are the snmp4j SecurityLevel values.
 */
public enum SnmpSecurityLevel {
    UNDEFINED(0),
    noAuthNoPriv(1),
    authNoPriv(2),
    authPriv(3);

    private final byte id;

    SnmpSecurityLevel(int id) {
        this.id = (byte) id;
    }

    public static SnmpSecurityLevel getById(byte id) {
        for (SnmpSecurityLevel v : values()) {
            if (v.id == id) {
                return v;
            }
        }
        throw new IllegalArgumentException("Unknown SNMP security level id: " + id);
    }

    /**
     * The stored value.
     */
    public byte getId() {
        return id;
    }
}
