/*
 * SNMP object record with a name, numeric type, flags and access values, and two OIDs held as byte
 * arrays. Its toString decodes the OID bytes with the protocol charset from Const.
 */
package com.lanvovel.nf2sl.data.dto;

import com.lanvovel.nf2sl.coss.Const;

/**
 * SNMP object known to the flow engine. The OID and the augmented OID are kept as ASCII bytes.
 */
public class SnmpOidDto {

    /**
     * The setters store the arrays as passed, so the caller and this object share them.
     */
    private byte[] oid;
    private String name;
    private int type;
    private int flags;
    private int access;
    private byte[] augments;

    public byte[] getOid() {
        return oid;
    }

    public void setOid(byte[] oid) {
        this.oid = oid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getAccess() {
        return access;
    }

    public void setAccess(int access) {
        this.access = access;
    }

    public byte[] getAugments() {
        return augments;
    }

    public void setAugments(byte[] augments) {
        this.augments = augments;
    }

    /**
     * Prints the name, a space, then the decoded OID. For example, name sysName with the bytes of
     * 1.3.6.1.2.1.1.5 gives "sysName 1.3.6.1.2.1.1.5". With no OID it gives "sysName null".
     */
    @Override
    public String toString() {
        return name + " " + (oid != null ? new String(oid, Const.Protocol.CHARSET) : null);
    }
}
