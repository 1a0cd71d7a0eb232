/*
 * Represents one node of the OID tree shown for an OID set. Each node holds its own data and its
 * children, which are added one at a time through addChild. With FIELD access, JAXB writes fields
 * directly, and it leaves out fields that are null.
 */
package com.lanvovel.nf2sl.service.entity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A node of the SNMP OID forest shown for an OID set: the OID from the MIBs (or a custom one),
 * whether the set selects it and under which alias, and its child OIDs.
 */
@XmlRootElement(name = "snmpOid")
@XmlType(name = "snmpOid")
@XmlAccessorType(XmlAccessType.FIELD)
public class SnmpOid {

    private String oid;
    private String name;
    private String alias;
    /**
     * type, flags and access are raw ints passed through unchanged. This class gives no meaning to
     * their values.
     */
    private int type;
    private int flags;
    private int access;
    private String augments;
    /**
     * selected and custom are Boolean objects, so null can stand apart from false. A null field is
     * left out of the XML, while false is written.
     */
    private Boolean selected;
    private Boolean custom;
    /**
     * Stays null for a leaf until its first addChild, so a leaf has no children element and
     * getChildren returns null. There is no setter, and children keep the order in which they were
     * added.
     */
    private List<SnmpOid> children;

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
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

    /**
     * The table this table augments, if any.
     */
    public String getAugments() {
        return augments;
    }

    public void setAugments(String augments) {
        this.augments = augments;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public Boolean getCustom() {
        return custom;
    }

    public void setCustom(Boolean custom) {
        this.custom = custom;
    }

    public List<SnmpOid> getChildren() {
        return children;
    }

    /**
     * Creates the list on the first call only; later calls append to it. Adding the same node
     * twice stores it twice.
     */
    public void addChild(SnmpOid child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
}
