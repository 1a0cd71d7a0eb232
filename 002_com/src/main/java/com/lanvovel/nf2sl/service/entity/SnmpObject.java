package com.lanvovel.nf2sl.service.entity;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * An object of an SNMP objects set (YAML form of an OID set item): OID, custom name and OidType
 * name.
 */
@JsonPropertyOrder({"oid", "customName", "type"})
public class SnmpObject {

    private String oid;
    private String customName;
    private String type;

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
